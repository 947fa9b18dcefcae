/*
 * Takes a snapshot, when the object is built, of one permission check result and whether two
 * location providers are enabled, then exposes them through getters and a JSON form. Every value
 * is read once in the constructor from the given LocationManager and Context, so later settings
 * changes are not reflected. The permission name, the provider names and the JSON keys all come
 * from MotionChangeEvent.decryptString.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fired when the status of location-provider settings changes.
 */
public class LocationProviderChangeEvent {

    /**
     * Status codes written by toJson: 2 when the permission is denied, 3 when it is granted.
     */
    private static int statusDenied = 2;
    private static int statusGranted = 3;

    private int permissionStatus;
    private boolean gpsEnabled;
    private boolean networkEnabled;

    public LocationProviderChangeEvent(LocationManager locationManager, Context context) {
        permissionStatus = ContextCompat.checkSelfPermission(context, MotionChangeEvent.decryptString(MotionChangeEvent.decryptString("")));
        gpsEnabled = locationManager.isProviderEnabled(MotionChangeEvent.decryptString(MotionChangeEvent.decryptString("")));
        networkEnabled = locationManager.isProviderEnabled(MotionChangeEvent.decryptString(MotionChangeEvent.decryptString("")));
    }

    public boolean isGpsEnabled() { return gpsEnabled; }
    public boolean isNetworkEnabled() { return networkEnabled; }
    public boolean isLocationEnabled() { return gpsEnabled || networkEnabled; }
    public boolean hasPermission() { return permissionStatus == PackageManager.PERMISSION_GRANTED; }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        // Any permission result other than denied or granted leaves the status at 0.
        int status = 0;

        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            status = statusDenied;
        } else if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            status = statusGranted;
        }

        // If a put fails, the error is logged and the partly filled object is still returned.
        try {
            data.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptString("")), networkEnabled);
            data.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptString("")), gpsEnabled);
            data.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptString("")), isLocationEnabled());
            data.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptString("")), status);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return data;
    }
}
