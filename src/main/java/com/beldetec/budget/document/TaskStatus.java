/*
 * Defines the task states active, postponed, cancelled and done, each paired with a one-letter
 * stored code and a label resource. fromCode turns a stored code back into its constant.
 */
package com.beldetec.budget.document;

import com.beldetec.budget.R;

public enum TaskStatus {
    ACTIVE("A", R.string.status_active),
    POSTPONED("E", R.string.status_postponed),
    CANCELLED("K", R.string.status_cancelled),
    DONE("P", R.string.status_done);

    private final String code;
    private final int labelResId;

    TaskStatus(String code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public String getCode() {
        return code;
    }

    /**
     * The match is exact and case-sensitive; a null or unknown code returns null.
     */
    public static TaskStatus fromCode(String c) {
        if (c != null) {
            for (TaskStatus m : values()) {
                if (c.equals(m.code)) {
                    return m;
                }
            }
        }
        return null;
    }
}
