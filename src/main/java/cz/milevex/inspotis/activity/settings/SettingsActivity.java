/*
 * Lets the signed-in user change their name and picture, delete their account or log out, all from
 * the profile row of the settings screen it hosts. A rename is checked locally, sent to the
 * server, and stored locally and shown only after the server accepts it. A new picture goes
 * through the image chooser, a storage permission request when one is needed, and the oval
 * cropper, then is uploaded, after which the user is fetched again. Account removal and logout
 * both end in showLogIn. mImageUri carries the picked picture across the permission request and
 * any recreation of the activity in between.
 */
package cz.milevex.inspotis.activity.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.main.MainActivity;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.MemberRepository;
import cz.milevex.inspotis.model.source.UserPlaceRepository;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.service.GeofencesIntentService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Settings activity: hosts the preference screens and handles the profile actions of
 * ProfilePreference.
 */
public class SettingsActivity extends AppCompatActivity implements ProfilePreference.ProfilePreferenceListener {

    /**
     * Tag for logging.
     */
    protected static final String TAG = "SettingsA";

    /**
     * Persist picked user image Uri while the storage permission is requested.
     */
    private static final String BUNDLE_IMAGE_URI_KEY = "BUNDLE_IMAGE_URI_KEY";

    /**
     * Remote data source of the API server.
     */
    private InspotisRemoteDataSource mModel;

    /**
     * Main settings fragment.
     */
    private SettingsFragment mSettingsFragment;

    /**
     * Picked user image Uri.
     */
    private Uri mImageUri;


    /**
     * Helper get start intent method to show this Activity.
     *
     * @param context activity's context
     * @return intent for this activity
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // One shared remote data source; every server call in this activity goes through it.
        mModel = InspotisRemoteDataSource.getInstance();

        // The fragment is added only on first creation: after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            mSettingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mSettingsFragment, SettingsFragment.TAG)
                    .commit();
        } else {
            // The restored fragment is found by its tag, so refreshProfile reaches the instance
            // that is actually on screen.
            mSettingsFragment = (SettingsFragment) getSupportFragmentManager()
                    .findFragmentByTag(SettingsFragment.TAG);
            // Restores the picture picked before the permission dialog, because
            // onRequestPermissionsResult may arrive in a recreated activity.
            mImageUri = savedInstanceState.getParcelable(BUNDLE_IMAGE_URI_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending picture Uri, which is null when nothing is being picked, so onCreate
        // can restore it.
        outState.putParcelable(BUNDLE_IMAGE_URI_KEY, mImageUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // up leaves a nested screen first, then the settings
        onBackPressed();
        // Returning true tells the support library that the up navigation was handled.
        return true;
    }

    //region ProfilePreferenceListener

    @Override
    public void onProfilePreferenceClick(View v) {
        // change the user name
        final EditText nameText = new EditText(this);
        nameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // Pre-fills the dialog with the stored name so the user edits it rather than retyping it.
        nameText.setText(InspotisUser.getInstance(this).getName());
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_user_name_title))
                .setView(nameText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Whatever is typed, including an empty string, goes to setUserName, which
                        // does the validation.
                        setUserName(nameText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onProfilePreferenceImageClick(View v) {
        // The chooser's result comes back to onActivityResult under
        // PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity(this);
    }

    @Override
    public void onProfilePreferenceRemoveClick(View v) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_user_remove_title))
                .setMessage(getString(R.string.dialog_user_remove_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeUser();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onProfilePreferenceLogoutClick(View v) {
        // Logout takes the same local cleanup path as account removal, but with no server call.
        showLogIn();
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // user image picker
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            // Kept in a field because, when a permission is needed, the cropper opens only later,
            // from onRequestPermissionsResult.
            mImageUri = CropImage.getPickImageResultUri(this, data);
            // for API >= 23 we need to check specifically that we have permissions to read external storage
            if (CropImage.isReadExternalStoragePermissionsRequired(this, mImageUri)) {
                // The answer arrives in onRequestPermissionsResult under the same request code,
                // which then opens the cropper.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                showImageCropper(mImageUri);
            }
        }
        // user image cropper
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                setUserImage(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Any other result code, such as a cancelled crop, is ignored without a message.
                showError(result.getError().getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted, so it counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImageCropper(mImageUri);
            } else {
                showError(getString(R.string.permission_denied));
            }
        }
    }

    /**
     * The minimum result size keeps the user from cropping a region smaller than the user image
     * minimum. RESIZE_INSIDE scales the result down until both sides fit the maximum, keeping the
     * square shape.
     */
    private void showImageCropper(Uri uri) {
        // the same crop as at login: an oval within 400x400
        CropImage.activity(uri)
                .setMinCropResultSize(Constants.USER_IMAGE_MIN_WIDTH, Constants.USER_IMAGE_MIN_HEIGHT)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .setRequestedSize(Constants.USER_IMAGE_MAX_WIDTH, Constants.USER_IMAGE_MAX_HEIGHT, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setActivityMenuIconColor(ContextCompat.getColor(this, R.color.colorToolbarPrimary))
                .start(this);
    }

    /**
     * Sends the new name and stores it with the user when the server took it.
     */
    private void setUserName(final String userName) {
        // A null or empty name, or one longer than USER_NAME_LENGTH_MAX characters, is rejected
        // before any request is made.
        if (TextUtils.isEmpty(userName) || userName.length() > Constants.USER_NAME_LENGTH_MAX) {
            showError(getString(R.string.not_valid_user_name));
            return;
        }
        // The stored user changes only inside a successful response, so after an error the old
        // name stays both locally and on screen.
        final InspotisUser user = InspotisUser.getInstance(this);
        mModel.setMeName(user.getToken(), userName).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    user.setName(userName);
                    // Persists the changed user; refreshProfile below then rebinds the profile row
                    // from this stored copy.
                    InspotisUser.setInstance(SettingsActivity.this, user);
                    mSettingsFragment.refreshProfile();
                    showMessage(getString(R.string.dialog_user_name_successfully_changed));
                } else {
                    // Shows the HTTP status in the response_error text, for example 409 for a
                    // rejected name.
                    showError(String.format(getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // String.valueOf turns a null exception message into "null", so the log call still
                // gets a string.
                Log.d(TAG, String.valueOf(t.getMessage()));
                showError(getString(R.string.connection_error));
            }
        });
    }

