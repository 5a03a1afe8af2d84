/*
 * Holds one display line of the settlements list: the row id, its document id and type, the
 * comment, the date parameter kept as title, and the formatted amount.
 */
package com.beldetec.budget.catalog;

public class SettlementRow {
    public final Long rowId;
    public final Long docId;
    public String docType;
    public String amount;
    public final String comment;
    public final String title;

    public SettlementRow(long rowId, long docId, String docType, String comment, String date, String amount) {
        this.rowId = rowId;
        this.docId = docId;
        this.docType = docType;
        this.amount = amount;
        this.comment = comment;
        this.title = date;
    }
}
