package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * Holds one location in a public field that can be reassigned.
 */
public class WatchPositionResult {
    public Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }
}
