package cz.milevex.inspotis.activity.login;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;

import java.util.Collections;

/**
 * Login activity where the user can sign in.
 *
 */
public class LoginActivity extends AppCompatActivity implements LoginContract.View {

    /**
     * Tag for logging.
     */
    protected static final String TAG = "LoginA";

    /**
     * Persist Intro showed.
     */
    private static final String BUNDLE_INTRO_SHOWED_KEY = "BUNDLE_INTRO_SHOWED_KEY";

    /**
     * Persist verify phone number showed.
     */
    private static final String BUNDLE_VERIFY_PHONE_NUMBER_SHOWED_KEY = "BUNDLE_VERIFY_PHONE_NUMBER_SHOWED_KEY";

    /**
     * Persist user image Uri.
     */
    private static final String BUNDLE_IMAGE_URI_KEY = "BUNDLE_IMAGE_URI_KEY";

    /**
     * Persist user phone number.
     */
    private static final String BUNDLE_PHONE_NUMBER_KEY = "BUNDLE_PHONE_NUMBER_KEY";

    /**
     * Persist Firebase user token.
     */
    private static final String BUNDLE_FIREBASE_USER_TOKEN_KEY = "BUNDLE_FIREBASE_USER_TOKEN_KEY";

    /**
     * Request code for intro.
     */
    private static final int REQUEST_INTRO = 1;

    /**
     * Request code for verification of phone number.
     */
    private static final int REQUEST_VERIFY_PHONE_NUMBER = 2;

    /**
     * Coordinator layout.
     */
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * ImageView to select user image.
     */
    private ImageView mImageView;

    /**
     * EditText to fill user name.
     */
    private EditText mUserNameText;

    /**
     * Login button to confirm user data.
     */
    private Button mLoginButton;

    /**
     * Link to re-verify phone number.
     */
    private TextView mReVerifyPhoneNumberLink;

    /**
     * Login presenter.
     */
    private LoginContract.Presenter mPresenter;

    /**
     * Progress dialog to show loading indicator.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Intro showed.
     */
    private boolean mIntroShowed;

    /**
     * Verify phone number showed.
     */
    private boolean mVerifyPhoneNumberShowed;

    /**
     * User image Uri.
     */
    private Uri mImageUri;

    /**
     * User phone number.
     */
    private String mPhoneNumber;

    /**
     * Firebase user token.
     */
    private String mFirebaseUserToken;


