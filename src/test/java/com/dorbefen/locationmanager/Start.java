package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The start: does the Android host's part under Robolectric. It delivers the boot broadcast, starts
 * BackgroundGeolocationService and prints what came back on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Runs this class through JUnitCore so that the Robolectric runner sets up the Android
     * environment before host() is called.
     */
    public static void main(String[] args) {
        // Set before the run starts, so the runner sees it when it starts up.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only if every test passed. System.exit also ends any threads still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Subscribe
    public void onEvent(Object event) throws IllegalAccessException {
        StringBuilder line = new StringBuilder("event: " + event.getClass().getSimpleName());
        // getFields lists only public fields, so an event that keeps its state private prints only
        // its class name.
        for (Field field : event.getClass().getFields()) {
            line.append(' ').append(field.getName()).append('=').append(field.get(event));
        }
        System.out.println(line);
    }

    @Test
    public void host() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before the broadcast, so events that the boot receivers cause are printed
        // too.
        EventBus.getDefault().register(this);

        System.out.println("host: boot broadcast");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the work queued on the main looper, so the broadcast is handled before the service
        // starts.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("host: start " + BackgroundGeolocationService.class.getSimpleName());
        Robolectric.buildService(BackgroundGeolocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Unregistering keeps the default bus from holding this instance for later runs in the
        // same process.
        EventBus.getDefault().unregister(this);
    }
}
