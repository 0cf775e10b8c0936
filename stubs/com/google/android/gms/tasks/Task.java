/*
 * Stand-in for Play services Tasks (not served by any reachable registry): a task that already holds
 * its result, as the stand-in Firebase Auth gives them. Listeners are called on the main looper.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult mResult;

    /**
     * The stand-in's own side: a task completed successfully with the given result.
     */
    public Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return mResult;
    }
}
