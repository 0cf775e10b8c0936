/*
 * Handles the geofence transitions delivered by the PendingIntent registered in
 * GeofencesReRegisterJob, one intent at a time on the IntentService worker thread. Only DWELL and
 * EXIT events are acted on. Each triggering geofence's inside/outside flag is saved to
 * preferences. Then, by whether its request id marks an inner or an outer geofence, the service
 * may start or stop high-accuracy updates through LocationIntentService, queue a SetPlaceStatusJob
 * with IN_AUTO or OUT_AUTO, or defer a low-accuracy outer exit to GeofencesInspectIntentService.
 * Each handled event ends with a local broadcast, and location updates are started when geofences
 * are waiting to be inspected.
 */
package cz.milevex.inspotis.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;

import cz.milevex.inspotis.Constants;
import cz.milevex.inspotis.InspotisApplication;
import cz.milevex.inspotis.R;
import cz.milevex.inspotis.model.InspotisStatus;

import java.util.List;

public class GeofencesTransitionIntentService extends IntentService {

    protected static final String TAG = "GeofencesTransitionIS";

    /**
     * Action of the local broadcast sent after each handled event. The type extra carries the
     * transition int, and the details extra carries the triggering list's toString.
     */
    public static final String ACTION_GEOFENCE_TRANSITION = "cz.milevex.inspotis.action.GEOFENCE_TRANSITION";
    public static final String EXTRA_GEOFENCE_TRANSITION_TYPE = "cz.milevex.inspotis.extra.GEOFENCE_TRANSITION_TYPE";
    public static final String EXTRA_GEOFENCE_TRANSITION_DETAILS = "cz.milevex.inspotis.extra.GEOFENCE_TRANSITION_DETAILS";

    /**
     * Set in onCreate, which runs before any onHandleIntent, and used to send the broadcast at the
     * end of each handled event.
     */
    private LocalBroadcastManager mBroadcastManager;

