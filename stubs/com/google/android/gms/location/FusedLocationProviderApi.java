/*
 * Stand-in for Play services location: LocationServices.FusedLocationApi. The last location is the
 * platform LocationManager's last known one; update requests are kept by PendingIntent (for the life of
 * the process) but nothing sends updates.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<PendingIntent, LocationRequest> mRequests = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        return getLastKnownLocation(client.getContext());
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                     PendingIntent callbackIntent) {
        // The client is ignored, so this succeeds even when it is not connected, whereas the real
        // API throws IllegalStateException.
        mRequests.put(callbackIntent, request);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                                                                    PendingIntent callbackIntent) {
        mRequests.remove(callbackIntent);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    /**
     * The stand-in's own side: the request kept for the PendingIntent, null when none.
     */
    public synchronized LocationRequest getLocationRequest(PendingIntent callbackIntent) {
        return mRequests.get(callbackIntent);
    }

    /**
     * The stand-in's own side: the last known location of the GPS, network or passive provider,
     * in that order; null when none is known. Needs the location permission.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }
}
