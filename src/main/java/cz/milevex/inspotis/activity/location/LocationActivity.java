/*
 * Shows the user's places on a Google map as markers with red or green circles, and moves the
 * camera to those places or to the device's location. onCreate wires the FAB, requests the map
 * asynchronously, builds a LocationPresenter and registers four local broadcast receivers.
 * onMapReady then handles the fine-location permission and starts the presenter, whose loader
 * returns place lists through showUserPlaces and animateMapToPlaces. Firebase message,
 * status-change and geofence broadcasts become presenter calls that reload or redraw the places.
 * Location broadcasts go both to the map's my-location layer, through this activity acting as its
 * LocationSource, and to the presenter.
 */
package cz.milevex.inspotis.activity.location;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.activity.place.PlaceActivity;
import cz.milevex.inspotis.model.InspotisUserPlace;
import cz.milevex.inspotis.service.GeofencesTransitionIntentService;
import cz.milevex.inspotis.service.LocationIntentService;
import cz.milevex.inspotis.service.MyFirebaseMessagingService;
import cz.milevex.inspotis.service.SetPlaceStatusJob;

import java.util.List;

/**
 * Acts as the map's ready callback, marker click listener and location source, and as the View the
 * presenter drives. None of the map-dependent View methods can run before onMapReady has assigned
 * mMap.
 */
