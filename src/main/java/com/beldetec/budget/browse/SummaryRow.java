/*
 * Plain data for a summary list row: either a separator whose title holds the as-of text, or a
 * full row with title, date, amount text and icon. Unlike JournalRow, it carries no table name.
 */
package com.beldetec.budget.browse;

public class SummaryRow {
    public Long id;
    public boolean isSeparator = false;
    public String title, dateText, amountText;
    public int iconRes;

    public SummaryRow() {
        // Zero stands in for rows created without an id.
        id = 0l;
    }

    // separator
    public SummaryRow(long id, String asOf) {
        this.id = id;
        isSeparator = true;
        title = asOf;
    }

    public SummaryRow(long id, String title, String date, String amount, int iconRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        dateText = date;
        amountText = amount;
    }
}
