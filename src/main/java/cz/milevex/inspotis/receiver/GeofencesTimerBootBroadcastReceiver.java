package cz.milevex.inspotis.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.milevex.inspotis.service.GeofencesIntentService;

/**
 * Registered geofences do not survive a reboot: when enabled, this receiver re-registers them on
 * BOOT_COMPLETED. GeofencesIntentService enables it once geofences are registered and disables it
 * at the start of every action it handles.
 */
public class GeofencesTimerBootBroadcastReceiver extends BroadcastReceiver {
    protected static final String TAG = "GeofencesTimerBootBR";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "boot completed, re-registering geofences");
            // The service disables this receiver when it starts the action and enables it again
            // once the geofences are registered.
            context.startService(GeofencesIntentService.getStartIntentReRegister(context));
        }
    }
}
