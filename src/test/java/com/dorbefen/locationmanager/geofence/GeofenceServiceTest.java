package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.EventRecorder;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    private final GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();

    /**
     * Every transition reports ENTER for the single geofence "home"; only the error code varies
     * between tests.
     */
    private Intent transition(int errorCode) {
        Intent intent = new Intent();
        // writeTo stores the ids as a string list and the location as a parcelable extra.
        new GeofencingEvent(errorCode, Geofence.GEOFENCE_TRANSITION_ENTER, Collections.singletonList("home"), new Location("fused")).writeTo(intent);
        return intent;
    }

    @Test
    public void aTransitionPostsItsEvent() {
        EventRecorder recorder = EventRecorder.register();
        // -1 is the one code that hasError treats as no error.
        service.onHandleIntent(transition(-1));
        recorder.unregister();

        assertEquals(1, recorder.of(GeofencingEvent.class).size());
        // Triggering geofences are rebuilt from the stored ids, so only getRequestId carries data.
        GeofencingEvent event = recorder.of(GeofencingEvent.class).get(0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getGeofenceTransition());
        assertEquals("home", event.getTriggeringGeofences().get(0).getRequestId());
    }

    @Test
    public void anEventWithAnErrorPostsNothing() {
        EventRecorder recorder = EventRecorder.register();
        // Any code other than -1 counts as an error, so the service must drop the event.
        service.onHandleIntent(transition(1000));
        recorder.unregister();

        assertTrue(recorder.of(Object.class).isEmpty());
    }
}
