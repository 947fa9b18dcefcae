package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    /**
     * create() runs the service's onCreate; the tests then call onHandleIntent directly instead of
     * going through startService.
     */
    private final ActivityRecognitionService service = Robolectric.buildService(ActivityRecognitionService.class).create().get();

    @Test
    public void anActivityResultIsPosted() {
        Intent intent = new Intent();
        // writeTo stores the result as intent extras, which extractResult in
        // ActivityRecognitionResult reads back.
        new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 90), 1000L).writeTo(intent);

        EventRecorder recorder = EventRecorder.register();
        service.onHandleIntent(intent);
        recorder.unregister();

        assertEquals(1, recorder.of(ActivityRecognitionResult.class).size());
        assertEquals(DetectedActivity.WALKING, recorder.of(ActivityRecognitionResult.class).get(0).getMostProbableActivity().getType());
    }

    @Test
    public void anIntentWithoutAResultPostsNothing() {
        EventRecorder recorder = EventRecorder.register();
        service.onHandleIntent(new Intent());
        recorder.unregister();

        // of(Object.class) matches every event, so this asserts that nothing at all was posted.
        assertTrue(recorder.of(Object.class).isEmpty());
    }
}
