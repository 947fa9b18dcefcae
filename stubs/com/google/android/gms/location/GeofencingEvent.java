// Stand-in for Google Play services' GeofencingEvent, which no registry here serves.
// It reads from an Intent the extras that it writes there itself.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_ERROR_CODE = "com.google.android.location.intent.extra.error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    private static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final int transition;
    private final List<String> requestIds;
    private final Location location;

    public GeofencingEvent(int errorCode, int transition, List<String> requestIds, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.requestIds = requestIds;
        this.location = location;
    }

    /**
     * A null intent throws here; Play services returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS), intent.<Location>getParcelableExtra(EXTRA_LOCATION));
    }

    public void writeTo(Intent intent) {
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, new ArrayList<>(requestIds));
        intent.putExtra(EXTRA_LOCATION, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (String requestId : requestIds) {
            geofences.add(new Geofence.Builder().setRequestId(requestId).build());
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
