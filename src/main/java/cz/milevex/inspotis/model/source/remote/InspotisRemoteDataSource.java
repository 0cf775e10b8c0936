/*
 * Wraps the Retrofit client for the REST API behind the data source interface, as one shared
 * instance. The private constructor builds three things: an OkHttp client with a logging
 * interceptor, a Retrofit instance that uses Gson for JSON, and the generated API proxy. Every
 * method then delegates to that proxy, passing the auth string through as the Authorization header
 * and forwarding ids and model objects unchanged. A few methods first turn plain values into text
 * bodies, multipart image parts or request objects. Every method returns an unexecuted Call, so
 * nothing is sent until the caller executes or enqueues it.
 */
package cz.milevex.inspotis.model.source.remote;

import cz.milevex.inspotis.model.Contact;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisPerson;
import cz.milevex.inspotis.model.InspotisPlace;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.InspotisDataSource;

import java.io.ByteArrayOutputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Inspotis implementation of Inspotis API REST
 */
public class InspotisRemoteDataSource implements InspotisDataSource {

    protected final static String TAG = "InspotisRemoteDS";

    // REST API base URL
    private final static String INSPOTIS_API_BASE_URL = System.getProperty("inspotis.api.url", "https://inspotis.example/api/");

    // REST API interface
    private InspotisApi mApi;

    // Instance of this class (singleton)
    private static InspotisRemoteDataSource INSTANCE = null;

    /**
     * Runs only once, from getInstance, so the client, the converter and the API proxy are built a
     * single time and shared by every request this class creates.
     */
    private InspotisRemoteDataSource() {
        // Prepare Retrofit and Gson instances to communicate with the API
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Log only request lines and response codes, so tokens are never written to the log
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Added as an application interceptor, so it sees each call once, as the app issued it,
        // rather than each redirect or retry.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        // The base URL comes from the inspotis.api.url system property, read once when the class
        // loads, or else from the built-in default. Retrofit's builder rejects a base URL whose
        // path lacks a trailing slash, so any overriding value must end with one.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(INSPOTIS_API_BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Retrofit generates the InspotisApi implementation from its annotations, and every
        // delegating method below goes through this single proxy.
        mApi = retrofit.create(InspotisApi.class);
    }

