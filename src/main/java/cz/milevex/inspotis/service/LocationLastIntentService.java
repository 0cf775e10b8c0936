package cz.milevex.inspotis.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} that handles Google location service requests of last location
 * and sends it to {@link LocationIntentService}.
 */

public class LocationLastIntentService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    protected static final String TAG = "LocationLastIS";
    protected String mAction;
    public static final String ACTION_GET_LOCATION_LAST = "cz.milevex.inspotis.action.GET_LOCATION_LAST";
    /**
     * One client per service instance. It connects per request and disconnects in onConnected.
     */
    protected GoogleApiClient mGoogleApiClient;     // for Google Play Location services

    /**
     * Builds intent to start this service.
     * @return Intent of this service.
     */
    protected static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, LocationLastIntentService.class);
        intent.setAction(ACTION_GET_LOCATION_LAST);
        return intent;
    }

    public LocationLastIntentService() {
        super("LocationLastIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreated");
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
        Log.d(TAG, "onHandleIntent");
        if (intent != null) {
            mAction = intent.getAction();
            // onConnected unregisters the callbacks after each request, so they are registered
            // again for this one.
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.registerConnectionFailedListener(this);
            // The connection is asynchronous. The work happens in onConnected, which reads the
            // last stored mAction.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");
        if (mAction.equals(ACTION_GET_LOCATION_LAST)) {
            // get last location
            Log.d(TAG, "getting last location");
            // Without fine location permission nothing is sent, but the client is still
            // disconnected below.
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // This may be null when no fix is known yet. LocationIntentService checks for null
                // before using it.
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(
                        mGoogleApiClient);

                // send location update to location service
                Intent intent = new Intent(this, LocationIntentService.class);
                intent.setAction(LocationIntentService.ACTION_LOCATION_UPDATE);
                List<Location> locationList = new ArrayList<>();
                locationList.add(lastLocation);
                LocationResult locationResult = LocationResult.create(locationList);
                intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", locationResult);
                Log.d(TAG, "start location service with location result");
                startService(intent);
            }
        }
        // Callbacks are removed before disconnecting, so this listener does not fire again once
        // its one request is done; onHandleIntent registers them again for the next request.
        mGoogleApiClient.unregisterConnectionCallbacks(this);
        mGoogleApiClient.unregisterConnectionFailedListener(this);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // On failure no location is sent and nothing is retried.
        Log.e(TAG, "connection failed: " + connectionResult.getErrorMessage());
    }

}
