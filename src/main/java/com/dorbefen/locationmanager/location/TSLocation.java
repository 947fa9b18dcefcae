package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.BatteryManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location with the library's data: its uuid, the motion state and the battery.
 */
public class TSLocation extends Location {
    /**
     * Random per instance, so two TSLocations built from the same fix get different uuids.
     */
    private final String uuid;
    private final String timestamp;
    private final boolean isMoving;
    private final int batteryLevel;
    private final boolean isCharging;

    public TSLocation(Context context, Location location, boolean isMoving) {
        // Copies every field of the given fix through the Location copy constructor.
        super(location);
        this.uuid = UUID.randomUUID().toString();
        this.isMoving = isMoving;

        // Formatted in UTC so that the literal Z is true; Locale.US keeps ASCII digits in every
        // locale. A time of 0 gives "1970-01-01T00:00:00.000Z".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.timestamp = format.format(new Date(location.getTime()));

        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // -1 when there is no BatteryManager, which renderJson then treats as unknown.
        this.batteryLevel = (battery != null) ? battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
        this.isCharging = (battery != null) && battery.isCharging();
    }

    public String getUUID() {
        return uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean getIsMoving() {
        return isMoving;
    }

    /**
     * JSONObject.put throws on NaN or infinite doubles; the error is logged and the keys after it
     * are missing.
     */
    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("timestamp", timestamp);
            json.put("isMoving", isMoving);
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("accuracy", getAccuracy());
            json.put("speed", getSpeed());
            json.put("bearing", getBearing());
            json.put("altitude", getAltitude());
            // BatteryManager answers a level outside 0..100 where it does not know it.
            if (batteryLevel >= 0 && batteryLevel <= 100) {
                json.put("batteryLevel", batteryLevel);
                json.put("isCharging", isCharging);
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
