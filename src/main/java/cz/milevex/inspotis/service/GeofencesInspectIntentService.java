/*
 * Checks a location fix against the geofences still waiting to be inspected and reports an
 * OUT_AUTO status for each one the device is clearly outside of. Pending request ids are kept as
 * boolean flags in their own SharedPreferences file, and the static helpers here add, unset, clear
 * and list them. onHandleIntent reads the pending ids, takes the newest location from the intent
 * and, for an accurate enough fix, tests each geofence and then unsets it. Once no id is left
 * pending, it asks LocationIntentService to stop location updates and stores that updates are off.
 */
package cz.milevex.inspotis.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.model.InspotisStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GeofencesInspectIntentService extends IntentService {
    /**
     * Only intents with this action are processed by onHandleIntent; any other action does
     * nothing.
     */
    public static final String ACTION_INSPECT_GEOFENCES = "cz.milevex.inspotis.action.INSPECT_GEOFENCES";
    protected static final String TAG = "GeofencesInspectIS";

    /**
     * Name of the preferences file: each key is a geofence request id, true meaning it still waits
     * for inspection and false meaning it has been inspected.
     */
    public static final String GEOFENCES_INSPECT_SHARED_PREFERENCES_KEY = "geofences_inspect";

    protected String mAction;

    /**
     * The location is wrapped in a one-element LocationResult under the extra key that
     * LocationResult.hasResult and extractResult read, so a manual start takes the same path as a
     * delivered location update.
     */
    public static Intent getStartIntentInspectGeofences(Context context, Location location) {
        Intent intent = new Intent(context, GeofencesInspectIntentService.class);
        intent.setAction(ACTION_INSPECT_GEOFENCES);

        List<Location> locationList = new ArrayList<>();
        locationList.add(location);
        LocationResult locationResult = LocationResult.create(locationList);
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", locationResult);

        return intent;
    }

    /**
     * A repeated id just overwrites its flag with true; apply writes to disk in the background.
     */
    public static void addGeofenceToInspect(Context context, String geofenceRequestId) {
        SharedPreferences sharedPref = context.getSharedPreferences(GEOFENCES_INSPECT_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(geofenceRequestId, true);
        editor.apply();
    }

    /**
     * The key is set to false rather than removed, so getGeofencesToInspect skips it while the key
     * stays until clearGeofencesToInspect.
     */
    public static void removeGeofenceToInspect(Context context, String geofenceRequestId) {
        SharedPreferences sharedPref = context.getSharedPreferences(GEOFENCES_INSPECT_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(geofenceRequestId, false);
        editor.apply();
    }

    /**
     * Removes every key, including the false entries left by removeGeofenceToInspect.
     */
    public static void clearGeofencesToInspect(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(GEOFENCES_INSPECT_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns the keys whose value is true, in the map's iteration order; for {a=true, b=false}
     * the result is [a]. The cast expects every value in this file to be a Boolean, as the helpers
     * above write.
     */
    public static List<String> getGeofencesToInspect(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(GEOFENCES_INSPECT_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Map<String, ?> keyValues = sharedPref.getAll();

        List<String> geofencesRequestIds = new ArrayList<>();

        for (Map.Entry<String, ?> entry : keyValues.entrySet()) {
            if ((Boolean) entry.getValue()) {
                geofencesRequestIds.add(entry.getKey());
            }
        }

        return geofencesRequestIds;
    }

    public GeofencesInspectIntentService() {
        super("GeofencesInspectIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mAction = intent.getAction();
        if (mAction.equals(ACTION_INSPECT_GEOFENCES)) {
            List<String> geofencesRequestIds = getGeofencesToInspect(this);
            // With no pending ids or no location in the intent, nothing is checked and nothing
            // changes.
            if (!geofencesRequestIds.isEmpty() && LocationResult.hasResult(intent)) {
                Log.i(TAG, "Intent has Location result");
                LocationResult locationResult = LocationResult.extractResult(intent);
                // getLastLocation gives the newest fix in the result; for a start from
                // getStartIntentInspectGeofences it is the single location passed in.
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    Log.d(TAG, "location " + location.getLatitude() + ", " + location.getLongitude() + " accuracy " + location.getAccuracy());
                    // A fix whose accuracy is not below the minimum is ignored and every id stays
                    // pending until a better fix arrives.
                    if (location.getAccuracy() < Constants.GEOFENCE_ACCURACY_MIN) {
                        for (String geofenceRequestId : geofencesRequestIds) {
                            Location geofenceLocation = new Location("Geofence");
                            geofenceLocation.setLatitude(Constants.getGeofencePlaceLatitude(geofenceRequestId));
                            geofenceLocation.setLongitude(Constants.getGeofencePlaceLongitude(geofenceRequestId));
                            int geofenceRadius = Constants.getGeofencePlaceRadius(geofenceRequestId);

                            Log.d(TAG, "geofence location " + String.valueOf(geofenceLocation.getLatitude()) + ", " + String.valueOf(geofenceLocation.getLongitude()) + " radius: " + String.valueOf(geofenceRadius));
                            Log.d(TAG, "distance: " + location.distanceTo(geofenceLocation) + " radius sum: " + String.valueOf((int) location.getAccuracy() + geofenceRadius));

                            // Outside only when the distance exceeds the accuracy, truncated to
                            // int, plus the geofence radius: accuracy 30.7 and radius 100 give
                            // 130, so 131 m sends OUT_AUTO and 130 m does not.
                            if (location.distanceTo(geofenceLocation) > (int) location.getAccuracy() + geofenceRadius) {
                                Log.d(TAG, "send OUT_AUTO status of " + geofenceRequestId);
                                sendStatusToServer(Constants.getGeofencePlaceId(geofenceRequestId), InspotisStatus.TypeEnum.OUT_AUTO);
                            }

                            // Each id is unset after one accurate check whether or not a status
                            // was sent, so it is inspected once per addGeofenceToInspect.
                            removeGeofenceToInspect(this, geofenceRequestId);
                        }
                        // apply updates the in-memory preferences at once, so this re-read already
                        // sees the removals made in the loop.
                        if (getGeofencesToInspect(this).isEmpty()) {
                            Log.d(TAG, "all geofences inspected stopping location updates");
                            clearGeofencesToInspect(this);
                            Intent locationServiceIntent = LocationIntentService.getStartIntentLocationUpdatesStop(this);
                            startService(locationServiceIntent);
                            SharedPreferences sharedPref = this.getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean(Constants.LOCATION_UPDATES_KEY, false);
                            editor.apply();
                        }
                    }
                } else {
                    Log.i(TAG, "Intent Location result has not known location");
                }
            }
        }
    }

    /**
     * Queues a SetPlaceStatusJob on the application's job manager and returns without waiting for
     * it.
     */
    private void sendStatusToServer(String idPlace, InspotisStatus.TypeEnum statusType) {
        InspotisApplication.getInstance().getJobManager().addJobInBackground(new SetPlaceStatusJob(idPlace, statusType));
    }

}
