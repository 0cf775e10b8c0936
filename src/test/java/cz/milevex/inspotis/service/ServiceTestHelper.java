package cz.milevex.inspotis.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: services created as the host creates them, places made on the API server
 * replacement, and waiting for what the app does on other threads.
 */
class ServiceTestHelper {

    // Fresh phone numbers, the server keeping its users for the whole JVM
    private static int sNextNumber = 0;

    /** Signs a new user in (the last one signed in is the app's user). */
    static InspotisUser signIn(String name) throws IOException {
        return TestServer.signIn(RuntimeEnvironment.getApplication(), name, "+4207315" + (10000 + sNextNumber++));
    }

    /** Creates the service for the given start intent, as the host does before handing it over. */
    static <T extends Service> T create(Class<T> serviceClass, Intent intent) {
        return Robolectric.buildService(serviceClass, intent).create().get();
    }

    /** The intent that the host would start when the user taps the given notification action. */
    static Intent actionIntent(Notification notification, int index) {
        PendingIntent pendingIntent = notification.actions[index].actionIntent;
        return shadowOf(pendingIntent).getSavedIntent();
    }

    /** Runs the main looper until the condition holds (requests run on OkHttp's threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The creator makes a place on the server, shared with the given user member if any. */
    static InspotisUserPlace createPlace(InspotisUser creator, String name, InspotisUser userMember)
            throws IOException {
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        InspotisUserPlace place = new InspotisUserPlace();
        place.setName(name);
        place.setLatitude(50.08);
        place.setLongitude(14.42);
        place.setRadius(100);
        if (userMember != null) {
            place.getUserMembers().add(new InspotisMember(userMember.getIdUser(), userMember.getName(),
                    userMember.getPhoneNumber(), null, null, null));
        }
        assertTrue(model.createPlace(creator.getToken(), place).execute().isSuccessful());
        for (InspotisUserPlace created : model.getPlaces(creator.getToken()).execute().body()) {
            if (created.getName().equals(name)) {
                return created;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
