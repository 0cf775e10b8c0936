/*
 * Handles FCM registration token refreshes. The new token is saved to private shared preferences.
 * When the stored user has a non-empty token, the FCM token is also sent to the server through an
 * asynchronous Retrofit call whose outcome is only logged.
 */
package cz.milevex.inspotis.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    protected static final String TAG = "MyFirebaseInstanceIdS";

    /**
     * Called if InstanceID token is updated. Note that this is also called when the InstanceID token
     * is initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String fcmToken) {
        InspotisUser user = InspotisUser.getInstance(this);
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();

        SharedPreferences sharedPref = getSharedPreferences(Constants.USER_SHARED_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Saved before the user check, so the token is kept even when the user token is empty and
        // nothing is sent.
        editor.putString(Constants.USER_FCM_TOKEN_KEY, fcmToken);
        editor.apply();

        // An empty user token is treated as no user, and the FCM token then stays only in local
        // preferences.
        if (user.getToken().equals("")) {
            Log.i(TAG, "FCM token refreshed but user not exists");
        } else {
            Call<Void> call = model.setMeFcmToken(user.getToken(), fcmToken);
            // enqueue runs the request off the calling thread and reports through this callback;
            // neither failure path retries.
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // isSuccessful covers HTTP 2xx codes; any other status, for example 401, lands
                    // in the else branch and is only logged.
                    if (response.isSuccessful()) {
                        Log.i(TAG, "FCM token successfully sent");
                    } else {
                        Log.i(TAG, "FCM token not successfully sent");
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // String.valueOf turns a null message into the text "null" rather than passing
                    // null to Log.e.
                    Log.e(TAG, String.valueOf(t.getMessage()));
                }
            });
        }
    }
}
