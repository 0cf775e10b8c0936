/*
 * Stand-in for Play services GCM (not served by any reachable registry): the base service of the job queue's
 * GcmJobSchedulerService, so that MyGcmJobService compiles and loads. On API 21 and later the framework job
 * scheduler does the work, and nothing runs this class.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final int RESULT_SUCCESS = 0;

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        // Null here, whereas the real service returns a binder.
        return null;
    }
}
