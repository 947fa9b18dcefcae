package com.dorbefen.locationmanager.event;

/**
 * Fired when the stop-timeout alarm goes off.
 */
public class StopTimeoutEvent {
}
