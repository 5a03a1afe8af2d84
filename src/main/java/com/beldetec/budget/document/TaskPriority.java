/*
 * Defines task priorities from URGENT down to NONE. Each one carries a stored code, a label, a
 * color resource, an alternate code and a numeric level from 0 to 5. Priorities are parsed from
 * stored codes with fromCode, and from numbers with fromLevel.
 */
package com.beldetec.budget.document;

import com.beldetec.budget.R;

public enum TaskPriority {
    URGENT("X", R.string.priority_urgent, "C", R.color.task_priority_urgent, 0),
    HIGH("S", R.string.priority_high    , "X", R.color.task_priority_high, 1),
    MEDIUM("M", R.string.priority_medium, "S", R.color.task_priority_medium, 2),
    NORMAL("H", R.string.priority_normal, "M", R.color.task_priority_normal, 3),
    LOW("C", R.string.priority_low      , "H", R.color.task_priority_low,4),
    NONE("A", R.string.priority_none    , "C", R.color.task_priority_none,5);

    private final String code;
    private final int labelResId, colorResId;
    /**
     * Each alternate code is also the code of some constant; for example MEDIUM's "S" is HIGH's
     * code, so passing it to fromCode returns a constant.
     */
    private final String altCode;
    /**
     * This field has no getter and is read only by fromLevel.
     */
    private final int level;

    TaskPriority(String code, int labelResId, String altCode, int colorResId, int level) {
        this.code = code;
        this.labelResId = labelResId;
        this.altCode = altCode;
        this.colorResId = colorResId;
        this.level = level;
    }

    public int getColorResId() {
        return colorResId;
    }

    public String getCode() {
        return code;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public String getAltCode() {
        return altCode;
    }

    /**
     * A null or unknown code returns null. Matching is exact and case-sensitive.
     */
    public static TaskPriority fromCode(String c) {
        if (c != null) {
            for (TaskPriority m : values()) {
                if (c.equals(m.code)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Values out of range are clamped, never null: 3 gives NORMAL, 9 matches no level and gives
     * NONE, and 0 or -1 give URGENT.
     */
    public static TaskPriority fromLevel(int l) {
        if (l > 0) {
            for (TaskPriority m : values()) {
                if (l == m.level) {
                    return m;
                }
            }
            return NONE;
        } else return URGENT;
    }
}
