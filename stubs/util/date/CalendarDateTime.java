// Stand-in for the outside date helper util.date.CalendarDateTime (also named as
// datetime.model.CalendarDateTime), which is not served: a date and time of day without a time
// zone, month 1..12 and day of week 1..7 (Sunday = 1), with only the members the calendar calls,
// worked on java.util.Calendar.
package util.date;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class CalendarDateTime {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final int millis;

    public CalendarDateTime(int year, int month, int day, int hour, int minute, int second, int millis) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millis = millis;
    }

    /** The fields of the instant millis as seen in the given zone. */
    public static CalendarDateTime fromMillis(long millis, TimeZone timeZone) {
        Calendar cal = new GregorianCalendar(timeZone);
        cal.setTimeInMillis(millis);
        return fromCalendar(cal);
    }

    private static CalendarDateTime fromCalendar(Calendar cal) {
        return new CalendarDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    private Calendar toCalendar(TimeZone timeZone) {
        Calendar cal = new GregorianCalendar(timeZone);
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal;
    }

    /** The instant these fields name in the given zone. */
    public long toMillis(TimeZone timeZone) {
        return toCalendar(timeZone).getTimeInMillis();
    }

    /** Same time of day, days later (calendar days, so no daylight-saving shift). */
    public CalendarDateTime plusDays(int days) {
        Calendar cal = toCalendar(UTC);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return fromCalendar(cal);
    }

    public CalendarDateTime minusDays(int days) {
        return plusDays(-days);
    }

    public int getDaysInMonth() {
        return toCalendar(UTC).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** 1 = Sunday ... 7 = Saturday. */
    public int getDayOfWeek() {
        return toCalendar(UTC).get(Calendar.DAY_OF_WEEK);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public boolean isBefore(CalendarDateTime other) {
        return compareTo(other) < 0;
    }

    public boolean isAfter(CalendarDateTime other) {
        return compareTo(other) > 0;
    }

    private int compareTo(CalendarDateTime o) {
        int[] a = {year, month, day, hour, minute, second, millis};
        int[] b = {o.year, o.month, o.day, o.hour, o.minute, o.second, o.millis};
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDateTime && compareTo((CalendarDateTime) o) == 0;
    }

    @Override
    public int hashCode() {
        return ((((((year * 13 + month) * 32 + day) * 24 + hour) * 60 + minute) * 60 + second) * 1000) + millis;
    }
}