    /**
     * Uploads the cropped image (already within 400x400), then reloads the user to show the
     * server's new image.
     */
    private void setUserImage(Uri imageUri) {
        Bitmap bitmap;
        try {
            // Decodes the cropped file into memory; a file that cannot be read ends the upload
            // with its error message.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (IOException e) {
            showError(e.getMessage());
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Re-encodes the image as JPEG at full quality, and the whole stream is handed to the
        // upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        // The token is read once and reused for both the upload and the follow-up fetch.
        final String token = InspotisUser.getInstance(this).getToken();
        mModel.setMeImage(token, byteArrayOutputStream).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The upload reply body is not read. Instead the user is fetched again, so the
                    // stored copy gets the image URL and timestamp the server now holds.
                    mModel.getMe(token).enqueue(new Callback<InspotisUser>() {
                        @Override
                        public void onResponse(Call<InspotisUser> call, Response<InspotisUser> responseGetMe) {
                            if (responseGetMe.isSuccessful()) {
                                // Replaces the whole stored user with the server's copy, not just
                                // the image fields.
                                InspotisUser.setInstance(SettingsActivity.this, responseGetMe.body());
                                mSettingsFragment.refreshProfile();
                                showMessage(getString(R.string.dialog_user_image_successfully_changed));
                            } else {
                                showError(String.format(getString(R.string.response_error), responseGetMe.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<InspotisUser> call, Throwable t) {
                            Log.d(TAG, String.valueOf(t.getMessage()));
                            showError(getString(R.string.connection_error));
                        }
                    });
                } else {
                    // If the upload fails, no fetch is made and the stored user keeps its old
                    // image.
                    showError(String.format(getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(TAG, String.valueOf(t.getMessage()));
                showError(getString(R.string.connection_error));
            }
        });
    }

    /**
     * Removes the account on the server, then logs out.
     */
    private void removeUser() {
        mModel.removeMe(InspotisUser.getInstance(this).getToken()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // The account is gone on the server, so the local session is cleared the same
                    // way as at logout.
                    showLogIn();
                } else {
                    showError(String.format(getString(R.string.response_error), response.code()));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d(TAG, String.valueOf(t.getMessage()));
                showError(getString(R.string.connection_error));
            }
        });
    }

    /**
     * Switches auto-detection off, clears the stored user and the repositories and restarts the
     * app's screens, which show the old user, from the main screen: with no stored user it opens
     * the login.
     */
    private void showLogIn() {
        // Geofences are removed only when the auto-detection preference is on; an unset preference
        // counts as off.
        if (getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean(Constants.LOCATION_AUTO_DETECTION_KEY, false)) {
            startService(GeofencesIntentService.getStartIntentRemove(this));
        }
        // Clears the stored user and both repository singletons so that cached places and members
        // of this user are not shown to the next one.
        InspotisUser.removeInstance(this);
        UserPlaceRepository.destroyInstance();
        MemberRepository.destroyInstance();
        // CLEAR_TASK with NEW_TASK drops every activity in the task, so back cannot return to
        // screens of the removed user.
        startActivity(MainActivity.getStartIntent(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void showMessage(String message) {
        // Confirmations are shown briefly; errors below stay on screen longer.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    private void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }
}
