/* Stand-in for Play services GCM: a task that GcmNetworkManager schedules. */
package com.google.android.gms.gcm;

public abstract class Task {
}
