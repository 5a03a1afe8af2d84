/*
 * Lists five priority levels, each paired with a one-letter code and a string resource for its
 * label; the declaration order, NONE through HIGH, fixes their ordinals.
 */
package com.beldetec.budget.roster;

import com.beldetec.budget.R;

public enum PriorityLevel {

    NONE("X", R.string.priority_none),
    LOW("S", R.string.priority_low),
    NORMAL("M", R.string.priority_normal),
    MEDIUM("H", R.string.priority_medium),
    HIGH("D", R.string.priority_high);

    /**
     * Each constant has its own letter, so a code maps back to exactly one level.
     */
    private final String code;
    private final int labelRes;

    PriorityLevel(String code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    public String getCode() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }

}
