/*
 * Handles intents that carry fused-location results or are fired by alarms, one at a time on the
 * IntentService worker thread, and turns each into an EventBus event. onHandleIntent first
 * requires Settings to be loaded and valid, and it cancels the matching alarm when they are not
 * loaded. It then dispatches by action to onLocation, onStopTimeout or onHeartbeat. onLocation
 * tags every delivered Location with battery metadata from getMetaData and a fresh UUID, then
 * posts a single-request result, a watch result or the raw LocationResult.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants.decrypt(Constants.decryptAlt(""));
    private static final float MINIMUM_ACCURACY = 1000;

    public static final String EVENT_LOCATION =  Constants.decrypt(Constants.decryptAlt(""));
    public static final String EVENT_STOP_TIMEOUT =  Constants.decrypt(Constants.decryptAlt(""));
    public static final String EVENT_HEARTBEAT =  Constants.decrypt(Constants.decryptAlt(""));
    public static final String EVENT_WATCH_POSITION = Constants.decrypt(Constants.decryptAlt(""));

    /**
     * A request code is part of a PendingIntent's identity, so cancelling an alarm needs the code
     * it was scheduled with; the not-loaded branch below picks one of these from the action.
     */
    public static final int LOCATION_REQUEST_CODE = 1;
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.decrypt(Constants.decryptAlt("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // If settings are not loaded, cancel the pending intent to stop future alarms.
        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.decrypt(Constants.decryptAlt(""))));

            // Stays 0 when the action matches none of the four checks, so only an alarm registered
            // with code 0 and an equal intent would be cancelled.
            int requestCode = 0;
            if (action.toLowerCase().contains(Constants.decrypt(Constants.decryptAlt("")))) {
                requestCode = LocationService.LOCATION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
                requestCode = LocationService.WATCH_POSITION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
                requestCode = LocationService.STOP_TIMEOUT_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
                requestCode = LocationService.HEARTBEAT_REQUEST_CODE;
            }

            // Rebuilding from the received intent gives a PendingIntent equal to the scheduled one
            // (same code, action and component; extras are not compared), which is what
            // AlarmManager.cancel matches on.
            PendingIntent locationIntent = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(Constants.decrypt(Constants.decryptAlt("")));
            alarmManager.cancel(locationIntent);
            stopSelf();
            return;
        }

        // Only the not-loaded case cancels alarms; invalid settings just end this run.
        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
            return;
        }

        // A contains match lets actions with an appended suffix, such as the request id parsed in
        // onLocation, still reach onLocation; being tested first, it also wins over the later
        // branches.
        if (action.toLowerCase().contains(Constants.decrypt(Constants.decryptAlt("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
            onHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decrypt(Constants.decryptAlt(""))));
        stopSelf();
    }

    /**
     * Handles location update intents.
     * @param intent containing location update
     */
    private void onLocation(Intent intent) {
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(Constants.decrypt(Constants.decryptAlt("")) + availability.isLocationAvailable()));
        }
        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(Constants.decrypt(Constants.decryptAlt("")) + intent.getAction()));

            Integer requestId = null;
            String action = intent.getAction();
            if (action != null) {
                // split treats its argument as a regular expression; the second piece, if any,
                // becomes the request id and must parse as an integer.
                String[] strings = action.split(Constants.decrypt(Constants.decryptAlt("")));
                if (strings.length > 1) {
                    requestId = Integer.valueOf(strings[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);
            // Battery state is read once per batch, so every location in this result gets the same
            // level and charging values.
            Bundle metadata = getMetaData(this);
            Float batteryLevel = metadata.getFloat(Constants.decrypt(Constants.decryptAlt("")));
            Boolean isCharging = metadata.getBoolean(Constants.decrypt(Constants.decryptAlt(""))); 

            for (Location location : result.getLocations()) {
                // Existing extras are kept and added to; a new Bundle is made only when the
                // location has none, and setExtras stores it back.
                Bundle extras = location.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                if (requestId != null) {
                    extras.putInt(Constants.decrypt(Constants.decryptAlt("")), requestId);
                }
                extras.putFloat(Constants.decrypt(Constants.decryptAlt("")), batteryLevel);
                extras.putBoolean(Constants.decrypt(Constants.decryptAlt("")), isCharging);
                extras.putString(Constants.decrypt(Constants.decryptAlt("")), UUID.randomUUID().toString());

                sb.append(TSLog.boxRow(Constants.decrypt(Constants.decryptAlt("")) + location.toString()));

                location.setExtras(extras);
            }

            TSLog.logger.debug(sb.toString());

            // A request id takes precedence over the action comparison; single-request and watch
            // results carry only the batch's last location, while the fallback posts the whole
            // LocationResult.
            if (requestId != null) {
                EventBus.getDefault().post(new SingleLocationResult(requestId, result.getLastLocation()));
            }
            else if (Constants.decrypt(Constants.decryptAlt("")).equalsIgnoreCase(action)) {
                // Result from #watchPosition
                EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
            }
            else {
                EventBus.getDefault().post(result);
            }
        }
    }

    public static Bundle getMetaData(Context context) {
        Bundle meta = new Bundle();
        // These defaults stand when there is no battery broadcast or it lacks the checked extra.
        float batteryLevel = -1;
        boolean isCharging = false;

        // Read the sticky battery status broadcast.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Constants.decrypt(Constants.decryptAlt(""))));
        if (batteryIntent != null && batteryIntent.hasExtra(Constants.decrypt(Constants.decryptAlt("")))) {
            int level = batteryIntent.getIntExtra(Constants.decrypt(Constants.decryptAlt("")), -1);
            int scale = batteryIntent.getIntExtra(Constants.decrypt(Constants.decryptAlt("")), -1);
            // Normalises to a fraction, e.g. level 45 on scale 100 gives 0.45.
            batteryLevel = ((float) level / (float) scale);
            // Are we charging / charged?
            int status = batteryIntent.getIntExtra(Constants.decrypt(Constants.decryptAlt("")), -1);
            // A full battery counts as charging, so a device left on the charger at 100% reports
            // true.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        meta.putFloat(Constants.decrypt(Constants.decryptAlt("")), batteryLevel);
        meta.putBoolean(Constants.decrypt(Constants.decryptAlt("")), isCharging);
        return meta;
    }

    private void onHeartbeat(Intent intent) {

        // When Settings reports tracking disabled, the heartbeat is dropped and the service stops
        // instead of posting.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        TSLog.logger.debug(Constants.decrypt(Constants.decryptAlt("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /**
     * Same gate as onHeartbeat: a stop timeout posts StopTimeoutEvent only while Settings reports
     * enabled.
     */
    private void onStopTimeout(Intent intent) {
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
