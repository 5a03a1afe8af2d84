/*
 * Renders weekday header labels, one centered text view per string. Every cell reports itself
 * disabled so it cannot be clicked or selected.
 */
package com.beldetec.budget.calendar;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldetec.budget.R;

import java.util.ArrayList;

public class WeekdayAdapter extends ArrayAdapter<String> {
	public WeekdayAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
		super(context, textViewResourceId, objects);
	}

	public class WeekdayViewHolder {
		public TextView label;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// This and isEnabled both return false, so the host view treats every header cell as
		// non-interactive.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WeekdayViewHolder mDayViewHolder;
		// A recycled view is reused only if its tag is this holder type. Otherwise a new label is
		// inflated with no parent. The label itself is the returned cell, so the holder is stored
		// on it as its tag.
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof WeekdayViewHolder)) {
			mDayViewHolder = new WeekdayViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDayViewHolder.label = (TextView) inflater.inflate(R.layout.calendar_weekday_textview, null);
			mDayViewHolder.label.setTag(mDayViewHolder);
		} else {
			mDayViewHolder = (WeekdayViewHolder) convertView.getTag();
		}

		String day = getItem(position);
		mDayViewHolder.label.setText(day);
		// Gravity is set on every bind as well as on fresh labels, so recycled labels stay
		// centered.
		mDayViewHolder.label.setGravity(Gravity.CENTER);
		convertView = mDayViewHolder.label;
		return convertView;
	}
}
