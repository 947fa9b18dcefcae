// Stand-in for Google Play services' LocationAvailability, which no registry here serves.
// It reads from an Intent the extra that it writes there itself.
package com.google.android.gms.location;

import android.content.Intent;

public class LocationAvailability {
    private static final String EXTRA = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean available;

    public LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (!hasLocationAvailability(intent)) {
            return null;
        }
        return new LocationAvailability(intent.getBooleanExtra(EXTRA, false));
    }

    public void writeTo(Intent intent) {
        intent.putExtra(EXTRA, available);
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
