/*
 * Stand-in for Firebase Auth: a user signed in by phone number. The uid is "firebase-" followed by the
 * number's digits, and the ID token is that uid (the API server replacement accepts any non-empty one).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String mUid;

    FirebaseUser(String phoneNumber) {
        mUid = "firebase-" + phoneNumber.replaceAll("[^0-9]", "");
    }

    public String getUid() {
        return mUid;
    }

    /**
     * Completes (listeners on the main looper) with the uid as the token.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored; the real one then fetches a new token.
        return new Task<>(new GetTokenResult(mUid));
    }
}
