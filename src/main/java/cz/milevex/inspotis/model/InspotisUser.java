/*
 * Holds the signed-in user as a process-wide singleton backed by a private SharedPreferences file.
 * getInstance builds the object once from the stored strings. setInstance writes a user to the
 * preferences and swaps the singleton, and removeInstance wipes the file and drops the singleton.
 * These three are static synchronized, so they share the class lock and never interleave. The
 * Gson-mapped token fields extend the person data inherited from InspotisPerson.
 */
package cz.milevex.inspotis.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import cz.milevex.inspotis.Constants;

public class InspotisUser extends InspotisPerson {

    /**
     * Null until the first getInstance, and again after removeInstance or setInstance(null).
     */
    private static InspotisUser instance = null;

    @SerializedName("token")
    private String token;
    @SerializedName("fcm_token")
    private String fcmToken;
    @SerializedName("firebase_user_id")
    private String firebaseUserId;

    /**
     * Creates the user only when none is held. Each missing key is read with an empty-string
     * default, so with nothing stored the result is still a non-null user. The image timestamp is
     * not among the keys read back.
     */
    public static synchronized InspotisUser getInstance(Context context) {
        if (instance == null) {
            instance = new InspotisUser();
            SharedPreferences sharedPreferences = getSharedPreference(context);
            instance.setIdUser(sharedPreferences.getString(Constants.USER_ID_KEY, ""));
            instance.setName(sharedPreferences.getString(Constants.USER_NAME_KEY, ""));
            instance.setPhoneNumber(sharedPreferences.getString(Constants.USER_PHONE_NUMBER_KEY, ""));
            instance.setImageUrl(sharedPreferences.getString(Constants.USER_IMAGE_URL_KEY, ""));
            instance.setToken(sharedPreferences.getString(Constants.USER_AUTHENTICATION_TOKEN_KEY, ""));
            instance.setFcmToken(sharedPreferences.getString(Constants.USER_FCM_TOKEN_KEY, ""));
            instance.setFirebaseUserId(sharedPreferences.getString(Constants.USER_FIREBASE_USER_ID_KEY, ""));
        }
        return instance;
    }

    /**
     * For a non-null user, each field is put and then apply() is called. This updates the
     * in-memory preferences at once and writes to disk in the background. A null field value
     * removes its key, so a user whose token is null reloads later with an empty-string token.
     */
    public static synchronized void setInstance(Context context, InspotisUser user) {
        if (user != null) {
            SharedPreferences sharedPreferences = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Constants.USER_ID_KEY, user.getIdUser());
            editor.putString(Constants.USER_NAME_KEY, user.getName());
            editor.putString(Constants.USER_PHONE_NUMBER_KEY, user.getPhoneNumber());
            editor.putString(Constants.USER_IMAGE_URL_KEY, user.getImageUrl());
            editor.putString(Constants.USER_AUTHENTICATION_TOKEN_KEY, user.getToken());
            editor.putString(Constants.USER_FCM_TOKEN_KEY, user.getFcmToken());
            editor.putString(Constants.USER_FIREBASE_USER_ID_KEY, user.getFirebaseUserId());
            editor.apply();
        }
        // Runs even for null. A null user leaves storage untouched, so the next getInstance
        // rebuilds the old user from it; only removeInstance also erases storage.
        instance = user;
    }

    /**
     * clear() drops every key in this preferences file before the singleton is reset.
     */
    public static synchronized void removeInstance(Context context) {
        SharedPreferences sharedPref = getSharedPreference(context);
        sharedPref.edit().clear().apply();
        instance = null;
    }

    /**
     * Private, so outside code obtains instances through getInstance or through deserialization
     * rather than with new.
     */
    private InspotisUser() {
        super();
    }

    /**
     * Sets the person fields and both tokens but leaves firebaseUserId unset.
     */
    private InspotisUser(String idUser, String name, String phoneNumber, String imageUrl, String imageTimestamp, String token, String fcmToken) {
        super(idUser, name, phoneNumber, imageUrl, imageTimestamp);
        this.token = token;
        this.fcmToken = fcmToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getFirebaseUserId() {
        return firebaseUserId;
    }

    public void setFirebaseUserId(String firebaseUserId) {
        this.firebaseUserId = firebaseUserId;
    }

    /**
     * Every read and write goes through this one named file in MODE_PRIVATE, so the calls above
     * always see the same data.
     */
    private static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(Constants.USER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }
}
