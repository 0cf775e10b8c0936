package cz.milevex.inspotis.model.source;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches one place of the current user from the server on a background thread with the stored
 * user's token.
 */
public class UserPlaceLoader extends AsyncTaskLoader<InspotisUserPlace> {
    /**
     * Tag for this loader's log lines.
     */
    protected final static String TAG = "UserPlaceL";
    private String mIdPlace;

    public UserPlaceLoader(String idPlace, Context context) {
        super(context);
        mIdPlace = idPlace;
    }

    @Override
    public InspotisUserPlace loadInBackground() {
        InspotisUserPlace place;

        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        // The token of the stored user goes with every request, and mIdPlace is sent as given.
        Call<InspotisUserPlace> call = model.getPlace(InspotisUser.getInstance(getContext()).getToken(), mIdPlace);

        try {
            // A non-2xx response gives a null body, so the result is null for both network and
            // HTTP errors.
            Response<InspotisUserPlace> response = call.execute();
            place = response.body();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(TAG, "Cannot retrieve data from UserPlaceLoader");
            // A failed request gives null too, so the client gets null for every kind of failure.
            place = null;
        }

        return place;
    }

    // Delivers the loaded place to the client
    @Override
    public void deliverResult(InspotisUserPlace data) {
        if (isReset()) {
            // The loader has been reset, the result is not needed.
            return;
        }

        // A result that arrives while stopped is dropped, not kept, because the next start loads
        // again anyway.
        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the client
            super.deliverResult(data);
        }
    }

    // Always loads fresh data when the loader is started.
    @Override
    protected void onStartLoading() {
        // No result is kept between starts, so every start goes to the server.
        forceLoad();
    }

    @Override
    protected void onReset() {
        // When the client resets the loader, stop any loading in progress.
        onStopLoading();
    }
}
