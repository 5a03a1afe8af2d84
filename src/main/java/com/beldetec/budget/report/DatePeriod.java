/*
 * Date behaviours a saved report can use, each with a one-letter code and a label resource; the
 * codes are the keys given to the period spinner in BaseReportFragment. fromCode maps a stored
 * code back to its constant, and the resolve methods turn it into timestamps computed from
 * System.currentTimeMillis() at call time. TODAY_END, YESTERDAY_END and PREVIOUS_MONTH_END yield
 * only an end, through resolveEnd. The range behaviours yield a start and an end, through
 * resolveStart and resolveEndOfPeriod. FIXED_DATE passes the caller's stored value through
 * unchanged in all three methods.
 */
package com.beldetec.budget.report;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;

public enum DatePeriod {
    TODAY_END("A", R.string.date_behavior_today_end),
    YESTERDAY_END("B", R.string.date_behavior_yesterday_end),
    PREVIOUS_MONTH_END("C", R.string.date_behavior_prev_month_end),
    FIXED_DATE("D", R.string.date_behavior_fixed_date),

    CURRENT_MONTH("E", R.string.date_behavior_current_month),
    CURRENT_WEEK("F", R.string.date_behavior_current_week),
    CURRENT_DAY("G", R.string.date_behavior_current_day),
    PREVIOUS_MONTH("H", R.string.date_behavior_prev_month),
    PREVIOUS_WEEK("K", R.string.date_behavior_prev_week),
    YESTERDAY("L", R.string.date_behavior_yesterday),
    CURRENT_AND_NEXT_MONTHS("M", R.string.date_behavior_current_next_months),


    ;

    /**
     * Codes must stay unique, because fromCode returns the first constant whose code matches.
     */
    private final String code;
    private final int labelResId;

    DatePeriod(String code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public String getCode() {
        return code;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * Returns null for a null or unknown code, for example "Z".
     */
    public static DatePeriod fromCode(String code) {
        if(code != null) {
            for (DatePeriod tt : DatePeriod.values()) {
                if (code.equals(tt.code)) {
                    return tt;
                }
            }
        }
        return null;
    }

    public static long resolveEnd(String dateType, long dateEnd) {
        // dateType must be a known code: for other codes fromCode returns null, and switching on
        // null throws NullPointerException. Range types such as "E" fall to the default and return
        // 0.
        DatePeriod d = DatePeriod.fromCode(dateType);
        switch (d) {
            case TODAY_END:
                dateEnd = DateUtils.endOfDay(System.currentTimeMillis());
                break;
            case YESTERDAY_END:
                dateEnd = DateUtils.endOfPreviousDay(System.currentTimeMillis());
                break;
            case PREVIOUS_MONTH_END:
                dateEnd = DateUtils.endOfPreviousMonth(System.currentTimeMillis());
                break;
            case FIXED_DATE:
                break;
            default:
                dateEnd = 0;
        }
        return dateEnd;
    }

    public static long resolveStart(String dateType, long dateStart) {
        // Same precondition as resolveEnd. End-only types A, B and C fall to the default and
        // return 0. CURRENT_AND_NEXT_MONTHS starts at the same point as CURRENT_MONTH; the two
        // differ only in resolveEndOfPeriod.
        DatePeriod d = DatePeriod.fromCode(dateType);
        switch (d) {
            case FIXED_DATE:
                break;
            case CURRENT_MONTH:
                dateStart = DateUtils.startOfMonth(System.currentTimeMillis());
                break;
            case CURRENT_AND_NEXT_MONTHS:
                dateStart = DateUtils.startOfMonth(System.currentTimeMillis());
                break;
            case CURRENT_DAY:
                dateStart = DateUtils.startOfDay(System.currentTimeMillis());
                break;
            case CURRENT_WEEK:
                dateStart = DateUtils.startOfWeek(System.currentTimeMillis(), isSundayStartOfWeek());
                break;
            case PREVIOUS_MONTH:
                dateStart = DateUtils.startOfPreviousMonth(System.currentTimeMillis());
                break;
            case PREVIOUS_WEEK:
                // The previous week starts seven days before this week's start, using the same
                // first-day preference.
                dateStart = DateUtils.addDays(
                        DateUtils.startOfWeek(System.currentTimeMillis(), isSundayStartOfWeek())
                        , -7
                );
                break;
            case YESTERDAY:
                dateStart = DateUtils.startOfPreviousDay(System.currentTimeMillis());
                break;
            default:
                dateStart = 0;
        }
        return dateStart;
    }

    /**
     * End of range for the range types. CURRENT_MONTH ends at the end of this month, and
     * CURRENT_AND_NEXT_MONTHS at the end of next month.
     */
    public static long resolveEndOfPeriod(String dateType, long dateEnd) {
        // Same precondition as resolveStart, and end-only types give 0 here. PREVIOUS_WEEK mirrors
        // resolveStart by moving this week's end back seven days.
        DatePeriod d = DatePeriod.fromCode(dateType);
        switch (d) {
            case FIXED_DATE:
                break;
            case CURRENT_MONTH:
                dateEnd = DateUtils.endOfMonth(System.currentTimeMillis());
                break;
            case CURRENT_AND_NEXT_MONTHS:
                dateEnd = DateUtils.endOfNextMonth(System.currentTimeMillis());
                break;
            case CURRENT_DAY:
                dateEnd = DateUtils.endOfDay(System.currentTimeMillis());
                break;
            case CURRENT_WEEK:
                dateEnd = DateUtils.endOfWeek(System.currentTimeMillis(), isSundayStartOfWeek());
                break;
            case PREVIOUS_MONTH:
                dateEnd = DateUtils.endOfPreviousMonth(System.currentTimeMillis());
                break;
            case PREVIOUS_WEEK:
                dateEnd = DateUtils.addDays(
                        DateUtils.endOfWeek(System.currentTimeMillis(), isSundayStartOfWeek())
                        , -7
                );
                break;
            case YESTERDAY:
                dateEnd = DateUtils.endOfPreviousDay(System.currentTimeMillis());
                break;
            default:
                dateEnd = 0;
        }
        return dateEnd;
    }

    /**
     * Read from the default shared preferences on every call, so a changed setting applies to the
     * next resolve. It is false when the setting was never saved.
     */
    private static boolean isSundayStartOfWeek() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        return sharedPref.getBoolean("SUNDAY_IS_START_OF_WEEK", false);
    }
}
