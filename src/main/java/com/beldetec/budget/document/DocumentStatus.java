/*
 * Lists document statuses, each pairing a one-letter stored code with a string resource for its
 * label; fromCode maps a stored code back to its constant.
 */
package com.beldetec.budget.document;

import com.beldetec.budget.R;

public enum DocumentStatus {
    ACTIVE("A", R.string.status_active), POSTPONED("E", R.string.status_postponed)
    ,CANCELLED("K", R.string.status_cancelled), DONE("P", R.string.status_done)
    , ARCHIVED("T", R.string.status_archived), NONE("Z", R.string.status_none);

    private final String code;
    private final int labelResId;
    
    DocumentStatus(String code, int labelResId) {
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
     * Returns null both for a null code and for a code that no constant has, such as "X". Callers
     * must handle null, which is distinct from NONE ("Z").
     */
    public static DocumentStatus fromCode(String code) {
        if (code == null) return null;
        for (DocumentStatus v : values()) {
            if (code.equals(v.code)) return v;
        }
        return null;
    }
}
