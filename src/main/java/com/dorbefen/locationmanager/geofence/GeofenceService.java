/*
 * Receives the PendingIntent deliveries that GeofenceManager registers with Play services and logs
 * which geofences fired for which transition. It adds the battery level and charging state to the
 * triggering location's extras and reposts the GeofencingEvent on the default EventBus for enter,
 * exit and dwell transitions. As an IntentService it handles intents one at a time on a worker
 * thread.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.CipherHelper;
import com.dorbefen.locationmanager.adapter.StackKeyedCipher;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Listener for Geofencing events.  This is the listener notified by Google Location Services on geofence-events.
 */
public class GeofenceService extends IntentService {
    private static final String logTag = CipherHelper.getState(StackKeyedCipher.decrypt(""));

    public GeofenceService() {
        // IntentService uses this name for its worker thread.
        super(CipherHelper.getState(StackKeyedCipher.decrypt("")));
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Error events are logged with their error code and dropped before anything is posted.
        if (geofencingEvent.hasError()) {
            TSLog.logger.warn(TSLog.warn(CipherHelper.getState(StackKeyedCipher.decrypt("")) + geofencingEvent.getErrorCode()));
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Map the transition type to an event name.
        String eventName = CipherHelper.getState(StackKeyedCipher.decrypt(""));
        // Any other transition keeps the default name, and the final check then posts nothing.
        switch(geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                eventName = CipherHelper.getState(StackKeyedCipher.decrypt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                eventName = CipherHelper.getState(StackKeyedCipher.decrypt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                eventName = CipherHelper.getState(StackKeyedCipher.decrypt(""));
                break;
        }

        // Get the geofences that were triggered.  A single event can trigger multiple geofences.
        StringBuffer content = new StringBuffer();
        content.append(TSLog.header(CipherHelper.getState(StackKeyedCipher.decrypt("")) + eventName));
        for (Geofence geofence : (List<Geofence>) (List) geofencingEvent.getTriggeringGeofences()) {
            content.append(TSLog.boxRow(geofence.getRequestId()));
        }

        content.append(CipherHelper.getState(StackKeyedCipher.decrypt("")));
        TSLog.logger.info(content.toString());

        // Grab the Location from the GeofencingEvent.
        Location location = geofencingEvent.getTriggeringLocation();
        // The location may carry no extras, so a fresh Bundle is made and the puts below have
        // somewhere to go.
        Bundle eventExtras = location.getExtras();
        if (eventExtras == null) {
            eventExtras = new Bundle();
        }
        eventExtras.putString(CipherHelper.getState(StackKeyedCipher.decrypt("")), CipherHelper.getState(StackKeyedCipher.decrypt("")));

        // Get battery info.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(CipherHelper.getState(StackKeyedCipher.decrypt(""))));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(CipherHelper.getState(StackKeyedCipher.decrypt("")), -1);
            int scale = batteryIntent.getIntExtra(CipherHelper.getState(StackKeyedCipher.decrypt("")), -1);
            // Level divided by scale gives a fraction, for example 45 / 100 gives 0.45.
            float batteryLevel = (float) level / (float) scale;
            eventExtras.putFloat(CipherHelper.getState(StackKeyedCipher.decrypt("")), batteryLevel);
            // Are we charging / charged?
            int status = batteryIntent.getIntExtra(CipherHelper.getState(StackKeyedCipher.decrypt("")), -1);
            // Counts as charging when the status is either charging or full.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            eventExtras.putBoolean(CipherHelper.getState(StackKeyedCipher.decrypt("")), isCharging);
        }
        location.setExtras(eventExtras);

        if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) ||
                (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)) {

            // Subscribers get the original GeofencingEvent, not the log text or the battery
            // values.
            EventBus.getDefault().post(geofencingEvent);
        }
    }
}
