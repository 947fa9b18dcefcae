/*
 * Handles a scheduler alarm intent on the IntentService worker thread and turns tracking on or off
 * according to the intent's boolean extra. It loads Settings and stops with a warning when the
 * scheduler is disabled. Otherwise it stores the new enabled state, books the next alarm through
 * TSScheduleManager, starts or stops BackgroundGeolocationService to match, and posts a
 * ScheduleEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
    public static String actionName = ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, which turns tracking off.
        Boolean enabled = intent.getBooleanExtra(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")), false);
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        // This must run before the getSchedulerEnabled check and the setters below, which read and
        // write the loaded settings.
        Settings.load(getApplicationContext());
        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
            stopSelf();
            return;
        }
        TSLog.logger.info(TSLog.header(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")) + enabled));

        // Stored before scheduleNext, so that Settings.getEnabled hands the new state to it.
        Settings.setEnabled(enabled);

        // Schedule the next alarm.
        TSScheduleManager.getInstance().scheduleNext(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        Intent companionService = new Intent(this, BackgroundGeolocationService.class);
        if (enabled) {
            // Skips a second start request when the service already reports that it is running.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(companionService);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(companionService);
        }

        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
