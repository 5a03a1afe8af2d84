package com.beldetec.budget.calendar;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;
import com.beldetec.budget.calendar.infiniteviewpager.InfinitePagerAdapter;

import util.date.CalendarDateTime;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The calendar screen: a month grid that pages endlessly left and right, with markers for the
 * documents, tasks, loans, payment templates and system calendar events of each day. A tap on a
 * day lists its entries in the sliding panel below the grid; a long press shows them in a
 * floating menu. A long press on an entry opens its document or calendar event.
 */
public class CalendarScreen extends BaseBudgetFragment {

    /**
     * Background of a selected cell; -1 draws it in the theme background.
     */
    public static int selectedBackgroundRes = -1;
    /**
     * Text colour of a selected cell, taken from the theme when the screen is built.
     */
    public static int selectedTextColor = Color.BLACK;

    /**
     * The pager starts in the middle of its endless range, at a multiple of the page count so
     * that the first page shown is page 0.
     */
    private static final int START_POSITION = 1000;

    /**
     * One adapter per page, in the same order as pagerAdapter.getPages().
     */
    private final ArrayList<CalendarAdapter> adapters = new ArrayList<CalendarAdapter>();
    /**
     * Shared parameters handed to every CalendarAdapter on refresh. The keys are the names the
     * adapter reads, so they must keep these spellings.
     */
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private final CalendarItemHandler itemHandler = new CalendarItemHandler();
    private CalendarPagerAdapter pagerAdapter;
    private ViewPager pager;
    private TextView monthTitle;

    /**
     * Displayed month (1..12) and year.
     */
    private int month;
    private int year;
    /**
     * Position in the endless pager. currentPosition % page count is the index of the page showing
     * the displayed month.
     */
    private int currentPosition = START_POSITION;
    private CalendarDateTime selectedDate;

