/* Working replacement of Android-Image-Cropper's CropImage (com.theartofdev.edmodo.cropper): picks an image and opens CropImageActivity on it. */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;

/**
 * Request and result codes keep the library's values. The crop request travels to
 * CropImageActivity in the extras of its intent and the result comes back as an
 * {@link ActivityResult}.
 */
public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 201;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.extra.SOURCE";
    static final String EXTRA_MIN_CROP_WIDTH = "com.theartofdev.edmodo.cropper.extra.MIN_CROP_WIDTH";
    static final String EXTRA_MIN_CROP_HEIGHT = "com.theartofdev.edmodo.cropper.extra.MIN_CROP_HEIGHT";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.extra.FIX_ASPECT_RATIO";
    static final String EXTRA_REQUESTED_WIDTH = "com.theartofdev.edmodo.cropper.extra.REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "com.theartofdev.edmodo.cropper.extra.REQUESTED_HEIGHT";
    static final String EXTRA_REQUESTED_SIZE_OPTIONS = "com.theartofdev.edmodo.cropper.extra.REQUESTED_SIZE_OPTIONS";
    static final String EXTRA_MENU_ICON_COLOR = "com.theartofdev.edmodo.cropper.extra.MENU_ICON_COLOR";
    static final String EXTRA_RESULT = "com.theartofdev.edmodo.cropper.extra.RESULT";

    private CropImage() {
    }

    /**
     * Asks the system for an image; the answer comes to onActivityResult with
     * {@link #PICK_IMAGE_CHOOSER_REQUEST_CODE}.
     */
    public static void startPickImageActivity(Activity activity) {
        // Asks for content only; the real one offers a chooser that includes camera apps.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        // Null when there is no data, where the real one returns the Uri of its camera capture.
        return data != null ? data.getData() : null;
    }

    /**
     * From API 23 the permission is needed when it is not granted and the image cannot be opened
     * without it.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !isReadable(context, uri);
    }

    private static boolean isReadable(Context context, Uri uri) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                stream.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * @return the result CropImageActivity answered with, null when it gave none (cancelled)
     */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? (ActivityResult) data.getParcelableExtra(EXTRA_RESULT) : null;
    }

    /**
     * Collects the crop request into the extras of the intent that opens CropImageActivity.
     */
    public static final class ActivityBuilder {

        private final Intent mIntent = new Intent();

        private ActivityBuilder(Uri source) {
            mIntent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setMinCropResultSize(int minCropResultWidth, int minCropResultHeight) {
            mIntent.putExtra(EXTRA_MIN_CROP_WIDTH, minCropResultWidth);
            mIntent.putExtra(EXTRA_MIN_CROP_HEIGHT, minCropResultHeight);
            return this;
        }

        /**
         * The shape only frames the crop window on screen, so it changes nothing in the result.
         */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        /**
         * A fixed aspect ratio is the library's default one, 1:1.
         */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            mIntent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        public ActivityBuilder setRequestedSize(int reqWidth, int reqHeight, CropImageView.RequestSizeOptions options) {
            mIntent.putExtra(EXTRA_REQUESTED_WIDTH, reqWidth);
            mIntent.putExtra(EXTRA_REQUESTED_HEIGHT, reqHeight);
            mIntent.putExtra(EXTRA_REQUESTED_SIZE_OPTIONS, options);
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int activityMenuIconColor) {
            mIntent.putExtra(EXTRA_MENU_ICON_COLOR, activityMenuIconColor);
            return this;
        }

        /**
         * Opens CropImageActivity; it answers onActivityResult with
         * {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}.
         */
        public void start(Activity activity) {
            mIntent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(mIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * The cropped image's Uri, or the error that stopped the crop.
     */
    public static final class ActivityResult implements Parcelable {

        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mUri, flags);
            dest.writeSerializable(mError);
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult((Uri) in.readParcelable(Uri.class.getClassLoader()),
                        (Exception) in.readSerializable());
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
