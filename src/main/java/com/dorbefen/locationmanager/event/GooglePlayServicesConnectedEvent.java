package com.dorbefen.locationmanager.event;

/**
 * Fired when the connection to Google Play services is made.
 */
public class GooglePlayServicesConnectedEvent {
}
