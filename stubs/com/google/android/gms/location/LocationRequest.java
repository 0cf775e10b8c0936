/* Stand-in for Play services location: the parameters of location updates, kept as given. */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private long mInterval;
    private long mFastestInterval;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mMaxWaitTime;
    private float mSmallestDisplacement;

    /**
     * No range check here; Play services throws IllegalArgumentException for a negative interval,
     * and for an unknown priority in setPriority.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        mMaxWaitTime = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float smallestDisplacementMeters) {
        mSmallestDisplacement = smallestDisplacementMeters;
        return this;
    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + mPriority + " interval " + mInterval + " fastest " + mFastestInterval
                + " maxWait " + mMaxWaitTime + " displacement " + mSmallestDisplacement + "]";
    }
}
