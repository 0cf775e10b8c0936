/*
 * Stand-in for Firebase Auth (not served by any reachable registry): holds the user that the stand-in
 * PhoneSignInActivity signed in, for the life of the process.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth sInstance;

    private FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /**
     * Null when no one is signed in.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * The stand-in's own side: signs in as the phone number, replacing any signed-in user.
     */
    public synchronized FirebaseUser signInWithPhoneNumber(String phoneNumber) {
        mCurrentUser = new FirebaseUser(phoneNumber);
        return mCurrentUser;
    }
}