    /**
     * Creates the shared instance on the first call, which is also when the HTTP client gets
     * built; later calls return the same object.
     */
    public static InspotisRemoteDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new InspotisRemoteDataSource();
        }
        return INSTANCE;
    }

    /**
     * Login is the only request without an Authorization header. The four values are copied into a
     * LoginCredentials object, which Gson serializes as the JSON body under firebase_user_token,
     * fcm_token, name and phone_number.
     */
    @Override
    public Call<String> login(String name, String phoneNumber, String fcmToken, String firebaseUserToken) {
        InspotisApi.LoginCredentials loginCredentials = new InspotisApi.LoginCredentials();
        loginCredentials.name = name;
        loginCredentials.phoneNumber = phoneNumber;
        loginCredentials.fcmToken = fcmToken;
        loginCredentials.firebaseUserToken = firebaseUserToken;
        return mApi.login(loginCredentials);
    }

    /**
     * The auth string is sent exactly as given as the Authorization header value, here and in
     * every method below that takes it.
     */
    @Override
    public Call<InspotisUser> getMe(String auth) {
        return mApi.getMe(auth);
    }

    @Override
    public Call<Void> setMe(String auth, InspotisUser person) {
        return mApi.setMe(auth, person);
    }

    @Override
    public Call<Void> removeMe(String auth) {
        return mApi.removeMe(auth);
    }

    /**
     * Retrofit sends a RequestBody as is, without the Gson converter, so the server receives the
     * raw name as text/plain rather than a quoted JSON string.
     */
    @Override
    public Call<Void> setMeName(String auth, String name) {
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), name);
        return mApi.setMeName(auth, body);
    }

    @Override
    public Call<ResponseBody> setMeImage(String auth, ByteArrayOutputStream image) {
        // toByteArray copies the bytes written to the stream so far, so later writes to the stream
        // do not change the upload. The part is labelled image/jpg whatever format the bytes
        // actually hold.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), image.toByteArray());
        // The multipart field is named "image", with a plain file name: the auth string goes only in
        // its header.
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", "image.jpg", requestFile);
        return mApi.setMeImage(auth, body);
    }

    /**
     * Like setMeName, the token goes out as a plain text body that bypasses the Gson converter.
     */
    @Override
    public Call<Void> setMeFcmToken(String auth, String fcmToken) {
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), fcmToken);
        return mApi.setMeFcmToken(auth, body);
    }

    @Override
    public Call<List<InspotisUserPlace>> getPlaces(String auth) {
        return mApi.getPlaces(auth);
    }

    @Override
    public Call<Void> createPlace(String auth, InspotisUserPlace place) {
        return mApi.createPlace(auth, place);
    }

    /**
     * The place id replaces {id_place} in the path, and Retrofit URL-encodes it, so special
     * characters in an id cannot alter the request path.
     */
    @Override
    public Call<InspotisUserPlace> getPlace(String auth, String idPlace) {
        return mApi.getPlace(auth, idPlace);
    }

    @Override
    public Call<Void> setPlace(String auth, String idPlace, InspotisUserPlace place) {
        return mApi.setPlace(auth, idPlace, place);
    }

    @Override
    public Call<Void> removePlace(String auth, String idPlace) {
        return mApi.removePlace(auth, idPlace);
    }

    /**
     * Builds the same kind of image part as setMeImage; the only difference is that the place id
     * selects the upload path.
     */
    @Override
    public Call<ResponseBody> setPlaceImage(String auth, String idPlace, ByteArrayOutputStream image) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpg"), image.toByteArray());
        // Same multipart layout as the user image: the field is named "image", the file name is
        // plain.
        MultipartBody.Part body = MultipartBody.Part.createFormData("image", "image.jpg", requestFile);
        return mApi.setPlaceImage(auth, idPlace, body);
    }

    @Override
    public Call<InspotisStatus> getPlaceStatus(String auth, String idPlace) {
     return mApi.getPlaceStatus(auth, idPlace);
    }

    @Override
    public Call<Void> setPlaceStatus(String auth, String idPlace, InspotisStatus status) {
        return mApi.setPlaceStatus(auth, idPlace, status);
    }

    @Override
    public Call<List<InspotisMember>> getPlaceUserMembers(String auth, String idPlace) {
        return mApi.getPlaceUserMembers(auth, idPlace);
    }

    /**
     * The member to add is sent as an InspotisPerson body, while the read calls for the same place
     * return InspotisMember objects.
     */
    @Override
    public Call<Void> createPlaceUserMember(String auth, String idPlace, InspotisPerson member) {
        return mApi.createPlaceUserMember(auth, idPlace, member);
    }

    @Override
    public Call<InspotisMember> getPlaceUserMember(String auth, String idPlace, String idUser) {
        return mApi.getPlaceUserMember(auth, idPlace, idUser);
    }

    @Override
    public Call<Void> removePlaceUserMember(String auth, String idPlace, String idUser) {
        return mApi.removePlaceUserMember(auth, idPlace, idUser);
    }

    @Override
    public Call<List<InspotisMember>> getPlaceSharedMembers(String auth, String idPlace) {
        return mApi.getPlaceSharedMembers(auth, idPlace);
    }

    @Override
    public Call<InspotisMember> getPlaceSharedMember(String auth, String idPlace, String idUser) {
        return mApi.getPlaceSharedMember(auth, idPlace, idUser);
    }

    @Override
    public Call<Void> removePlaceSharedMember(String auth, String idPlace, String idUser) {
        return mApi.removePlaceSharedMember(auth, idPlace, idUser);
    }

    /**
     * The contacts go out as one JSON array in a POST body, so a single request can look up many
     * contacts at once.
     */
    @Override
    public Call<List<InspotisPerson>> getUsersByContacts(String auth, List<Contact> contacts) {
        return mApi.getUsersByContacts(auth, contacts);
    }

    @Override
    public Call<InspotisPerson> getUser(String auth, String idUser) {
        return mApi.getUser(auth, idUser);
    }

    @Override
    public Call<List<InspotisMember>> getMembers(String auth) {
        return mApi.getMembers(auth);
    }

    @Override
    public Call<InspotisMember> getMember(String auth, String idUser) {
        return mApi.getMember(auth, idUser);
    }

    @Override
    public Call<List<InspotisPlace>> getMemberPlaces(String auth, String idUser) {
        return mApi.getMemberPlaces(auth, idUser);
    }

    /**
     * Takes the user id first and the place id second, matching the
     * members/{id_user}/places/{id_place} path; the owner-side place calls above take the place id
     * first.
     */
    @Override
    public Call<InspotisPlace> getMemberPlace(String auth, String idUser, String idPlace) {
        return mApi.getMemberPlace(auth, idUser, idPlace);
    }

    @Override
    public Call<InspotisStatus> getMemberPlaceStatus(String auth, String idUser, String idPlace) {
        return mApi.getMemberPlaceStatus(auth, idUser, idPlace);
    }

    /**
     * The text and target ids are wrapped in a Message object, which Gson serializes under message
     * and targets_ids; the ids list is stored by reference in that object.
     */
    @Override
    public Call<ResponseBody> sendMessage(String auth, String message, List<String> targetsIds) {
        InspotisApi.Message messageObject = new InspotisApi.Message();
        messageObject.message = message;
        messageObject.targetsIds = targetsIds;
        return mApi.sendMessage(auth, messageObject);
    }
}
