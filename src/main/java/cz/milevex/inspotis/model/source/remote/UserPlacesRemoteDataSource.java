/*
 * Reads the places owned by the signed-in user from the REST API through one shared instance.
 * getInstance stores the caller's Context. Each query uses that Context to get the current user's
 * token, executes the Retrofit call on the calling thread, logs the body as JSON and returns it. A
 * query gives null on a network failure, and also on an error status, because Retrofit then leaves
 * the body null. The save, delete, membership and refresh methods have empty bodies.
 */
package cz.milevex.inspotis.model.source.remote;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.UserPlacesDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserPlacesRemoteDataSource implements UserPlacesDataSource {
    protected final static String TAG = "PlacesRemoteDS";

    public final static String INSPOTIS_API_BASE_URL = System.getProperty("inspotis.api.url", "https://inspotis.example/api/");

    private static UserPlacesRemoteDataSource INSTANCE = null;

    public static HashMap<String, InspotisPerson> instances = new HashMap<String, InspotisPerson>();

    public Context mContext;

    public InspotisApi mApi;


    /**
     * Creates its own Retrofit client from the inspotis.api.url property, without logging,
     * independent of the clients built by the other data sources.
     */
    private UserPlacesRemoteDataSource() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(INSPOTIS_API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mApi = retrofit.create(InspotisApi.class);
    }

    /**
     * Replaces the stored Context on every call, including calls made after the instance exists,
     * so queries use whichever Context was passed most recently.
     */
    public static UserPlacesRemoteDataSource getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new UserPlacesRemoteDataSource();
        }
        INSTANCE.mContext = context;
        return INSTANCE;
    }

    /**
     * execute() blocks until the response arrives, so this must run off the Android main thread,
     * where network access is rejected.
     */
    @Override
    public List<InspotisUserPlace> getPlaces() {
        InspotisUser user = InspotisUser.getInstance(mContext);

        Call<List<InspotisUserPlace>> callPlaces = mApi.getPlaces(user.getToken());

        List<InspotisUserPlace> places = null;

        try {
            Response<List<InspotisUserPlace>> response = callPlaces.execute();
            Log.d(TAG, new Gson().toJson(response.body()));

            places = response.body();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot retrieve data from getPerson()");
            return null;
        }

        return places;
    }

    /**
     * Works like getPlaces for one place, with the id URL-encoded into the {id_place} path
     * segment. It returns null when the request fails or the server gives no successful body.
     */
    @Override
    public InspotisUserPlace getPlace(String idPlace) {
        InspotisUser user = InspotisUser.getInstance(mContext);

        Call<InspotisUserPlace> callPlace = mApi.getPlace(user.getToken(), idPlace);

        InspotisUserPlace place = null;

        try {
            Response<InspotisUserPlace> response = callPlace.execute();
            Log.d(TAG, new Gson().toJson(response.body()));

            place = response.body();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot retrieve data from getPerson()");
            return null;
        }

        return place;

    }

    @Override
    public void savePlace(InspotisUserPlace place) {

    }

    @Override
    public void deletePlace(String idPlace) {

    }

    @Override
    public void addPersonToPlace(String idPlace, String idPerson) {

    }

    @Override
    public void removePersonFromPlace(String idPlace, String idPerson) {

    }

    @Override
    public void refreshPlaces() {

    }
}
