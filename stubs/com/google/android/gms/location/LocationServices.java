// Stand-in for Google Play services' LocationServices, a service of the device that no registry here serves.
// It keeps the requests and PendingIntents it is given; no device sends locations or geofence events here.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static class FusedLocationProviderApi {
        private final Map<PendingIntent, LocationRequest> requests = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            requests.put(callbackIntent, request);
        }

        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            requests.remove(callbackIntent);
        }
    }

    public static class GeofencingApi {
        private final Map<String, Geofence> geofences = new LinkedHashMap<>();
        private PendingIntent pendingIntent;

        public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
            }
        }

        public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
            geofences.keySet().removeAll(requestIds);
        }

        public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            // Only the last PendingIntent given counts, while the real API drops every geofence
            // registered with it.
            if (pendingIntent.equals(this.pendingIntent)) {
                geofences.clear();
                this.pendingIntent = null;
            }
        }
    }
}
