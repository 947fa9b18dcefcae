package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.EventRecorder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingleLocationRequestTest {
    private static Location location(float accuracy) {
        Location location = new Location("fused");
        location.setAccuracy(accuracy);
        return location;
    }

    private static SingleLocationRequest start() {
        // The request's timeout starts when it is created.
        return SingleLocationRequest.getMotionChangePosition(RuntimeEnvironment.getApplication(), null, null);
    }

    private static void passTheTimeout() {
        // Moves the main looper 61 seconds ahead, so any timeout of up to 61 seconds fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void samplesUntilTheNumberOfSamplesAndKeepsTheMostAccurate() {
        SingleLocationRequest request = start();
        request.addLocation(location(80));
        request.addLocation(location(40));
        assertFalse(request.isComplete());
        request.addLocation(location(60));

        assertTrue(request.isComplete());
        assertEquals(40f, request.getBestLocation().getAccuracy(), 0f);
    }

    @Test
    public void anAccurateSampleCompletesTheRequest() {
        SingleLocationRequest request = start();
        // An accuracy of 10 completes the request at once, while 80 and 40 in the test above did
        // not.
        request.addLocation(location(10));

        assertTrue(request.isComplete());
    }

    @Test
    public void onTimeoutPostsTheBestLocationFound() {
        SingleLocationRequest request = start();
        Location best = location(30);
        request.addLocation(location(90));
        request.addLocation(best);

        EventRecorder recorder = EventRecorder.register();
        passTheTimeout();
        recorder.unregister();

        assertEquals(1, recorder.of(SingleLocationResult.class).size());
        assertEquals(request.id, recorder.of(SingleLocationResult.class).get(0).requestId);
        // The best is 30 out of 90 and 30, and the same Location object is posted, not a copy.
        assertSame(best, recorder.of(SingleLocationResult.class).get(0).location);
    }

    @Test
    public void onTimeoutWithNoLocationPostsItself() {
        // No sample arrives before the timeout.
        SingleLocationRequest request = start();

        EventRecorder recorder = EventRecorder.register();
        passTheTimeout();
        recorder.unregister();

        // With no location, the request itself is posted and marked timedOut.
        assertEquals(1, recorder.of(SingleLocationRequest.class).size());
        assertSame(request, recorder.of(SingleLocationRequest.class).get(0));
        assertTrue(request.timedOut);
    }
}
