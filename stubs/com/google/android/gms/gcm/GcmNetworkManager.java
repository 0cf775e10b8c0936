/* Stand-in for Play services GCM: scheduling is not rebuilt; below API 21 scheduled tasks are dropped. */
package com.google.android.gms.gcm;

import android.content.Context;

public class GcmNetworkManager {
    private static GcmNetworkManager sInstance;

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GcmNetworkManager();
        }
        return sInstance;
    }

    public void schedule(Task task) {
    }

    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
    }
}
