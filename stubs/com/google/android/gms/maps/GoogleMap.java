/*
 * Stand-in for Play services maps (not served by any reachable registry): a map that draws nothing
 * and keeps the markers, circles, listeners, location source and camera it is given; the getters of
 * what it keeps are the stand-in's own side.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<CircleOptions> mCircles = new ArrayList<>();
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private CameraUpdate mCameraUpdate;
    private boolean mMyLocationEnabled;
    private LocationSource mLocationSource;
    private boolean mLocationSourceActive;
    private Location mMyLocation;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    /**
     * Returns nothing here, unlike the real map, whose addCircle returns the added Circle.
     */
    public void addCircle(CircleOptions options) {
        mCircles.add(options);
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
    }

    public void animateCamera(CameraUpdate update) {
        mCameraUpdate = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /**
     * With the layer enabled, the location source is activated with a listener that keeps the
     * my-location fix, as the real map does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the real map throws SecurityException without a location
        // permission.
        mMyLocationEnabled = enabled;
        updateLocationSource();
    }

    public void setLocationSource(LocationSource source) {
        if (mLocationSourceActive) {
            mLocationSource.deactivate();
            mLocationSourceActive = false;
        }
        mLocationSource = source;
        updateLocationSource();
    }

    private void updateLocationSource() {
        if (mLocationSource == null) {
            return;
        }
        if (mMyLocationEnabled && !mLocationSourceActive) {
            mLocationSourceActive = true;
            mLocationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                }
            });
        } else if (!mMyLocationEnabled && mLocationSourceActive) {
            mLocationSourceActive = false;
            mLocationSource.deactivate();
        }
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public List<CircleOptions> getCircles() {
        return mCircles;
    }

    /**
     * The last camera move asked for, null when none.
     */
    public CameraUpdate getCameraUpdate() {
        return mCameraUpdate;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mOnMapClickListener;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /**
     * The last fix the location source gave the my-location layer, null when none.
     */
    public Location getMyLocation() {
        return mMyLocation;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
