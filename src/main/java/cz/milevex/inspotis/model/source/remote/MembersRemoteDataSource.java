/*
 * Reads members of the signed-in user from the REST API through one shared instance. getInstance
 * stores the caller's Context. Each query uses that Context to get the current user's token, runs
 * the Retrofit call synchronously, logs the body as JSON and returns it. A query returns null on a
 * network failure, and also on an error status, because Retrofit then leaves the body null. The
 * remaining methods have empty bodies.
 */
package cz.milevex.inspotis.model.source.remote;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.MembersDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MembersRemoteDataSource implements MembersDataSource {
    protected final static String TAG = "MembersRemoteDS";

    public final static String INSPOTIS_API_BASE_URL = System.getProperty("inspotis.api.url", "https://inspotis.example/api/");

    private static MembersRemoteDataSource INSTANCE = null;

    public static HashMap<String, InspotisPerson> instances = new HashMap<String, InspotisPerson>();

    private Context mContext;

    public InspotisApi mApi;


    /**
     * Builds a separate Retrofit client from the same base URL property as
     * InspotisRemoteDataSource, but without a logging interceptor.
     */
    private MembersRemoteDataSource() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(INSPOTIS_API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mApi = retrofit.create(InspotisApi.class);
    }

    /**
     * Overwrites the stored Context on every call, even when the instance already exists, so later
     * queries use the Context from the most recent getInstance call.
     */
    public static MembersRemoteDataSource getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MembersRemoteDataSource();
        }
        INSTANCE.mContext = context;
        return INSTANCE;
    }

    /**
     * execute() blocks the calling thread until the response arrives, and Android rejects network
     * access on the main thread, so this must be called from a background thread.
     */
    @Override
    public List<InspotisMember> getPersons() {
        InspotisUser user = InspotisUser.getInstance(mContext);

        Call<List<InspotisMember>> callMembers = mApi.getMembers(user.getToken());

        List<InspotisMember> persons = null;

        try {
            Response<List<InspotisMember>> response = callMembers.execute();
            Log.d(TAG, new Gson().toJson(response.body()));

            persons = response.body();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot retrieve data from getPerson()");
            return null;
        }

        return persons;
    }

    /**
     * Follows the same flow as getPersons for a single member, with the id filling the {id_user}
     * segment of the members path.
     */
    @Override
    public InspotisMember getPerson(String idPerson) {
        InspotisUser user = InspotisUser.getInstance(mContext);

        Call<InspotisMember> callMember = mApi.getMember(user.getToken(), idPerson);

        InspotisMember person = null;

        try {
            Response<InspotisMember> response = callMember.execute();
            Log.d(TAG, new Gson().toJson(response.body()));

            person = response.body();
            return person;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot retrieve data from getPerson()");
            return null;
        }
    }

    @Override
    public void savePerson(InspotisMember person) {

    }

    @Override
    public void deletePerson(String idPerson) {

    }

    @Override
    public void addPersonToPlace(String idPerson) {

    }

    @Override
    public void removePersonFromPlace(String idPerson) {

    }

    @Override
    public void refreshPersons() {

    }
}
