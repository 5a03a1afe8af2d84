package com.beldetec.budget.browse;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the device's time zone. Every method exists for timestamps in milliseconds
 * and, where callers work with them, for Dates; a Date argument gives a Date back. A day starts at
 * 00:00:00.000 and ends at 23:59:59.999; a week starts on Monday, or on Sunday when sundayStart is
 * set.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Calendar.getInstance uses the device's default time zone and locale, so every result here
     * depends on them.
     */
    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /**
     * Sets the time of day to 00:00:00.000 on the same date.
     */
    private static void truncate(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * The last millisecond before c, which must hold the start of a day.
     */
    private static long lastMillisBefore(Calendar c) {
        // For example, the start of 2 March gives 1 March 23:59:59.999.
        return c.getTimeInMillis() - 1;
    }

    /**
     * Calendar.add carries into the larger fields. For example, 30 December plus 3 days gives 2
     * January of the next year.
     */
    private static long add(long time, int field, int amount) {
        Calendar c = calendar(time);
        c.add(field, amount);
        return c.getTimeInMillis();
    }

    public static long addDays(long time, int days) {
        return add(time, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addDays(Date date, int days) {
        return new Date(addDays(date.getTime(), days));
    }

    /**
     * A day of month that the target month lacks is clamped, e.g. 31 January plus one month gives
     * the last day of February.
     */
    public static long addMonths(long time, int months) {
        return add(time, Calendar.MONTH, months);
    }

    public static Date addMonths(Date date, int months) {
        return new Date(addMonths(date.getTime(), months));
    }

    public static Date addYears(Date date, int years) {
        return new Date(add(date.getTime(), Calendar.YEAR, years));
    }

    public static long addHours(long time, int hours) {
        return add(time, Calendar.HOUR_OF_DAY, hours);
    }

    public static long addMinutes(long time, int minutes) {
        return add(time, Calendar.MINUTE, minutes);
    }

    public static long startOfDay(long time) {
        Calendar c = calendar(time);
        truncate(c);
        return c.getTimeInMillis();
    }

    public static Date startOfDay(Date date) {
        return new Date(startOfDay(date.getTime()));
    }

    public static long endOfDay(long time) {
        // A calendar day is added rather than 24 hours, so the end stays right on days of 23 or 25
        // hours.
        Calendar c = calendar(startOfDay(time));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return lastMillisBefore(c);
    }

    public static Date endOfDay(Date date) {
        return new Date(endOfDay(date.getTime()));
    }

    public static Date endOfTomorrow(Date date) {
        return new Date(endOfDay(addDays(date.getTime(), 1)));
    }

    /**
     * The end of the day two days after the given one, e.g. Monday 10:00 gives Wednesday
     * 23:59:59.999.
     */
    public static long endOfDayPlusTwo(long time) {
        return endOfDay(addDays(time, 2));
    }

    public static Date endOfDayPlusTwo(Date date) {
        return new Date(endOfDayPlusTwo(date.getTime()));
    }

    public static long startOfPreviousDay(long time) {
        return startOfDay(addDays(time, -1));
    }

    public static long endOfPreviousDay(long time) {
        return endOfDay(addDays(time, -1));
    }

    public static long startOfWeek(long time, boolean sundayStart) {
        Calendar c = calendar(time);
        truncate(c);
        int firstDay = sundayStart ? Calendar.SUNDAY : Calendar.MONDAY;
        // Steps back to the first day of the week; days are numbered SUNDAY=1 .. SATURDAY=7.
        int back = (c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c.getTimeInMillis();
    }

    public static long endOfWeek(long time, boolean sundayStart) {
        Calendar c = calendar(startOfWeek(time, sundayStart));
        // The week's first day plus seven days, less 1 ms. With a Monday start this gives Sunday
        // 23:59:59.999.
        c.add(Calendar.DAY_OF_MONTH, 7);
        return lastMillisBefore(c);
    }

    public static Date endOfWeek(Date date, boolean sundayStart) {
        return new Date(endOfWeek(date.getTime(), sundayStart));
    }

    public static long startOfMonth(long time) {
        Calendar c = calendar(time);
        truncate(c);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    /**
     * The end of the month that is the given number of months after the one holding time; 0 gives
     * the end of that same month.
     */
    private static long endOfMonthAfter(long time, int months) {
        Calendar c = calendar(startOfMonth(time));
        // Months are added to the first of the month, so no day is clamped. For example, with
        // months -1, 10 March gives 1 March, less 1 ms, which is the last millisecond of February.
        c.add(Calendar.MONTH, months + 1);
        return lastMillisBefore(c);
    }

    public static long endOfMonth(long time) {
        return endOfMonthAfter(time, 0);
    }

    public static Date endOfMonth(Date date) {
        return new Date(endOfMonth(date.getTime()));
    }

    /**
     * For example 10 March gives 30 April 23:59:59.999.
     */
    public static long endOfNextMonth(long time) {
        return endOfMonthAfter(time, 1);
    }

    public static long startOfPreviousMonth(long time) {
        // Starting from the first of the month keeps the subtraction from clamping the day. For
        // example, 31 March gives 1 February.
        return startOfMonth(addMonths(startOfMonth(time), -1));
    }

    public static long endOfPreviousMonth(long time) {
        return endOfMonthAfter(time, -1);
    }

    /**
     * Whether today is a Saturday or a Sunday.
     */
    public static boolean isWeekend() {
        // Takes the current time in the device's time zone.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /**
     * Density-independent pixels to pixels for the screen's density, rounded to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        // System resources give the device's display metrics, not those of a context. For example,
        // 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
