/*
 * Uploads stored locations to the configured URL through one Volley queue, sending either one
 * record or one batch per request depending on Settings. A flush sets isBusy and posts. Each
 * successful response adds the posted locations to syncedRecords, deletes them from the SQLite
 * store and posts the next record or batch, until the store returns nothing and finish hands the
 * collected JSON to the one-shot callback. A failed request unlocks its records, resets the sync
 * state and reports the error text to the callback instead. The single instance also listens for
 * ConfigChangeEvent on the default EventBus to start an automatic flush.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.config.JsonUtils;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages HTTP requests that sync stored locations to the configured server
 */
public class HttpService {
    private static final String TAG = HttpResponse.decrypt(HttpResponse.decryptAlt(""));

    /**
     * Holds the application context passed by getInstance, so the singleton keeps no shorter-lived
     * component alive.
     */
    private Context context;
    private RequestQueue queue;
    /** Locations posted during the current sync, reported to the callback when it finishes */
    private List<LocationModel> syncedRecords = new ArrayList<>();
    /**
     * True from the start of flush until finish or onRequestError; while it is true, further flush
     * calls return without posting anything.
     */
    private Boolean isBusy = false;

    /** Callback, receives the array of locations that were posted. */
    private TSCallback callback;

    private static HttpService mInstance = null;

