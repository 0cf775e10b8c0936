/* Stand-in for Play services common: the outcome of a GoogleApiClient connection. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    public String getErrorMessage() {
        return isSuccess() ? null : "error " + mStatusCode;
    }
}
