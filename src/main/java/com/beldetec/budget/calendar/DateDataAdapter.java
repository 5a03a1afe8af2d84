/*
 * Binds a list of CalendarEvent entries to the rows of the calendar day menu, reusing inflated
 * rows through a view holder stored in the view tag. Each row shows the event title. Depending on
 * startTime it then shows either a single sum line, or two time fields plus a description.
 * formatTime renders the times as hours and minutes from epoch milliseconds.
 */
package com.beldetec.budget.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetec.budget.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DateDataAdapter extends BaseAdapter {
  private final Context context;
  /**
   * The caller's list is kept by reference, so later changes to it show only after the adapter is
   * notified.
   */
  private final ArrayList<CalendarEvent> entries;

  public DateDataAdapter(
    final Context context, final ArrayList<CalendarEvent> entries) {

    this.context = context;
    this.entries = entries;
  }

  @Override
  public int getCount() {
    return entries.size();
  }

  @Override
  public Object getItem(int position) {
    return entries.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an id follows its position and not the event when entries
    // are reordered.
    return position;
  }

  @Override
  public View getView(int position, final View convertView, final ViewGroup parent) {
    View view = convertView;
    DateViewHolder holder;
    CalendarEvent menuItem = entries.get(position);
    if (view == null) {
      // Inflating with no parent drops the root element's layout parameters, so the ListView
      // supplies its defaults.
      view = LayoutInflater.from(context).inflate(R.layout.calendar_date_data_item, null);
      holder = new DateViewHolder();
      holder.infoView = (TextView) view.findViewById(R.id.info);
      holder.time1View = (TextView) view.findViewById(R.id.time1);
      holder.time2View = (TextView) view.findViewById(R.id.time2);
      holder.detailsView = (TextView) view.findViewById(R.id.details);
      holder.sumView = (TextView) view.findViewById(R.id.sum);
      view.setTag(holder);
    } else {
      holder = (DateViewHolder) view.getTag();
    }
    holder.infoView.setText(menuItem.title);
    // A startTime of zero marks a summary row: only info and sum are shown, and the details and time
    // fields are hidden.
    if (menuItem.startTime == 0) {
      holder.detailsView.setVisibility(View.GONE);
      holder.time1View.setVisibility(View.GONE);
      holder.time2View.setVisibility(View.GONE);
      holder.sumView.setVisibility(View.VISIBLE);
      holder.sumView.setText(menuItem.subtitle);
    }else {
      holder.detailsView.setVisibility(View.VISIBLE);
      holder.time1View.setVisibility(View.VISIBLE);
      holder.time2View.setVisibility(View.VISIBLE);
      holder.sumView.setVisibility(View.GONE);
      // All-day events show two fixed strings in place of the formatted start and end times.
      if(menuItem.allDay){
        holder.time1View.setText(context.getString(R.string.all_day_all));
        holder.time2View.setText(context.getString(R.string.all_day_day));

      }
      else {
        holder.time1View.setText(formatTime(menuItem.startTime));
        holder.time2View.setText(formatTime((menuItem.endTime)));
      }
      holder.detailsView.setText(menuItem.description);
    }
    return view;
  }

  private static class DateViewHolder {
    TextView infoView;
    TextView time1View;
    TextView time2View;
    TextView detailsView;
    TextView sumView;
  }

  public String formatTime( long time ){
    // A zero time gives a fixed placeholder string. Any other value is formatted in the default
    // time zone with a new formatter on each call, for example 14:05.
    return  time == 0 ? "00_00" : new SimpleDateFormat("HH:mm").format(new Date(time));
  }
}
