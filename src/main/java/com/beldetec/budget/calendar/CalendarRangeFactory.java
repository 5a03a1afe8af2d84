package com.beldetec.budget.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import datetime.core.Cal;
import util.date.CalendarDateTime;

/**
 * Builds month grids and converts between Date, String and CalendarDateTime, using the default
 * time zone.
 */
public class CalendarRangeFactory {

    /**
     * Shared format used by parseDate when no pattern is given. The English locale keeps parsing
     * independent of the device locale.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    /**
     * get displayed dates
     *
     * @param month
     * @param year
     * @param startDayOfWeek
     * @param sixWeeksInCalendar
     * @return list
     */
    public static ArrayList<CalendarDateTime> getDaysGrid(int month, int year, int startDayOfWeek, boolean sixWeeksInCalendar) {
        ArrayList<CalendarDateTime> result = new ArrayList<CalendarDateTime>();

        CalendarDateTime startOfMonth = new CalendarDateTime(year, month, 1, 0, 0, 0, 0);
        CalendarDateTime endOfMonth = startOfMonth.plusDays(startOfMonth.getDaysInMonth() - 1);

        // Day-of-week values are taken as 1..7, matching the wrap of weekEndDay below.
        int firstDayOfWeek = startOfMonth.getDayOfWeek();

        // Shifts by a week so the count of leading days is never negative. E.g. first day 1 with
        // startDayOfWeek 2 gives 8, then 6 leading days.
        if (firstDayOfWeek < startDayOfWeek) {
            firstDayOfWeek += 7;
        }

        int size;

        //add days in the previous month in order to fill the "missing" days in the first week of the current month
        for (size = firstDayOfWeek; size > 0; size--) {
            // Adds days before the 1st until it reaches the 1st itself. E.g. first day 4 with
            // startDayOfWeek 2 adds the 2 days before it. When first day equals startDayOfWeek,
            // none are added.
            CalendarDateTime temp = startOfMonth.minusDays(size - startDayOfWeek);
            if (temp.isBefore(startOfMonth)) {
                result.add(temp);
            } else {
                break;
            }
        }

        //add days of the current month
        for (size = 0; size < endOfMonth.getDay(); size++) {
            result.add(startOfMonth.plusDays(size));
        }

        //add days in the next Month in order to fill the "missing" days in the last week of the current month
        int weekEndDay = startDayOfWeek - 1;
        if (weekEndDay == 0) {
            weekEndDay = 7;
        }
        if (endOfMonth.getDayOfWeek() != weekEndDay) {
            int n = 1;
            CalendarDateTime temp;
            do {
                // Appends next-month days until the grid ends on weekEndDay, so the grid always
                // holds whole weeks.
                temp = endOfMonth.plusDays(n);
                result.add(temp);
                n++;
            }
            while (temp.getDayOfWeek() != weekEndDay);
        }

        //ensure that there are always 42 cells in the calendar (6 weeks)
        if (sixWeeksInCalendar) {
            size = result.size();
            // The size is a multiple of 7. E.g. 35 cells gives 5 weeks and adds 7 days (42 total),
            // and 28 cells adds 14.
            int weeks = size / 7;
            int daysToAdd = (6 - weeks) * 7;

            CalendarDateTime cursor = result.get(size - 1);
            for (int i = 1; i <= daysToAdd; i++) {
                result.add(cursor.plusDays(i));
            }
        }

        return result;
    }

    /**
     * Convert Date to date
     *
     * @param date
     * @return CalendarDateTime
     */
    public static CalendarDateTime fromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 below. The time of day is dropped, giving
        // local midnight.
        cal.clear();
        cal.setTime(date);

        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);

        return new CalendarDateTime(y, m, d, 0, 0, 0, 0);
    }

    /**
     * Convert Date to CalendarDateTime
     *
     * @param date
     * @return CalendarDateTime
     */
    public static CalendarDateTime fromDateTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(date);

        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        int mill = cal.get(Calendar.MILLISECOND);

        return new CalendarDateTime(y, m, d, hour, min, sec, mill);
    }

    /**
     * Convert Date to Cal, keeping the time of day
     *
     * @param date
     * @return Cal
     */
    public static Cal toCal(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(date);

        return new Cal(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    /**
     * Convert CalendarDateTime to Date
     *
     * @param calendar
     * @return date
     */
    public static Date toDate(CalendarDateTime calendar) {
        int y = calendar.getYear();
        int m = calendar.getMonth();
        int d = calendar.getDay();

        Calendar cal = Calendar.getInstance();
        // clear() resets the time fields, so the result is local midnight of that date. m - 1
        // converts to Calendar's zero-based month.
        cal.clear();
        cal.set(y, m - 1, d);

        return cal.getTime();
    }

    /**
     * Convert String to Date
     *
     * @param dateString
     * @param basisFormat
     * @return date
     * @throws ParseException
     */
    public static Date parseDate(String dateString, String basisFormat) throws ParseException {
        // A null pattern uses the shared ISO "yyyy-MM-dd" format.
        SimpleDateFormat format = basisFormat == null
                ? isoDateFormat : new SimpleDateFormat(basisFormat, Locale.ENGLISH);
        return format.parse(dateString);
    }

    /**
     * Convert String to CalendarDateTime
     *
     * @param dateString
     * @param basisFormat
     * @return CalendarDateTime
     */
    public static CalendarDateTime parseDateOrNull(String dateString, String basisFormat) {
        // Returns null when the string does not parse. The exception is only printed.
        CalendarDateTime dateTime = null;
        try {
            dateTime = fromDate(parseDate(dateString, basisFormat));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

}
