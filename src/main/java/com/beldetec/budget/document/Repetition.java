/*
 * Defines the ways a document can repeat, each paired with a one-letter stored code and a string
 * resource for its label. getLabelResIdByCode turns a stored code back into that label.
 */
package com.beldetec.budget.document;

import com.beldetec.budget.R;

public enum Repetition {
    ON_DEMAND("X", R.string.repetition_on_demand),
    DAILY("D", R.string.repetition_daily),
    WEEKLY("W", R.string.repetition_weekly),
    BIWEEKLY("B", R.string.repetition_biweekly),
    MONTHLY("M", R.string.repetition_monthly),
    QUARTERLY("Q", R.string.repetition_quarterly),
    YEARLY("Y", R.string.repetition_yearly);

    private final String code;
    private final int labelResId;

    Repetition(String code, int labelResId) {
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
     * Scans the constants in order, and the first exact, case-sensitive match wins. A null or
     * unknown code returns 0, so callers must check for 0 before using the result.
     */
    public static int getLabelResIdByCode(String c) {
        if (c != null) {
            for (Repetition m : values()) {
                if (c.equals(m.code)) {
                    return m.labelResId;
                }
            }
        }
        return 0;
    }
}
