/*
 * Supplies the rows of a calendar event list. Each row shows either one summary line or start and
 * end times with details, depending on whether the event has a start time. A long press hides the
 * host's menu and, 500 ms later, opens one of two things: the app's own document screen when the
 * event carries a record id and a document type, or the device calendar's view of the event when
 * it carries a positive event id. The host screen provides the activity, the strings and the
 * navigation. The items list is read both when a row is drawn and again when its long press fires.
 */
package com.beldetec.budget.calendar;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldetec.budget.R;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.document.DocumentKind;
import com.beldetec.budget.document.ExchangeDocumentFragment;
import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.PaymentTemplateFragment;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalendarEventAdapter extends BaseAdapter {

	/**
	 * Caches a row's text views on the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private static class CalendarEventViewHolder {
		TextView info;
		TextView details;
		TextView startTime;
		TextView endTime;
		TextView sum;
	}

	private final CalendarScreen host;
	/**
	 * The one-argument constructor keeps this empty list. The two-argument constructor keeps the
	 * caller's list reference, so later changes to that list show on the next refresh, and
	 * getItems returns that same list.
	 */
	private ArrayList<CalendarEvent> items = new ArrayList<CalendarEvent>();

	public CalendarEventAdapter(CalendarScreen host) {
		this.host = host;
	}

	public CalendarEventAdapter(CalendarScreen host, ArrayList<CalendarEvent> items) {
		this.host = host;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they do not stay attached to an event when the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CalendarEventViewHolder viewHolder;
		final CalendarEvent calendarEvent = items.get(position);

		// A fresh row is inflated with no parent, which is why the lint warning is suppressed, and
		// gets its holder stored as the tag. A recycled row reuses the holder from its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(host.getActivity()).inflate(R.layout.calendar_date_data_item, null);

			viewHolder = new CalendarEventViewHolder();
			viewHolder.info = (TextView) convertView.findViewById(R.id.info);
			viewHolder.startTime = (TextView) convertView.findViewById(R.id.time1);
			viewHolder.endTime = (TextView) convertView.findViewById(R.id.time2);
			viewHolder.details = (TextView) convertView.findViewById(R.id.details);
			viewHolder.sum = (TextView) convertView.findViewById(R.id.sum);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CalendarEventViewHolder) convertView.getTag();
		}

		viewHolder.info.setText(calendarEvent.title);
		// A start time of 0 marks a summary row that shows only the subtitle in the sum view. Both
		// branches set the visibility of all four views, because a recycled row may still carry
		// the other layout's state.
		if (calendarEvent.startTime == 0) {
			viewHolder.details.setVisibility(View.GONE);
			viewHolder.startTime.setVisibility(View.GONE);
			viewHolder.endTime.setVisibility(View.GONE);
			viewHolder.sum.setVisibility(View.VISIBLE);
			viewHolder.sum.setText(calendarEvent.subtitle);
		} else {
			viewHolder.details.setVisibility(View.VISIBLE);
			viewHolder.startTime.setVisibility(View.VISIBLE);
			viewHolder.endTime.setVisibility(View.VISIBLE);
			viewHolder.sum.setVisibility(View.GONE);
			// All-day events show two fixed strings in the time slots instead of clock times.
			if (calendarEvent.allDay) {
				viewHolder.startTime.setText(host.getString(R.string.all_day_all));
				viewHolder.endTime.setText(host.getString(R.string.all_day_day));
			} else {
				viewHolder.startTime.setText(formatTime(calendarEvent.startTime));
				viewHolder.endTime.setText(formatTime(calendarEvent.endTime));
			}

			viewHolder.details.setText(calendarEvent.description);
		}

		// A new listener is attached on each bind. It reads items at this position again when
		// pressed, so it sees the list as it is at press time.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				final CalendarEvent ce = items.get(position);
				if (ce != null) {
					// A record id with a document type takes priority over an event id. An event
					// with neither does nothing, but the press is still consumed by returning
					// true.
					if ((ce.recordId != null) && (ce.docType != null)) {
						host.hideMenu();
						final Handler handler = new Handler();
						Runnable balloonRunnable = new Runnable() {
							public void run() {
								if ((host.getMainActivity() != null) && !host.getMainActivity().isClosing()) {
									openEventRecord(ce);
								}
							};
						};
						// Opening happens 500 ms after the menu is hidden. It is skipped if by
						// then the activity is gone or closing.
						handler.postDelayed(balloonRunnable, 500);
					} else if (ce.eventId > 0) {
						host.hideMenu();

						final Handler handler = new Handler();
						Runnable balloonRunnable = new Runnable() {
							public void run() {
								if ((host.getMainActivity() != null) && !host.getMainActivity().isClosing()) {
									openCalendarEvent(ce.eventId, ce.startTime, ce.endTime);
								}
							};
						};
						// Same delay and activity check as the document branch above.
						handler.postDelayed(balloonRunnable, 500);
					}
				}
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Builds a view intent on the event's row in CalendarContract.Events. The begin and end times
	 * are passed so the calendar app shows that occurrence.
	 */
	private void openCalendarEvent(long eventId, long startTime, long endTime) {
		Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

		host.startActivity(intent);
	}

	/**
	 * Matches the document type code against each DocumentKind. Loans open a document list
	 * fragment, and a code matching none of these opens nothing.
	 */
	private void openEventRecord(CalendarEvent ce) {
		SyncRecord record = new SyncRecord();
		record.recordId = ce.recordId;
		if (DocumentKind.PURCHASE.getCode().equals(ce.docType)) {
			host.getMainActivity().openScreenWithParams(PurchaseFragment.class, true, record);
		} else if (DocumentKind.TRANSACTION.getCode().equals(ce.docType)) {
			host.getMainActivity().openScreenWithParams(TransactionFragment.class, true, record);
		} else if (DocumentKind.TRANSFER.getCode().equals(ce.docType)) {
			host.getMainActivity().openScreenWithParams(TransferFragment.class, true, record);
		} else if (DocumentKind.EXCHANGE.getCode().equals(ce.docType)) {
			host.getMainActivity().openScreenWithParams(ExchangeDocumentFragment.class, true, record);
		} else if (DocumentKind.PAYMENT_TEMPLATE.getCode().equals(ce.docType)) {
			host.getMainActivity().openScreenWithParams(PaymentTemplateFragment.class, true, record);
		} else if (DocumentKind.LOAN.getCode().equals(ce.docType)) {
			host.getMainActivity().openScreenWithParams(DocumentListFragment2.class, true, record);
		} else if (DocumentKind.TASK.getCode().equals(ce.docType)) {
			host.getMainActivity().openScreenWithParams(TaskFragment.class, true, record);
		}
	}

	public ArrayList<CalendarEvent> getItems() {
		return items;
	}

	/**
	 * A time of 0 returns a fixed placeholder. Any other value is formatted as 24-hour HH:mm in
	 * the default time zone, so a time at 2:05 pm shows as 14:05. A new formatter is built on each
	 * call.
	 */
	public String formatTime(long time) {
		if (time == 0) {
			return "00_00";
		} else {
			String pattern = "HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			Date d = new Date(time);
			return sdf.format(d);
		}
	}

}
