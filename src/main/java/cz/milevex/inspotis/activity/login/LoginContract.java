package cz.milevex.inspotis.activity.login;

import android.net.Uri;

/**
 * Login contract.
 *
 */
interface LoginContract {

    /**
     * Callbacks the presenter uses to drive the login screen.
     */
    interface View {

        /**
         * Set active loading indicator.
         *
         * @param active true / false
         */
        void setLoadingIndicator(boolean active);

        /**
         * Method show error message in snackbar.
         *
         * @param errorMessage thrown error message
         */
        void showError(String errorMessage);

        /**
         * Method show message that user was successfully logged in.
         */
        void showSuccessfullyLoggedIn();

        /**
         * Method show IntroActivity.
         */
        void showIntro();

        /**
         * Method show phone number verification.
         */
        void showVerifyPhoneNumber();

    }

    /**
     * Logic behind the login screen. start is called once, from the activity's onCreate.
     */
    interface Presenter {

        /**
         * Presenter start method.
         */
        void start();

        /**
         * Log in user with given userName, imageUri, phoneNumber and Firebase user token.
         *
         * @param userName          given user name
         * @param imageUri          given user image Uri
         * @param phoneNumber       given user phone number
         * @param firebaseUserToken given Firebase user token
         */
        void login(String userName, Uri imageUri, String phoneNumber, String firebaseUserToken);

        /**
         * User want to re-verify phone number.
         */
        void reVerifyPhoneNumber();

    }

}
