/*
 * Adapts JournalRow items to list rows for a journal fragment. Each row is either a separator that
 * shows only its title text, or an item with title, date and amount, an optional icon, and a touch
 * listener on the date text that starts a drag. Recycled views keep their ListRowTag, so each
 * branch resets the visibility, icon and gravity it changes.
 */
package com.beldetec.budget.browse;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.journal.BaseJournalFragment;

import java.util.ArrayList;

public class ListRowAdapter extends BaseAdapter {

  private final ArrayList<JournalRow> rows;

  private final int layoutRes;

  private final JournalListView.RowDragStarter touchListener;

  private final BaseJournalFragment host;

  public ListRowAdapter(BaseJournalFragment host, int layoutRes, ArrayList<JournalRow> rows,
      JournalListView.RowDragStarter touchListener, JournalListView.TrashDragListener clickListener) {
    this.host = host;
    this.rows = rows;
    this.layoutRes = layoutRes;
    this.touchListener = touchListener;
    this.clickListener = clickListener;
  }

  @Override
  public int getCount() {
    return rows.size();
  }

  @Override
  public Object getItem(int arg0) {
    return rows.get(arg0);
  }

  @Override
  public long getItemId(int arg0) {
    // Reports the row's stored id, not its position.
    return rows.get(arg0).id;
  }

  @Override
  public View getView(int arg0, View arg1, ViewGroup arg2) {
    LayoutInflater inflater = host.getMainActivity().getLayoutInflater();
    View rowView = arg1;
    ListRowTag h = null;
    // A recycled view is reused only when its tag is a ListRowTag.
    if (rowView == null || rowView.getTag() == null || !(rowView.getTag() instanceof ListRowTag)) {
      rowView = inflater.inflate(layoutRes, null);
      h = new ListRowTag();
      h.titleView = (TextView) rowView.findViewById(R.id.item_text);
      h.dateView = (TextView) rowView.findViewById(R.id.date_text);
      h.amountView = (TextView) rowView.findViewById(R.id.details);
      h.detailsView = (TextView) rowView.findViewById(R.id.separator_text);
      rowView.setTag(h);
    } else {
      h = (ListRowTag) rowView.getTag();
    }

    JournalRow jr = rows.get(arg0);

    // The view id carries the row id, narrowed to int, so code that holds only the view can tell
    // which row it shows.
    rowView.setId(jr.id.intValue());

    h.isSeparator = jr.isSeparator;
    if (jr.isSeparator == true) {
      rowView.findViewById(R.id.separator_text).setVisibility(View.VISIBLE);
      rowView.findViewById(R.id.item_root).setVisibility(View.GONE);

      h.detailsView.setText(jr.title);
    } else {
      rowView.findViewById(R.id.separator_text).setVisibility(View.GONE);
      rowView.findViewById(R.id.item_root).setVisibility(View.VISIBLE);

      // A row without a title shows only the amount text, allowed up to five lines.
      if (jr.title == null) {
        h.titleView.setVisibility(View.GONE);
        h.dateView.setVisibility(View.GONE);
        h.amountView.setMaxLines(5);
      } else {
        h.titleView.setVisibility(View.VISIBLE);
        h.dateView.setVisibility(View.VISIBLE);

        // The two non-breaking spaces keep a gap between the icon and the title text.
        h.titleView.setText(Html.fromHtml("&nbsp;&nbsp;" + jr.title), TextView.BufferType.SPANNABLE);
        h.dateView.setText(jr.dateText);
        h.amountView.setMaxLines(1);
      }

      h.amountView.setText(jr.amountText);
      h.id = jr.id;
      h.tableName = jr.tableName;

      if (jr.iconRes != 0) {

        Drawable sq = BaseBudgetFragment.loadDrawable(jr.iconRes);
        // setCompoundDrawables draws with the drawable's bounds, so they are set to 28 by 28
        // pixels first.
        sq.setBounds(0, 0, 28, 28);
        h.titleView.setCompoundDrawables(sq, null, null, null);
      } else {
        // Clearing the icon matters because the view may be recycled from a row that had one.
        h.titleView.setCompoundDrawables(null, null, null, null);
      }

      if (touchListener != null) {
        rowView.findViewById(R.id.date_text).setOnTouchListener(touchListener);
      }

      // Animates only when both the host and this adapter's flag allow it; setAnimate sets the
      // flag.
      if (host.isListAnimationEnabled() && animate) {
        Animation a = AnimationUtils.loadAnimation(host.getMainActivity(), R.anim.fly_out_from_middle_center);
        rowView.setAnimation(a);
        a.start();
      }

    }
    // The row with this reserved id has its text aligned to the right.
    if (jr.id == 2100000000) {
      h.amountView.setGravity(Gravity.RIGHT);
    } else {
      // Gravity is reset for every other row, separators included, since views are recycled.
      h.amountView.setGravity(Gravity.LEFT);
    }

    return rowView;
  }

  private boolean animate = false;
  private final JournalListView.TrashDragListener clickListener;

  public void setAnimate(boolean animate) {
    this.animate = animate;

  }

}
