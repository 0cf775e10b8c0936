/* Stand-in for Play services common: the result of a PendingResult. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
