package com.dorbefen.locationmanager.event;

/**
 * Fired when a location request is refused for lack of permission.
 */
public class SecurityExceptionEvent {
    /**
     * Public fields, set once in the constructor and read directly.
     */
    public SecurityException exception;
    public int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }
}
