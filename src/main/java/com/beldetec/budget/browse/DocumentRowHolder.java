/*
 * Per-row view tag; the click handlers read isSeparator and rowId from it.
 */
package com.beldetec.budget.browse;

import android.widget.TextView;

public class DocumentRowHolder {
  public boolean isSeparator = false;

  public TextView titleView;
  public TextView dateView;
  public TextView subtitleView;

  public TextView detailView;

  public Long rowId;

}
