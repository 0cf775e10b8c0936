/*
 * Runs LocationActivity against the API server replacement, with a freshly signed-in user owning
 * two places, Home and Gym. The tests check the markers and the inner and outer circles, whose
 * colours follow the states stored in the "geofences" preferences. They also check the camera, the
 * my-location button with the two location services it starts, a location broadcast arriving with
 * no places loaded, and a refused location permission. Robolectric runs no started service and
 * answers no permission request by itself, so the tests do both. They poll the main looper for
 * results coming from other threads.
 */
package cz.milevex.inspotis.activity.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.TestServer;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.model.InspotisMember;
import cz.milevex.inspotis.model.InspotisUser;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.model.source.UserPlaceRepository;
import cz.milevex.inspotis.model.source.remote.InspotisRemoteDataSource;
import cz.milevex.inspotis.service.LocationIntentService;
import cz.milevex.inspotis.service.LocationLastIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of the user's places against the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * The server keeps users for the whole JVM, so each sign-in needs a new number; it starts from
     * the clock so separate runs differ. Example: 4321 gives "+420770004321" after zero-padding to
     * seven digits.
     */
    private static int sPhone = (int) (System.nanoTime() % 100000);

    private Context mContext;
    private InspotisUser mUser;
    private List<InspotisUserPlace> mPlaces;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mUser = TestServer.signIn(mContext, "Alice", "+42077" + String.format("%07d", sPhone++));
        InspotisRemoteDataSource model = InspotisRemoteDataSource.getInstance();
        List<InspotisMember> none = new ArrayList<>();
        // Home is at 50.0875, 14.4213 with radius 120 and Gym at 50.1, 14.5 with radius 80, both
        // with empty member lists.
        model.createPlace(mUser.getToken(), new InspotisUserPlace(null, "Home", 50.0875, 14.4213, 120, null, null,
                null, null, none, none)).execute();
        model.createPlace(mUser.getToken(), new InspotisUserPlace(null, "Gym", 50.1, 14.5, 80, null, null,
                null, null, none, none)).execute();
        // The tests take index 0 as Home and index 1 as Gym, so they rely on the server listing
        // places in creation order.
        mPlaces = model.getPlaces(mUser.getToken()).execute().body();
    }

    @After
    public void tearDown() {
        // The repository instance and the stored user are dropped so the next test does not start
        // from this test's cached places or sign-in.
        UserPlaceRepository.destroyInstance();
        InspotisUser.removeInstance(mContext);
    }

    @Test
    public void drawsThePlacesWithTheirGeofenceStatesAndOpensAPlace() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without this preference the outer circles the test expects would not be asked for.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("pref-ui-map-show-outer-geofence", true).commit();
        InspotisUserPlace home = mPlaces.get(0);
        InspotisUserPlace gym = mPlaces.get(1);
        // Home is stored inside its inner geofence and Gym inside its outer one; every other state
        // stays unset.
        setGeofenceState(Constants.GEOFENCE_TYPE_INNER, home, true);
        setGeofenceState(Constants.GEOFENCE_TYPE_OUTER, gym, true);
        LocationActivity activity = start();
        GoogleMap map = awaitPlaces(activity);

        assertEquals(home.getIdPlace(), map.getMarkers().get(0).getTitle());
        assertEquals(gym.getIdPlace(), map.getMarkers().get(1).getTitle());
        int green = ContextCompat.getColor(mContext, R.color.green_transparent);
        int red = ContextCompat.getColor(mContext, R.color.red_transparent);
        // inner and outer circle of each place
        assertCircle(map.getCircles().get(0), home, 120, green);
        // Outer circles are 75 larger than the place radius (120 gives 195, 80 gives 155); green
        // marks a stored state, red an unset one.
        assertCircle(map.getCircles().get(1), home, 195, red);
        assertCircle(map.getCircles().get(2), gym, 80, red);
        assertCircle(map.getCircles().get(3), gym, 155, green);
        // the camera takes in both places
        assertEquals(new LatLng(50.0875, 14.4213), map.getCameraUpdate().getBounds().southwest);
        // Home lies south and west of Gym on both axes, so the bounds run from Home's corner to
        // Gym's.
        assertEquals(new LatLng(50.1, 14.5), map.getCameraUpdate().getBounds().northeast);

        // a geofence transition redraws the circles
        setGeofenceState(Constants.GEOFENCE_TYPE_INNER, gym, true);
        // Only the broadcast makes the activity read the stored states again; the preference write
        // alone changes nothing on the map.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("cz.milevex.inspotis.action.GEOFENCE_TRANSITION"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still four circles: the redraw replaces the old circles rather than adding to them.
        assertEquals(4, map.getCircles().size());
        assertCircle(map.getCircles().get(2), gym, 80, green);

        // Marker titles hold place ids; the click is consumed and opens the clicked place.
        assertTrue(map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(1)));
        Intent place = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(gym.getIdPlace(), place.getStringExtra(PlaceActivity.EXTRA_PLACE_ID));
    }

    @Test
    public void myLocationButtonMovesTheMapToTheLastKnownLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(50.2);
        known.setLongitude(14.3);
        known.setAccuracy(125);
        // The last known fix, at accuracy 125, is placed on the GPS provider, where
        // LocationLastIntentService can read it.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
        LocationActivity activity = start();
        GoogleMap map = awaitPlaces(activity);
        assertTrue(map.isMyLocationEnabled());

        activity.findViewById(R.id.fab).performClick();
        Intent last = shadowOf(activity).getNextStartedService();
        assertEquals(LocationLastIntentService.class.getName(), last.getComponent().getClassName());
        // The started service is run by hand; it then starts LocationIntentService from another
        // thread.
        Robolectric.buildService(LocationLastIntentService.class, last).create().startCommand(0, 1);
        Intent update = null;
        // This polls for up to 500 × 10 ms, about five seconds, for that second service start.
        for (int i = 0; i < 500 && update == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(LocationIntentService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(LocationIntentService.class, update).create().startCommand(0, 1);
        for (int i = 0; i < 500 && map.getMyLocation() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(50.2, map.getMyLocation().getLatitude(), 1e-9);
        // The camera centres on the fix at zoom 16.
        assertEquals(new LatLng(50.2, 14.3), map.getCameraUpdate().getTarget());
        assertEquals(16f, map.getCameraUpdate().getZoom(), 1e-3);
        // the places stay drawn
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void locationBeforeAnyPlacesLoadedLeavesTheMapEmpty() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With a token the server does not know, no places load, so the location arrives before
        // any markers exist.
        mUser.setToken("unknown");
        InspotisUser.setInstance(mContext, mUser);
        LocationActivity activity = start();
        GoogleMap map = awaitMap(activity);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        Intent intent = new Intent(LocationIntentService.ACTION_LOCATION_CHANGE);
        // The result goes under the Play services extra key, the same key LocationResult reads it
        // from.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(location)));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(location, map.getMyLocation());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void refusedLocationPermissionIsExplainedAndKeepsTheButtonOff() throws Exception {
        // No permission is granted, and the rationale flag makes the activity explain before it
        // asks.
        shadowOf(mContext.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LocationActivity activity = start();
        GoogleMap map = awaitMap(activity);
        // the explanation, then the progress of the places loading
        AlertDialog explanation = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // The explanation is the first dialog shown; the places progress dialog follows it.
        assertEquals(mContext.getString(R.string.dialog_permission_location_message),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is fed back by hand, since Robolectric leaves the request unanswered.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(activity.findViewById(R.id.fab).isEnabled());
        assertFalse(map.isMyLocationEnabled());
    }

    private LocationActivity start() {
        // setup() takes the activity through create, start and resume, so its map and loader are
        // running.
        return Robolectric.buildActivity(LocationActivity.class, LocationActivity.getStartIntent(mContext)).setup().get();
    }

    private void setGeofenceState(String type, InspotisUserPlace place, boolean in) {
        // The key is built from the same id, radius and coordinates the activity uses, so a
        // changed value would leave the state unread.
        mContext.getSharedPreferences("geofences", Context.MODE_PRIVATE).edit().putBoolean(
                Constants.getGeofenceRequestId(type, place.getIdPlace(), place.getRadius(), place.getLatitude(),
                        place.getLongitude()), in).commit();
    }

    private static void assertCircle(CircleOptions circle, InspotisUserPlace place, double radius, int color) {
        assertEquals(new LatLng(place.getLatitude(), place.getLongitude()), circle.getCenter());
        assertEquals(radius, circle.getRadius(), 1e-9);
        assertEquals(color, circle.getFillColor());
    }

    /** The map of the activity, once it is ready. */
    private static GoogleMap awaitMap(LocationActivity activity) {
        // A one-slot array lets the callback hand the map out of the anonymous class.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.place_map_fragment))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // Idling the looper delivers the map callback before the assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map[0]);
        return map[0];
    }

    /** The map, once the places are loaded and drawn on it. */
    private static GoogleMap awaitPlaces(LocationActivity activity) throws InterruptedException {
        GoogleMap map = awaitMap(activity);
        // The map is returned after about five seconds even if still empty, leaving the callers'
        // assertions to fail.
        for (int i = 0; i < 500 && map.getMarkers().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return map;
    }
}
