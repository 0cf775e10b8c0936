package cz.milevex.inspotis;

import android.content.Context;

import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.server.InspotisServer;

import java.io.IOException;

import retrofit2.Response;

/**
 * Test helper: the one API server replacement of the JVM (of each Robolectric class loader) and
 * signing in through the app's own remote data source.
 */
public class TestServer {

    /**
     * Static, so there is one per class loader.
     */
    private static InspotisServer sServer;

    /**
     * Starts the server once on a free loopback port and points the app's remote data sources at
     * it; call it before any app networking, since they read the URLs in static finals.
     */
    public static synchronized InspotisServer start() {
        // Synchronized with the null check, so the server starts only once even when called from
        // several threads.
        if (sServer == null) {
            try {
                // Port 0 lets the system choose a free port.
                sServer = new InspotisServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            sServer.start();
            // Set after start() so the URLs carry the port that was chosen.
            System.setProperty("inspotis.api.url", sServer.getApiUrl());
            System.setProperty("inspotis.dynamiclinks.url", sServer.getDynamicLinksUrl());
        }
        return sServer;
    }

    /**
     * Logs a user in as LoginPresenter does (POST login, GET me) and stores it with
     * InspotisUser.setInstance; use a fresh phone number per test.
     */
    public static InspotisUser signIn(Context context, String name, String phoneNumber) throws IOException {
        start();
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        // The FCM and Firebase tokens are derived from the phone number, so each number gets its
        // own.
        Response<String> login = model.login(name, phoneNumber, "fcm-" + phoneNumber, "firebase-" + phoneNumber).execute();
        if (!login.isSuccessful()) {
            throw new IllegalStateException("login: " + login.code());
        }
        // The body of the login response is the token.
        Response<InspotisUser> me = model.getMe(login.body()).execute();
        if (!me.isSuccessful()) {
            throw new IllegalStateException("me: " + me.code());
        }
        // From here on this user is the app's user.
        InspotisUser.setInstance(context, me.body());
        return me.body();
    }
}
