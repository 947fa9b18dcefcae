package com.dorbefen.locationmanager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what is posted on the EventBus while it is registered.
 */
public class EventRecorder {
    private final List<Object> events = new ArrayList<>();

    public static EventRecorder register() {
        EventRecorder recorder = new EventRecorder();
        EventBus.getDefault().register(recorder);
        return recorder;
    }

    /**
     * Subscribing to Object receives every posted type, because EventBus also delivers events to
     * subscribers of their supertypes.
     */
    @Subscribe
    public synchronized void onEvent(Object event) {
        events.add(event);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns a new list in posting order, so events recorded later do not change it.
     */
    public synchronized <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }
}
