package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * Fired when the configuration has been updated.
 */
public class ConfigChangeEvent {
    /**
     * The context passed to Settings.update, as given there, not its application context.
     */
    private Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
