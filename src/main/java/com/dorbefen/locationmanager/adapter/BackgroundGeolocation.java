package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The library's one instance for an app: it holds the connection to Google Play services and the
 * managers that work through it.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Broadcast actions are this prefix plus the event name, so "motionchange" becomes
     * "com.dorbefen.locationmanager.event.motionchange".
     */
    private static final String ACTION_PREFIX = "com.dorbefen.locationmanager.event.";
    /**
     * Detection interval for activity recognition in milliseconds: 10000 ms is every 10 seconds.
     */
    private static final long ACTIVITY_RECOGNITION_INTERVAL = 10000L;

    /**
     * One instance per process, made on the first getInstance call; nothing in this class clears
     * it.
     */
    private static BackgroundGeolocation instance = null;
    private static SQLiteLocationDAO locationDAO = null;

    private Context context;
    private GoogleApiClient googleApiClient;
    private GeofenceManager geofenceManager = null;
    private boolean mainActivityActive = true;

    /**
     * Only the first call creates the instance; later calls return it whatever context they pass.
     * The application context is kept so the singleton does not hold an activity.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Settings are loaded before anything that reads them. Registering on the EventBus is what
     * lets onActivityDestroyed receive ActivityDestroyed.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        if (!Settings.isLoaded()) {
            Settings.load(context);
        }
        EventBus.getDefault().register(this);

        // Relays each change of the location providers, such as GPS being switched off, onto the
        // EventBus.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                EventBus.getDefault().post(new LocationProviderChangeEvent(locationManager, context));
            }
        }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // connect() returns at once and the connection completes later; users of the client wait
        // for onConnected.
        googleApiClient = new GoogleApiClient(this);
        googleApiClient.connect();
    }

    /**
     * Subscribers wait for this event before using the client.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * The manager is a singleton, so the context and client count only on its first creation.
     */
    public TSLocationManager getLocationManager() {
        return TSLocationManager.getInstance(context, googleApiClient);
    }

    /**
     * The manager is kept so that onDestroyService can stop it; geofences are stopped there only
     * if this getter ran before.
     */
    public GeofenceManager getGeofenceManager() {
        geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        return geofenceManager;
    }

    /**
     * The same service, request code 0 and FLAG_UPDATE_CURRENT yield a matching PendingIntent each
     * time, so removeActivityUpdates cancels what requestActivityUpdates started.
     */
    private PendingIntent getActivityRecognitionIntent() {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void requestActivityUpdates() {
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_RECOGNITION_INTERVAL, getActivityRecognitionIntent());
    }

    public void startOnBoot() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    /**
     * True until an ActivityDestroyed event arrives; nothing in this class sets it back to true.
     */
    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    @Subscribe @SuppressWarnings("unused")
    public void onActivityDestroyed(ActivityDestroyed event) {
        mainActivityActive = false;
    }

    /**
     * Stops location updates, activity recognition and, if it was obtained, the geofence manager.
     */
    public void onDestroyService() {
        getLocationManager().stopUpdatingLocation();
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, getActivityRecognitionIntent());
        if (geofenceManager != null) {
            geofenceManager.stop();
        }
    }

    /**
     * Plays a tone when the debug setting is on.
     */
    public static void debugTone(int tone) {
        if (Settings.getDebug()) {
            // Builds a new ToneGenerator on each call.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone);
        }
    }

    public static String getBroadcastAction(String event) {
        return ACTION_PREFIX + event;
    }

    /**
     * One store shared by the whole process, built on the application context.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /**
     * Posted by the host to change the motion state; the callback gets the outcome.
     */
    public static class ChangePaceTask {
        private boolean isMoving;
        private TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /**
     * Posted by the host when its main activity is destroyed.
     */
    public static class ActivityDestroyed {
    }
}
