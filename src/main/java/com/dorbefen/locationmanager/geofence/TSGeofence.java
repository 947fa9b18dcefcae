package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored geofence: a circle around a centre, and the transitions that it notifies.
 * Its field names are also the keys of its JSON and the columns of the geofence table.
 */
public class TSGeofence {
    /**
     * These keys are shared by the JSON and the table, so renaming one stops older JSON and rows
     * from matching.
     */
    public static final String FIELD_IDENTIFIER = "identifier";
    public static final String FIELD_RADIUS = "radius";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_NOTIFY_ON_ENTRY = "notifyOnEntry";
    public static final String FIELD_NOTIFY_ON_EXIT = "notifyOnExit";
    public static final String FIELD_NOTIFY_ON_DWELL = "notifyOnDwell";
    public static final String FIELD_LOITERING_DELAY = "loiteringDelay";

    public String identifier;
    /**
     * Metres, as setCircularRegion takes them. loiteringDelay is in milliseconds, as
     * setLoiteringDelay takes it.
     */
    public float radius;
    public double latitude;
    public double longitude;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;

    public TSGeofence(String identifier, float radius, double latitude, double longitude,
                      boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay) {
        this.identifier = identifier;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
    }

    /**
     * The Play services geofence to monitor for this one.
     */
    public Geofence build() {
        // Flags are ORed: entry and exit give ENTER | EXIT = 1 | 2 = 3. With no flag set the mask
        // stays 0, which Geofence.Builder rejects when building.
        int transitionTypes = 0;
        if (notifyOnEntry) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (notifyOnExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (notifyOnDwell) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();
    }

    /**
     * JSONObject.put throws on NaN or infinite doubles; then the error is logged and the keys
     * after the failing one are missing.
     */
    public JSONObject asJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(FIELD_IDENTIFIER, identifier);
            json.put(FIELD_RADIUS, radius);
            json.put(FIELD_LATITUDE, latitude);
            json.put(FIELD_LONGITUDE, longitude);
            json.put(FIELD_NOTIFY_ON_ENTRY, notifyOnEntry);
            json.put(FIELD_NOTIFY_ON_EXIT, notifyOnExit);
            json.put(FIELD_NOTIFY_ON_DWELL, notifyOnDwell);
            json.put(FIELD_LOITERING_DELAY, loiteringDelay);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
