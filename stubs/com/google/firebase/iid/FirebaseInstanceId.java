/* Stand-in for Firebase Instance ID's FirebaseInstanceId: one random token per installation, kept in a preferences file of its own. */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES_NAME = "com.google.firebase.iid.stand-in";
    private static final String TOKEN_KEY = "token";

    private static FirebaseInstanceId sInstance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /**
     * @return the token of this installation, made on the first call
     */
    public synchronized String getToken() {
        SharedPreferences preferences = getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN_KEY, token).commit();
        }
        // Never null here; the real getToken can return null before a token is made.
        return token;
    }

    /**
     * The real library is given the application by its own content provider at start-up; the
     * stand-in asks the process for it.
     */
    private static Context getApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application to keep the token in", e);
        }
    }
}
