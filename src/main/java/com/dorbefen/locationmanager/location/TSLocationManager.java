package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Runs the single location requests and the location updates, and hands each location on to the
 * store, the geofences and the HTTP sync.
 */
public class TSLocationManager {
    /**
     * Singleton: the context and client are fixed by the first getInstance call.
     */
    private static TSLocationManager instance = null;

    private Context context;
    private GoogleApiClient googleApiClient;
    /**
     * Open single requests by id. The map is only touched while holding this, since results arrive
     * on EventBus threads.
     */
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<>();
    /**
     * Non-null while updates run; stopUpdatingLocation clears it, so a second stop does nothing.
     */
    private PendingIntent updatesIntent = null;
    private Location lastGoodLocation = null;

    public static synchronized TSLocationManager getInstance(Context context, GoogleApiClient googleApiClient) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext(), googleApiClient);
        }
        return instance;
    }

    private TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        EventBus.getDefault().register(this);
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return track(SingleLocationRequest.getMotionChangePosition(context, googleApiClient, callback));
    }

    public SingleLocationRequest getCurrentPosition(int action) {
        return track(SingleLocationRequest.getCurrentPosition(context, googleApiClient, action, null));
    }

    /**
     * A request whose id is already tracked replaces the earlier entry.
     */
    private synchronized SingleLocationRequest track(SingleLocationRequest request) {
        requests.put(request.id, request);
        return request;
    }

    /**
     * Removed before finish, so a late result for it finds no entry and is dropped.
     */
    public synchronized void cancelRequest(SingleLocationRequest request) {
        requests.remove(request.id);
        request.finish();
    }

    public synchronized void stopUpdatingLocation() {
        if (updatesIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, updatesIntent);
            updatesIntent = null;
        }
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    private synchronized void startUpdatingLocation() {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION);
        // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent on every
        // start, so FusedLocationApi replaces the earlier request instead of adding a second one.
        updatesIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, updatesIntent);
    }

    private TSLocation record(Location location) {
        // The motion state comes from Settings at recording time, not from the request.
        TSLocation tsLocation = new TSLocation(context, location, Settings.getIsMoving());
        BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
        lastGoodLocation = location;
        return tsLocation;
    }

    /**
     * A location for an open request: a complete request is finished and its best location recorded.
     */
    @Subscribe @SuppressWarnings("unused")
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request;
        // Lookup, adding and removal happen under one lock, so two results cannot both complete
        // the same request. Finishing, recording and callbacks run outside the lock.
        synchronized (this) {
            request = requests.get(result.requestId);
            if (request == null) {
                return;
            }
            request.addLocation(result.location);
            if (!request.isComplete()) {
                return;
            }
            requests.remove(request.id);
        }
        request.finish();
        TSLocation location = record(request.getBestLocation());

        // Only a motion change starts updates, and only when the recorded location is moving.
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE) {
            EventBus.getDefault().post(new MotionChangeEvent(location));
            if (location.getIsMoving()) {
                startUpdatingLocation();
            }
        }
        if (request.callback != null) {
            request.callback.success(location);
        }
    }

    /**
     * A request posts itself when it timed out with no location.
     */
    @Subscribe @SuppressWarnings("unused")
    public void onSingleLocationRequest(SingleLocationRequest request) {
        // The callback receives the request itself as its error response.
        synchronized (this) {
            requests.remove(request.id);
        }
        if (request.callback != null) {
            request.callback.error(request);
        }
    }

    /**
     * Locations from the updates that a motion change into moving started.
     */
    @Subscribe @SuppressWarnings("unused")
    public void onLocationResult(LocationResult result) {
        // The motion state is read once for the whole batch.
        boolean isMoving = Settings.getIsMoving();
        GeofenceManager geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        for (Location location : result.getLocations()) {
            record(location);
            geofenceManager.onLocationChanged(location, isMoving);
        }
        // One flush per batch, only when autoSync is on and a url is set.
        if (Settings.getAutoSync() && !Settings.getUrl().isEmpty()) {
            HttpService.getInstance(context).flush();
        }
    }
}