    /**
     * Lazily creates the one instance on the first call; later calls ignore their context argument
     * and return the same object.
     */
    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Copies each key of the Settings header object into a string map, reading values with
     * getString. A JSONException ends the loop and returns the headers collected up to that point;
     * an empty settings object gives an empty map.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        JSONObject opts = Settings.getHeaders();
        Iterator it = opts.keys();
        try {
            while (it.hasNext()) {
                String name = (String) it.next();
                if (name != null) {
                    headers.put(name, opts.getString(name));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    private HttpService(Context context) {
        this.context = context;

        // Redirects are not followed, so a 3xx reply reaches HttpRequest.parseNetworkResponse with
        // its own status rather than the redirect target's.
        this.queue = Volley.newRequestQueue(this.context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });

        EventBus eventBus = EventBus.getDefault();
        // The check keeps EventBus from rejecting a second registration of the same subscriber;
        // registration is what routes ConfigChangeEvent to onConfigChange.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread, which is why flush is synchronized against calls from
     * other threads. A flush starts only when the watched setting changed, a URL is set, auto-sync
     * is on and a network is connected.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(HttpResponse.decrypt(HttpResponse.decryptAlt(""))) && !Settings.getUrl().isEmpty() && Settings.getAutoSync()) {
            if (isNetworkAvailable()) {
                this.flush();
            }
        }
    }

    /**
     * The callback is stored before flush checks isBusy, so if a sync is already running it
     * replaces that sync's callback and receives its result instead.
     */
    public void flush(TSCallback callback) {
        this.callback = callback;
        this.flush();
    }

    /**
     * Only the isBusy check-and-set is synchronized; the chain of posts continues later in
     * Volley's response listeners.
     */
    public synchronized void flush() {
        if (this.isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.decrypt(HttpResponse.decryptAlt(""))));
            return;
        }
        TSLog.logger.debug(TSLog.header(HttpResponse.decrypt(HttpResponse.decryptAlt(""))));
        this.isBusy = true;
        if (Settings.getBatchSync()) {
            this.scheduleBatchPost();
        } else {
            this.schedulePost();
        }
    }

    private void schedulePost() {
        // Takes the first stored record; an empty store ends the sync at once through finish,
        // which still calls the callback with an empty array.
        LocationModel location = BackgroundGeolocation.getLocationDAO(this.context).first();
        if (location != null) {
            queue.add(createRequest(location));
        } else {
            this.finish();
        }
    }

    private void scheduleBatchPost() {
        // Fetches up to the max batch size through allWithLocking; onRequestComplete later
        // destroys these records on success or unlocks them on failure.
        List<LocationModel> locations = BackgroundGeolocation.getLocationDAO(this.context).allWithLocking(Settings.getMaxBatchSize());
        if (locations.size() > 0) {
            queue.add(createBatchRequest(locations));
        } else {
            this.finish();
        }
    }

    /**
     * Builds a request for one location and binds both listeners to it, so completion deletes or
     * unlocks exactly this record.
     */
    private JsonRequest createRequest(final LocationModel location) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decrypt(HttpResponse.decryptAlt("")) + location.getUUID()));

        final Response.Listener<JSONObject> onResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, location);
            }
        };

        final Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // onRequestError runs first, so isBusy, syncedRecords and the callback are reset
                // before the record is unlocked.
                onRequestError(error);
                onRequestComplete(false, location);
            }
        };

        try {
            Object payload = location.getJson();
            String root = Settings.getHttpRootProperty();
            JSONObject params = Settings.getParams();

            // Depending on the root property, send the payload as-is or wrapped within it.
            if (root.equalsIgnoreCase(HttpResponse.decrypt(HttpResponse.decryptAlt("")))) {
                // The root value matched, so the location JSON is sent as the whole body; params
                // are merged only into an object body and are dropped with a warning otherwise.
                if (payload instanceof JSONObject) {
                    if (params != null) {
                        payload = JsonUtils.merge((JSONObject) payload, params);
                    }
                } else {
                    if (params != null) {
                        TSLog.logger.warn(HttpResponse.decrypt(HttpResponse.decryptAlt("")));
                    }
                }
            } else {
                // Any other root wraps the record, e.g. root "location" sends {"location": <record
                // JSON>}, with params merged into that outer object.
                JSONObject json = new JSONObject();
                json.put(root, payload);

                // Append additional HTTP params
                if (params != null) {
                    json = JsonUtils.merge(json, params);
                }
                payload = json;
            }

            JsonRequest postRequest = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), payload.toString(), onResponse, onError);
            // Tagging with this service replaces the URL tag set in HttpRequest's constructor, so
            // all sync requests share one tag on the queue.
            postRequest.setTag(this);
            return postRequest;
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException no request is built and null is returned.
            return null;
        }
    }

    /**
     * Builds one request for a whole batch: each record's JSON becomes an element of one JSON
     * array sent as the body, and both listeners act on the full list.
     */
    private HttpRequest createBatchRequest(final List<LocationModel> locations) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decrypt(HttpResponse.decryptAlt(""))));

        final JSONArray requestJson = new JSONArray();
        for (LocationModel loc : locations) {
            requestJson.put(loc.getJson());
        }

        final Response.Listener<JSONObject> onResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, locations);
            }
        };

        final Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, locations);
            }
        };

        try {
            JSONObject json;
            Object data;
            JSONObject params = Settings.getParams();
            String root = Settings.getHttpRootProperty();

            // Depending on the root property, send the payload as-is or wrapped within it.
            if (root.equalsIgnoreCase(HttpResponse.decrypt(HttpResponse.decryptAlt("")))) {
                // A bare array has no keys to merge into, so with a matching root any params are
                // dropped with a warning.
                data = requestJson;
                if (params != null) {
                    TSLog.logger.warn(HttpResponse.decrypt(HttpResponse.decryptAlt("")));
                }
            } else {
                json = new JSONObject();
                json.put(root, requestJson);

                // Append additional HTTP params
                if (params != null) {
                    json = JsonUtils.merge(json, params);
                }

                data = json;
            }

            HttpRequest postRequest = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), data.toString(), onResponse, onError);
            postRequest.setTag(this);
            return postRequest;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ends a sync by collecting the json field of each posted record, clearing isBusy and
     * syncedRecords, and passing the array to the callback once. The callback is then cleared, so
     * a later flush without one reports nothing.
     */
    private void finish() {
        JSONArray syncedLocations = new JSONArray();
        for (LocationModel loc : syncedRecords) {
            syncedLocations.put(loc.json);
        }
        this.isBusy = false;
        this.syncedRecords.clear();

        if (callback != null) {
            callback.success(syncedLocations);
            callback = null;
        }
    }

    public boolean isBusy() {
        return this.isBusy;
    }

    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected; no active
        // network gives false.
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(HttpResponse.decrypt(HttpResponse.decryptAlt("")));
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Batch success keeps the chain going: records are added to syncedRecords, deleted, and the
     * next batch is fetched, so the sync reaches finish only when a fetch comes back empty. On
     * failure the records are only unlocked, because onRequestError has already reset the sync
     * state.
     */
    private void onRequestComplete(Boolean success, final List<LocationModel> locations) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            for (LocationModel loc : locations) {
                syncedRecords.add(loc);
            }
            // SUCCESS:  Delete all locations.
            locationDAO.destroyAll(locations);
            this.scheduleBatchPost();
        } else {
            // FAILURE:  Unlock all locations.
            locationDAO.unlock(locations);
        }
    }

    /**
     * Runs the same loop in single-record mode: each success stores, deletes and posts the next
     * record until first returns null.
     */
    private void onRequestComplete(Boolean success, final LocationModel location) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            syncedRecords.add(location);
            locationDAO.destroy(location);
            this.schedulePost();
        } else {
            // HttpRequest failed, unlock the location for next attempt
            locationDAO.unlock(location);
        }
    }

    /**
     * Turns a Volley error into an HttpResponse event and the callback's error text. Without a
     * networkResponse, as when no reply arrived, status stays 0 and the body falls back to the
     * error message.
     */
    private void onRequestError(VolleyError error) {
        this.isBusy = false;
        this.syncedRecords.clear();
        String errorText = error.getMessage();
        int status = 0;
        String responseText = null;
        if (error.networkResponse != null) {
            status = error.networkResponse.statusCode;
            if (error.networkResponse.data != null) {
                responseText = new String(error.networkResponse.data);
            }
        }
        if (responseText == null) { responseText = errorText; }

        HttpResponse response = new HttpResponse(status, responseText);

        // Limit response-text to 500 chars.
        if (errorText == null) {
            // Body text is used only when the error has no message, and it is then cut to 500
            // characters, e.g. an 800-character body keeps its first 500.
            errorText = response.responseText;

            if (errorText.length() > 500) {
                errorText = errorText.substring(0, 500);
            }
        }

        // Posted on the default EventBus so subscribers see the failure's status and text.
        EventBus.getDefault().post(response);

        if (callback != null) {
            callback.error(errorText);
            callback = null;
        }
        TSLog.logger.debug(
            TSLog.warn(HttpResponse.decrypt(HttpResponse.decryptAlt("")) + status + HttpResponse.decrypt(HttpResponse.decryptAlt("")) + errorText)
        );
    }

    /**
     * Unregisters from EventBus so config changes no longer trigger flushes through this instance.
     */
    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }
}
