/*
 * Report flow kinds, each with a one-letter code and a label resource. BUDGET and PLANNED share
 * the flow_budget label, so only their codes tell them apart.
 */
package com.beldetec.budget.report;

import com.beldetec.budget.R;

public enum ReportType {
    BUDGET("B", R.string.flow_budget),
    PLANNED("P", R.string.flow_budget),
    EXPENDITURE("E", R.string.flow_expenditure),
    INCOME("I", R.string.flow_income),
    ;

    private final String code;
    private final int labelResId;

    ReportType(String code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public String getCode() {
        return code;
    }

    public int getLabelResId() {
        return labelResId;
    }
}
