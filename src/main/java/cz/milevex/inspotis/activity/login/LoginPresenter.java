/*
 * Validates the login input, optionally loads and shrinks a profile image, then runs a chain of
 * asynchronous server calls. Login returns a token, getMe fetches the user with that token and
 * stores it, and setMeImage uploads the image only when one was prepared. Each call is enqueued
 * from inside the success callback of the call before it, so the calls run strictly in order and
 * any failure stops the chain. Every path that ends the attempt switches the view's loading
 * indicator off, whether it ends through validation, an error response, a network failure or
 * success. It then shows either an error or the logged-in state.
 */
package cz.milevex.inspotis.activity.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Presenter for the login screen; it keeps the context for strings and content access, and the
 * view it reports results to.
 */
class LoginPresenter implements LoginContract.Presenter {

    protected static final String TAG = "LoginP";

    private final Context mContext;

    private final LoginContract.View mView;
    private final InspotisRemoteDataSource mModel;

    LoginPresenter(Context context, LoginContract.View view) {
        this.mContext = context;

        this.mView = view;
        // The remote data source is the shared singleton, so the presenter builds no network
        // client of its own.
        this.mModel = InspotisRemoteDataSource.getInstance();
    }

    /**
     * start does nothing; the whole flow begins only when the view calls login.
     */
    @Override
    public void start() {
    }

    /**
     * imageUri may be null, in which case no upload step follows; phoneNumber is passed to the
     * server without any check here.
     */
    @Override
    public void login(String userName, final Uri imageUri, String phoneNumber, String firebaseUserToken) {
        // The loading indicator goes on before validation; each early return below switches it
        // off again.
        mView.setLoadingIndicator(true);

        // check for valid userName (Nick)
        if (TextUtils.isEmpty(userName)
                || userName.length() > Constants.USER_NAME_LENGTH_MAX) {
            // A name of exactly USER_NAME_LENGTH_MAX characters is still accepted; only an empty
            // or longer name fails.
            mView.setLoadingIndicator(false);
            mView.showError(mContext.getString(R.string.not_valid_user_name));
            return;
        } else if (TextUtils.isEmpty(firebaseUserToken)) {
            // Without a user token the login is refused here, before the image work and the
            // login request.
            mView.setLoadingIndicator(false);
            mView.showError(mContext.getString(R.string.authentication_error));
            return;
        }

        // Declared final so the anonymous callbacks below can read it; it ends up null when no
        // image was given or decoding failed, and null skips the upload step.
        final Bitmap finalResultBitmap;

        // create and resize bitmap image from URI
        if (imageUri == null) {
            finalResultBitmap = null;
        } else {
            Bitmap resultBitmap;
            try {
                // The whole image is decoded from the content resolver at full size before any
                // scaling.
                resultBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),
                        imageUri);

                // resize bitmap
                int width = resultBitmap.getWidth();
                int height = resultBitmap.getHeight();

                int maxWidth = Constants.USER_IMAGE_MAX_WIDTH;
                int maxHeight = Constants.USER_IMAGE_MAX_HEIGHT;

                // select ratio which is closer to fit
                float ratioToScale = Math.max((float) width / maxWidth,
                        (float) height / maxHeight);
                // The larger of the two ratios decides, so both sides end within the limits and
                // the aspect ratio stays. For example, with limits of 500 by 500, a 2000 by 1000
                // image gives ratios 4 and 2, and dividing by 4 gives 500 by 250. A ratio of 1 or
                // less means the image already fits, so it is kept as is and never enlarged.
                if (ratioToScale > 1) {
                    // The int cast truncates, so a side of 1999 divided by a ratio of 4 becomes
                    // 499, not 500.
                    width = (int) (width / ratioToScale);
                    height = (int) (height / ratioToScale);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(resultBitmap, width, height,
                            false);

                    // The full-size original is recycled as soon as the scaled copy exists,
                    // freeing its pixel memory; only the scaled bitmap is used after this.
                    resultBitmap.recycle();
                    resultBitmap = resizedBitmap;
                }
            } catch (IOException e) {
                // An unreadable image does not stop the login: the bitmap stays null and the flow
                // continues without an upload.
                resultBitmap = null;
            }

