/*
 * Receives activity-recognition intents on an IntentService worker thread and reads the most
 * probable detected activity. When that activity is one of six motion or stillness types, it
 * forwards the complete ActivityRecognitionResult on the default EventBus. Subscribers get the
 * whole result rather than just the chosen type, so they can inspect every detected activity and
 * its confidence themselves. A private helper maps activity types to label strings, and an
 * EventBus handler stops the service when it receives a NoSubscriberEvent.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    private static final String TAG = Constants.decrypt(Constants.decryptAlt(""));

    public ActivityRecognitionService() {
        super(Constants.decrypt(Constants.decryptAlt("")));
    }

    /**
     * EventBus posts NoSubscriberEvent when an event found no subscriber; receiving one here logs
     * a warning and stops this service.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decrypt(Constants.decryptAlt(""))));
        stopSelf();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
             // Get the Most Probable Activity from the Result.
            DetectedActivity activity = result.getMostProbableActivity();
            // Get the type. Types are defined as static values under DetectedActivity (eg: DetectedActivity#IN_VEHICLE)
            int type = activity.getType();
            
            // UNKNOWN, TILTING and any other type have no case and fall through, so such results
            // are dropped and nothing is posted.
            switch (type) {
                case DetectedActivity.IN_VEHICLE :
                case DetectedActivity.ON_BICYCLE :
                case DetectedActivity.RUNNING :
                case DetectedActivity.WALKING :
                case DetectedActivity.ON_FOOT :
                case DetectedActivity.STILL :
                    EventBus.getDefault().post(result);
                    break;
            }
        }
    }


    /**
     * Each of the eight listed activity types gets its own label; any other type value reaches the
     * final return.
     */
    private String getActivityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.ON_BICYCLE:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.ON_FOOT:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.STILL:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.UNKNOWN:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.TILTING:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.WALKING:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.RUNNING:
                return Constants.decrypt(Constants.decryptAlt(""));
        }
        return Constants.decrypt(Constants.decryptAlt(""));
    }
}
