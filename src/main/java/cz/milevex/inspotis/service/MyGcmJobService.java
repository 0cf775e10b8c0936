/*
 * Gives the job queue's GCM-based scheduler service the JobManager from
 * InspotisApplication.getInstance(), the same accessor used when geofence jobs are queued.
 */
package cz.milevex.inspotis.service;

import android.support.annotation.NonNull;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

import cz.milevex.inspotis.InspotisApplication;

public class MyGcmJobService extends GcmJobSchedulerService {
    @NonNull
    @Override
    protected JobManager getJobManager() {
        return InspotisApplication.getInstance().getJobManager();
    }
}
