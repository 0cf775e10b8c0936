/*
 * Stand-in for Play services common: the result of an API call. The stand-in's calls finish at once,
 * so await() answers the result and a callback is called on the main looper, as the real one is.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R mResult;

    /**
     * The stand-in's own side: a pending result that is already complete.
     */
    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
