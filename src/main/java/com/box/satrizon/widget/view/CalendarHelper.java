/*
 * Answers week-of-month questions about the month of one Calendar, created at construction with
 * the current date. The scanning methods copy that calendar's time and first day of week into a
 * throwaway instance and walk its days, so queries never move the held calendar. setFirstDayOfWeek
 * changes which days fall into which week for every later call.
 */
package com.box.satrizon.widget.view;

import java.util.Calendar;

/**
 * Helper class for Calendar
 */

public class CalendarHelper {

    /**
     * The live instance handed out by getCalendar; changing its date or first day of week changes
     * every later answer.
     */
    Calendar calendar;

    public CalendarHelper() {
        this.calendar = Calendar.getInstance();
    }

    /**
     * Returns the first day of the month whose WEEK_OF_MONTH equals week, or -1 if no day matches.
     * With Sunday as first day of week and a one-day minimal first week, a month starting on a
     * Wednesday gives week 2 → day 5.
     */
    public int findDayInWeek(int week) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(calendar.getTimeInMillis());
        cal.setFirstDayOfWeek(calendar.getFirstDayOfWeek());

        int size = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = -1;

        for (int index = 1; index <= size; ++index) {
            cal.set(Calendar.DATE, index);
            if (cal.get(Calendar.WEEK_OF_MONTH) == week) {
                day = index;
                break;
            }
        }
        return day;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Returns the DAY_OF_WEEK constant (Calendar.SUNDAY..SATURDAY) of day 1 of the held calendar's
     * month.
     */
    public int getFirstWeekday() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(calendar.getTimeInMillis());
        cal.set(Calendar.DAY_OF_MONTH, 1);

        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Works like findDayInWeek but scans down from the month's last day, so it returns the last
     * matching day; in the same example, week 1 → day 4.
     */
    public int findLastDayInWeek(int week) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(calendar.getTimeInMillis());
        cal.setFirstDayOfWeek(calendar.getFirstDayOfWeek());

        int size = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = -1;

        for (int index = size; index >= 1; --index) {
            cal.set(Calendar.DATE, index);
            if (cal.get(Calendar.WEEK_OF_MONTH) == week) {
                day = index;
                break;
            }
        }
        return day;
    }

    public int getFirstDayOfCurrentWeek() {
        int week = calendar.get(Calendar.WEEK_OF_MONTH);
        return findDayInWeek(week);
    }

    public void setFirstDayOfWeek(int day) {
        calendar.setFirstDayOfWeek(day);
        calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
    }

    public int getLastDayOfCurrentWeek() {
        int week = calendar.get(Calendar.WEEK_OF_MONTH);
        return findLastDayInWeek(week);
    }

    public int getMaxWeekOfMonth() {
        return calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
    }

    public int getWeekOfMonth() {
        return calendar.get(Calendar.WEEK_OF_MONTH);
    }

    public boolean isFirstWeekOfMonth() {
        return getWeekOfMonth() == 1;
    }

    public boolean isLastWeekOfMonth() {
        return getWeekOfMonth() == getMaxWeekOfMonth();
    }
}
