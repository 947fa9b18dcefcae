package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLocationManagerTest {
    /**
     * Keeps the last response handed to each callback.
     */
    private static class Outcome implements TSCallback {
        Object success;
        Object error;

        @Override
        public void success(Object response) {
            success = response;
        }

        @Override
        public void error(Object response) {
            error = response;
        }
    }

    @Test
    public void aRequestThatTimesOutWithNoLocationCallsError() {
        TSLocationManager manager = BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), null).getLocationManager();
        Outcome outcome = new Outcome();
        SingleLocationRequest request = manager.getMotionChangePosition(outcome);

        // Passes the request's timeout with no location added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // The error callback receives the request object itself, and success is never called.
        assertSame(request, outcome.error);
        assertNull(outcome.success);
    }
}
