package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Listener for Geofencing events.  This is the listener notified by Google Location Services on geofence-events.
 */
public class GeofenceService extends IntentService {
    private static final String logTag = TSGeofence.c(TSGeofence.run(""));

    public GeofenceService() {
        super(TSGeofence.c(TSGeofence.run("")));
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.c(TSGeofence.run("")) + geofencingEvent.getErrorCode()));
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Map the transition type to an event name.
        String eventName = TSGeofence.c(TSGeofence.run(""));
        switch(geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                eventName = TSGeofence.c(TSGeofence.run(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                eventName = TSGeofence.c(TSGeofence.run(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                eventName = TSGeofence.c(TSGeofence.run(""));
                break;
        }

        // Get the geofences that were triggered.  A single event can trigger multiple geofences.
        StringBuffer content = new StringBuffer();
        content.append(TSLog.header(TSGeofence.c(TSGeofence.run("")) + eventName));
        for (Geofence geofence : (List<Geofence>) (List) geofencingEvent.getTriggeringGeofences()) {
            content.append(TSLog.boxRow(geofence.getRequestId()));
        }

        content.append(TSGeofence.c(TSGeofence.run("")));
        TSLog.logger.info(content.toString());

        // Grab the Location from the GeofencingEvent.
        Location location = geofencingEvent.getTriggeringLocation();
        Bundle eventExtras = location.getExtras();
        if (eventExtras == null) {
            eventExtras = new Bundle();
        }
        eventExtras.putString(TSGeofence.c(TSGeofence.run("")), TSGeofence.c(TSGeofence.run("")));

        // Get battery info.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(TSGeofence.c(TSGeofence.run(""))));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(TSGeofence.c(TSGeofence.run("")), -1);
            int scale = batteryIntent.getIntExtra(TSGeofence.c(TSGeofence.run("")), -1);
            float batteryLevel = (float) level / (float) scale;
            eventExtras.putFloat(TSGeofence.c(TSGeofence.run("")), batteryLevel);
            // Are we charging / charged?
            int status = batteryIntent.getIntExtra(TSGeofence.c(TSGeofence.run("")), -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            eventExtras.putBoolean(TSGeofence.c(TSGeofence.run("")), isCharging);
        }
        location.setExtras(eventExtras);

        if ((geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) ||
                (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) ||
                (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL)) {

            EventBus.getDefault().post(geofencingEvent);
        }
    }
}