public class LocationActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        LocationSource,
        LocationContract.View {

    protected static final String TAG = "LocationA";

    /**
     * Code used in requesting runtime permissions.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0x01;

    /**
     * Null until onMapReady; the presenter is started only after this is set, so loader results
     * reach showUserPlaces with a map present.
     */
    private GoogleMap mMap;
    private MapFragment mMapFragment;
    private FloatingActionButton mFloatingActionButton;

    /**
     * Supplied by the map through activate once the my-location layer uses this activity as its
     * source, and cleared by deactivate; LocationServiceReceiver pushes fixes into it only while
     * it is non-null.
     */
    private OnLocationChangedListener mMapLocationListener;

    private CoordinatorLayout mCoordinatorLayout;
    /**
     * One dialog reused for every loading phase; setLoadingIndicator shows and hides it, and
     * onDestroy dismisses it.
     */
    private ProgressDialog mProgressDialog;
    private List<InspotisUserPlace> mUserPlaces;

    //Presenter
    private LocationContract.Presenter mPresenter;

    //BroadcastReceiver
    private MyFirebaseMessagingServiceReceiver mMyFirebaseMessagingServiceReceiver;
    /**
     * Each receiver is registered in onCreate and unregistered in onDestroy, so broadcasts are
     * handled for the whole life of the activity, not only while it is visible.
     */
    private SetPlaceStatusJobReceiver mSetPlaceStatusJobReceiver;
    private LocationServiceReceiver mLocationServiceReceiver;
    private GeofenceTransitionServiceReceiver mGeofenceTransitionServiceReceiver;

    /**
     * Builds an explicit intent with no extras; the screen needs no arguments because the
     * presenter loads the places itself.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, LocationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.place_map_fragment);
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.location_coordinator_layout);
        // Indeterminate because the loader reports no progress, only start and finish.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);

        //disabled til map is ready
        mFloatingActionButton.setEnabled(false);

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets the presenter's one-shot flag, so the next fix delivered to locationChange
                // animates the camera once and then clears the flag. The fix is expected back
                // through the ACTION_LOCATION_CHANGE receiver registered below.
                mPresenter.getMyLocation();
                //start location service one-time request
                Intent locationServiceIntent = LocationIntentService
                        .getStartIntentLocationLast(LocationActivity.this);
                startService(locationServiceIntent);
            }
        });

        // onMapReady runs later, and the permission check, the enabling of the FAB and
        // presenter.start all wait for it.
        mMapFragment.getMapAsync(this);

        //define presenter
        mPresenter = new LocationPresenter(this, getSupportLoaderManager(), this);

        //listen to message receiver
        IntentFilter myFirebaseMessagingServiceIntentFilter = new IntentFilter(
                MyFirebaseMessagingService.ACTION_STATUS_EVENT_ENTERED);
        // One receiver covers all eight Firebase message actions; its switch picks the matching
        // presenter call.
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_STATUS_EVENT_EXITED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ALSO_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_MEMBER_EVENT_REMOVED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_ADDED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_UPDATED);
        myFirebaseMessagingServiceIntentFilter.addAction(MyFirebaseMessagingService.ACTION_PLACE_EVENT_REMOVED);
        mMyFirebaseMessagingServiceReceiver = new MyFirebaseMessagingServiceReceiver();
        // LocalBroadcastManager keeps these broadcasts inside the app process; mPresenter is
        // already assigned here, so any receiver callback finds it set.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMyFirebaseMessagingServiceReceiver, myFirebaseMessagingServiceIntentFilter);

        //listen to status change job receiver
        IntentFilter statusChangeIntentFilter =
                new IntentFilter(SetPlaceStatusJob.ACTION_STATUS_CHANGE);
        mSetPlaceStatusJobReceiver = new SetPlaceStatusJobReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mSetPlaceStatusJobReceiver, statusChangeIntentFilter);

        //listen to location receiver
        IntentFilter locationServiceIntentFilter =
                new IntentFilter(LocationIntentService.ACTION_LOCATION_CHANGE);
        mLocationServiceReceiver = new LocationServiceReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mLocationServiceReceiver, locationServiceIntentFilter);

        //listen to geofence transition receiver
        IntentFilter geofenceTransitionIntentFilter =
                new IntentFilter(GeofencesTransitionIntentService.ACTION_GEOFENCE_TRANSITION);
        mGeofenceTransitionServiceReceiver = new GeofenceTransitionServiceReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mGeofenceTransitionServiceReceiver, geofenceTransitionIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters all four receivers registered in onCreate; a receiver left registered would
        // keep calling this destroyed activity and its presenter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mMyFirebaseMessagingServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mSetPlaceStatusJobReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mGeofenceTransitionServiceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mLocationServiceReceiver);
        // A dialog still showing would leak the window.
        mProgressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_location, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. Up returns to the parent, the main screen, which
        // opened the map.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the fine-location request is handled; other request codes fall through and are
        // ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A cancelled request gives empty arrays and goes to the denied branch; index
                    // 0 is enough because just one permission is requested.
                    Log.d(TAG, "permission location granted");
                    // Safe to use mMap here because the permission request is only made from
                    // onMapReady, after mMap was assigned.
                    mMap.setMyLocationEnabled(true);
                    mMap.setLocationSource(this);
                    mFloatingActionButton.setEnabled(true);
                } else {
                    Log.d(TAG, "permission location denied");
                    // Without the permission the FAB stays disabled, so no one-shot location
                    // request can be started from this screen.
                    mFloatingActionButton.setEnabled(false);
                }
                return;
            }
        }
    }

    /**
     * Manipulates the map when it's available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned first because every later step and every View method depends on it.
        // presenter.start is called at the end on every path, whether or not permission is granted
        // yet, so places load even if location is denied.
        mMap = googleMap;
        //add listener to markers
        mMap.setOnMarkerClickListener(this);
        UiSettings mapUiSettings = mMap.getUiSettings();
        // The built-in my-location button is hidden; the FAB takes its role and also asks the
        // service for a fresh fix.
        mapUiSettings.setMyLocationButtonEnabled(false);
        // With rotate gestures off and no bearing set anywhere in this code, the map stays
        // north-up.
        mapUiSettings.setRotateGesturesEnabled(false);
        //set location source when permission is granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_permission_location_title))
                        .setMessage(getString(R.string.dialog_permission_location_message))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // The dialog cannot be cancelled, so OK is the only way out of
                                    // it, and OK always leads to the system permission prompt.
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The result arrives in onRequestPermissionsResult with
                                        // this request code.
                                        ActivityCompat.requestPermissions(LocationActivity.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                                    }
                                })
                        .setCancelable(false)
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            // Same three steps as the granted branch of onRequestPermissionsResult;
            // setMyLocationEnabled needs the permission, so it is only reached once the check
            // passed.
            mMap.setMyLocationEnabled(true);
            mMap.setLocationSource(this);
            mFloatingActionButton.setEnabled(true);
        }

        //start presenter
        mPresenter.start();
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map calls this when the my-location layer starts using this source.
        mMapLocationListener = onLocationChangedListener;
    }

    @Override
    public void deactivate() {
        // After this LocationServiceReceiver stops feeding the map but still passes fixes to the
        // presenter.
        mMapLocationListener = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The marker title holds the place id, set in showUserPlaces, and PlaceActivity is opened
        // for it.
        Intent placeActivityIntent = PlaceActivity.getStartIntent(this, marker.getTitle());
        startActivity(placeActivityIntent);
        // Returning true consumes the click, so the map's default reaction to a marker tap does
        // not also run.
        return true;
    }

    @Override
    public void setLoadingIndicator(boolean active) {
        if (active) {
            // The presenter calls this with true when its loader is created and before every
            // forced reload, and with false when loading finishes.
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void showError(String message) {
        // Used by the presenter when the loader delivers null data; the message is the connection
        // error string it supplies.
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showUserPlaces(List<InspotisUserPlace> places) {
        // The list replaces the previous one; every call redraws from scratch.
        this.mUserPlaces = places;
        //reload markers
        mMap.clear();
        //draw markers
        for (InspotisUserPlace place : places) {
            // This preference file holds one boolean per geofence request id; a key that was never
            // written reads as false.
            SharedPreferences sharedPref = getSharedPreferences(
                    Constants.GEOFENCES_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            LatLng geofenceLatLng = new LatLng(place.getLatitude(), place.getLongitude());
            // The id includes type, place id, radius, latitude and longitude, so a place whose
            // radius or position changes gets a new key and shows red until a value is stored
            // under it.
            String geofenceInnerKey = Constants.getGeofenceRequestId(Constants.GEOFENCE_TYPE_INNER, place.getIdPlace(),
                    place.getRadius(), place.getLatitude(), place.getLongitude());

            //inner geofence marker
            MarkerOptions geofenceInnerMarkerOptions = new MarkerOptions()
                    .position(geofenceLatLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .title(place.getIdPlace())
                    .snippet(geofenceInnerKey);
            // The title carries the place id read back by onMarkerClick; the snippet carries the
            // inner geofence id.
            mMap.addMarker(geofenceInnerMarkerOptions);

            //circle geofence parameters
            CircleOptions geofenceInnerCircleOptions = new CircleOptions()
                    .center(geofenceLatLng)
                    .strokeWidth(0)
                    .fillColor(ContextCompat.getColor(this, R.color.red_transparent))
                    .radius(place.getRadius() * Constants.GEOFENCE_INNER_RADIUS_MULTIPLIER + Constants.GEOFENCE_INNER_RADIUS_ADDEND);
            // A stored true under the inner id turns this circle green; otherwise it stays red.
            if (sharedPref.getBoolean(geofenceInnerKey, false)) {
                geofenceInnerCircleOptions.fillColor(ContextCompat
                        .getColor(this, R.color.green_transparent));
            }
            //draw geofence
            mMap.addCircle(geofenceInnerCircleOptions);

            //read preferences
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Read from the app's default preferences; when the setting was never set, the outer
            // circle is not drawn.
            boolean showOuterGeofence = sharedPrefs
                    .getBoolean("pref-ui-map-show-outer-geofence", false);

            //draw outer geofence circle if enabled in settings
            if (showOuterGeofence) {
                // The outer id differs from the inner one only by type, so the two circles of a
                // place keep separate states.
                String geofenceOuterKey = Constants.getGeofenceRequestId(Constants.GEOFENCE_TYPE_OUTER,
                        place.getIdPlace(), place.getRadius(), place.getLatitude(),
                        place.getLongitude());

                //circle geofence parameters
                CircleOptions geofenceOuterCircleOptions = new CircleOptions()
                        .center(geofenceLatLng)
                        .strokeWidth(0)
                        .fillColor(ContextCompat.getColor(this, R.color.red_transparent))
                        .radius(place.getRadius() * Constants.GEOFENCE_OUTER_RADIUS_MULTIPLIER
                                + Constants.GEOFENCE_OUTER_RADIUS_ADDEND);
                // Same colour rule as the inner circle, applied to the outer id.
                if (sharedPref.getBoolean(geofenceOuterKey, false)) {
                    geofenceOuterCircleOptions.fillColor(ContextCompat
                            .getColor(this, R.color.green_transparent));
                }
                //draw geofence
                mMap.addCircle(geofenceOuterCircleOptions);
            }
        }
    }

    @Override
    public void animateMapToPlaces(List<InspotisUserPlace> places) {
        // An empty list leaves the camera where it is.
        if (!places.isEmpty()) {
            // A single place goes through animateMapToLocation with its radius as the accuracy, so
            // the zoom follows the radius: a radius of 250 gives zoom 15.
            if (places.size() == 1) {
                //only one place to animate to
                InspotisUserPlace place = places.get(0);
                // The provider string is only a label on this synthetic Location.
                Location placeLocation = new Location("Place");
                placeLocation.setLatitude(place.getLatitude());
                placeLocation.setLongitude(place.getLongitude());
                placeLocation.setAccuracy(place.getRadius());
                animateMapToLocation(placeLocation);
            } else {
                //zoom to all    
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Bounds grow to include each place centre; the circles' radii are not taken into
                // account.
                for (InspotisUserPlace place : places) {
                    // add each point to builder
                    builder.include(new LatLng(place.getLatitude(), place.getLongitude()));
                }
                // build bounds
                LatLngBounds bounds = builder.build();
                // move the camera to show all places on the screen
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // With a 1080 px wide screen the padding is 108 px, kept clear on every side of
                // the bounds.
                int padding = (int) (width * 0.1); // offset from edges of the map 10% of screen 
                // This variant takes explicit dimensions, here the screen's size, instead of the
                // map view's measured size.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                mMap.animateCamera(cu);
            }
        }
    }

    @Override
    public void animateMapToLocation(Location location) {
        //calculate zoom level
        double scale = location.getAccuracy() * 2.0f / 500.0d;
        // The zoom drops one level each time the diameter doubles. For accuracy 250, scale is 1
        // and log2 is 0, giving 15; for 500 it is 14; for 125 it is 16.
        double zoomLevel = 16.0d - Math.log(scale) / Math.log(2.0d) - 1.0d;
        Log.d(TAG, String.format("Zoom Level: %f", zoomLevel));
        //animate camera
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(
                location.getLatitude(), location.getLongitude()),
                (float) zoomLevel);
        // Animates instead of jumping; the camera keeps its current tilt and bearing.
        mMap.animateCamera(cu);
    }

    /**
     * Receive status change job message.
     */
    private class SetPlaceStatusJobReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status changes make the presenter show the loading indicator and force the places
            // loader to reload.
            if (intent.getAction().equals(SetPlaceStatusJob.ACTION_STATUS_CHANGE)) {
                //notify presenter
                mPresenter.userStatusChange();
            }
        }
    }

    /**
     * Receive Firebase messaging broadcast.
     */
    private class MyFirebaseMessagingServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only lets registered actions through, so action is non-null and the
            // switch can use it directly.
            String action = intent.getAction();
            Log.d(TAG, "received action: " + action);
            //present intent to presenter to solve different cases
            switch (action) {
                case MyFirebaseMessagingService.ACTION_STATUS_EVENT_ENTERED:
                    mPresenter.messageStatusEntered();
                    break;
                case MyFirebaseMessagingService.ACTION_STATUS_EVENT_EXITED:
                    mPresenter.messageStatusExited();
                    break;
                case MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ADDED:
                    mPresenter.messageMemberAdded();
                    break;
                case MyFirebaseMessagingService.ACTION_MEMBER_EVENT_ALSO_ADDED:
                    mPresenter.messageMemberAlsoAdded();
                    break;
                case MyFirebaseMessagingService.ACTION_MEMBER_EVENT_REMOVED:
                    mPresenter.messageMemberRemoved();
                    break;
                case MyFirebaseMessagingService.ACTION_PLACE_EVENT_ADDED:
                    mPresenter.messagePlaceAdded();
                    break;
                case MyFirebaseMessagingService.ACTION_PLACE_EVENT_UPDATED:
                    mPresenter.messagePlaceUpdated();
                    break;
                case MyFirebaseMessagingService.ACTION_PLACE_EVENT_REMOVED:
                    mPresenter.messagePlaceRemoved();
                    break;
                default:
                    // Only reached for an action added to the filter but not to this switch.
                    Log.e(TAG, "Unknown action:" + action);
                    break;
            }
        }
    }

    /**
     * Receive location.
     */
    private class LocationServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LocationIntentService.ACTION_LOCATION_CHANGE)) {
                // A broadcast without a LocationResult extra is ignored silently.
                if (LocationResult.hasResult(intent)) {
                    Log.i(TAG, "Location intent has result");
                    LocationResult locationResult = LocationResult.extractResult(intent);
                    // The result may carry no location, which the null check below handles by
                    // logging only.
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        Log.d(TAG, "location " + location.getLatitude() + ", " + location.getLongitude() +
                                " accuracy " + location.getAccuracy());
                        //fire to map class
                        if (mMapLocationListener != null) {
                            // Feeds the map's blue dot first, then the presenter redraws the
                            // places and animates only if the FAB flag is set.
                            mMapLocationListener.onLocationChanged(location);
                        }
                        //fire to presenter
                        mPresenter.locationChange(location);
                    } else {
                        Log.i(TAG, "Location not known");
                    }
                }
            }
        }
    }

    /**
     * Receive geofence change.
     */
    private class GeofenceTransitionServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //check if action is correct
            if (intent.getAction().equals(GeofencesTransitionIntentService.ACTION_GEOFENCE_TRANSITION)) {
                // The presenter redraws from its cached list without reloading, so the circles
                // pick up colours from the updated geofence preferences.
                mPresenter.geofenceTransitionChange();
            }
        }
    }
}
