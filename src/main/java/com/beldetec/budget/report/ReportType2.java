package com.beldetec.budget.report;

/**
 * The report screens whose filters can be saved. The code is stored in report_settings.report_code
 * (an INTEGER column, hence numeric codes) and must never change; the drawer lists saved reports
 * under the screen whose code they carry.
 */
public enum ReportType2 {
    MONEY_BALANCE("1"),
    MONEY_FLOW("2"),
    MONEY_DYNAMICS("3"),
    PURCHASES("4"),
    DEBTS("5"),
    DEBTS_DYNAMICS("6"),
    /**
     * The stored value is the code, not the ordinal, so constants may be reordered but codes not
     * reused.
     */
    ;

    private final String code;

    ReportType2(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