    public GeofencesTransitionIntentService() {
        super("GeofencesTransitionIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing at all.
        if (intent != null) {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // On an error event, only the error code is reported. No state is saved and no
            // broadcast is sent.
            if (geofencingEvent.hasError()) {
                // TODO: send it as notification to user
                Toast.makeText(this, getString(R.string.location_auto_detection_error) + " " + String.valueOf(geofencingEvent.getErrorCode()), Toast.LENGTH_SHORT).show();
                Log.e(TAG, getString(R.string.location_auto_detection_error) + " " + String.valueOf(geofencingEvent.getErrorCode()));
            } else {
                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                // Any other transition, such as ENTER, is only logged. No preferences change and
                // no broadcast is sent.
                if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL &&
                        geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT
                        ) {
                    // TODO: use geofenceTransition code
                    Log.e(TAG, "Geofence transition error: invalid transition type: " + geofenceTransition);
                } else {
                    List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                    // triggeringGeofences - The list contain the id(s) of the geofence(s) that triggered the transition event.
                    Log.d(TAG, ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) ? "entered" : "exited") + ": " + triggeringGeofences.toString());
                    // Accuracy is the triggering fix's accuracy radius in meters. Below, a value
                    // greater than GEOFENCE_ACCURACY_MIN counts as too inaccurate.
                    Log.d(TAG, "Location " + geofencingEvent.getTriggeringLocation().getLatitude() + ", " + geofencingEvent.getTriggeringLocation().getLongitude() + "; accuracy " + geofencingEvent.getTriggeringLocation().getAccuracy());

                    // save triggered geofence state to preferences
                    saveTriggeredGeofencesState(triggeringGeofences, geofenceTransition);

                    // Default preferences hold the user's settings. The location preferences
                    // record, under LOCATION_UPDATES_KEY, whether this service last started or
                    // stopped updates.
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences locationPrefs = getSharedPreferences(Constants.LOCATION_SHARED_PREFERENCES, MODE_PRIVATE);
                    SharedPreferences.Editor locationPrefsEditor = locationPrefs.edit();
                    // Live mode gates every start or stop of location updates in the loop below.
                    // It does not gate status sending.
                    boolean liveMode = defaultSharedPreferences.getBoolean("pref-location-updates", false);
                    for (Geofence triggeringGeofence : triggeringGeofences) {
                        // Each place has an outer and an inner geofence. Approaching it: a DWELL
                        // in the outer one with poor accuracy starts high-accuracy updates, and a
                        // DWELL in the inner one stops them and sends IN_AUTO. Leaving it: an EXIT
                        // from the inner one with poor accuracy starts updates, and an EXIT from
                        // the outer one stops them and sends OUT_AUTO. A request id of neither
                        // type is skipped.
                        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                            // entered (dwelling in) geofence
                            if (Constants.getGeofenceType(triggeringGeofence.getRequestId()).equals(Constants.GEOFENCE_TYPE_OUTER)) {
                                // outer geofence
                                if (geofencingEvent.getTriggeringLocation().getAccuracy() > Constants.GEOFENCE_ACCURACY_MIN && liveMode) {
                                    // location is not accurate enough, start location updates to get an accurate position
                                    Intent locationService = LocationIntentService.getStartIntentLocationUpdatesStart(this, LocationRequest.PRIORITY_HIGH_ACCURACY);
                                    // The flag is written right after the start request, so the
                                    // stored state follows the last command given here.
                                    startService(locationService);
                                    locationPrefsEditor.putBoolean(Constants.LOCATION_UPDATES_KEY, true);
                                    locationPrefsEditor.apply();
                                }
                            } else if (Constants.getGeofenceType(triggeringGeofence.getRequestId()).equals(Constants.GEOFENCE_TYPE_INNER)) {
                                // inner geofence
                                if (liveMode) {
                                    Intent locationService = LocationIntentService.getStartIntentLocationUpdatesStop(this);
                                    startService(locationService);
                                    locationPrefsEditor.putBoolean(Constants.LOCATION_UPDATES_KEY, false);
                                    locationPrefsEditor.apply();
                                }
                                // we can send 'inside' status
                                Log.d(TAG, "send IN_AUTO status of " + triggeringGeofence.getRequestId());
                                // The place id is taken from the geofence request id and handed to
                                // a background job.
                                sendStatusToServer(Constants.getGeofencePlaceId(triggeringGeofence.getRequestId()), InspotisStatus.TypeEnum.IN_AUTO);
                            }
                        } else {
                            // EXIT geofence
                            if (Constants.getGeofenceType(triggeringGeofence.getRequestId()).equals(Constants.GEOFENCE_TYPE_INNER)) {
                                // inner geofence
                                if (geofencingEvent.getTriggeringLocation().getAccuracy() > Constants.GEOFENCE_ACCURACY_MIN && liveMode) {
                                    // location is not accurate enough, start location updates to get an accurate position
                                    Intent locationService = LocationIntentService.getStartIntentLocationUpdatesStart(this, LocationRequest.PRIORITY_HIGH_ACCURACY);
                                    startService(locationService);
                                    locationPrefsEditor.putBoolean(Constants.LOCATION_UPDATES_KEY, true);
                                    locationPrefsEditor.apply();
                                }
                            } else if (Constants.getGeofenceType(triggeringGeofence.getRequestId()).equals(Constants.GEOFENCE_TYPE_OUTER)) {
                                // outer geofence
                                if (liveMode) {
                                    // Leaving the outer geofence stops updates, because the place
                                    // is now clearly left.
                                    Intent locationService = LocationIntentService.getStartIntentLocationUpdatesStop(this);
                                    startService(locationService);
                                    locationPrefsEditor.putBoolean(Constants.LOCATION_UPDATES_KEY, false);
                                    locationPrefsEditor.apply();
                                }

                                // we can send "outside" status, except if user settings suppress sending it
                                if (geofencingEvent.getTriggeringLocation().getAccuracy() > Constants.GEOFENCE_ACCURACY_MIN && defaultSharedPreferences.getBoolean("pref-location-suppress-exit-low-accuracy", false)) {
                                    // current accuracy is low and user suppresses sending it, geofence will be inspected instead
                                    Log.d(TAG, "low accuracy after exit " + triggeringGeofence.getRequestId());
                                    // The geofence is stored for later inspection under its
                                    // request id, not its place id.
                                    GeofencesInspectIntentService.addGeofenceToInspect(this, triggeringGeofence.getRequestId());
                                } else {
                                    Log.d(TAG, "send OUT_AUTO status of " + triggeringGeofence.getRequestId());
                                    sendStatusToServer(Constants.getGeofencePlaceId(triggeringGeofence.getRequestId()), InspotisStatus.TypeEnum.OUT_AUTO);
                                }
                            }
                        }
                    }

                    // send local broadcast with all geofences from this intent
                    Intent geofenceTransitionResultIntent = new Intent(ACTION_GEOFENCE_TRANSITION);
                    // The broadcast goes out for every handled DWELL or EXIT event, even when no
                    // geofence in the list matched a type.
                    geofenceTransitionResultIntent.putExtra(EXTRA_GEOFENCE_TRANSITION_TYPE, geofenceTransition);
                    geofenceTransitionResultIntent.putExtra(EXTRA_GEOFENCE_TRANSITION_DETAILS, triggeringGeofences.toString());
                    mBroadcastManager.sendBroadcast(geofenceTransitionResultIntent);

                    // check if there is any outer geofence to inspect
                    if (defaultSharedPreferences.getBoolean("pref-location-suppress-exit-low-accuracy", false) && !GeofencesInspectIntentService.getGeofencesToInspect(this).isEmpty()) {
                        Log.d(TAG, "there is some geofences to inspect, starting location updates");
                        // fire intent service to start location updates
                        Intent locationService = LocationIntentService.getStartIntentLocationUpdatesStart(this, LocationRequest.PRIORITY_HIGH_ACCURACY);
                        startService(locationService);
                        locationPrefsEditor.putBoolean(Constants.LOCATION_UPDATES_KEY, true);
                        locationPrefsEditor.apply();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy");
    }

    /**
     * Saves state (entered/exit) of triggered geofence.
     */
    private void saveTriggeredGeofencesState(List<Geofence> geofences, int geofenceTransition) {
        // Keys are geofence request ids and values are true for inside, false for outside, in a
        // separate preference file from the location flag.
        SharedPreferences geofencePrefs = getSharedPreferences(Constants.GEOFENCES_SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        SharedPreferences.Editor geofencePrefsEditor = geofencePrefs.edit();
        // TODO: maybe edit to atomic operation, not in for loop
        for (Geofence geofence : geofences) {
            // Only DWELL and EXIT reach this method, so every non-DWELL call stores false for
            // EXIT.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                geofencePrefsEditor.putBoolean(geofence.getRequestId(), true);
                Log.d(TAG, "save " + geofence.getRequestId() + " as true");

            } else {
                geofencePrefsEditor.putBoolean(geofence.getRequestId(), false);
                Log.d(TAG, "save " + geofence.getRequestId() + " as false");
            }
            // apply inside the loop writes the edits made so far on the same editor, so the last
            // call holds every geofence. An empty list writes nothing.
            geofencePrefsEditor.apply();
        }
    }

    /**
     * Starts SetPlaceStatusJob to send the place status to the server.
     */
    private void sendStatusToServer(final String idPlace, InspotisStatus.TypeEnum statusType) {
        // Queues the job without blocking this thread. Sending and any retrying are left to
        // SetPlaceStatusJob and the job manager.
        InspotisApplication.getInstance().getJobManager().addJobInBackground(new SetPlaceStatusJob(idPlace, statusType));
    }
}
