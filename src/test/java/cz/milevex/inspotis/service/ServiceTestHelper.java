package cz.milevex.inspotis.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: services created as the host creates them, places made on the API server
 * replacement, and waiting for what the app does on other threads.
 */
class ServiceTestHelper {

    // Fresh phone numbers, the server keeping its users for the whole JVM
    private static int sNextNumber = 0;

    /** Signs a new user in (the last one signed in is the app's user). */
    static InspotisUser signIn(String name) throws IOException {
        // Numbers stay unique across tests because the counter never resets: the nth sign-in ends
        // in 10000 + n, e.g. the third in 10002.
        return TestServer.signIn(RuntimeEnvironment.getApplication(), name, "+4207315" + (10000 + sNextNumber++));
    }

    /** Creates the service for the given start intent, as the host does before handing it over. */
    static <T extends Service> T create(Class<T> serviceClass, Intent intent) {
        // Only onCreate runs; onStartCommand is not called.
        return Robolectric.buildService(serviceClass, intent).create().get();
    }

    /** Hands the intent to the IntentService it names, as the host's worker thread does. */
    @SuppressWarnings("unchecked")
    static Intent handle(Intent intent) throws Exception {
        // The intent must name its component, or this throws.
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // getDeclaredMethod finds only a method the class itself declares, not one it inherits.
        Method onHandleIntent = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            // Runs on the test thread and returns when onHandleIntent does.
            onHandleIntent.invoke(create(serviceClass, intent), intent);
        } catch (InvocationTargetException e) {
            // Unwrapped so the test reports the service's own exception.
            throw new AssertionError(e.getCause());
        }
        return intent;
    }

    /** Handles the next of the service intents the app started, in the order it started them. */
    static Intent handleNextStartedService() throws Exception {
        // Each call takes one intent off the list; with none left this throws.
        return handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** The user taps the notification's action: the host starts its service with its intent. */
    static Intent tap(Notification notification, int action) throws Exception {
        // Throws when the notification has no action at that index.
        return handle(shadowOf(notification.actions[action].actionIntent).getSavedIntent());
    }

    /** Runs the main looper until the condition holds (requests run on OkHttp's threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s; each round lets the main looper run what other
        // threads posted.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so that a timeout fails the test.
        assertTrue(condition.call());
    }

    /** The result codes of the jobs that the app's job queue runs from now on. */
    static List<Integer> jobResults() {
        // Copy-on-write because the job queue adds from its own threads while the test reads; the
        // callback is never removed.
        List<Integer> results = new CopyOnWriteArrayList<>();
        InspotisApplication.getInstance().getJobManager().addCallback(new JobManagerCallbackAdapter() {
            @Override
            public void onJobRun(Job job, int resultCode) {
                results.add(resultCode);
            }
        });
        return results;
    }

    /** Waits for the toast with the text to be the latest one shown. */
    static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Request ids of the geofences registered for GeofencesTransitionIntentService, as the host keeps them. */
    static List<String> registeredRequestIds() {
        Context context = RuntimeEnvironment.getApplication();
        // The lookup needs the intent and request code the geofences were registered with.
        PendingIntent transitions = PendingIntent.getService(context, 0,
                new Intent(context, GeofencesTransitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        List<String> requestIds = new ArrayList<>();
        for (Geofence geofence : LocationServices.GeofencingApi.getGeofences(transitions)) {
            requestIds.add(geofence.getRequestId());
        }
        return requestIds;
    }

    /** The creator makes the place Home on the server, shared with the user member if any; answers its id. */
    static String createPlace(InspotisUser creator, InspotisUser userMember) throws IOException {
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        InspotisUserPlace place = new InspotisUserPlace();
        place.setName("Home");
        place.setLatitude(50.08);
        place.setLongitude(14.42);
        place.setRadius(100);
        if (userMember != null) {
            place.getUserMembers().add(new InspotisMember(userMember.getIdUser(), null, null, null, null, null));
        }
        assertTrue(model.createPlace(creator.getToken(), place).execute().isSuccessful());
        List<InspotisUserPlace> places = model.getPlaces(creator.getToken()).execute().body();
        // Takes the last listed place as the new one, relying on the server listing places in
        // creation order.
        return places.get(places.size() - 1).getIdPlace();
    }
}
