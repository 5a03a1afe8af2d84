package com.beldetec.budget.browse;

/**
 * A summary list row; the two-argument form marks a separator-like row with its date text as
 * title.
 */
public class SummaryRow {
    public Long timestamp;
    public boolean hasId = false;
    public String title, dateText, amountText;
    public int iconRes;

    public SummaryRow() {
        // Zero stands in for rows created without a timestamp.
        timestamp = 0l;
    }

    // separator
    public SummaryRow(long timestamp, String asOf) {
        this.timestamp = timestamp;
        hasId = true;
        title = asOf;
    }

    public SummaryRow(long timestamp, String title, String date, String amount, int iconRes) {
        this.timestamp = timestamp;
        this.iconRes = iconRes;
        this.title = title;
        dateText = date;
        amountText = amount;
    }
}
