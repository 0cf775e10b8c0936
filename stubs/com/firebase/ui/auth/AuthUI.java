/*
 * Stand-in for FirebaseUI auth (its Firebase dependencies are not served by any reachable registry):
 * the sign-in intent opens the stand-in PhoneSignInActivity, whatever providers are asked for.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AuthUI {
    public static final String PHONE_VERIFICATION_PROVIDER = "phone";

    private static AuthUI sInstance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (sInstance == null) {
            sInstance = new AuthUI();
        }
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * The real library reaches the app through FirebaseApp; the stand-in asks the framework for the
     * running application.
     */
    private static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }

    public static final class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static final class Builder {
            private final String mProviderId;

            public Builder(String providerId) {
                mProviderId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(mProviderId);
            }
        }
    }

    public final class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            // The providers are ignored in this stub, which always opens its phone sign-in, unlike
            // FirebaseUI.
            return this;
        }

        public Intent build() {
            return new Intent(getApplicationContext(), PhoneSignInActivity.class);
        }
    }
}
