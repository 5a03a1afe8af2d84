/*
 * Per-row tag that the journal's click, long-click and drop handlers read to find an entry's id,
 * table and title view.
 */
package com.beldetec.budget.browse;

import android.widget.TextView;

// LIST ROW TAG

public class ListRowTag {
    public boolean isSeparator;
    public Long id;
    public String tableName;
    public TextView titleView, dateView, detailsView, amountView;
}
