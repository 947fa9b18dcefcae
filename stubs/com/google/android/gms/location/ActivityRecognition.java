// Stand-in for Google Play services' ActivityRecognition, a service of the device that no registry here serves.
// It keeps the PendingIntent that activity updates would go to and their interval; no device sends them here.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognition {
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {
        private final Map<PendingIntent, Long> requests = new HashMap<>();

        /**
         * Returns void here; Play services returns a PendingResult.
         */
        public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            requests.put(callbackIntent, detectionIntervalMillis);
        }

        public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            requests.remove(callbackIntent);
        }
    }
}
