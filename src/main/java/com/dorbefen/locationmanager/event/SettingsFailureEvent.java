package com.dorbefen.locationmanager.event;

/**
 * Fired when the settings cannot be verified.
 */
public class SettingsFailureEvent {
    /**
     * Public fields, set once in the constructor and read directly.
     */
    public String code;
    public String message;

    public SettingsFailureEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
