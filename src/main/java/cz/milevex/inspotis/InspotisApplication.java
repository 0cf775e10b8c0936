package cz.milevex.inspotis;

import android.app.Application;
import android.os.Build;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

import cz.milevex.inspotis.service.MyGcmJobService;
import cz.milevex.inspotis.service.MyJobService;

/**
 * Application class holding the one job queue of the app, which runs the jobs queued by the
 * services and presenters (SetPlaceStatusJob, GeofencesReRegisterJob).
 */
public class InspotisApplication extends Application {

    // Instance of this class (singleton)
    private static InspotisApplication INSTANCE = null;

    private JobManager mJobManager;

    public static InspotisApplication getInstance() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
    }

    /**
     * Lazily creates the job manager; it is woken by MyJobService on API 21 and later and by
     * MyGcmJobService below.
     */
    public synchronized JobManager getJobManager() {
        if (mJobManager == null) {
            Configuration.Builder builder = new Configuration.Builder(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.scheduler(FrameworkJobSchedulerService.createSchedulerFor(this, MyJobService.class), true);
            } else {
                builder.scheduler(GcmJobSchedulerService.createSchedulerFor(this, MyGcmJobService.class), true);
            }
            mJobManager = new JobManager(builder.build());
        }
        return mJobManager;
    }
}
