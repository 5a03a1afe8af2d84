/*
 * Row view tag holding the row's text views and database id.
 */
package com.beldetec.budget.browse;

import android.widget.TextView;

public class ItemViewHolder2 {
    public TextView subtitleView, detailView, titleView;
    public Long itemId;
}
