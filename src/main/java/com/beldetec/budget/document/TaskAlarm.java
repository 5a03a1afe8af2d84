/*
 * Defines when a task alarm fires, from none or on time up to five days before. Each option is
 * paired with a one-letter stored code and a label resource, and fromCode turns a stored code back
 * into its constant.
 */
package com.beldetec.budget.document;

import com.beldetec.budget.R;

public enum TaskAlarm {
    NONE("A", R.string.task_alarm_none),
    IN_TIME("B", R.string.task_alarm_in_time),
    MY_TIME("Z", R.string.task_alarm_my_time),
    MIN_15_BEFORE("D", R.string.task_alarm_15_mins_before),
    MIN_30_BEFORE("F", R.string.task_alarm_30_mins_before),
    HOUR_1_BEFORE("K", R.string.task_alarm_1_hour_before),
    HOUR_4_BEFORE("N", R.string.task_alarm_4_hour_before),
    DAY_1_BEFORE("R", R.string.task_alarm_1_day_before),
    DAY_2_BEFORE("T", R.string.task_alarm_2_days_before),
    DAY_5_BEFORE("W", R.string.task_alarm_5_days_before);

    private final String code;
    private final int labelResId;

    TaskAlarm(String code, int labelResId) {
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
     * The comparison is exact and case-sensitive, so "b" matches nothing while "B" gives IN_TIME.
     * A null or unknown code returns null rather than NONE, so callers must handle null.
     */
    public static TaskAlarm fromCode(String c) {
        if (c != null) {
            for (TaskAlarm m : values()) {
                if (c.equals(m.code)) {
                    return m;
                }
            }
        }
        return null;
    }
}
