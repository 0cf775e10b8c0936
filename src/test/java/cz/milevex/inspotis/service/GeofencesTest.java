/*
 * Checks geofence registration for the signed-in user's places against the test server: adding,
 * re-registering after a boot, removing, and the re-register job. setUp creates one place for Ann
 * and builds the inner and outer request ids expected for it, in that order. Tests compare them
 * with equals against ServiceTestHelper.registeredRequestIds, so the order of registration counts.
 * The "location-geofences-key" flag and the enabled state of the boot receiver must follow each
 * switch on or off.
 */
package cz.milevex.inspotis.service;

import static cz.milevex.inspotis.service.ServiceTestHelper.await;
import static cz.milevex.inspotis.service.ServiceTestHelper.awaitToast;
import static cz.milevex.inspotis.service.ServiceTestHelper.handle;
import static cz.milevex.inspotis.service.ServiceTestHelper.handleNextStartedService;
import static cz.milevex.inspotis.service.ServiceTestHelper.jobResults;
import static cz.milevex.inspotis.service.ServiceTestHelper.registeredRequestIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallback;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.receiver.GeofencesTimerBootBroadcastReceiver;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Geofences of the user's places added, removed and re-registered (by the service, after a boot
 * and by the job), against the API server replacement and the geofencing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofencesTest {

    private Application mContext;
    /**
     * Inner then outer id for Ann's single place; both use the place's radius and coordinates, as
     * createPlace sets them.
     */
    private List<String> mRequestIds;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(mContext).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        InspotisUser ann = ServiceTestHelper.signIn("Ann");
        String idPlace = ServiceTestHelper.createPlace(ann, null);
        mRequestIds = Arrays.asList(Constants.getGeofenceRequestId("inner", idPlace, 100, 50.08, 14.42),
                Constants.getGeofenceRequestId("outer", idPlace, 100, 50.08, 14.42));
    }

    @After
    public void tearDown() {
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void addReRegisterAfterBootAndRemove() throws Exception {
        ComponentName boot = new ComponentName(mContext, GeofencesTimerBootBroadcastReceiver.class);
        PackageManager packageManager = mContext.getPackageManager();
        handle(GeofencesIntentService.getStartIntentAdd(mContext));
        awaitToast("Location auto-detection is on");
        assertEquals(mRequestIds, registeredRequestIds());
        assertTrue(mContext.getSharedPreferences("location", Context.MODE_PRIVATE).getBoolean("location-geofences-key", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(boot));

        // A boot reaches the enabled receiver, which re-registers:
        // all removed, then added again from the server
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the boot broadcast, which reaches the receiver only because adding enabled it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GeofencesIntentService.ACTION_GEOFENCES_REREGISTER, handleNextStartedService().getAction());
        awaitToast("Location auto-detection restarted");
        assertTrue(registeredRequestIds().isEmpty());
        assertEquals(GeofencesIntentService.ACTION_GEOFENCES_ADD, handleNextStartedService().getAction());
        // The add fetches places from the server on another thread, so the ids are polled for
        // rather than checked once.
        await(() -> registeredRequestIds().equals(mRequestIds));

        handle(GeofencesIntentService.getStartIntentRemove(mContext));
        awaitToast("Location auto-detection is off");
        assertTrue(registeredRequestIds().isEmpty());
        assertFalse(mContext.getSharedPreferences("location", Context.MODE_PRIVATE).getBoolean("location-geofences-key", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(boot));
    }

    @Test
    public void reRegisterJobRegistersThePlacesAndEndsWhenThereAreNone() throws Exception {
        List<Integer> results = jobResults();
        JobManager jobManager = InspotisApplication.getInstance().getJobManager();
        jobManager.addJobInBackground(new GeofencesReRegisterJob());
        // Waits for both the job result and the toast, since the test does not rely on which comes
        // first.
        await(() -> results.size() == 1 && "Location auto-detection is on".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mRequestIds, registeredRequestIds());

        // A user without places: the old geofences go and the job ends, not retried
        ServiceTestHelper.signIn("Cyril");
        jobManager.addJobInBackground(new GeofencesReRegisterJob());
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(JobManagerCallback.RESULT_SUCCEED, JobManagerCallback.RESULT_SUCCEED), results);
        assertTrue(registeredRequestIds().isEmpty());
    }
}
