/*
 * One page of the calendar pager: a month grid plus a sliding-up panel holding the event list.
 * Adapters and listeners are passed in through setters, and onCreateView then inflates the layout
 * once and binds them. Later calls to onCreateView return the same root view after detaching it
 * from its old parent, so the grid and list keep their state when the page is recreated.
 * replaceItemAdapter swaps the list adapter on a live view.
 */
package com.beldetec.budget.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.beldetec.budget.R;
import com.beldetec.budget.widget.SlidingUpPanelLayout;

public class CalendarPageFragment extends Fragment {

	private ListView itemsList;
	private GridView gridView;
	private RelativeLayout rootLayout;
	private CalendarAdapter gridAdapter;
	private CalendarEventAdapter itemAdapter;
	private SlidingUpPanelLayout slidingPanel;
	/**
	 * A value of 0 means no layout was chosen, and onCreateView then falls back to the default
	 * grid layout.
	 */
	private int layoutId = 0;

	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private AdapterView.OnItemClickListener itemClickListener;

	public boolean isPanelExpanded() {
		// The panel is null until the view is created, and until then this reports collapsed.
		return slidingPanel == null ? false : slidingPanel.isExpanded();

	}

	public void collapsePanel() {
		if (isPanelExpanded()) {
			slidingPanel.collapse();
		}
	}

	/**
	 * This listener and the long-click listener and grid adapter setters only take effect if
	 * called before the view is first created, because bindGridListeners runs only on first
	 * inflation.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	public void setGridAdapter(CalendarAdapter adapter) {
		gridAdapter = adapter;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	/**
	 * Bind the items list to the adapter
	 */
	private void setupItemList() {
		if (itemAdapter != null) {
			itemsList.setAdapter(itemAdapter);
			// Only events with a positive calendar event id open the device calendar. Other
			// presses are consumed without action.
			itemsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					CalendarEvent ce = itemAdapter.getItems().get(position);
					if (ce != null) {
						if (ce.eventId > 0) {
							Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ce.eventId);
							Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
							intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ce.startTime);
							intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ce.endTime);

							startActivity(intent);
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Bind the adapter and callbacks to the grid view.
	 */
	private void bindGridListeners() {
		if (gridAdapter != null) {
			gridView.setAdapter(gridAdapter);
		}

		if (itemClickListener != null) {
			gridView.setOnItemClickListener(itemClickListener);
		}

		if (itemLongClickListener != null) {
			gridView.setOnItemLongClickListener(itemLongClickListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (layoutId == 0) {
			layoutId = R.layout.calendar_grid_fragment;
		}

		// The views are kept after the first inflation, so this branch runs only once per fragment
		// instance.
		if ((gridView == null) || (itemsList == null)) {
			rootLayout = (RelativeLayout) inflater.inflate(layoutId, container, false);
			gridView = (GridView) rootLayout.findViewById(R.id.calendar_gridview);
			itemsList = (ListView) rootLayout.findViewById(R.id.items);
			slidingPanel = (SlidingUpPanelLayout) rootLayout.findViewById(R.id.sliding_layout);
			slidingPanel.setEnableDragViewTouchEvents(true);
			slidingPanel.setAttachToBottomOfFirstChild(true);

			bindGridListeners();
			setupItemList();
		} else {
			// A view can have only one parent. Returning the cached root while it is still
			// attached to the previous container would make the framework throw when it adds the
			// root again.
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
		}

		return rootLayout;
	}

	/**
	 * Set the adapter used to display the list of items
	 */
	public void setItemAdapter(CalendarEventAdapter adapter) {
		// Unlike replaceItemAdapter, this leaves an already created list untouched. The adapter is
		// used only when setupItemList runs on first inflation.
		this.itemAdapter = adapter;
	}

	/**
	 * Set the adapter used to display the list of items
	 */
	public void replaceItemAdapter(CalendarEventAdapter adapter) {
		this.itemAdapter = adapter;
		// Before the view exists the adapter is only stored, and the first inflation binds it.
		if (itemsList != null) {
			itemsList.setAdapter(adapter);
		}
	}
}