    /**
     * Helper get start intent method to show this Activity.
     *
     * @param context activity's context
     * @return intent for this activity
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // State restored from the Bundle keeps the flags, phone number, token and picked image
        // across recreation.
        if (savedInstanceState != null) {
            updateValuesFromBundle(savedInstanceState);
        } else {
            mIntroShowed = false;
            mVerifyPhoneNumberShowed = false;
            mImageUri = null;
            mPhoneNumber = null;
            mFirebaseUserToken = null;
        }

        mCoordinatorLayout = findViewById(R.id.login_coordinator_layout);
        mImageView = findViewById(R.id.login_image);
        mUserNameText = findViewById(R.id.login_user_name);
        mLoginButton = findViewById(R.id.login_button);
        mReVerifyPhoneNumberLink = findViewById(R.id.login_re_verify_phone_number);

        // init progress dialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.login_progress));

        // load ImageView to drawable same as default drawable
        Glide.with(this).load(R.drawable.person_default).into(mImageView);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePicker();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = mUserNameText.getText().toString();

                if (TextUtils.isEmpty(userName)) {
                    mUserNameText.setError(getString(R.string.cannot_be_empty));
                } else {
                    // disable login button for multiple click
                    mLoginButton.setEnabled(false);
                    mPresenter.login(userName, mImageUri, mPhoneNumber, mFirebaseUserToken);
                }
            }
        });

        mReVerifyPhoneNumberLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.reVerifyPhoneNumber();
            }
        });

        mUserNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // A picked image takes priority; the initial-letter placeholder is used only while
                // no image Uri is set.
                if (mImageUri == null) {
                    if (TextUtils.isEmpty(mUserNameText.getText())) {
                        Glide.with(LoginActivity.this).load(R.drawable.person_default).into(mImageView);
                    } else {
                        // create custom drawable with user name first character
                        TextDrawable.IBuilder drawableBuilder = TextDrawable.builder().rect();
                        // charAt(0) is safe because this branch runs only when the text is not
                        // empty.
                        TextDrawable drawable = drawableBuilder
                                .build(String.valueOf(mUserNameText.getText().charAt(0)),
                                        ContextCompat.getColor(LoginActivity.this, R.color.colorAccent));

                        mImageView.setImageDrawable(drawable);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // do nothing
            }
        });

        // create presenter
        mPresenter = new LoginPresenter(getApplicationContext(), this);
        mPresenter.start();
        // if intro is not showed, show intro; a recreated activity (with saved state) does not
        // start it again, as the intro it started is still open and its result still comes
        if (!mIntroShowed) {
            if (savedInstanceState == null) {
                showIntro();
            }
        } else if (!mVerifyPhoneNumberShowed) { // if phone number is not verified, show verification
            showVerifyPhoneNumber();
        }
    }

    private void updateValuesFromBundle(Bundle savedInstanceState) {
        // update the value of introShowed from the Bundle
        if (savedInstanceState.keySet().contains(BUNDLE_INTRO_SHOWED_KEY)) {
            mIntroShowed = savedInstanceState.getBoolean(BUNDLE_INTRO_SHOWED_KEY);
        }
        // update the value of verifyPhoneNumberShowed from the Bundle
        if (savedInstanceState.keySet().contains(BUNDLE_VERIFY_PHONE_NUMBER_SHOWED_KEY)) {
            mVerifyPhoneNumberShowed = savedInstanceState.getBoolean(BUNDLE_VERIFY_PHONE_NUMBER_SHOWED_KEY);
        }
        // update the value of user image Uri from the Bundle
        if (savedInstanceState.keySet().contains(BUNDLE_IMAGE_URI_KEY)) {
            mImageUri = savedInstanceState.getParcelable(BUNDLE_IMAGE_URI_KEY);
        }
        // update the value of user phone number from the Bundle
        if (savedInstanceState.keySet().contains(BUNDLE_PHONE_NUMBER_KEY)) {
            mPhoneNumber = savedInstanceState.getString(BUNDLE_PHONE_NUMBER_KEY);
        }
        // update the value of Firebase user token from the Bundle
        if (savedInstanceState.keySet().contains(BUNDLE_FIREBASE_USER_TOKEN_KEY)) {
            mFirebaseUserToken = savedInstanceState.getString(BUNDLE_FIREBASE_USER_TOKEN_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save the intro showed variable state into the Bundle
        savedInstanceState.putBoolean(BUNDLE_INTRO_SHOWED_KEY, mIntroShowed);
        // save the verify phone number showed variable state into the Bundle
        savedInstanceState.putBoolean(BUNDLE_VERIFY_PHONE_NUMBER_SHOWED_KEY, mVerifyPhoneNumberShowed);
        // save the user image Uri into the Bundle
        savedInstanceState.putParcelable(BUNDLE_IMAGE_URI_KEY, mImageUri);
        // save the user phone number into the Bundle
        savedInstanceState.putString(BUNDLE_PHONE_NUMBER_KEY, mPhoneNumber);
        // save the Firebase user token into the Bundle
        savedInstanceState.putString(BUNDLE_FIREBASE_USER_TOKEN_KEY, mFirebaseUserToken);
        // Fields are written before super so they are saved in the same Bundle.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // login - intro
        if (requestCode == REQUEST_INTRO && resultCode == RESULT_OK) {
            // mark intro is showed
            mIntroShowed = true;
            // intro done show verify phone number
            showVerifyPhoneNumber();
        }
        // verification of phone number
        if (requestCode == REQUEST_VERIFY_PHONE_NUMBER) {
            // A null response with a non-OK result means the user cancelled, which is logged
            // without an error.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == RESULT_OK) {
                if (response != null) {
                    Log.d(TAG, "Firebase authentication success");
                    Log.d(TAG, "Firebase authentication phone number " + response.getPhoneNumber());
                    // get user and check if its not null
                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (firebaseUser != null) {
                        Log.d(TAG, "Firebase user ID " + firebaseUser.getUid());
                        // Get user ID token
                        firebaseUser.getIdToken(true)
                                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                                        if (task.isSuccessful()) {
                                            mFirebaseUserToken = task.getResult().getToken();
                                            Log.d(TAG, "Firebase user ID token received");
                                        } else {
                                            // Handle error
                                            Log.d(TAG, "Can't get user ID token");
                                            showError(getString(R.string.authentication_error));
                                        }
                                    }
                                });
                        // The phone number and flag are set right away, before the token callback
                        // runs.
                        mPhoneNumber = response.getPhoneNumber();
                        mVerifyPhoneNumberShowed = true;
                    } else {
                        Log.d(TAG, "User is not signed in");
                        showError(getString(R.string.authentication_error));
                    }
                } else {
                    Log.d(TAG, "Firebase authentication success but response is null");
                    showError(getString(R.string.authentication_error));
                }
            } else {
                // user sign in was not successful
                if (response == null) {
                    Log.d(TAG, "Firebase verification fail - user cancel sign in");
                } else {
                    Log.d(TAG, "Firebase verification fail");
                    showError(getString(R.string.authentication_error));
                }

            }
        }
        // user image picker
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // for API >= 23 we need to check specifically that we have permissions to read external storage
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mImageUri = imageUri;
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_permission_external_storage_title))
                            .setMessage(getString(R.string.dialog_permission_external_storage_message))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                }
            } else {
                // no permissions required or already granted, can start crop image activity
                showImageCropper(imageUri);
            }
        }
        // user image cropper
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // if user select image
                mImageUri = result.getUri();
                Glide.with(this).load(mImageUri).into(mImageView);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // if image cropper view get exception
                showError(result.getError().getMessage());
            } else {
                // if image cropper view was canceled / closed
                mImageUri = null;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE:
                // An empty result array means the request was cancelled and is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageCropper(mImageUri);
                } else {
                    Log.d(TAG, "permission external storage denied");
                    // the picked image can't be read, so it is not kept
                    mImageUri = null;
                    showError(getString(R.string.permission_denied));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background so login cannot be skipped.
        moveTaskToBack(true);
    }

    @Override
    public void setLoadingIndicator(boolean active) {
        if (active) {
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showError(String message) {
        // Enable login button after show error message
        mLoginButton.setEnabled(true);
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showSuccessfullyLoggedIn() {
        // Enable login button after user successfully logged in
        mLoginButton.setEnabled(true);
        // finish login activity
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    public void showIntro() {
        startActivityForResult(IntroActivity.getStartIntent(this), REQUEST_INTRO);
    }

    @Override
    public void showVerifyPhoneNumber() {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(
                                Collections.singletonList(new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build())
                        )
                        .build(),
                REQUEST_VERIFY_PHONE_NUMBER);
    }

    public void showImagePicker() {
        CropImage.startPickImageActivity(this);
    }

    public void showImageCropper(Uri uri) {
        // The crop is an oval with a fixed aspect ratio, at least 200x200, and is scaled down to
        // fit within 400x400.
        CropImage.activity(uri)
                .setMinCropResultSize(Constants.USER_IMAGE_MIN_WIDTH, Constants.USER_IMAGE_MIN_HEIGHT)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setFixAspectRatio(true)
                .setRequestedSize(Constants.USER_IMAGE_MAX_WIDTH, Constants.USER_IMAGE_MAX_HEIGHT, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setActivityMenuIconColor(ContextCompat.getColor(this, R.color.colorToolbarPrimary))
                .start(this);
    }
}
