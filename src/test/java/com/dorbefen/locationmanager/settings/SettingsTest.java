package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.EventRecorder;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anUpdateRecordsWhatChangedAndPostsIt() throws Exception {
        // This first update sets the baseline; it happens before the recorder is registered, so
        // its event is not recorded.
        Settings.update(context, new JSONObject("{\"url\":\"http://127.0.0.1/a\",\"stopTimeout\":7}"));

        EventRecorder recorder = EventRecorder.register();
        // The url is unchanged, stopTimeout goes from 7 to 9, and "unknown" is not a setting.
        Settings.update(context, new JSONObject("{\"url\":\"http://127.0.0.1/a\",\"stopTimeout\":9,\"unknown\":1}"));
        recorder.unregister();

        assertEquals(9L, Settings.getStopTimeout());
        // changed compares against the values before this update only.
        assertTrue(Settings.changed("stopTimeout"));
        assertFalse(Settings.changed("url"));
        // A key that Settings does not know never counts as changed.
        assertFalse(Settings.changed("unknown"));
        // One update posts exactly one ConfigChangeEvent, which carries the context passed in.
        assertEquals(1, recorder.of(ConfigChangeEvent.class).size());
        assertEquals(context, recorder.of(ConfigChangeEvent.class).get(0).getContext());
    }

    @Test
    public void aRestartLoadsTheStoredCopy() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE);
        Settings.update(context, new JSONObject("{\"url\":\"http://127.0.0.1/stored\",\"autoSync\":false}"));
        // Keeps the JSON string stored after the first update.
        String stored = preferences.getString(Settings.PREFERENCES_KEY, null);
        Settings.update(context, new JSONObject("{\"url\":\"http://127.0.0.1/later\",\"autoSync\":true}"));

        // The app comes back with the copy stored by the first update.
        preferences.edit().putString(Settings.PREFERENCES_KEY, stored).commit();
        // load replaces the values set by the later update with the stored copy: url ".../stored"
        // and autoSync false.
        Settings.load(context);

        assertEquals("http://127.0.0.1/stored", Settings.getUrl());
        assertFalse(Settings.getAutoSync());
    }
}
