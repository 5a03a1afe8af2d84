/*
 * Supplies a fixed set of four calendar page fragments. They are created lazily on first use and
 * reused after that.
 */
package com.beldetec.budget.calendar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CalendarPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<CalendarPageFragment> pages;

	public ArrayList<CalendarPageFragment> getPages() {
		// Built on first access, with one fragment per getCount. The same instances are returned
		// afterwards, so configuring a page through this list changes the page the pager shows.
		if (pages == null) {
			pages = new ArrayList<CalendarPageFragment>();
			for (int i = 0; i < getCount(); i++) {
				pages.add(new CalendarPageFragment());
			}
		}
		return pages;
	}

	public CalendarPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// returns the same fragment instance for a position each time
		return getPages().get(position);
	}

	@Override
	public int getCount() {
		return 4;
	}

}
