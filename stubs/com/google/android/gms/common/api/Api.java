/* Stand-in for Play services common: an API that a GoogleApiClient is built with (LocationServices.API). */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
