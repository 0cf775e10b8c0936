/* Stand-in for FirebaseUI auth: the outcome of a sign-in, carried on the sign-in activity's result intent. */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.EXTRA_PHONE_NUMBER";

    private final String mPhoneNumber;

    private IdpResponse(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * Null when the intent carries no response (a cancelled sign-in).
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PHONE_NUMBER)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PHONE_NUMBER));
    }

    /**
     * The stand-in's own side: the result intent of a sign-in as the phone number.
     */
    static Intent toIntent(String phoneNumber) {
        return new Intent().putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
