/*
 * Runs background location tracking as an Android service. On each start command it checks a
 * meta-data key against a digest of the package name (skipped for debuggable builds), registers on
 * the default EventBus, can go foreground with a notification, and starts tracking once the Google
 * API client is connected. Tracking starts geofencing and activity recognition. Activity results
 * and ChangePaceTask events feed changeMotionStateWithTask, which cancels earlier single-location
 * requests, switches a repeating heartbeat alarm and requests one motion-change position. Leaving
 * the moving state waits on a stop-timeout alarm aimed at LocationService, and releaseResources
 * undoes registration and alarms on destroy.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.config.JsonUtils;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {

    /**
     * Public intent extra keys for callers that build start intents; their text comes from
     * Constants when the class loads.
     */
    public static final String extraStartFlag = Constants.decrypt(Constants.decryptAlt(""));
    public static final String extraPayloadKey = Constants.decrypt(Constants.decryptAlt(""));
    /**
     * Assigned once in the static initializer below.
     */
    private static final String startKey;
    private static final String stopKey;
    private static final String resumeKey;
    private static final String debugKey;

    /**
     * Set by onStartCommand and cleared by releaseResources, so isRunning reports whether a
     * service object is between its first start command and its destruction.
     */
    private static BackgroundGeolocationService instance = null;

    private BackgroundGeolocation backgroundGeolocation;

    /**
     * Set by markSettingsVerified as soon as the digest algorithm is available, before the
     * fingerprint is compared, so true here does not mean the key matched.
     */
    private boolean settingsVerified = false;

    private Integer pendingInterval = null;

    private Boolean enabled = false;
    /**
     * Set by startTracking; while false, changeMotionStateWithTask refuses to change state and
     * reports an error to the task instead.
     */
    private Boolean ready = false;
    /**
     * Tri-state motion flag: null means unknown, before the first motion change or after a
     * motion-change position fails; isMovingState reads null as not moving.
     */
    private Boolean moving = null;
    /**
     * Tracks whether startForeground was called, so onConfigChange only enters or leaves
     * foreground mode on a real change.
     */
    private Boolean foregroundActive = false;

    /**
     * Id of the latest start command, also used as the foreground notification id; the system
     * numbers start ids from 1, so it is never the 0 that startForeground rejects.
     */
    private int startId;

    // Stop Timeout vars
    private PendingIntent stopTimeoutIntent = null;
    /** Time at which the stop-timeout was started. */
    private long stationaryStartTime = 0L;
    /** The stationary location when stopTimeout is set. */
    private Location stationaryLocation = null;

    /**
     * Deadline after which an activity result stops the service; for 30 configured minutes it is
     * now plus 1,800,000 ms.
     */
    private Date stopAfterDate;

    /**
     * Each provider change cancels the pending request before replacing it, so at most one
     * provider-change fetch is outstanding.
     */
    private SingleLocationRequest currentPositionRequest;
    /**
     * Cancelled at the start of every motion change, so only the newest motion-change fetch can
     * report back.
     */
    private SingleLocationRequest motionChangeRequest;
    private SingleLocationRequest previousMotionRequest;

    /**
     * When set, onDestroy drops all of its pending callbacks and messages.
     */
    private Handler handler = null;

    private Boolean destroyed = false;

    /**
     * Last intent given to onStartCommand, or the intent built there when the system restarted the
     * service with null.
     */
    private Intent startIntent;

    /**
     * Also true in the short window after a failed key check and before stopSelf destroys the
     * service.
     */
    public static boolean isRunning() {
        return (instance != null);
    }

    static {
        // Resolved once, when the class first loads.
        startKey = Constants.decrypt(Constants.decryptAlt(""));
        stopKey = Constants.decrypt(Constants.decryptAlt(""));
        resumeKey = Constants.decrypt(Constants.decryptAlt(""));
        debugKey = Constants.decrypt(Constants.decryptAlt(""));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the key check, so even a start that ends in stopSelf marks the service as
        // running until onDestroy.
        instance = this;

        // A null intent means the system recreated a sticky service; a new intent marked with a
        // boolean extra is built so BackgroundGeolocation.getInstance always receives one.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.decrypt(Constants.decryptAlt("")), true);
        }
        backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        Context context = getApplicationContext();
        // Release builds must pass the key check; on failure, logging is silenced,
        // StartedEvent(false) is posted and the service stops as not sticky, so the system does
        // not recreate it.
        if (!isDebuggable(context) && !isSignatureValid(context)) {
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();

            return START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));

        this.startIntent = intent;
        this.startId = startId;

        // Subscribe to events.
        EventBus bus = EventBus.getDefault();
        // Check and register run under the bus lock that releaseResources also holds; EventBus
        // throws when an object is registered twice, which repeated start commands would otherwise
        // cause.
        synchronized (bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        // Foreground mode comes before tracking, so the notification shows even while the client
        // is still connecting.
        if (Settings.getForegroundService()) {
            startForegroundMode();
        }

        // If Google Play is not connected yet, tracking starts in #onGooglePlayServicesConnected.
        GoogleApiClient googleApiClient = backgroundGeolocation.getGoogleApiClient();
        // When the client is neither connected nor connecting, nothing starts here; tracking then
        // waits for a GooglePlayServicesConnectedEvent.
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decrypt(Constants.decryptAlt(""))));
        }

        // START_STICKY lets the system recreate the service after it is killed, handing it a null
        // intent, which the branch above handles.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Connected to Google Play
     */
    @Subscribe(threadMode = ThreadMode.POSTING) @SuppressWarnings("unused")
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        // Runs on the posting thread, so startTracking executes on whatever thread posted the
        // connection event.
        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));

        startTracking();
    }

    private void startTracking() {
        // Flags are set before changeMotionState because that method does nothing while ready is
        // false; moving is reset to null so the next transition starts from an unknown state.
        Settings.setEnabled(true);
        enabled = true;
        ready = true;
        this.moving = null;

        backgroundGeolocation.getGeofenceManager().start();
        // Connect to ActivityRecognition
        backgroundGeolocation.requestActivityUpdates();

        changeMotionState(Settings.getIsMoving());

        int stopAfterMinutes = Settings.getStopAfterElapsedMinutes();
        // Zero or a negative value leaves any earlier deadline in place; 60 minutes gives now plus
        // 3,600,000 ms.
        if (stopAfterMinutes > 0) {
            stopAfterDate = new Date((System.currentTimeMillis() + (stopAfterMinutes*60*1000)));
        }

        // Posted on every tracking start, including one caused by a later connection event.
        EventBus.getDefault().post(new StartedEvent(true));
    }

    /**
     * Runs the service in the foreground with a notification.
     */
    @TargetApi(21)
    private void startForegroundMode() {
        TSLog.logger.info(TSLog.ok(Constants.decrypt(Constants.decryptAlt(""))));
        foregroundActive = true;

        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        // The app's own launch intent opens the app when the notification is tapped;
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 0 and refreshes its
        // extras.
        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        String title   = Settings.getNotificationTitle();
        String color   = Settings.getNotificationColor();

        // An empty configured title falls back to the application label resource.
        if (title.isEmpty()) {
            title = context.getString(ai.labelRes);
        }

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(getNotificationIconId());
        // The accent color is only set on API 21 and up; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(contentIntent);

        Notification notification = buildNotification(builder);
        // Ongoing, foreground-service and no-clear flags keep the user from swiping the
        // notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;

        startForeground(this.startId, notification);
    }

    private void stopForegroundMode() {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decryptAlt(""))));
        foregroundActive = false;
        // Passing true also removes the notification posted by startForegroundMode.
        stopForeground(true);
    }

    @TargetApi(15)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        // Builder.build exists from API 16; older devices use getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    private int getNotificationIconId() {
        Context context = getApplicationContext();
        String filename = Settings.getNotificationIcon();

        int resId = 0;
        // getIdentifier gets no default type, so the configured name must carry its resource type,
        // such as "drawable/name"; it returns 0 when nothing matches.
        if (!filename.isEmpty()) {
            resId = context.getResources().getIdentifier(filename, null, context.getPackageName());
        }
        // An unknown or empty icon name falls back to the application icon.
        if (resId <= 0) {
            resId = context.getApplicationInfo().icon;
        }
        return resId;
    }

    /**
     * Schedules an alarm that fires the stop-timeout.
     */
    private void startStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));

        // Cancel any pending stop-timeout.
        cancelStopTimeout();

        Location lastLocation = backgroundGeolocation.getLocationManager().getLastGoodLocation();
        // cancelStopTimeout has just cleared stationaryLocation, so it stays null when there is no
        // last good location.
        if (lastLocation != null) {
            this.stationaryLocation = lastLocation;
        }
        // Provide audible cue
        BackgroundGeolocation.debugTone(34);
        // Record stationary timestamp
        stationaryStartTime = System.currentTimeMillis();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(stationaryStartTime);
        // The stop timeout in minutes is cast to int and added to the start time; a 5-minute
        // timeout starting at time T fires at T plus 300,000 ms.
        c.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        // Use AlarmManager to dispatch stopTimeout event.
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants.decrypt(Constants.decryptAlt("")));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, and the
        // stored reference is the one that cancelStopTimeout and onStopTimeout cancel.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")));
        // From API 23 the alarm may fire during Doze; from API 19 setExact is needed because plain
        // set became inexact; older devices use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Cancels the pending stop-timeout alarm and clears the stationary state.
     */
    private void cancelStopTimeout() {
        // The alarm is cancelled only when both a start time and an intent exist, but the
        // stationary fields are cleared in every case.
        if ((stationaryStartTime > 0) && (stopTimeoutIntent != null)) {
            ((AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")))).cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            TSLog.logger.debug("");
            // Notify the user with an audio tone that stop-timeout has been cancelled.
            if (isMovingState()) {
                BackgroundGeolocation.debugTone(33);
            }
        }
        stationaryLocation      = null;
        stationaryStartTime     = 0L;
    }

    private PendingIntent getHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decrypt(Constants.decryptAlt("")));

        // A fixed request code, target and action give an equal PendingIntent on every call, so
        // cancelHeartbeat can cancel the alarm set by startHeartbeat without keeping a reference.
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decryptAlt(""))));

        ((AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")))).cancel(getHeartbeatIntent());
    }

    private void startHeartbeat(Integer seconds) {
        // The configured interval gates the call, not the argument, so a disabled heartbeat is
        // never scheduled.
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }
        // Clear any existing.
        cancelHeartbeat();
        TSLog.logger.info(TSLog.on(Constants.decrypt(Constants.decryptAlt("")) + seconds + Constants.decrypt(Constants.decryptAlt(""))));

        Calendar nextRun = Calendar.getInstance();
        nextRun.setTimeInMillis(System.currentTimeMillis());
        // For 60 seconds the first alarm fires at now plus 60 s and then repeats every 60,000 ms.
        nextRun.add(Calendar.SECOND, seconds);

        // Use AlarmManager to fire every interval, starting at [now + seconds]
        ((AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")))).setRepeating(AlarmManager.RTC_WAKEUP, nextRun.getTimeInMillis(), (seconds * 1000), getHeartbeatIntent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC) @SuppressWarnings("unused")
    public void onConfigChange(ConfigChangeEvent event) {

        if (Settings.changed(Constants.decrypt(Constants.decryptAlt("")))) {
            boolean enabled = Settings.getForegroundService();
            if (enabled && !foregroundActive) {
                startForegroundMode();
            } else if (!enabled && foregroundActive) {
                stopForegroundMode();
            }
        }

        // The heartbeat is only rescheduled while stationary, since entering the moving state
        // cancels it.
        if (Settings.changed(Constants.decrypt(Constants.decryptAlt(""))) && !Settings.getIsMoving()) {
            int heartbeatInterval = Settings.getHeartbeatInterval();
            if (heartbeatInterval > 0) {
                startHeartbeat(heartbeatInterval);
            } else {
                cancelHeartbeat();
            }
        }
        if (Settings.changed(Constants.decrypt(Constants.decryptAlt("")))) {
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                // The deadline is counted from the moment of the change, not from when tracking
                // started.
                stopAfterDate = new Date((System.currentTimeMillis() + (stopAfterElapsedMinutes*60*1000)));
            }
        }
    }

    /**
     * Called when the stop-timeout alarm fires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) @SuppressWarnings("unused")
    public void onStopTimeout(StopTimeoutEvent event) {
        // Runs on the main thread; it clears the same fields as cancelStopTimeout but without its
        // conditions or tone, then forces the stationary state.
        TSLog.logger.debug(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));
        if (stopTimeoutIntent != null) {
            ((AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")))).cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent       = null;
        stationaryStartTime     = 0L;
        stationaryLocation      = null;
        changeMotionState(false);
    }


    private void stopService() {
        stopSelf();
    }

    private void onHeadlessStart() {
    }


    private boolean isMovingState() {
        // Unknown motion state counts as stationary.
        return (moving != null) ? moving : false;
    }

    /**
     * Starts activity updates while the app is not running.
     * @param params
     */
    private void handleHeadlessStart(Bundle params) {
        TSLog.logger.info(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));

        onHeadlessStart();

        // Only activity updates are requested here; no location updates are started.
        backgroundGeolocation.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    /**
     * Leaves the moving state and stops the service.
     * @param params
     */
    private void handleHeadlessStop(Bundle params) {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decryptAlt(""))));
        // Stationary is saved before stopping, so a later startTracking, which reads
        // Settings.getIsMoving, begins stationary.
        Settings.setIsMoving(false);
        stopSelf();
    }

    /**
    * Posts the enabled state as an event and stops the service when disabled.
    * @param params
    */
    private void handleHeadlessRequest(Bundle params) {
        // Bundle.getBoolean returns false for a missing key, so a request without the flag counts
        // as disabled and stops the service.
        Boolean enabled = params.getBoolean(Constants.decrypt(Constants.decryptAlt("")));

        Bundle event = new Bundle();
        event.putString(Constants.decrypt(Constants.decryptAlt("")), Constants.decrypt(Constants.decryptAlt("")));
        event.putBoolean(Constants.decrypt(Constants.decryptAlt("")), enabled);
        event.putBoolean(Constants.decrypt(Constants.decryptAlt("")), true);
        // A plain Bundle is posted, so only subscribers that accept a Bundle receive it.
        EventBus.getDefault().post(event);

        if (!enabled) {
            TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decryptAlt("")) + params));
            handleHeadlessStop(params);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decrypt(Constants.decryptAlt("")) + params));
        }
    }

    /**
     * @subscribe LocationProviderChangeEvent
     * @param event
     */
    @Subscribe @SuppressWarnings("unused")
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Only a provider becoming enabled is handled; it triggers a fresh position request.
        if (event.isLocationEnabled()) {
            TSLocationManager locationManager = backgroundGeolocation.getLocationManager();
            if (currentPositionRequest != null) {
                locationManager.cancelRequest(currentPositionRequest);
            }
            currentPositionRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_PROVIDER_CHANGE);
            // An unknown motion state, for example after a failed motion-change fetch, is rebuilt
            // from the saved setting.
            if (moving == null) {
                changeMotionState(Settings.getIsMoving());
            }
        }
    }

    /**
     * Handles an activity recognition result.
     * @param result
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {

        // Runs on the main thread; the checks below run in order and each return ends handling of
        // this result.
        if (!Settings.isValid(getApplicationContext())) {
            return;
        }
        DetectedActivity activity = result.getMostProbableActivity();
        String name = JsonUtils.describeState(activity.getType());
        int confidence = activity.getConfidence();

        TSLog.logger.debug(name + Constants.decrypt(Constants.decryptAlt("")) + confidence + Constants.decrypt(Constants.decryptAlt("")));

        /* Kill plugin after elapsed minutes. */
        if (this.stopAfterDate != null) {
            // The deadline is compared with the recognition result's own timestamp, not with the
            // current clock.
            Date now = new Date(result.getTime());
            if (now.after(this.stopAfterDate)) {
                TSLog.logger.debug(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));
                this.stopAfterDate = null;
                stopSelf();
                return;
            }
        }
        // Handle kill from MainActivity when stopOnTerminate == true.
        if (!backgroundGeolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        boolean wasMoving = isMovingState();
        boolean isInTriggerList = Settings.getTriggerActivities().contains(activity.getType());

        // Only these two triggers can be true, since triggerStart stays false: stationary plus a
        // listed activity means start moving, moving plus an unlisted activity means stop.
        boolean triggerMotionChange = (!wasMoving && isInTriggerList);
        boolean triggerStop = (wasMoving && !isInTriggerList);
        boolean triggerStart = false;

        // Ignore detection if disableStopDetection is ON and we're already moving.
        if (Settings.getDisableStopDetection() && wasMoving && !isInTriggerList) {
            return;
        }

        long stopTimeoutMinutes = Settings.getStopTimeout();
        /***
         * Start stop-timeout when exiting "moving" state
         */
        if (triggerStop && (stopTimeoutMinutes > 0) && (stationaryStartTime == 0)) {
            TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt("")) + stopTimeoutMinutes + Constants.decrypt(Constants.decryptAlt(""))));
            startStopTimeout();
            return;
        }

        // Not a trigger-activity while a stop-timeout runs: leave the moving state once it has elapsed.
        if (!isInTriggerList && (stationaryStartTime > 0L)) {
            long elapsedMillis = (System.currentTimeMillis() - stationaryStartTime);
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            TSLog.logger.debug(TSLog.info(Constants.decrypt(Constants.decryptAlt("")) + stopTimeoutMinutes + Constants.decrypt(Constants.decryptAlt("")) + elapsedMinutes));

            if (elapsedMinutes >= stopTimeoutMinutes) {
                cancelStopTimeout();
                changeMotionState(false);
            }
            return;
        } else {
            // Cancel any pending stopTimeout
            cancelStopTimeout();
        }


        if (triggerMotionChange || triggerStop || triggerStart) {
            // The confidence floor applies only to the state flip; confidence 70 against a minimum
            // of 75 leaves the state as it is.
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                changeMotionState(isInTriggerList);
            }
        }
    }

    /**
     * Brings the plugin in or out of the moving state.
     */
    private void changeMotionState(Boolean moving) {
        // With no task, success and error results are dropped.
        changeMotionStateWithTask(moving, null);
    }

    private void changeMotionStateWithTask(Boolean moving, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // The error callback receives the task itself as its response.
        if (!ready || !Settings.isValid(getApplicationContext())) {
            new ChangePaceCallback(task).error(task);
            return;
        }
        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt("")) + this.moving + Constants.decrypt(Constants.decryptAlt("")) + moving));
        TSLocationManager locationManager = backgroundGeolocation.getLocationManager();
        // Pending fetches and continuous updates stop before the switch, so results from the old
        // state cannot arrive after it.
        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }
        if (previousMotionRequest != null) {
            locationManager.cancelRequest(previousMotionRequest);
        }
        locationManager.stopUpdatingLocation();
        cancelStopTimeout();

        // The heartbeat alarm runs only while stationary.
        if (moving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }
        this.moving = moving;
        // The saved state is what startTracking, onLocationProviderChange and later starts read
        // back.
        Settings.setIsMoving(moving);

        // Request a single location for the motion change.
        this.motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }

    @Subscribe(threadMode = ThreadMode.MAIN) @SuppressWarnings("unused")
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // Runs on the main thread and reports its result through the task's own callback.
        changeMotionStateWithTask(task.isMoving(), task);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; returning null refuses binding.
        return null;
    }

    @Subscribe @SuppressWarnings("unused")
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));

        // The alarms end with the activity, but the service and its bus registration stay in
        // place.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        if (Settings.isValid(getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));
        }
        if (this.handler != null) {
            // Passing null removes every pending callback and message.
            this.handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    /**
     * Unregisters from the event bus and cancels all alarms.
     */
    private void releaseResources() {
        // Cleared first, so isRunning is false before teardown finishes.
        instance = null;
        destroyed = true;

        EventBus bus = EventBus.getDefault();
        // Uses the same lock as registration in onStartCommand.
        synchronized (bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }
        backgroundGeolocation.onDestroyService();
        cancelStopTimeout();
        cancelHeartbeat();

        // Left null until the next onStartCommand assigns a new instance.
        backgroundGeolocation = null;
    }

    /**
     * Checks the key from the application's meta-data against a digest of the package name.
     * @param context
     * @return {boolean}
     */
    private boolean isSignatureValid(Context context) {
        String packageName = context.getPackageName();
        // May be null; equalsIgnoreCase(null) is false, so a missing key fails the check.
        String signature = readMetaDataValue(context);
        MessageDigest digest;

        try {
            // An unavailable algorithm posts a failure and fails the check before the service
            // counts as verified.
            digest = MessageDigest.getInstance(Constants.decrypt(Constants.decryptAlt("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), packageName);
            return false;
        }
        markSettingsVerified();
        byte[] digestString;
        try {
            // The digest covers the package name followed by two suffixes from Constants, encoded
            // with a charset from Constants.
            digestString = digest.digest((packageName + Constants.decrypt(Constants.decryptAlt("")) + Constants.decrypt(Constants.decryptAlt(""))).getBytes(Constants.decrypt(Constants.decryptAlt(""))));
            // The pattern is built around twice the digest length, and BigInteger(1, …) reads the
            // digest as a non-negative number; the comparison ignores case.
            String fingerprint = String.format(Constants.decrypt(Constants.decryptAlt("")) + digestString.length * 2 + Constants.decrypt(Constants.decryptAlt("")), new BigInteger(1, digestString));

            if (fingerprint.equalsIgnoreCase(signature)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.decrypt(Constants.decryptAlt(""))));
        }
        // A mismatch and an encoding failure both end here with a SettingsFailureEvent.
        postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), packageName);
        return false;
    }

    private void markSettingsVerified() {
        settingsVerified = true;
    }

    /**
     * Reads a value from the application's meta-data.
     * @param context
     */
    private String readMetaDataValue(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA
            );

            // Both a missing meta-data bundle and a missing key end in a failure event and null.
            String value = (ai.metaData != null) ? ai.metaData.getString(Constants.decrypt(Constants.decryptAlt(""))) : null;

            if (value != null) {
                return value;
            }
            postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), Constants.decrypt(Constants.decryptAlt("")));
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure message gets the package name appended.
            postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), Constants.decrypt(Constants.decryptAlt("")) + context.getPackageName());
            return null;
        }
    }

    private static void postSettingsFailure(String code, String message) {
        // Posted to the default bus; whatever happens next depends on its subscribers.
        EventBus.getDefault().post(new SettingsFailureEvent(code, message));
    }

    /**
     * Reads an ApplicationInfo flag constant by reflection and tests it against the application's flags.
     */
    private boolean isDebuggable(Context context)
    {
        String packageName  = context.getPackageName();
        boolean debuggable  = false;

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);

            try {
                // The flag constant is looked up by name at run time; getInt on a static field
                // ignores its argument.
                Field flag = ApplicationInfo.class.getDeclaredField(Constants.decrypt(Constants.decryptAlt("")));
                int debugFlag = flag.getInt(flag);
                if ((appinfo.flags & debugFlag) != 0) {
                    debuggable = true;
                }
            } catch (NoSuchFieldException e) {
                // Reflection failures count as not debuggable, so the key check then runs.
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return debuggable;
    }

    /**
     * Forwards results to the task's callback only when a task exists, so internal motion changes
     * report to no one.
     */
    private class ChangePaceCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public ChangePaceCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }
        @Override
        public void success(Object response) {
            if (task != null) {
                task.getCallback().success(response);
            }
        }
        @Override
        public void error(Object response) {
            if (task != null) {
                task.getCallback().error(response);
            }
        }
    }

    /**
     * Same forwarding as ChangePaceCallback; on error it also makes the motion state unknown,
     * which lets onLocationProviderChange rebuild it from settings.
     */
    private class MotionChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }
        @Override
        public void success(Object response) {
            if (task != null) {
                task.getCallback().success(response);
            }
        }
        @Override
        public void error(Object response) {
            // The motion state is unknown again.
            moving = null;
            if (task != null) {
                task.getCallback().error(response);
            }
        }
    }
}
