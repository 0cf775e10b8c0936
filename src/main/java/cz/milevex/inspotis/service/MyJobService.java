/*
 * Gives the job queue's framework JobScheduler service the JobManager from
 * InspotisApplication.getInstance(), so system wakeups run jobs from that same queue.
 */
package cz.milevex.inspotis.service;

import android.support.annotation.NonNull;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

import cz.milevex.inspotis.InspotisApplication;

public class MyJobService extends FrameworkJobSchedulerService {
    @NonNull
    @Override
    protected JobManager getJobManager() {
        return InspotisApplication.getInstance().getJobManager();
    }
}
