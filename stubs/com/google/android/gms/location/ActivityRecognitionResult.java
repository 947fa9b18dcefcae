// Stand-in for Google Play services' ActivityRecognitionResult, which no registry here serves.
// It reads from an Intent the extras that it writes there itself.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    private static final String EXTRA_TYPE = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPE";
    private static final String EXTRA_CONFIDENCE = "com.google.android.location.internal.EXTRA_ACTIVITY_CONFIDENCE";
    private static final String EXTRA_TIME = "com.google.android.location.internal.EXTRA_ACTIVITY_TIME";

    private final DetectedActivity mostProbableActivity;
    private final long time;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        DetectedActivity activity = new DetectedActivity(intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0));
        return new ActivityRecognitionResult(activity, intent.getLongExtra(EXTRA_TIME, 0L));
    }

    public void writeTo(Intent intent) {
        intent.putExtra(EXTRA_TYPE, mostProbableActivity.getType());
        intent.putExtra(EXTRA_CONFIDENCE, mostProbableActivity.getConfidence());
        intent.putExtra(EXTRA_TIME, time);
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    public long getTime() {
        return time;
    }
}
