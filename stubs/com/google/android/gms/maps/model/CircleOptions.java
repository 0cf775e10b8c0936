/* Stand-in for Play services maps: the options a circle is added with, kept as given. */
package com.google.android.gms.maps.model;

/**
 * Keeps only four options; the real class also holds stroke color, z-index and visibility.
 */
public final class CircleOptions {
    private LatLng mCenter;
    private double mRadius;
    private float mStrokeWidth = 10.0f;
    private int mFillColor;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
