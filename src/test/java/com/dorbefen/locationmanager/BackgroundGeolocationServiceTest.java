package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    @Test
    public void theLicenceCheckRefusesAStartWithoutAKey() {
        EventRecorder recorder = EventRecorder.register();
        // No licence key is configured here. startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<BackgroundGeolocationService> controller =
                Robolectric.buildService(BackgroundGeolocationService.class).create().startCommand(0, 1);
        recorder.unregister();

        // The refusal is reported as a single StartedEvent whose started flag is false.
        assertEquals(1, recorder.of(StartedEvent.class).size());
        assertFalse(recorder.of(StartedEvent.class).get(0).started);
        assertFalse(recorder.of(SettingsFailureEvent.class).isEmpty());
        // True only if the service itself called stopSelf.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
