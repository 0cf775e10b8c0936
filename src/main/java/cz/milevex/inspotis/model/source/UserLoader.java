package cz.milevex.inspotis.model.source;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches the current user from the server on a background thread with the given token.
 */
public class UserLoader extends AsyncTaskLoader<InspotisUser> {
    protected final static String TAG = "UserL";
    private String mToken;

    public UserLoader(Context context, String token) {
        super(context);
        mToken = token;
    }

    @Override
    public InspotisUser loadInBackground() {
        InspotisUser user;

        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        Call<InspotisUser> call = model.getMe(mToken);

        try {
            // A non-2xx response gives a null body, so the result is null for both network and
            // HTTP errors.
            Response<InspotisUser> response = call.execute();
            user = response.body();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Cannot retrieve data from UserLoader");
            user = null;
        }

        return user;
    }

    // Delivers the loaded user to the client
    @Override
    public void deliverResult(InspotisUser data) {
        // Results arriving after a reset are dropped, and results while stopped are not delivered.
        if (isReset()) {
            // The loader has been reset, the result is not needed.
            return;
        }

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the client
            super.deliverResult(data);
        }
    }

    // Always loads fresh data when the loader is started.
    @Override
    protected void onStartLoading() {
        // Starting the loader forces a new request every time; no previous result is reused.
        forceLoad();
    }

    @Override
    protected void onReset() {
        // When the client resets the loader, stop any loading in progress.
        onStopLoading();
    }
}
