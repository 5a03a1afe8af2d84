/*
 * Builds a fixed-width pop-up view for one calendar day. It inflates its own layout and fills a
 * list with the day's events through DateDataAdapter. Taps on the close button are passed to a
 * registered DismissListener. The owner records which list position the menu belongs to with
 * setBindedItem, and removes the view from its parent with dismiss.
 */
package com.beldetec.budget.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;

public class CalendarContextMenu extends LinearLayout implements View.OnClickListener {
  /**
   * The width is 300 dp, converted to pixels once for the class, while the height wraps the list
   * content.
   */
  private static final int menuWidth = DateUtils.dpToPx(300);
  /**
   * This is minus one until setBindedItem is called, so a menu that was never bound matches no
   * real list position.
   */
  private int bindedItem = -1;
  private DismissListener dismissListener;

  public CalendarContextMenu(final Context context, final CalendarDay data) {
    super(context);
    buildMenu(data);
  }

  private void buildMenu(CalendarDay data) {
    LayoutInflater.from(getContext()).inflate(R.layout.calendar_context_menu, this, true);

    setBackgroundResource(R.color.transparent);
    setOrientation(VERTICAL);
    setLayoutParams(new LinearLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    ImageView closeButton = (ImageView) findViewById(R.id.cancelButton);
    closeButton.setOnClickListener(this);
    ListView list = (ListView) findViewById(R.id.items);
    DateDataAdapter adapter = new DateDataAdapter(getContext(), data.getEvents());
    list.setAdapter(adapter);
  }

  @Override
  public void onClick(final View v) {

    // With no registered listener the close button does nothing, because the menu never removes
    // itself here.
    if (v.getId() == R.id.cancelButton && this.dismissListener != null) {
      this.dismissListener.onDismiss();
    }
  }

  public void setBindedItem(final int bindedItem) {
    this.bindedItem = bindedItem;
  }

  public int getBindedItem() {
    return bindedItem;
  }

  /**
   * This casts getParent() to ViewGroup, so the menu must be attached to a parent when it is
   * called.
   */
  public void dismiss() {
    ((ViewGroup) getParent()).removeView(this);
  }

  public interface DismissListener {
    public void onDismiss();
  }


  public void setOnCalendarMenuItemClickListener(
    final DismissListener dismissListener) {
    this.dismissListener = dismissListener;
  }
}
