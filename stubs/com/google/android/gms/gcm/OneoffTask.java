/* Stand-in for Play services GCM: the one-off task that the job queue's GcmScheduler builds. */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {

    public static class Builder {
        /**
         * These setters ignore their arguments, unlike Play services, whose built task keeps them.
         */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            return this;
        }

        public Builder setTag(String tag) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask();
        }
    }
}
