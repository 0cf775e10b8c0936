/* Working replacement of Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper): crops the picked image centred, with no crop window to move. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the request (see {@link CropImage.ActivityBuilder}) as soon as it starts and
 * shows the crop. The crop menu item writes it as a JPEG into the cache folder and answers
 * RESULT_OK with its file Uri; Back and Up answer RESULT_CANCELED. An image that cannot be read or
 * whose crop is smaller than the minimum size is answered at once with
 * {@link CropImage#CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE}.
 */
public class CropImageActivity extends AppCompatActivity {

    private static final int MENU_ITEM_CROP = 1;
    private static final int JPEG_QUALITY = 90;

    private Bitmap mCroppedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mCroppedBitmap = crop(getIntent());
        } catch (Exception e) {
            finishWithResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
            return;
        }

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(mCroppedBitmap);
        setContentView(imageView);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Cuts the largest centred rectangle of the fixed aspect ratio (the whole image when the ratio
     * is free) and scales it as requested.
     */
    private Bitmap crop(Intent intent) throws IOException {
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bitmap image = decode(source);

        int cropWidth = image.getWidth();
        int cropHeight = image.getHeight();
        if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            cropWidth = Math.min(cropWidth, cropHeight);
            cropHeight = cropWidth;
        }

        int minWidth = intent.getIntExtra(CropImage.EXTRA_MIN_CROP_WIDTH, 0);
        int minHeight = intent.getIntExtra(CropImage.EXTRA_MIN_CROP_HEIGHT, 0);
        if (cropWidth < minWidth || cropHeight < minHeight) {
            throw new IllegalArgumentException(String.format("The image is too small: the crop is %1$dx%2$d, at least %3$dx%4$d is needed",
                    cropWidth, cropHeight, minWidth, minHeight));
        }

        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - cropWidth) / 2,
                (image.getHeight() - cropHeight) / 2, cropWidth, cropHeight);

        int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQUESTED_WIDTH, 0);
        int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQUESTED_HEIGHT, 0);
        if (intent.getSerializableExtra(CropImage.EXTRA_REQUESTED_SIZE_OPTIONS) == CropImageView.RequestSizeOptions.RESIZE_INSIDE
                && requestedWidth > 0 && requestedHeight > 0
                && (cropWidth > requestedWidth || cropHeight > requestedHeight)) {
            float scale = Math.min((float) requestedWidth / cropWidth, (float) requestedHeight / cropHeight);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropWidth * scale)),
                    Math.max(1, Math.round(cropHeight * scale)), true);
        }
        return cropped;
    }

    private Bitmap decode(Uri source) throws IOException {
        InputStream stream = getContentResolver().openInputStream(source);
        if (stream == null) {
            throw new IOException("Failed to open the image " + source);
        }
        Bitmap image;
        try {
            image = BitmapFactory.decodeStream(stream);
        } finally {
            stream.close();
        }
        if (image == null) {
            throw new IOException("Failed to decode the image " + source);
        }
        return image;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem cropItem = menu.add(Menu.NONE, MENU_ITEM_CROP, Menu.NONE, android.R.string.ok);
        Drawable icon = ContextCompat.getDrawable(this, android.R.drawable.ic_menu_crop).mutate();
        if (getIntent().hasExtra(CropImage.EXTRA_MENU_ICON_COLOR)) {
            icon.setColorFilter(getIntent().getIntExtra(CropImage.EXTRA_MENU_ICON_COLOR, 0), PorterDuff.Mode.SRC_ATOP);
        }
        cropItem.setIcon(icon);
        cropItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEM_CROP) {
            saveCrop();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveCrop() {
        try {
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            OutputStream stream = new FileOutputStream(file);
            try {
                mCroppedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream);
            } finally {
                stream.close();
            }
            finishWithResult(Activity.RESULT_OK, Uri.fromFile(file), null);
        } catch (IOException e) {
            finishWithResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void finishWithResult(int resultCode, Uri uri, Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(uri, error));
        setResult(resultCode, data);
        finish();
    }
}
