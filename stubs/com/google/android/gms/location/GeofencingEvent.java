/*
 * Stand-in for Play services location: a geofence transition read from the extras that
 * fillIntent / fillIntentError (the stand-in's own side, used by tests and the host to deliver a
 * transition to the registered PendingIntent) put on an intent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION";
    private static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_REQUEST_IDS";
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_GEOFENCE_LOCATION";
    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_GEOFENCE_ERROR_CODE";
    private static final int NO_ERROR = -1;

    private final int mErrorCode;
    private final int mGeofenceTransition;
    private final List<Geofence> mTriggeringGeofences;
    private final Location mTriggeringLocation;

    private GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences,
                            Location triggeringLocation) {
        mErrorCode = errorCode;
        mGeofenceTransition = geofenceTransition;
        mTriggeringGeofences = triggeringGeofences;
        mTriggeringLocation = triggeringLocation;
    }

    /**
     * Null when the intent carries no event, as with the real one.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR);
        if (errorCode != NO_ERROR) {
            return new GeofencingEvent(errorCode, -1, null, null);
        }
        if (!intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(LocationServices.GeofencingApi.findGeofence(requestId));
            }
        }
        return new GeofencingEvent(NO_ERROR, intent.getIntExtra(EXTRA_TRANSITION, -1), geofences,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    /**
     * The stand-in's own side: fills the intent with a transition of the geofences (by request id)
     * at the location.
     */
    public static Intent fillIntent(Intent intent, int geofenceTransition, List<String> requestIds,
                                    Location triggeringLocation) {
        intent.putExtra(EXTRA_TRANSITION, geofenceTransition);
        intent.putStringArrayListExtra(EXTRA_REQUEST_IDS, new ArrayList<>(requestIds));
        intent.putExtra(EXTRA_LOCATION, triggeringLocation);
        return intent;
    }

    /**
     * The stand-in's own side: fills the intent with an error event.
     */
    public static Intent fillIntentError(Intent intent, int errorCode) {
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        return intent;
    }

    public boolean hasError() {
        return mErrorCode != NO_ERROR;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mGeofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return mTriggeringLocation;
    }
}
