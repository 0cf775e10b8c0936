package cz.milevex.inspotis.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, held as a process-wide singleton and mirrored in the "user" shared
 * preferences file.
 */
public class InspotisUser extends InspotisPerson {

    private static InspotisUser instance = null;

    @SerializedName("token")
    private String token;
    @SerializedName("fcm_token")
    private String fcmToken;
    @SerializedName("firebase_user_id")
    private String firebaseUserId;

    /**
     * Loads lazily from preferences on first use. A missing key yields an empty string rather than
     * null, so callers test for emptiness, not null. The image timestamp is not persisted.
     */
    public static synchronized InspotisUser getInstance(Context context) {
        if (instance == null) {
            instance = new InspotisUser();
            SharedPreferences sharedPreferences = getSharedPreference(context);
            instance.setIdUser(sharedPreferences.getString("user-id", ""));
            instance.setName(sharedPreferences.getString("user-name", ""));
            instance.setPhoneNumber(sharedPreferences.getString("user-phone-number", ""));
            instance.setImageUrl(sharedPreferences.getString("user-image-url", ""));
            instance.setToken(sharedPreferences.getString("user-authentication-token", ""));
            instance.setFcmToken(sharedPreferences.getString("user-fcm-token", ""));
            instance.setFirebaseUserId(sharedPreferences.getString("user-firebase_user-id", ""));
        }
        return instance;
    }

    /**
     * apply() writes asynchronously. The in-memory instance is replaced at once, even when user is
     * null, in which case preferences are left untouched and the next getInstance reloads them.
     */
    public static synchronized void setInstance(Context context, InspotisUser user) {
        if (user != null) {
            SharedPreferences sharedPreferences = getSharedPreference(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user-id", user.getIdUser());
            editor.putString("user-name", user.getName());
            editor.putString("user-phone-number", user.getPhoneNumber());
            editor.putString("user-image-url", user.getImageUrl());
            editor.putString("user-authentication-token", user.getToken());
            editor.putString("user-fcm-token", user.getFcmToken());
            editor.putString("user-firebase_user-id", user.getFirebaseUserId());
            editor.apply();
        }
        instance = user;
    }

    /**
     * Clears every key in the "user" file, not only those written by setInstance.
     */
    public static synchronized void removeInstance(Context context) {
        SharedPreferences sharedPref = getSharedPreference(context);
        sharedPref.edit().clear().apply();
        instance = null;
    }

    private InspotisUser() {
        super();
    }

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
     * All reads and writes go through this one private file, so the key names here must match
     * between load and save.
     */
    private static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }
}
