/*
 * Acts on calendar items: it shows the shared context menu for a day cell, or opens the device
 * calendar at a given moment. When the menu reports dismissal, it asks the menu manager to hide
 * the menu.
 */
package com.beldetec.budget.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;

import util.date.CalendarDateTime;

import java.util.TimeZone;

public class CalendarItemHandler implements CalendarContextMenu.DismissListener {

	public void showItemMenu(CalendarDateTime dateTime, View source, int position, CalendarDay calendarDay) {
		CalendarMenuManager.getInstance().show(source, position, this, calendarDay);
	}

	public void openTimeInCalendar(CalendarDateTime dateTime, View source, Activity activity) {
		Intent viewCal = new Intent(Intent.ACTION_VIEW);
		CalendarDateTime gregorianCal = dateTime;
		// Appends "time" and the moment in milliseconds to CalendarContract.CONTENT_URI, which
		// asks the calendar app to show that time. The date-time is converted using the device's
		// default time zone.
		Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
		builder.appendPath("time");
		long mils = gregorianCal.toMillis(TimeZone.getDefault());
		ContentUris.appendId(builder, mils);

		viewCal.setData(builder.build());
		activity.startActivity(viewCal);
	}

	@Override
	public void onDismiss() {
		CalendarMenuManager.getInstance().hide();
	}

	public void onMenuClosed() {
	}

	public void onPageSelected(int prevPage, int page) {
	}

}
