package com.dorbefen.locationmanager.event;

/**
 * Fired when BackgroundGeolocation has been started.
 */
public class StartedEvent {
    public boolean started = false;

    public StartedEvent(boolean started) {
        this.started = started;
    }
}
