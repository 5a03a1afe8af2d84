/*
 * Plain data for one journal list row. A row is an entry, a date separator whose title holds the
 * formatted date, or a day or grand total row whose amountText holds the summary and whose
 * tableName is null.
 */
package com.beldetec.budget.browse;

// ROW
public class JournalRow {
    public Long id;
    public boolean isSeparator = false;
    public String title, dateText, amountText, tableName;
    public int iconRes;

    // separator
    public JournalRow(long id, String date) {
        this.id = id;
        isSeparator = true;
        title = date;
    }

    public JournalRow(long id, String title, String date, String amount, int iconRes, String tableName) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        dateText = date;
        amountText = amount;
        this.tableName = tableName;
    }
}