    @Override
    public String getAppName() {
        return getString(R.string.drawer_calendar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        // This field is static, so every adapter sees the colour of the screen built last.
        selectedTextColor = resolveThemeColor(getActivity().getTheme(), R.attr.handySelectionText);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The same choice also orders the weekday header below.
        int startDayOfWeek = sharedPrefs.getBoolean("SUNDAY_IS_START_OF_WEEK", false) ? Calendar.SUNDAY : Calendar.MONDAY;
        params.put("startDayOfWeek", startDayOfWeek);
        params.put("sixWeeksInCalendar", Boolean.TRUE);
        params.put("squareTextViewCell", Boolean.TRUE);

        // Kept across view rebuilds, so the screen comes back to the month and day that were
        // shown. Only the first build starts at today.
        if (selectedDate == null) {
            selectedDate = CalendarRangeFactory.fromDate(new Date());
            month = selectedDate.getMonth();
            year = selectedDate.getYear();
            // Reset together with the month, so that the position and the displayed month stay
            // paired.
            currentPosition = START_POSITION;
        }
        ArrayList<CalendarDateTime> selectedDates = new ArrayList<CalendarDateTime>();
        selectedDates.add(selectedDate);
        params.put("selectedDates", selectedDates);

        monthTitle = (TextView) view.findViewById(R.id.calendar_month_year);
        GridView weekdays = (GridView) view.findViewById(R.id.calendar_weekdays);
        weekdays.setAdapter(new WeekdayAdapter(getActivity(), R.layout.calendar_weekday_textview, weekdayNames(startDayOfWeek)));

        // The page fragments and their adapters are made once and kept when the view is built
        // again, because the child fragment manager keeps the fragments under their page tags.
        if (pagerAdapter == null) {
            pagerAdapter = new CalendarPagerAdapter(getChildFragmentManager());
            for (CalendarPageFragment page : pagerAdapter.getPages()) {
                // Every adapter starts on the same month, and refreshPages then gives each its
                // own.
                CalendarAdapter adapter = new CalendarAdapter(getActivity(), month, year, params);
                adapters.add(adapter);
                page.setGridAdapter(adapter);
                page.setItemAdapter(new CalendarEventAdapter(this));
                page.setOnItemClickListener(dayClickListener);
                page.setOnItemLongClickListener(dayLongClickListener);
            }
        }

        pager = (ViewPager) view.findViewById(R.id.calendar_pager);
        // The infinite adapter wraps the fixed set of pages. START_POSITION leaves room to page
        // back a long way.
        pager.setAdapter(new InfinitePagerAdapter(pagerAdapter));
        pager.setCurrentItem(currentPosition);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hideMenu();
                // The month moves by the difference in positions, so a jump of several pages moves
                // several months.
                int previous = currentPosition;
                currentPosition = position;
                shiftMonth(position - previous);
                refreshPages();
                itemHandler.onPageSelected(previous, position);
            }
        });
        refreshPages();
        return view;
    }

    /**
     * Coming back to the screen (another screen opened over it is closed), the markers are loaded
     * again, since documents may have changed there and the day may have turned.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            hideMenu();
        } else if (pager != null) {
            for (CalendarAdapter adapter : adapters) {
                // The day may have turned while the screen was hidden, so today's marker is placed
                // again.
                adapter.refreshToday();
            }
            refreshPages();
        }
    }

    @Override
    public void onPause() {
        // Hidden here so the floating menu does not stay open after the screen leaves the
        // foreground.
        hideMenu();
        super.onPause();
    }

    /**
     * Hides the floating day menu, if one is shown.
     */
    public void hideMenu() {
        CalendarMenuManager.getInstance().hide();
    }

    private void shiftMonth(int months) {
        // Counts months from year 0. For example, March 2024 is 2024 * 12 + 2; adding -3 gives
        // index 24287, which is December 2023.
        int index = year * 12 + (month - 1) + months;
        year = index / 12;
        month = index % 12 + 1;
    }

    /**
     * Gives each page its month: the current page the displayed month, the pages after it the
     * following months and the page before it the previous one, then reloads their markers and
     * the entries of the selected day.
     */
    private void refreshPages() {
        int count = adapters.size();
        int current = currentPosition % count;
        // Offset -1 is the page to the left of the current one, and the rest lie to the right. For
        // example, with 4 pages and current 1, pages 0..3 get month - 1, month, month + 1 and
        // month + 2.
        for (int offset = -1; offset < count - 1; offset++) {
            // Adding count keeps the index non-negative when current is 0 and offset is -1.
            int pageIndex = (current + offset + count) % count;
            int index = year * 12 + (month - 1) + offset;
            CalendarAdapter adapter = adapters.get(pageIndex);
            // Uses the same month-index arithmetic as shiftMonth.
            adapter.setDisplayMonth(new CalendarDateTime(index / 12, index % 12 + 1, 1, 0, 0, 0, 0));
            adapter.refresh(params);
            adapter.notifyDataSetChanged();
        }
        if (monthTitle != null) {
            Date firstOfMonth = CalendarRangeFactory.toDate(new CalendarDateTime(year, month, 1, 0, 0, 0, 0));
            // LLLL is the stand-alone month name in the default locale, which some languages spell
            // differently from the form used inside a date.
            monthTitle.setText(new SimpleDateFormat("LLLL yyyy").format(firstOfMonth));
        }
        showDayEntries(adapters.get(current));
        // Panels of the pages not shown are collapsed, so a page swiped to later opens with its
        // panel closed.
        for (int i = 0; i < count; i++) {
            if (i != current) {
                pagerAdapter.getPages().get(i).collapsePanel();
            }
        }
    }

    /**
     * Lists the entries of the selected day in the panel of the page that shows the adapter.
     */
    private void showDayEntries(CalendarAdapter adapter) {
        // When there is no selected date or no info for it, the panel gets an empty list.
        CalendarDay day = selectedDate == null ? null : adapter.getDayInfo(selectedDate);
        ArrayList<CalendarEvent> events = day == null ? new ArrayList<CalendarEvent>() : day.getEvents();
        // The page list and the adapter list share their order, so an adapter's index is also its
        // page's index.
        pagerAdapter.getPages().get(adapters.indexOf(adapter)).replaceItemAdapter(new CalendarEventAdapter(this, events));
    }

    private ArrayList<String> weekdayNames(int startDayOfWeek) {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            // Short weekday names are indexed 1 (Sunday) to 7. For example, a Monday start (2)
            // gives the indices 2..7 and then 1.
            result.add(names[(startDayOfWeek - 1 + i) % 7 + 1]);
        }
        return result;
    }

    private final AdapterView.OnItemClickListener dayClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideMenu();
            CalendarAdapter adapter = (CalendarAdapter) parent.getAdapter();
            // A tap selects only that one date, and the list is replaced rather than added to.
            selectedDate = adapter.getDays().get(position);
            ArrayList<CalendarDateTime> selectedDates = new ArrayList<CalendarDateTime>();
            selectedDates.add(selectedDate);
            params.put("selectedDates", selectedDates);
            // Only the tapped page is refreshed here. The other pages pick up the new selection
            // from the shared params on the next refreshPages.
            adapter.refresh(params);
            adapter.notifyDataSetChanged();
            showDayEntries(adapter);
        }
    };

    private final AdapterView.OnItemLongClickListener dayLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            CalendarAdapter adapter = (CalendarAdapter) parent.getAdapter();
            CalendarDateTime date = adapter.getDays().get(position);
            // A day without entries has no menu; the manager then only hides an open one.
            itemHandler.showItemMenu(date, view, position, adapter.getDayInfo(date));
            // Returning true keeps the long press from also being handled as a tap.
            return true;
        }
    };
}
