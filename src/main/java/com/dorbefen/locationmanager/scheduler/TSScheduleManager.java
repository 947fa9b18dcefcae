/*
 * Keeps a start-time-sorted list of schedules read from Settings and drives a single alarm that
 * switches a boolean state on or off at schedule boundaries. start loads the list, marks the
 * scheduler enabled, logs each schedule, then calls scheduleNext with the current time and state.
 * scheduleNext finds the first matching schedule and sets one alarm either for now or for the next
 * boundary, moving to the next midnight and recursing when nothing applies. A config-change event
 * clears and reloads through reschedule, and stop and destroy cancel the alarm. The list and the
 * loading flag are shared instance state.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class TSScheduleManager {

    /**
     * Created lazily by getInstance; destroy sets it back to null, so the next getInstance builds
     * a fresh manager that registers on the bus again.
     */
    private static TSScheduleManager instance;

    /**
     * Empty means not loaded yet: start and scheduleNext load on demand, and reschedule clears it
     * to force a reload from Settings.
     */
    private List<Schedule> schedules;

    private SimpleDateFormat dateFormat;

    /**
     * Set only while loadSchedules fills the list; start returns early while it is true, so a
     * start during a load does nothing.
     */
    private boolean loading = false;

    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    public TSScheduleManager() {
        schedules = new ArrayList<>();
        // Used only to format alarm times in setAlarm's log message.
        dateFormat = new SimpleDateFormat(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")), Locale.US);

        EventBus bus = EventBus.getDefault();
        // EventBus raises an error when the same subscriber registers twice, hence the check
        // before registering for onConfigChange.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent response) {
        // Runs on a background thread; only a change Settings reports for this key leads to a
        // reschedule.
        if (Settings.changed(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")))) {
            reschedule(response.getContext());
        }
    }

    /**
     * Starts the scheduler
     */
    public void start(Context context) {
        if (loading) {
            return;
        }
        // With nothing loaded, a failed load calls stop so the enabled flag and any alarm are
        // cleared; with schedules already loaded and the scheduler enabled, it is already running,
        // so it only warns and returns without re-arming.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
            return;
        }

        Settings.setSchedulerEnabled(true);

        StringBuffer log = new StringBuffer();
        log.append(TSLog.header(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));

        for (Schedule schedule : schedules) {
            log.append(TSLog.boxRow(schedule.toString()));
        }

        log.append(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        TSLog.logger.info(log.toString());

        // Let's do a check-in now, just to see if we're within schedule?
        Calendar now = Calendar.getInstance(Locale.US);
        // Passing the current enabled state lets scheduleNext decide whether the first alarm
        // switches on or off.
        scheduleNext(context, now, Settings.getEnabled());
    }

    public void stop(Context context) {
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
        }
        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    public void reschedule(Context context) {
        // Clearing makes start reload from Settings; when the scheduler is disabled, this clear is
        // the only effect.
        schedules.clear();
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));

            cancelAlarm(context);
            // Cleared before start so start's already-running guard does not return early.
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    public void scheduleNext(Context context, Calendar time, Boolean state) {
        if (schedules.isEmpty() && !loadSchedules()) {
            stop(context);
            return;
        }

        // Cannot set events one week into future.
        long days = TimeUnit.MILLISECONDS.toDays(time.getTimeInMillis() - (Calendar.getInstance().getTimeInMillis()));
        if (days >= 7) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
            return;
        }

        int day = time.get(Calendar.DAY_OF_WEEK);

        TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")) + day + ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));

        // Find a schedule which matches.
        Schedule schedule = null;
        // The list is sorted by start time, so the earliest-starting active schedule wins.
        for (Schedule thisSchedule : schedules) {
            if (thisSchedule.isActiveAt(time)) {
                schedule = thisSchedule;
                break;
            }
        }

        if (schedule != null) {
            // Current time is within schedule.
            if (time.after(schedule.startTime) && time.before(schedule.endTime)) {
                if (!state) {
                    // current HIGH state is false.  Change to true.
                    // We're currently within the schedule, turn location-services ON until end-time.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
                    // An alarm at the given time itself fires right away and switches the state
                    // on.
                    setAlarm(context, true, time);
                } else {
                    // current HIGH state is true.  Change to false.
                    setAlarm(context, false, schedule.endTime);
                }
            } else if (time.before(schedule.startTime)) {
                if (state) {
                    // current HIGH state is true.  Change to false.
                    // This will correct for failing to detect New-Day rollover.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
                    setAlarm(context, false, time);
                } else {
                    // current HIGH state is false.  Change to true.
                    // We're outside the schedule, but prior to start.  Set alarm for start-time.
                    setAlarm(context, true, schedule.startTime);
                }
            } else if (time.after(schedule.endTime)) {
                if (state) {
                    // exit state is HIGH when current time is outside schedule.
                    // This will correct for failing to detect New-Day rollover.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
                    setAlarm(context, false, time);
                } else {
                    // We're outside schedule.  Find next:  move to the next midnight and recurse.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
                    // The Calendar passed in is changed in place; seconds and milliseconds are
                    // kept, so Tuesday 18:30:15 becomes Wednesday 00:00:15 before recursing.
                    time.add(Calendar.DAY_OF_YEAR, 1);
                    time.set(Calendar.HOUR_OF_DAY, 0);
                    time.set(Calendar.MINUTE, 0);
                    scheduleNext(context, time, state);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
            }
        } else if (state) {
            // current HIGH state is true.  Change to false.
            // The current time is outside the schedule.
            // This will correct for failing to detect New-Day rollover.
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
            setAlarm(context, false, time);
        } else {
            // We ran out of schedules.  Move to the next midnight (New Day) and recurse.
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")) + day + ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
            time.add(Calendar.DAY_OF_YEAR, 1);
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);

            scheduleNext(context, time, state);
        }
    }

    private void cancelAlarm(Context context) {
        // Prepare the Pending Intent
        Intent intent = new Intent(context, ScheduleAlarmService.class);
        // Same service, request code 0 and no extras-sensitive matching, so this PendingIntent
        // equals the one setAlarm registered and cancel removes that alarm.
        PendingIntent pending = PendingIntent.getService(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        am.cancel(pending);
    }

    private void setAlarm(Context context, Boolean state, Calendar time) {
        Context appContext = context.getApplicationContext();

        Locale locale = Locale.getDefault();
        TSLog.logger.info(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")) +
                (state ? ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")) : ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))) +
                ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")) +
                dateFormat.format(time.getTime()) + ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")) +
                time.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        Intent intent = new Intent(appContext, ScheduleAlarmService.class);
        // The boolean state travels to ScheduleAlarmService as an extra on the intent.
        intent.putExtra(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")), state);

        // Prepare the Pending Intent
        PendingIntent pending = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) appContext.getSystemService(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        // API 23 and up fire exactly even in idle mode, API 19 to 22 use an exact alarm, and older
        // versions use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SDK 23
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pending);
        }
    }

    private boolean loadSchedules() {
        JSONArray scheduleArray = Settings.getSchedule();
        // A missing or empty array returns false before the loading flag is touched.
        if (scheduleArray == null || scheduleArray.length() == 0) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))));
            return false;
        }
        loading = true;
        for (int i = 0; i < scheduleArray.length(); i++) {
            try {
                // Each entry is a string parsed by Schedule; a JSONException is logged and only
                // that entry is skipped, the rest still load.
                Schedule schedule = new Schedule(scheduleArray.getString(i));
                // Ignore expired dated schedules:  "yyyy-MM-dd"
                if (schedule.isDated() && schedule.isExpired()) {
                    continue;
                }
                schedules.add(schedule);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt(""))), e);
            }
        }
        // Sorts ascending by startTime; Collections.sort is stable, so schedules with equal start
        // times keep their Settings order.
        Collections.sort(schedules, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareSchedules((Schedule) o1, (Schedule) o2);
            }

            public int compareSchedules(Schedule left, Schedule right) {
                if (left.startTime.before(right.startTime)) {
                    return -1;
                }
                if (left.startTime.after(right.startTime)) {
                    return 1;
                }
                return 0;
            }
        });
        loading = false;
        // True only if at least one non-expired schedule was parsed.
        return !schedules.isEmpty();
    }

    /**
     * Clean up.
     */
    public void destroy(Context context) {
        // clear alarms
        if (Settings.getStopOnTerminate()) {
            stop(context);
        }

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        // Drops the singleton so a later getInstance starts with an empty list and a fresh bus
        // registration.
        instance = null;
    }
}
