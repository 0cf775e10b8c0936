/*
 * Starts or stops fused location updates, which are delivered to LocationIntentService through a
 * PendingIntent. Callers build intents with the two static factories. onHandleIntent stores the
 * intent's action and accuracy in fields and connects the Google API client, and the real work
 * happens in onConnected once that connection succeeds. onConnected reads those fields, requests
 * or removes updates, then unregisters its callbacks and disconnects, so each intent goes through
 * one connect and disconnect cycle. The client is built once per service instance in onCreate.
 */
package cz.milevex.inspotis.service;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * An {@link IntentService} subclass that starts or stops fused location updates
 * on a separate handler thread.
 */
public class LocationUpdatesIntentService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    protected static final String TAG = "LocationUpdatesIS";

    /**
     * Built in onCreate and reused for every intent this instance handles; it is connected in
     * onHandleIntent and disconnected at the end of onConnected.
     */
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Written by onHandleIntent and read later by onConnected, carrying the request across the
     * asynchronous connect.
     */
    protected String mAction;
    protected int mAccuracy;

    public static final String ACTION_START_LOCATION_UPDATES = "cz.milevex.inspotis.action.START_LOCATION_UPDATES";
    public static final String ACTION_STOP_LOCATION_UPDATES = "cz.milevex.inspotis.action.STOP_LOCATION_UPDATES";

    public static final String EXTRA_LOCATION_ACCURACY = "cz.milevex.inspotis.extra.LOCATION_ACCURACY";

    /**
     * With a 10000 ms interval and a 20000 ms maximum wait, the fused provider may batch up to two
     * locations into one delivery; a displacement of 0 metres applies no distance filter.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    public static final long MAXIMUM_WAIT_TIME_IN_MILLISECONDS = 20000;
    public static final long SMALLEST_DISPLACEMENT_IN_METRES = 0;

    /**
     * Built lazily in onConnected and cached for the life of this service instance.
     */
    private PendingIntent mLocationUpdatesPendingIntent;


    /**
     * Creates an intent that starts location updates with the given accuracy.
     */
    protected static Intent getStartIntentLocationUpdatesStart(Context context, int accuracy) {
        Intent intent = new Intent(context, LocationUpdatesIntentService.class);
        intent.setAction(ACTION_START_LOCATION_UPDATES);
        intent.putExtra(EXTRA_LOCATION_ACCURACY, accuracy);
        return intent;
    }

    /**
     * Carries no accuracy extra, because removing updates needs only the matching PendingIntent.
     */
    protected static Intent getStartIntentLocationUpdatesStop(Context context) {
        Intent intent = new Intent(context, LocationUpdatesIntentService.class);
        intent.setAction(ACTION_STOP_LOCATION_UPDATES);
        return intent;
    }

    public LocationUpdatesIntentService() {
        super("LocationUpdatesIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            mAction = intent.getAction();
            // A missing extra, as on stop intents, yields PRIORITY_HIGH_ACCURACY; the value is
            // only used on the start path.
            mAccuracy = intent.getIntExtra(EXTRA_LOCATION_ACCURACY, LocationRequest.PRIORITY_HIGH_ACCURACY);

            // onConnected unregisters the callbacks after each request, so they are registered
            // again for this one.
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.registerConnectionFailedListener(this);
            // connect() returns at once; the request or removal runs only when onConnected fires,
            // and nothing is done if onConnectionFailed fires instead.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (mAction.equals(ACTION_START_LOCATION_UPDATES)) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            locationRequest.setPriority(mAccuracy);
            locationRequest.setMaxWaitTime(MAXIMUM_WAIT_TIME_IN_MILLISECONDS);
            locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT_IN_METRES);

            // Only fine location permission is checked; without it a start intent requests nothing
            // and the client is just disconnected below.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Both branches build the PendingIntent with the same target, action and request
                // code 0, so a stop handled by a fresh service instance produces a PendingIntent
                // equal to the one used at start, which is what removeLocationUpdates matches
                // against.
                if (mLocationUpdatesPendingIntent == null) {
                    Intent intent = new Intent(this, LocationIntentService.class);
                    intent.setAction(LocationIntentService.ACTION_LOCATION_UPDATE);
                    mLocationUpdatesPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mLocationUpdatesPendingIntent);
                Log.d(TAG, "request location updates");
            }
        } else if (mAction.equals(ACTION_STOP_LOCATION_UPDATES)) {
            if (mLocationUpdatesPendingIntent == null) {
                Intent intent = new Intent(this, LocationIntentService.class);
                intent.setAction(LocationIntentService.ACTION_LOCATION_UPDATE);
                mLocationUpdatesPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationUpdatesPendingIntent);
            Log.d(TAG, "remove location updates");
        }
        // Callbacks are removed before disconnecting; onHandleIntent registers them again before
        // the next intent's connect.
        mGoogleApiClient.unregisterConnectionCallbacks(this);
        mGoogleApiClient.unregisterConnectionFailedListener(this);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; onConnected never runs for this intent, so the stored action is not carried
        // out.
        Log.d(TAG, "connection failed: " + connectionResult.getErrorMessage());
    }
}
