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

    private static int statusDenied = 2;
    private static int statusGranted = 3;

    private int permissionStatus;
    private boolean gpsEnabled;
    private boolean networkEnabled;

    public LocationProviderChangeEvent(LocationManager locationManager, Context context) {
        permissionStatus = ContextCompat.checkSelfPermission(context, TemplateErrorEvent.decodeString(MotionChangeEvent.decryptString("")));
        gpsEnabled = locationManager.isProviderEnabled(TemplateErrorEvent.decodeString(MotionChangeEvent.decryptString("")));
        networkEnabled = locationManager.isProviderEnabled(TemplateErrorEvent.decodeString(MotionChangeEvent.decryptString("")));
    }

    public boolean isGpsEnabled() { return gpsEnabled; }
    public boolean isNetworkEnabled() { return networkEnabled; }
    public boolean isLocationEnabled() { return gpsEnabled || networkEnabled; }
    public boolean hasPermission() { return permissionStatus == PackageManager.PERMISSION_GRANTED; }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        int status = 0;

        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            status = statusDenied;
        } else if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            status = statusGranted;
        }

        try {
            data.put(TemplateErrorEvent.decodeString(MotionChangeEvent.decryptString("")), networkEnabled);
            data.put(TemplateErrorEvent.decodeString(MotionChangeEvent.decryptString("")), gpsEnabled);
            data.put(TemplateErrorEvent.decodeString(MotionChangeEvent.decryptString("")), isLocationEnabled());
            data.put(TemplateErrorEvent.decodeString(MotionChangeEvent.decryptString("")), status);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return data;
    }
}
