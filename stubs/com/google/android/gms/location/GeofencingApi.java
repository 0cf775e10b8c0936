/*
 * Stand-in for Play services location: LocationServices.GeofencingApi. Nothing is monitored; the
 * registered geofences are kept by PendingIntent (for the life of the process) and every call reports
 * success. A transition is delivered by sending the registered PendingIntent with an intent filled by
 * GeofencingEvent.fillIntent.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private final Map<PendingIntent, Map<String, Geofence>> mGeofences = new HashMap<>();

    GeofencingApi() {
    }

    /**
     * A geofence replaces any registered one with the same request id.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                                           PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            for (Map<String, Geofence> registered : mGeofences.values()) {
                registered.remove(geofence.getRequestId());
            }
        }
        Map<String, Geofence> registered = mGeofences.get(pendingIntent);
        if (registered == null) {
            registered = new LinkedHashMap<>();
            mGeofences.put(pendingIntent, registered);
        }
        for (Geofence geofence : request.getGeofences()) {
            registered.put(geofence.getRequestId(), geofence);
        }
        // Always success here, whereas the real API fails past 100 geofences per app or with
        // location off.
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        mGeofences.remove(pendingIntent);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /**
     * The stand-in's own side: the geofences registered with the PendingIntent.
     */
    public synchronized List<Geofence> getGeofences(PendingIntent pendingIntent) {
        Map<String, Geofence> registered = mGeofences.get(pendingIntent);
        return registered == null ? new ArrayList<Geofence>() : new ArrayList<>(registered.values());
    }

    /**
     * The registered geofence with the request id, or a bare one with only that id.
     */
    synchronized Geofence findGeofence(String requestId) {
        for (Map<String, Geofence> registered : mGeofences.values()) {
            if (registered.containsKey(requestId)) {
                return registered.get(requestId);
            }
        }
        return new Geofence.Builder().setRequestId(requestId).build();
    }
}
