package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration: one {@link Setting} per key. The host hands its configuration to
 * {@link #update}, which keeps it in the app's SharedPreferences for {@link #load} to read back.
 */
public class Settings {
    /**
     * The whole configuration is stored as one JSON string under the key "config" in this
     * preferences file.
     */
    static final String PREFERENCES_NAME = "com.dorbefen.locationmanager";
    static final String PREFERENCES_KEY = "config";

    /**
     * LinkedHashMap keeps definition order, so print and save list the keys in that order.
     */
    private static final Map<String, Setting> settings = new LinkedHashMap<>();
    /**
     * Keys changed by the latest update only; load fills a separate set, so reloading leaves this
     * one as it was.
     */
    private static final Set<String> changes = new HashSet<>();
    /**
     * Non-null once load or update has run; until then set changes memory only and does not save.
     */
    private static Context loadedContext = null;

    static {
        // The kind picks the JSON getter in apply, and the default's boxed type must match the
        // getter's cast; stopTimeout needs 5L, because a plain 5 would box to Integer and fail the
        // Long cast.
        define("enabled", Setting.KIND_BOOLEAN, false);
        define("isMoving", Setting.KIND_BOOLEAN, false);
        define("schedulerEnabled", Setting.KIND_BOOLEAN, false);
        define("stopOnTerminate", Setting.KIND_BOOLEAN, true);
        define("startOnBoot", Setting.KIND_BOOLEAN, false);
        define("foregroundService", Setting.KIND_BOOLEAN, false);
        define("debug", Setting.KIND_BOOLEAN, false);
        define("stopAfterElapsedMinutes", Setting.KIND_INT, 0);
        define("notificationTitle", Setting.KIND_STRING, "");
        define("notificationText", Setting.KIND_STRING, "");
        define("notificationColor", Setting.KIND_STRING, "");
        define("notificationIcon", Setting.KIND_STRING, "");
        define("stopTimeout", Setting.KIND_LONG, 5L);
        define("heartbeatInterval", Setting.KIND_INT, -1);
        define("triggerActivities", Setting.KIND_STRING, "in_vehicle, on_bicycle, on_foot, running, walking");
        define("disableStopDetection", Setting.KIND_BOOLEAN, false);
        define("minimumActivityRecognitionConfidence", Setting.KIND_INT, 75);
        define("locationsOrderDirection", Setting.KIND_STRING, "ASC");
        define("maxRecordsToPersist", Setting.KIND_INT, -1);
        define("geofenceProximityRadius", Setting.KIND_INT, 1000);
        define("geofenceInitialTriggerEntry", Setting.KIND_BOOLEAN, true);
        define("httpTimeout", Setting.KIND_INT, 60000);
        define("headers", Setting.KIND_OBJECT, new JSONObject());
        define("params", Setting.KIND_OBJECT, new JSONObject());
        define("url", Setting.KIND_STRING, "");
        define("autoSync", Setting.KIND_BOOLEAN, true);
        define("batchSync", Setting.KIND_BOOLEAN, false);
        define("maxBatchSize", Setting.KIND_INT, -1);
        define("httpRootProperty", Setting.KIND_STRING, "location");
        define("method", Setting.KIND_STRING, "POST");
        define("locationTimeout", Setting.KIND_INT, 60);
        define("stationaryRadius", Setting.KIND_FLOAT, 25f);
        // A JSONArray under KIND_OBJECT: apply's default branch takes config.get, which accepts
        // any JSON value.
        define("schedule", Setting.KIND_OBJECT, new JSONArray());
    }

    private static void define(String key, int kind, Object defaultValue) {
        settings.put(key, new Setting(key, kind, defaultValue));
    }

    private static Object get(String key) {
        // An unknown key makes settings.get return null, which throws NullPointerException here.
        return settings.get(key).getCurrentValue();
    }

    private static void set(String key, Object value) {
        synchronized (settings) {
            settings.get(key).setCurrentValue(value);
            // Saves only after loading, because preferences() needs loadedContext.
            if (isLoaded()) {
                save();
            }
        }
    }

    /**
     * Sets the known keys of the host's configuration, records which of them changed, stores them
     * and posts a {@link ConfigChangeEvent}.
     */
    public static void update(Context context, JSONObject config) throws JSONException {
        // If apply throws, changes keeps the keys applied before the failure, nothing is saved and
        // no event is posted.
        synchronized (settings) {
            changes.clear();
            apply(config, changes);
            // An update also counts as loading, so later setters persist.
            loadedContext = context.getApplicationContext();
            save();
        }
        // Posted after the lock is released; subscribers call changed(key) to see what differs.
        EventBus.getDefault().post(new ConfigChangeEvent(context));
    }

    public static boolean changed(String key) {
        return changes.contains(key);
    }

    /**
     * Reads back the configuration that the last {@link #update} stored.
     */
    public static void load(Context context) {
        synchronized (settings) {
            loadedContext = context.getApplicationContext();
            try {
                // With nothing stored, "{}" leaves every setting at its value in memory. Stored
                // keys overwrite it; on bad JSON the error is logged and whatever was applied
                // before the failure stays.
                apply(new JSONObject(preferences().getString(PREFERENCES_KEY, "{}")), new HashSet<String>());
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    public static boolean isLoaded() {
        return loadedContext != null;
    }

    public static boolean isValid(Context context) {
        // Compared by reference: a context from another application context forces a reload.
        if (loadedContext != context.getApplicationContext()) {
            load(context);
        }
        return isLoaded();
    }

    public static void print() {
        // Gives "\nSettings\n  enabled: false\n  isMoving: false\n…", one row per key.
        StringBuffer sb = new StringBuffer(TSLog.header("Settings"));
        for (Setting setting : settings.values()) {
            sb.append(TSLog.boxRow(setting.key + ": " + setting.getCurrentValue()));
        }
        TSLog.logger.info(sb.toString());
    }

    /**
     * Keys that are not defined are ignored. A value of the wrong type, such as "abc" for an int,
     * throws JSONException.
     */
    private static void apply(JSONObject config, Set<String> changed) throws JSONException {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Setting setting = settings.get(key);
            if (setting == null) {
                continue;
            }
            Object value;
            switch (setting.type) {
                case Setting.KIND_BOOLEAN: value = config.getBoolean(key); break;
                case Setting.KIND_INT:     value = config.getInt(key); break;
                case Setting.KIND_LONG:    value = config.getLong(key); break;
                // Doubles are narrowed to float, so 25.1 is stored as 25.1f.
                case Setting.KIND_FLOAT:   value = (float) config.getDouble(key); break;
                case Setting.KIND_STRING:  value = config.getString(key); break;
                default:                   value = config.get(key); break;
            }
            // Values are compared as text: a stored 5L and an incoming 5 both read "5", so the key
            // does not count as changed. JSON objects compare by their string form, so key order
            // matters.
            if (!String.valueOf(value).equals(String.valueOf(setting.getCurrentValue()))) {
                changed.add(key);
                // Sets the Setting directly, so nothing is saved per key; the caller saves once.
                setting.setCurrentValue(value);
            }
        }
    }

    /**
     * Writes every key, not just the changed ones. SharedPreferences.apply writes to disk in the
     * background.
     */
    private static void save() {
        JSONObject config = new JSONObject();
        try {
            for (Setting setting : settings.values()) {
                config.put(setting.key, setting.getCurrentValue());
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        preferences().edit().putString(PREFERENCES_KEY, config.toString()).apply();
    }

    private static SharedPreferences preferences() {
        // Requires loadedContext, so it is only called after load or update.
        return loadedContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getEnabled() { return (Boolean) get("enabled"); }
    public static void setEnabled(boolean value) { set("enabled", value); }
    public static boolean getIsMoving() { return (Boolean) get("isMoving"); }
    public static void setIsMoving(boolean value) { set("isMoving", value); }
    public static boolean getSchedulerEnabled() { return (Boolean) get("schedulerEnabled"); }
    public static void setSchedulerEnabled(boolean value) { set("schedulerEnabled", value); }
    public static boolean getStopOnTerminate() { return (Boolean) get("stopOnTerminate"); }
    public static boolean getStartOnBoot() { return (Boolean) get("startOnBoot"); }
    public static boolean getForegroundService() { return (Boolean) get("foregroundService"); }
    public static boolean getDebug() { return (Boolean) get("debug"); }
    public static int getStopAfterElapsedMinutes() { return (Integer) get("stopAfterElapsedMinutes"); }
    public static String getNotificationTitle() { return (String) get("notificationTitle"); }
    public static String getNotificationText() { return (String) get("notificationText"); }
    public static String getNotificationColor() { return (String) get("notificationColor"); }
    public static String getNotificationIcon() { return (String) get("notificationIcon"); }
    public static long getStopTimeout() { return (Long) get("stopTimeout"); }
    public static int getHeartbeatInterval() { return (Integer) get("heartbeatInterval"); }
    public static boolean getDisableStopDetection() { return (Boolean) get("disableStopDetection"); }
    public static int getMinimumActivityRecognitionConfidence() { return (Integer) get("minimumActivityRecognitionConfidence"); }
    public static String getLocationsOrderDirection() { return (String) get("locationsOrderDirection"); }
    public static int getMaxRecordsToPersist() { return (Integer) get("maxRecordsToPersist"); }
    public static int getGeofenceProximityRadius() { return (Integer) get("geofenceProximityRadius"); }
    public static boolean getGeofenceInitialTriggerEntry() { return (Boolean) get("geofenceInitialTriggerEntry"); }
    public static int getHttpTimeout() { return (Integer) get("httpTimeout"); }
    public static JSONObject getHeaders() { return (JSONObject) get("headers"); }
    public static JSONObject getParams() { return (JSONObject) get("params"); }
    public static String getUrl() { return (String) get("url"); }
    public static boolean getAutoSync() { return (Boolean) get("autoSync"); }
    public static boolean getBatchSync() { return (Boolean) get("batchSync"); }
    public static Integer getMaxBatchSize() { return (Integer) get("maxBatchSize"); }
    public static String getHttpRootProperty() { return (String) get("httpRootProperty"); }
    public static int getLocationTimeout() { return (Integer) get("locationTimeout"); }
    public static float getStationaryRadius() { return (Float) get("stationaryRadius"); }
    public static JSONArray getSchedule() { return (JSONArray) get("schedule"); }

    /**
     * The Volley request method of the "method" setting: PUT, or else POST.
     */
    public static int getHttpMethod() {
        // Matched case-insensitively: "put" gives PUT; any other value, "GET" included, gives
        // POST.
        return "PUT".equalsIgnoreCase((String) get("method")) ? Request.Method.PUT : Request.Method.POST;
    }

    /**
     * The DetectedActivity types named in "triggerActivities", which count as moving.
     */
    public static List<Integer> getTriggerActivities() {
        List<Integer> types = new ArrayList<>();
        // Names are trimmed and unknown names are skipped; a repeated name is added twice. An
        // empty setting splits to [""] and gives an empty list.
        for (String name : ((String) get("triggerActivities")).split(",")) {
            switch (name.trim()) {
                case "in_vehicle": types.add(DetectedActivity.IN_VEHICLE); break;
                case "on_bicycle": types.add(DetectedActivity.ON_BICYCLE); break;
                case "on_foot":    types.add(DetectedActivity.ON_FOOT); break;
                case "running":    types.add(DetectedActivity.RUNNING); break;
                case "walking":    types.add(DetectedActivity.WALKING); break;
            }
        }
        return types;
    }
}
