/*
 * Drives location auto-detection under Robolectric. It sends geofence events and location results
 * to PendingIntents, runs each started service in turn through
 * ServiceTestHelper.handleNextStartedService, and then reads Ann's status at her place from the
 * test server. setUp signs in Bob and then Ann, creates Ann's place shared with Bob, and records
 * every local broadcast of geofence transitions, status changes and location changes in
 * mBroadcasts, in the order they arrive. Jobs and server calls finish on other threads, so the
 * tests poll with await and awaitToast. Idling the main looper delivers broadcasts and work posted
 * there.
 */
package cz.milevex.inspotis.service;

import static cz.milevex.inspotis.service.ServiceTestHelper.await;
import static cz.milevex.inspotis.service.ServiceTestHelper.awaitToast;
import static cz.milevex.inspotis.service.ServiceTestHelper.handle;
import static cz.milevex.inspotis.service.ServiceTestHelper.handleNextStartedService;
import static cz.milevex.inspotis.service.ServiceTestHelper.jobResults;
import static cz.milevex.inspotis.service.ServiceTestHelper.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisStatus;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Auto-detection: geofence transitions through SetPlaceStatusJob to the server, a low-accuracy
 * exit inspected with the next location update, and the last location broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoDetectionTest {

    /**
     * Application context; the permission grant and the started-service queue are read through its
     * shadow.
     */
    private Application mContext;
    /**
     * Default preferences holding the auto-detection notification and low-accuracy exit switches
     * that the tests flip.
     */
    private SharedPreferences mPreferences;
    /**
     * Its shadow shows which notifications are posted, under which ids.
     */
    private NotificationManager mNotificationManager;
    private InspotisUser mAnn;
    /**
     * Id of Ann's place; it feeds both the geofence request ids and the notification id.
     */
    private String mIdPlace;
    /**
     * Filled by the receiver registered in setUp and read by index, so the order of broadcasts
     * matters.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();

    /**
     * Ann is signed in last, so she is the user the services and jobs act for, as the Cyril test
     * relies on when it signs in someone else.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        // Fine location is granted before any service runs.
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ann shares her place with Bob
        InspotisUser bob = ServiceTestHelper.signIn("Bob");
        mAnn = ServiceTestHelper.signIn("Ann");
        mIdPlace = ServiceTestHelper.createPlace(mAnn, bob);
        // One receiver catches all three actions, so tests can check their relative order in one
        // list.
        IntentFilter filter = new IntentFilter(GeofencesTransitionIntentService.ACTION_GEOFENCE_TRANSITION);
        filter.addAction(SetPlaceStatusJob.ACTION_STATUS_CHANGE);
        filter.addAction(LocationIntentService.ACTION_LOCATION_CHANGE);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void transitionsSetTheStatusAndNotifyWhileNotMuted() throws Exception {
        mPreferences.edit().putBoolean("pref-notifications-auto-detection", true).apply();
        transition(Geofence.GEOFENCE_TRANSITION_DWELL, "inner", 10);
        // The notification id is the negated place id; for place "7" it would be -7.
        int notificationId = -Integer.parseInt(mIdPlace);
        // Waits for exactly two broadcasts: the transition, then the status change the job sends
        // after the server accepts it.
        await(() -> mBroadcasts.size() == 2);
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL, mBroadcasts.get(0).getIntExtra(GeofencesTransitionIntentService.EXTRA_GEOFENCE_TRANSITION_TYPE, 0));
        assertEquals(InspotisStatus.TypeEnum.IN_AUTO, mBroadcasts.get(1).getSerializableExtra(SetPlaceStatusJob.EXTRA_STATUS_CHANGE_TYPE));
        assertEquals(InspotisStatus.TypeEnum.IN_AUTO, status());
        Notification notification = shadowOf(mNotificationManager).getNotification(notificationId);
        assertEquals("You entered Home", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob can see you are in at Home", notification.extras.getString(Notification.EXTRA_TEXT));

        // "Notify members" sends the message; "Mute" turns these notifications off
        tap(notification, 1);
        awaitToast("Message sent");
        assertNull(shadowOf(mNotificationManager).getNotification(notificationId));
        // The Notification object keeps its action intents after being cancelled, so action 0 can
        // still be tapped.
        tap(notification, 0);
        awaitToast("Setting saved");
        assertFalse(mPreferences.getBoolean("pref-notifications-auto-detection", true));

        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "outer", 10);
        await(() -> status() == InspotisStatus.TypeEnum.OUT_AUTO);
        // The exit was handled with notifications muted, so none is left posted.
        assertEquals(0, shadowOf(mNotificationManager).size());
    }

    /**
     * With suppression on, an exit reported with 200 m accuracy sets no status; its geofence is
     * stored for inspection and high-accuracy updates start. A fix about 1.1 km north is inspected
     * against the place and sets OUT_AUTO, which empties the list and stops the updates.
     */
    @Test
    public void lowAccuracyExitIsInspectedWithTheNextAccurateLocation() throws Exception {
        mPreferences.edit().putBoolean("pref-location-suppress-exit-low-accuracy", true).apply();
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "outer", 200);
        // Built with the place's radius and coordinates from createPlace, so it names the same
        // geofence that transition sent.
        String outer = Constants.getGeofenceRequestId("outer", mIdPlace, 100, 50.08, 14.42);
        assertEquals(Collections.singletonList(outer), GeofencesInspectIntentService.getGeofencesToInspect(mContext));

        // Location updates start, and their next fix (1.1 km away) comes to LocationIntentService
        assertEquals(LocationUpdatesIntentService.ACTION_START_LOCATION_UPDATES, handleNextStartedService().getAction());
        // Lets the start-updates work posted to the main looper register the request before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Same component, action and request code 0 as the registered one, so this finds that
        // PendingIntent and its LocationRequest.
        PendingIntent updates = PendingIntent.getService(mContext, 0, new Intent(mContext, LocationIntentService.class)
                .setAction(LocationIntentService.ACTION_LOCATION_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, LocationServices.FusedLocationApi.getLocationRequest(updates).getPriority());
        // 50.09 is 0.01 degrees of latitude from 50.08, about 0.01 × 111 km ≈ 1.1 km, far outside
        // the 100 m radius; accuracy 20 is good enough to be inspected.
        updates.send(mContext, 0, new Intent().putExtra(LocationResult.EXTRA_LOCATION_RESULT,
                LocationResult.create(Collections.singletonList(location(50.09, 20)))));
        // Runs LocationIntentService on the delivered fix; it then starts the inspection handled
        // next.
        handleNextStartedService();
        assertEquals(GeofencesInspectIntentService.ACTION_INSPECT_GEOFENCES, handleNextStartedService().getAction());
        await(() -> status() == InspotisStatus.TypeEnum.OUT_AUTO);
        assertTrue(GeofencesInspectIntentService.getGeofencesToInspect(mContext).isEmpty());

        // All inspected: the updates stop
        assertEquals(LocationUpdatesIntentService.ACTION_STOP_LOCATION_UPDATES, handleNextStartedService().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        // With the updates stopped, no request remains for that PendingIntent.
        assertNull(LocationServices.FusedLocationApi.getLocationRequest(updates));
    }

    @Test
    public void lastLocationIsBroadcast() throws Exception {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(50.1, 30));
        // Starts the last-location service, which posts to the main looper and then starts
        // LocationIntentService with the fix.
        handle(LocationIntentService.getStartIntentLocationLast(mContext));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationIntentService.ACTION_LOCATION_UPDATE, handleNextStartedService().getAction());
        shadowOf(Looper.getMainLooper()).idle();
        // Delta 0: the latitude must come through unchanged.
        assertEquals(50.1, LocationResult.extractResult(mBroadcasts.get(0)).getLastLocation().getLatitude(), 0);
    }

    @Test
    public void statusTheServerRefusesFailsTheJobAndIsNotBroadcast() throws Exception {
        List<Integer> results = jobResults();
        JobManager jobManager = InspotisApplication.getInstance().getJobManager();
        // Cyril takes no part in Ann's place: the server refuses his status there
        ServiceTestHelper.signIn("Cyril");
        jobManager.addJobInBackground(new SetPlaceStatusJob(mIdPlace, InspotisStatus.TypeEnum.IN_AUTO));
        await(() -> !results.isEmpty());
        // Stops the manager so the pending retry cannot run and report again while later code
        // waits.
        jobManager.stop();
        assertEquals(JobManagerCallback.RESULT_FAIL_WILL_RETRY, (int) results.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mBroadcasts.isEmpty());
    }

    /**
     * One service instance handling the same last-location intent twice must start a follow-up
     * service each time, not only for the first request.
     */
    @Test
    public void eachLastLocationRequestOfOneServiceIsSent() throws Exception {
        Intent intent = LocationIntentService.getStartIntentLocationLast(mContext);
        LocationLastIntentService service = ServiceTestHelper.create(LocationLastIntentService.class, intent);
        for (int i = 0; i < 2; i++) {
            service.onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf(mContext).getNextStartedService());
        }
    }

    /** The host sends the transition to the PendingIntent the geofences were registered with. */
    private void transition(int transitionType, String geofenceType, float accuracy) throws Exception {
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0,
                new Intent(mContext, GeofencesTransitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        String requestId = Constants.getGeofenceRequestId(geofenceType, mIdPlace, 100, 50.08, 14.42);
        pendingIntent.send(mContext, 0, GeofencingEvent.fillIntent(new Intent(), transitionType,
                Collections.singletonList(requestId), location(50.08, accuracy)));
        // Runs GeofencesTransitionIntentService on the event just delivered.
        handleNextStartedService();
    }

    /**
     * Longitude stays at the place's 14.42, so only latitude moves the fix away from the place,
     * and accuracy decides whether an exit is trusted.
     */
    private static Location location(double latitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(14.42);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Ann's own status at the place as stored on the server; the type is null while none has been
     * set.
     */
    private InspotisStatus.TypeEnum status() throws IOException {
        return InspotisRemoteDataSource.getInstance().getPlaceStatus(mAnn.getToken(), mIdPlace).execute().body().getType();
    }
}
