/*
 * Keeps a bounded set of stored geofences registered with Google Play location services, choosing
 * them by nearness to the device's latest location and reporting which ones came into and went out
 * of the set. Adding or removing stored geofences goes through GeofenceDAO and then schedules a
 * debounced refresh on a Handler, which recounts the stored rows and re-evaluates the last
 * location. Location updates, config change events and reset also lead into evaluateGeofences.
 * That method compares the nearby set with activeIdentifiers, registers newcomers with a
 * PendingIntent aimed at GeofenceService, and hands the on/off lists to the listeners and to a
 * broadcast. Nothing is evaluated until start has been called, and release stops monitoring and
 * clears the shared instance.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.CipherHelper;
import com.dorbefen.locationmanager.adapter.StackKeyedCipher;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDatabaseHelper.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager
{
    private static String logTag = CipherHelper.getState(StackKeyedCipher.decrypt(""));

    private Context context;
    private GoogleApiClient apiClient;
    private Handler handler;

    /**
     * lastLocation is kept even when evaluation is skipped, so refresh and evaluateLastLocation
     * can replay it; lastLocationTime is set only when an evaluation runs and feeds the
     * minUpdateIntervalMs throttle in onLocationChanged.
     */
    private Location lastLocation;
    private Long   lastLocationTime;

    private String lastIdentifier;
    private ArrayList<String> pendingIds = new ArrayList<String>();

    /**
     * minUpdateIntervalMs is the least gap between evaluations while moving; refreshDelayMs is the
     * debounce delay used by scheduleRefresh.
     */
    private long minUpdateIntervalMs;
    private long refreshDelayMs;

    private List<TSCallback> callbacks = new ArrayList<TSCallback>();
    private PendingIntent geofencePendingIntent;
    /**
     * Identifiers this manager has registered with GeofencingApi; emptied by start and
     * stopMonitoring.
     */
    private List<String> activeIdentifiers;

    private boolean isMoving;
    private boolean isStarted;
    /**
     * While false, the next evaluation puts every nearby geofence in the "on" list, not only the
     * newly added ones.
     */
    private boolean isInitialized;
    /**
     * Cached row count from GeofenceDAO, read in the constructor and in refresh; when it is zero,
     * onLocationChanged only stores the location.
     */
    private int storedCount;

    private Runnable refreshTask;

    /// Maximum #geofences to fetch from db & evaluate.
    private static int maxResults = 100;
    private static long minIntervalMs = 1000L;

    private static GeofenceManager instance = null;

    /**
     * Creates the shared instance lazily with the application context; later calls return it and
     * ignore their arguments until release clears it.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), apiClient);
        }
        return instance;
    }

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
        // The no-argument Handler binds to the constructing thread's Looper, so that thread needs
        // one, and refresh tasks run on it.
        this.handler = new Handler();
        this.minUpdateIntervalMs = 30000L;
        this.refreshDelayMs  = 250L;
        this.isMoving        = false;
        this.isStarted       = false;
        this.isInitialized   = false;
        this.storedCount     = GeofenceDAO.getInstance(context).count();

        activeIdentifiers = new ArrayList<String>();

        // The isRegistered check keeps a second construction from registering the same object
        // twice, which EventBus rejects.
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread and re-evaluates the last location only when the one
     * setting checked below reports a change.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(CipherHelper.getState(StackKeyedCipher.decrypt(""))))  {
            evaluateLastLocation();
        }
    }

    /**
     * Only arms the manager: clearing activeIdentifiers and isInitialized makes the first
     * evaluation after start report all nearby geofences, but that evaluation waits for a location
     * or a refresh.
     */
    public void start() {
        isStarted = true;
        isInitialized = false;
        activeIdentifiers.clear();
    }

    /**
     * Dropping the last location means nothing is replayed by refresh or reset until a new
     * location arrives.
     */
    public void stop() {
        isStarted = false;
        lastLocation = null;
        lastLocationTime = null;
        stopMonitoring();
    }

    /**
     * A callback is kept only for the one matching event name; reset then replays the last
     * location so the new listener gets the full current set at once if a location is known.
     */
    public void addListener(String event, TSCallback callback) {
        if (event.equalsIgnoreCase(CipherHelper.getState(StackKeyedCipher.decrypt(""))))  {
            callbacks.add(callback);
            this.reset();
        }
    }

    public void removeListeners() {
        callbacks.clear();
    }

    public void addGeofence(JSONObject config, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Note:  We're scheduling a refresh even though dao may not have actually created a record.
        this.scheduleRefresh();

        String identifier = "";
        try {
            // A missing identifier makes the callback fail and return before anything is written
            // to the DAO.
            identifier = config.getString(CipherHelper.getState(StackKeyedCipher.decrypt("")));
        } catch (JSONException e) {
            callback.error(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return;
        }

        if (dao.create(config)) {
            callback.success(identifier);
        } else {
            // DAO error messages are joined with no separator.
            StringBuffer sb = new StringBuffer();
            for (String msg : dao.getErrors()) {
                sb.append(msg);
            }
            callback.error(sb.toString());
        }
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        // An empty array fails without touching the DAO and without scheduling a refresh.
        if (geofences.length() == 0) {
            callback.error(CipherHelper.getState(StackKeyedCipher.decrypt("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        int created = dao.create(geofences);
        this.scheduleRefresh();

        // Partial success counts as success: if 3 of 5 records are created the callback receives
        // true.
        if (created > 0) {
            callback.success(true);
        } else {
            callback.error(CipherHelper.getState(StackKeyedCipher.decrypt("")));
        }
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (dao.destroy(identifier)) {
            callback.success(identifier);
        } else {
            callback.error(CipherHelper.getState(StackKeyedCipher.decrypt(""))  + identifier + CipherHelper.getState(StackKeyedCipher.decrypt("")));
        }
        // The refresh is scheduled whether or not the row was destroyed.
        this.scheduleRefresh();
    }

    public void removeGeofences(JSONArray identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty array means that every stored geofence is removed.
        if (identifiers.length() == 0)  {
            dao.destroyAll();
            callback.success(true);
        } else {
            try {
                // Results of single destroy calls are ignored; a getString failure stops the loop
                // and reports an error, and rows already destroyed stay destroyed.
                for (int i = 0, len = identifiers.length(); i < len; i++) {
                    dao.destroy(identifiers.getString(i));
                }
                callback.success(true);
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.error(e.getMessage());
            }
        }
        this.scheduleRefresh();
    }

    public void onLocationChanged(Location location, boolean isMoving) {
        // Before start, or with no stored geofences, the location is only remembered for a later
        // replay.
        if (!isStarted || (storedCount == 0))  {
            lastLocation = location;
            return;
        }

        boolean movingChanged = (isMoving != this.isMoving);
        // Example: the last evaluation ran at 100000 ms, so a fix at 120000 ms is too soon (20000
        // < 30000) and one at 131000 ms is not.
        boolean tooSoon       = (lastLocationTime != null) && ((location.getTime() - lastLocationTime) < minUpdateIntervalMs);

        this.isMoving = isMoving;

        // Evaluates when moving and not throttled, or whenever the moving state flips; while
        // stationary, only the first location after start or stop is evaluated.
        if ((isMoving && !tooSoon) || movingChanged) {
            evaluateGeofences(location);
        } else {
            if (lastLocation == null) {
                lastLocation = location;
                evaluateGeofences(location);
            }
        }
        lastLocation = location;
    }

    /**
     * Resets GeofenceManager state so evaluateGeofences will re-perform an initial refresh
     * in next call.  Normally, #evaluateGeofences only updates / builds its list of Geofences based upon movement
     * through the geofences set (enter/exit).  #reset is used to "resync" the geofences list.
     */
    public void reset() {
        this.isInitialized = false;
        this.evaluateLastLocation();
    }

    /**
     * Reruns geofence evaluation against the last received location.
     */
    public void evaluateLastLocation() {
        if (lastLocation != null) {
            evaluateGeofences(lastLocation);
        }
    }

    /**
     * Synchronized because it is reached from the EventBus async thread and from the Handler's
     * thread, and it changes activeIdentifiers and isInitialized.
     */
    private synchronized void evaluateGeofences(Location location) {
        if (!isStarted) {
            TSLog.logger.warn(TSLog.warn(CipherHelper.getState(StackKeyedCipher.decrypt(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(CipherHelper.getState(StackKeyedCipher.decrypt(""))));
            return;
        }
        // Recorded before the query, so the throttle counts from this attempt even if nothing
        // changes.
        lastLocationTime = location.getTime();

        // Fetches at most maxResults stored geofences within the configured proximity radius of
        // this location.
        List<TSGeofence> properlyNear = GeofenceDAO.getInstance(context).allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), maxResults);
        // candidates is the same list object as properlyNear, so removals below also shrink
        // properlyNear; newGeofences and onEvent have already taken what they need from it.
        List<TSGeofence> candidates = properlyNear;
        List<String> deactivate = new ArrayList<String>();
        HashMap<String, TSGeofence> newGeofences = new HashMap<String, TSGeofence>();

        for (TSGeofence geofence : properlyNear) {
            newGeofences.put(geofence.identifier, geofence);
        }

        List<TSGeofence> onEvent = new ArrayList<TSGeofence>();

        // On first run, must apply TRANSITION_INITIAL_TRIGGER behaviour.
        if (!isInitialized) {
            for (TSGeofence geofence : properlyNear) {
                onEvent.add(geofence);
            }
        }

        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(CipherHelper.getState(StackKeyedCipher.decrypt("")) + properlyNear.size() + CipherHelper.getState(StackKeyedCipher.decrypt("")) + storedCount + CipherHelper.getState(StackKeyedCipher.decrypt("")) + Settings.getGeofenceProximityRadius() + CipherHelper.getState(StackKeyedCipher.decrypt(""))));


        // Example: active {A,B} and nearby {B,C} keeps B without re-registering it, deactivates A
        // and leaves C to be registered below.
        for (String id : activeIdentifiers) {
            // Active geofence still within query radius -> keep it, don't re-add.
            if (newGeofences.containsKey(id)) {
                candidates.remove(newGeofences.get(id));
                msg.append(TSLog.boxRow(CipherHelper.getState(StackKeyedCipher.decrypt(""))  + id));
            } else {
                deactivate.add(id);
            }
        }
        if (deactivate.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(apiClient, deactivate);
            for (String id : deactivate) {
                msg.append(TSLog.boxRow(CipherHelper.getState(StackKeyedCipher.decrypt(""))  + id));
                // Identifiers are removed only after the loop over activeIdentifiers has ended, so
                // that list is not changed during its own iteration.
                activeIdentifiers.remove(id);
            }
        }

        if (candidates.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // With the setting on, Play services fires an enter event at once for geofences the
            // device is already inside; 0 asks for no initial trigger.
            if (Settings.getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                builder.setInitialTrigger(0);
            }
            for (TSGeofence geofence : candidates) {
                // On the first run every nearby geofence is already in onEvent, so this check
                // keeps out duplicates.
                if (!onEvent.contains(geofence)) {
                    onEvent.add(geofence);
                }
                activeIdentifiers.add( geofence.identifier );

                msg.append(TSLog.boxRow(CipherHelper.getState(StackKeyedCipher.decrypt(""))  + geofence.identifier));

                builder.addGeofence(geofence.build());
            }
            GeofencingRequest geofenceRequest = builder.build();

            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every registration reuse one
            // PendingIntent, which stopMonitoring later uses to remove them all at once.
            geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                LocationServices.GeofencingApi.addGeofences(apiClient, geofenceRequest, geofencePendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(CipherHelper.getState(StackKeyedCipher.decrypt("")) + e.getMessage()), e);
            }
        }
        msg.append(CipherHelper.getState(StackKeyedCipher.decrypt("")));
        TSLog.logger.debug(msg.toString());

        // After the first pass, later passes report only changes.
        isInitialized = true;
        // Reporting is skipped when nothing changed, unless no geofences are stored, in which case
        // listeners still get the event even if both lists are empty.
        if (((deactivate.size() + onEvent.size()) == 0) && (storedCount > 0)) return;

        JSONArray onArray = new JSONArray();
        JSONArray offArray = new JSONArray();
        JSONObject evt = new JSONObject();

        try
        {
            // The "off" list carries bare identifiers, while the "on" list carries each geofence's
            // full JSON.
            for (String identifier : deactivate) {
                offArray.put(identifier);
            }
            for (TSGeofence geofence : onEvent) {
                onArray.put(geofence.asJson());
            }

            evt.put(CipherHelper.getState(StackKeyedCipher.decrypt("")), onArray);
            evt.put(CipherHelper.getState(StackKeyedCipher.decrypt("")), offArray);

            for (TSCallback callback : callbacks) {
                callback.success(evt);
            }

            // The same two lists go out as a broadcast, as JSON strings in the intent extras.
            Intent geofencesChangeEvent = new Intent();
            geofencesChangeEvent.setAction(BackgroundGeolocation.getBroadcastAction(CipherHelper.getState(StackKeyedCipher.decrypt(""))));
            geofencesChangeEvent.putExtra(CipherHelper.getState(StackKeyedCipher.decrypt("")), onArray.toString());
            geofencesChangeEvent.putExtra(CipherHelper.getState(StackKeyedCipher.decrypt("")), offArray.toString());
            context.sendBroadcast(geofencesChangeEvent);
        }
        catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    /**
     * Removes every geofence tied to the PendingIntent only when the client is connected;
     * otherwise the intent is kept. Each listener then gets an event with empty on and off lists.
     */
    private void stopMonitoring() {
        activeIdentifiers.clear();
        if ((geofencePendingIntent != null) && (apiClient != null) && (apiClient.isConnected())) {
            TSLog.logger.debug(TSLog.off(CipherHelper.getState(StackKeyedCipher.decrypt(""))));
            LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent);
            geofencePendingIntent = null;
        }

        if (!callbacks.isEmpty()) {
            Iterator iterator = callbacks.iterator();
            JSONArray onArray = new JSONArray();
            JSONArray offArray = new JSONArray();
            JSONObject evt = new JSONObject();

            try {
                evt.put(CipherHelper.getState(StackKeyedCipher.decrypt("")), onArray);
                evt.put(CipherHelper.getState(StackKeyedCipher.decrypt("")), offArray);
                while (iterator.hasNext()) {
                    ((TSCallback) iterator.next()).success(evt);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    /**
     * Debounces: each call cancels the pending run and posts it again, so calls at 0, 100 and 200
     * ms give one refresh at 450 ms.
     */
    private void scheduleRefresh() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        } else {
            refreshTask = new OneShotTask();
        }
        handler.postDelayed(refreshTask, this.refreshDelayMs);
    }

    /**
     * Clearing refreshTask lets the next scheduleRefresh create a new task; the row count is
     * refreshed before any re-evaluation, so evaluateGeofences sees current data.
     */
    private void refresh() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }

        storedCount = GeofenceDAO.getInstance(context).count();
        if (isStarted && lastLocation != null) {
            evaluateGeofences(lastLocation);
        }
    }

    /**
     * Clearing the instance lets the next getInstance build a new manager, and unregistering stops
     * config events from reaching this one.
     */
    public void release() {
        this.stop();
        apiClient  = null;
        instance = null;

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    /// Runs just once.
    private class OneShotTask implements Runnable {
        @Override
        public void run() {
            refresh();
        }
    }

    /// Reschedules itself every minUpdateIntervalMs and refreshes.
    private class PeriodicTask implements Runnable {
        @Override
        public void run() {
            handler.postDelayed(this, minUpdateIntervalMs);
            refresh();
        }
    }
}
