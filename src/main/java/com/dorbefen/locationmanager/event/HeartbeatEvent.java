package com.dorbefen.locationmanager.event;

/**
 * Fired on each heartbeat alarm.
 */
public class HeartbeatEvent {
}