            finalResultBitmap = resultBitmap;
        }

        // get Firebase FCM token
        String firebaseFcmToken = FirebaseInstanceId.getInstance().getToken();

        // login
        Call<String> callLogin = mModel.login(userName, phoneNumber, firebaseFcmToken,
                firebaseUserToken);
        // The FCM token read just above is taken at the moment of login and sent together with the
        // name, phone number and user token.
        callLogin.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> responseLogin) {
                if (responseLogin.isSuccessful()) {
                    // get the user token
                    String token = responseLogin.body();
                    Log.d(TAG, "login token received");

                    // getMe uses the token from the login body, and its result is saved through
                    // InspotisUser.setInstance first, because the upload step reads the token back
                    // from that saved user.
                    Call<InspotisUser> callGetMe = mModel.getMe(token);
                    callGetMe.enqueue(new Callback<InspotisUser>() {
                        @Override
                        public void onResponse(Call<InspotisUser> call,
                                               Response<InspotisUser> responseGetMe) {
                            if (responseGetMe.isSuccessful()) {
                                // save user data
                                InspotisUser.setInstance(mContext, responseGetMe.body());

                                // check if set image request is needed
                                if (finalResultBitmap != null) {
                                    // finally upload and set an image
                                    final InspotisUser user = InspotisUser.getInstance(mContext);
                                    // The bitmap is compressed to JPEG at quality 100 into memory,
                                    // and that stream is sent as the upload body.
                                    ByteArrayOutputStream byteArrayOutputStream =
                                            new ByteArrayOutputStream();
                                    finalResultBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                            byteArrayOutputStream);
                                    Call<ResponseBody> callSetMeImage = mModel.setMeImage(
                                            user.getToken(), byteArrayOutputStream);
                                    callSetMeImage.enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call,
                                                               Response<ResponseBody> responseSetMeImage) {
                                            // The indicator goes off on any response; only then
                                            // does success or the HTTP status code decide which
                                            // message is shown.
                                            mView.setLoadingIndicator(false);
                                            if (responseSetMeImage.isSuccessful()) {

                                                // The image URL saved next is put together from the
                                                // user's id, not read from the upload response.
                                                Log.d(TAG, "image successfully set");

                                                // save image url
                                                user.setImageUrl(
                                                        "https://app.example/img/users/"
                                                                + user.getIdUser() + ".jpg");
                                                mView.showSuccessfullyLoggedIn();
                                            } else {
                                                // A failed upload is shown as an error even though
                                                // login and getMe have already succeeded and the
                                                // user is saved.
                                                mView.showError(
                                                        String.format(
                                                                mContext.getString(
                                                                        R.string.response_error),
                                                                responseSetMeImage.code()));
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                                            mView.setLoadingIndicator(false);
                                            Log.d(TAG, String.valueOf(t.getMessage()));
                                            mView.showError(
                                                    mContext.getString(R.string.connection_error));
                                        }
                                    });
                                } else {
                                    // Without an image the chain ends here, right after the user
                                    // is saved.
                                    mView.setLoadingIndicator(false);
                                    mView.showSuccessfullyLoggedIn();
                                }
                            } else {
                                mView.setLoadingIndicator(false);
                                // response_error is a format string that is filled with the HTTP
                                // status code.
                                mView.showError(String.format(
                                        mContext.getString(R.string.response_error),
                                        responseGetMe.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<InspotisUser> call, Throwable t) {
                            mView.setLoadingIndicator(false);
                            Log.d(TAG, String.valueOf(t.getMessage()));
                            mView.showError(mContext.getString(R.string.connection_error));
                        }
                    });
                } else {
                    mView.setLoadingIndicator(false);
                    mView.showError(String.format(mContext.getString(R.string.response_error),
                            responseLogin.code()));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // onFailure covers the case of no response at all, such as a network error; the
                // message is only logged, and the user sees the generic connection error.
                mView.setLoadingIndicator(false);
                Log.d(TAG, String.valueOf(t.getMessage()));
                mView.showError(mContext.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void reVerifyPhoneNumber() {
        // Only passes the request on to the view; the presenter keeps no state for it.
        mView.showVerifyPhoneNumber();
    }
}
