// Stand-in for the outside date helper datetime.core.Cal, which is not served: a date and time of
// day without a time zone, with only the members the organizer calls, worked on java.util.Calendar.
package datetime.core;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class Cal {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final int millis;

    /** month is 1..12. */
    public Cal(int year, int month, int day, int hour, int minute, int second, int millis) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millis = millis;
    }

    private Calendar toCalendar(TimeZone timeZone) {
        Calendar cal = new GregorianCalendar(timeZone);
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal;
    }

    /** Same time of day, days later (calendar days). */
    public Cal plusDays(int days) {
        Calendar cal = toCalendar(UTC);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return new Cal(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
    }

    /** The instant these fields name in the given zone. */
    public long getMilliseconds(TimeZone timeZone) {
        return toCalendar(timeZone).getTimeInMillis();
    }
}
