package com.dorbefen.locationmanager.adapter;

/**
 * Receives the outcome of an asynchronous call.
 */
public interface TSCallback {
    /**
     * The response depends on the caller: TSLocationManager passes a TSLocation on success and the
     * request on error.
     */
    void success(Object response);
    void error(Object response);
}
