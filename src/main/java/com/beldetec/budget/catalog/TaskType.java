/*
 * Lists task kinds, each with a one-letter storage code and a label string resource. findByCode
 * scans values() and returns the match, or null for a null or unknown code.
 */
package com.beldetec.budget.catalog;

import com.beldetec.budget.R;

public enum TaskType {
    CALL("C", R.string.task_type_call),
    EMAIL("E", R.string.task_type_email),
    NOTE("N", R.string.task_type_note),
    SHOPPING("S", R.string.task_type_shopping);

    private final String code;
    private final int labelRes;

    TaskType(String code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    public String getCode() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public static TaskType findByCode(String code) {
        if (null != code) {
            for (TaskType item : TaskType.values()) {
                // The comparison is case-sensitive, so c does not match CALL.
                if (code.equals(item.getCode())) {
                    return item;
                }
            }
        }
        return null;
    }
}
