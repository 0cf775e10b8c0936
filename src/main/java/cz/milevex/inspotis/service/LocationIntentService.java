package cz.milevex.inspotis.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} that handles location updates from location services and broadcasts
 * it to other app components. Broadcasted intent passes location result to extra.
 */
public class LocationIntentService extends IntentService {
    protected static final String TAG = "LocationIS";
    protected String mAction;
    public static final String ACTION_LOCATION_UPDATE = "cz.milevex.inspotis.action.LOCATION_UPDATE";
    public static final String ACTION_LOCATION_CHANGE = "cz.milevex.inspotis.action.LOCATION_CHANGE";
    /**
     * Local broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager mBroadcastManager;    // to broadcast locations

    /**
     * Returns intent that starts get last location service.
     */
    public static Intent getStartIntentLocationLast(Context context) {
        // These helpers let callers reach every location service through this class.
        return LocationLastIntentService.getStartIntent(context);
    }

    /**
     * Returns intent that starts location updates service [service->broadcast].
     */
    public static Intent getStartIntentLocationUpdatesStart(Context context, int accuracy) {
        return LocationUpdatesIntentService.getStartIntentLocationUpdatesStart(context, accuracy);
    }

    /**
     * Returns intent that stops location updates service [service->broadcast].
     */
    public static Intent getStartIntentLocationUpdatesStop(Context context) {
        return LocationUpdatesIntentService.getStartIntentLocationUpdatesStop(context);
    }

    public LocationIntentService() {
        super("LocationIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "created LocationService");
        // get broadcast manager to broadcast new location
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");
        if (intent != null) {
            mAction = intent.getAction();
            // ACTION_LOCATION_UPDATE intents come from location requests or from
            // LocationLastIntentService. All other actions are ignored.
            if (mAction.equals(ACTION_LOCATION_UPDATE)) {
                if (LocationResult.hasResult(intent)) {
                    Log.i(TAG, "Location intent has result");
                    LocationResult locationResult = LocationResult.extractResult(intent);
                    // A result may hold several fixes; only the newest one is used.
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        // if suppressing of exits on low accuracy is enabled and there are
                        // geofences to inspect -> inspect them with this location
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // Geofence inspection is started only when the preference is on and there
                        // are pending geofences. Otherwise the fix is just broadcast.
                        if(prefs.getBoolean("pref-location-suppress-exit-low-accuracy", false) && !GeofencesInspectIntentService.getGeofencesToInspect(this).isEmpty()) {
                            Intent geofencesInspectIntent = GeofencesInspectIntentService.getStartIntentInspectGeofences(this, location);
                            startService(geofencesInspectIntent);
                        }
                        // broadcast location
                        broadcastLocation(location);
                    } else {
                        Log.i(TAG, "Location not known");
                    }
                }
            }
        }
    }

    /**
     * Broadcasts location to other app components.
     */
    private void broadcastLocation(Location location) {
        Log.d(TAG, "send broadcast location change");
        Intent intent = new Intent(ACTION_LOCATION_CHANGE);
        List<Location> locationList = new ArrayList<>();
        locationList.add(location);
        LocationResult locationResult = LocationResult.create(locationList);
        // Uses the same extra key that LocationResult reads, so receivers can call
        // LocationResult.extractResult on the broadcast too.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", locationResult);
        mBroadcastManager.sendBroadcast(intent);
    }
}
