/*
 * Parses a schedule string into start and end Calendar times, plus either one calendar date or a
 * set of week-day numbers, and answers whether a given moment falls inside it. The constructor
 * runs parse once. For schedules without a date, updateDate moves the times onto the day being
 * checked; isActiveAt does this itself before testing the week-day. The separators, the date
 * format and the date pattern all come from the ScheduleEvent decrypt helpers.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Schedule {
    /**
     * Shared by every instance and used only by toString to render the start and end times.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
    /**
     * Decides in parse whether the day part is a calendar date rather than a range of week-days.
     */
    private static Pattern datePattern = Pattern.compile(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));

    public Calendar startTime;
    public Calendar endTime;

    // Array of Days of the week: 1: Sunday ... 7: Saturday
    private List<Integer> weekDays;
    /**
     * Set to true only when parse matches datePattern; it stops updateDate from moving the times
     * and stops isActiveAt from checking week-days.
     */
    private boolean dated;

    public Schedule(String value) {
        weekDays = new ArrayList<>();
        dated = false;
        parse(value);
    }

    /**
     * For a schedule without a date, this first rewrites startTime and endTime onto the date of
     * now, so the call changes the object's state. A dated schedule is compared exactly as parsed.
     */
    public boolean isActiveAt(Calendar now) {
        if (!dated) {
            // If this Schedule does *not* represent a calendar date,  we are referencing only
            // a time on *any* week-day (eg: 9am-12pm).  However, we still need to know what
            // the current date is.  Set it to *this* Schedule's start/end times.
            updateDate(now);
            if (!hasDay(now.get(Calendar.DAY_OF_WEEK))) { return false; }
        }
        return now.before(endTime);
    }

    public boolean isDated() {
        return dated;
    }

    /**
     * Compares against the current clock. For a schedule without a date, endTime holds whatever
     * date construction or the last updateDate left in it.
     */
    public boolean isExpired() {
        Calendar now = Calendar.getInstance(Locale.US);
        return now.after(endTime);
    }

    // Moves this Schedule's start/end times onto the supplied day; dated schedules are left alone.
    public void updateDate(Calendar now) {
        if (dated) { return; }
        startTime.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, now.get(Calendar.YEAR));
        endTime.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, now.get(Calendar.YEAR));

        // A window such as 22:00-06:00 would otherwise end before it starts on the same date;
        // adding one day makes it end at 06:00 the next day.
        if (endTime.before(startTime)) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Expects a day part and a time part around the decrypted delimiter. A missing part or a
     * non-numeric field throws from array indexing or Integer.parseInt.
     */
    private void parse(String string) {
        String[] schedule = string.split(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));

        // New instances carry the current date and clock. Parse overwrites only the fields it
        // sets, so the seconds and milliseconds from construction stay in place.
        startTime = Calendar.getInstance(Locale.US);
        endTime = Calendar.getInstance(Locale.US);

        if (schedule[0].contains(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")))) {
            Matcher matcher = datePattern.matcher(schedule[0]);
            if (matcher.matches()) {
                // Calendar date
                dated = true;
                String[] date = schedule[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
                startTime.set(Calendar.YEAR, Integer.parseInt(date[0]));
                // Calendar.MONTH counts from zero, so a month value of 3 becomes 2, which is
                // March.
                startTime.set(Calendar.MONTH, Integer.parseInt(date[1])-1);
                startTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));

                // The end takes the start's date so that the time fields set later form a window
                // on one day.
                endTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
                endTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
                endTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
            } else {
                // Range of week-days
                String[] weekDaysValue = schedule[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
                Integer firstDay = Integer.parseInt(weekDaysValue[0]);
                Integer lastDay = Integer.parseInt(weekDaysValue[1]);

                // The range is inclusive: 2 to 6 gives [2, 3, 4, 5, 6], Monday to Friday in
                // Calendar numbering. A first day larger than the last leaves the list empty.
                for (int i = firstDay; i <= lastDay; i++) {
                    weekDays.add(i);
                }
            }
        } else {
            // List of week-days
            String[] weekDaysValue = schedule[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
            for (int i = 0; i < weekDaysValue.length; i++) {
                weekDays.add(Integer.parseInt(weekDaysValue[i]));
            }
        }

        // time[0] is the start and time[1] the end, each split again into an hour (HOUR_OF_DAY,
        // 0-23) and a minute.
        String[] time = schedule[1].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));

        // Start Time
        String[] startTimeValue = time[0].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeValue[0]));
        startTime.set(Calendar.MINUTE, Integer.parseInt(startTimeValue[1]));

        // End time
        String[] endTimeValue = time[1].split(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeValue[0]));
        endTime.set(Calendar.MINUTE, Integer.parseInt(endTimeValue[1]));

        // Only dated schedules roll over to the next day here, because updateDate never moves
        // them; schedules without a date get the same roll-over in updateDate.
        if (dated && (endTime.before(startTime))) {
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Takes Calendar.DAY_OF_WEEK values, so the stored numbers must follow the same numbering,
     * where 1 is Sunday.
     */
    public  Boolean hasDay(int dayOfWeek) {
        return weekDays.contains(dayOfWeek);
    }

    @Override
    public String toString() {
        // Joins the formatted start, the formatted end and the week-day list's own toString
        // between literal pieces from the decrypt helpers.
        StringBuilder result = new StringBuilder();
        result.append(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        result.append(dateFormat.format(startTime.getTime()));
        result.append(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        result.append(dateFormat.format(endTime.getTime()));
        result.append(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));
        result.append(weekDays);
        result.append(ScheduleEvent.decryptPrimary(ScheduleEvent.decrypt("")));

        return result.toString();
    }
}
