/* Stand-in for Firebase Instance ID's FirebaseInstanceIdService: a plain service; the stand-in token never changes, so nothing calls onTokenRefresh but the host. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token of the installation is made or replaced.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
