/*
 * Builds and runs the app's navigation drawer as a ListView of DrawerItem rows. Which entries
 * appear comes from default preferences, which groups start expanded comes from the private
 * CONFIGURATION_VALUES store, and saved reports from the report_settings table are nested under
 * their report type. The host must call setUp after the view exists; setUp loads the items, wires
 * the ActionBarDrawerToggle and keeps the callbacks, which handleItemClick casts to MainActivity.
 * A click either expands or collapses a group, by changing child visibility codes and refreshing
 * the shared adapter, or goes through selectItem, which closes the drawer and hands a code to the
 * callbacks. The chosen code survives recreation through the saved instance state, and the
 * drawer's open or closed state drives the options menu and the action bar title.
 */
package com.beldetec.budget.drawer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.report.ReportType2;
import com.beldetec.budget.widget.CalculatorBox;

import java.util.ArrayList;

public class DrawerFragment extends Fragment  {
	private NavigationDrawerCallbacks callbacks;
	private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private View drawerView;
	/**
	 * True once the user has opened the drawer; read from default preferences in onCreate and set
	 * in onDrawerOpened. While it is false, setUp opens the drawer by itself unless the fragment
	 * was restored.
	 */
	private boolean drawerLearned;
	/**
	 * Set in onCreate when saved state exists, so a recreated fragment does not open the drawer
	 * again.
	 */
	private boolean restored;
	/**
	 * The last code passed to selectItem; saved in onSaveInstanceState and read back in onCreate.
	 */
	private int selectedPosition = 0;
	private DrawerAdapter adapter;
	/**
	 * Title to put back on the action bar when the drawer next closes; onDrawerOpened fills it
	 * with the current title, and onDrawerClosed applies it and clears it.
	 */
	private String pendingTitle;
	/**
	 * The adapter is built around this same list, so loadMenuItems refills it in place and the
	 * adapter must then be notified or replaced.
	 */
	private final ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
	private boolean darkTheme = false;
	
	/**
	 * Implemented by the host; receives the code chosen in selectItem together with a
	 * report-settings row id.
	 */
	public static interface NavigationDrawerCallbacks {
		void onItemSelected(int position, long id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		drawerLearned = prefs.getBoolean("NAVIGATION_DRAWER_LEARNED", false);
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt("NAVIGATION_DRAWER_POSITION");
			restored = true;
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
	}
	
	// item visibility codes: 2 shown, 1 waiting for the expand animation, 0 collapsed
	private void handleItemClick(int position, boolean longClick) {
		DrawerItem item = adapter.getItems().get(position);
		// The test reduces to: the item has children, and either the click is short or the item is
		// a header with position 0. A long click on a report type that holds saved reports
		// (position > 0) therefore falls to the else branch and opens the report type itself,
		// while a short click on it expands it.
		if ((item.hasChildren && !longClick && item.position > 0) || (item.hasChildren && item.position == 0)) {		
			// Items with an icon expand or collapse, and so do section headers, which are built
			// with a null icon and position 0.
			if (item.icon != null || item.position == 0) {
				final DrawerItem finalItem = item;
				// With animation on, rows slide before the adapter refresh, so the list changes
				// only after the 400 ms slide. Without animation, the same visibility codes are
				// set and the list refreshes at once.
				if (((MainActivity)callbacks).isAnimationEnabled()) {
					if (item.expanded) {
						//скрываем
						for (DrawerItem i : adapter.getItems()) {
							// Collapsing hides the direct children. A child that is itself a
							// report type with reports is also marked collapsed and its reports
							// are hidden, so reopening the header shows only the report types.
							if (i.parentId == item.id) {
								i.visibility = 0;
								animateChild(i.id, R.anim.slide_up);
								if (i.hasChildren && i.position > 0) {
									i.expanded = false;
									for (DrawerItem i2 : adapter.getItems()) {
										if (i2.parentId == i.id) {
											i2.visibility = 0;
											animateChild(i2.id, R.anim.slide_up);
										}
									}								
								}
							}
						}
						
						// The refresh waits 400 ms, the slide_up duration forced in animateChild,
						// so rows disappear only after they have slid out.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								adapter.notifyDataSetChanged();								
							}
						}, 400);
					} else {
						//показываем
						for (DrawerItem i : adapter.getItems()) {
							if (i.parentId == item.id) {
								// Code 1 marks rows waiting for the expand animation; the first
								// refresh gives the list those rows. 100 ms later they move to 2
								// and slide down, and a last refresh 400 ms after that settles the
								// list.
								i.visibility = 1;
							}
						}
						
						adapter.notifyDataSetChanged();
						
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								for (DrawerItem i : adapter.getItems()) {
									if (i.parentId == finalItem.id) {
										i.visibility = 2;
										animateChild(i.id, R.anim.slide_down);
									}
								}
								
								new Handler().postDelayed(new Runnable() {
									
									@Override
									public void run() {
										adapter.notifyDataSetChanged();								
									}
								}, 400);
							}
						}, 100);
					}					
				} else {
					// Same visibility changes as the animated branch, applied with a single
					// refresh.
					if (item.expanded) {
						for (DrawerItem i : adapter.getItems()) {
							if (i.parentId == item.id) {
								i.visibility = 0;
								if (i.hasChildren && i.position > 0) {
									i.expanded = false;
									for (DrawerItem i2 : adapter.getItems()) {
										if (i2.parentId == i.id) {
											i2.visibility = 0;
										}
									}								
								}
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						for (DrawerItem i : adapter.getItems()) {
							if (i.parentId == item.id) {
								i.visibility = 2;
							}
						}
						
						adapter.notifyDataSetChanged();
					}
				}
				
				// The flag flips only after the visibility codes are set, because both branches
				// test the old value. The new state is stored per id; loadMenuItems reads these
				// keys back for ids 4, 12 and 21.
				item.expanded = !item.expanded;
				SharedPreferences settings = getActivity()
						.getSharedPreferences("CONFIGURATION_VALUES",
								Context.MODE_PRIVATE);
				settings.edit()
						.putBoolean("DRAWER_GROUP_STATE" + item.id, item.expanded)
						.apply();
			}		
		} else {
			// Top-level entries have position 0 and are selected by id; report children carry
			// their parent's id as position, and item.reportSettingsId is passed on as the reportId
			// argument.
			selectItem(item.position > 0 ? item.position : item.id, item.reportSettingsId);
		}
	}
	
	private int toChildIndex(int position) {
	    // Converts an adapter position to an index among the row views currently attached to the
	    // list. Example: with first visible position 10 and no headers, position 12 gives index 2.
	    // Position 9, or any index at or past getChildCount(), gives -1 because that row has no
	    // view.
	    int index = position - (drawerList.getFirstVisiblePosition() - drawerList.getHeaderViewsCount());
	    if (index < 0 || index >= drawerList.getChildCount()) {
	        return -1;
	    } else {
	        return index;
	    }
	}
	
	private void animateChild(int position, int animationId) {
		int index = toChildIndex(position);
		// Rows with no attached view are skipped; their new visibility shows on the next refresh
		// without animation.
		if(index >= 0) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);
			// Duration is forced to 400 ms to match the delays used in handleItemClick.
			animation.setDuration(400);
			View view = drawerList.getChildAt(index);
			if(view != null)
				view.startAnimation(animation);
		}
	}
	
	public void reload() {
		// Rebuilds the items and gives the list a fresh adapter, using the darkTheme value already
		// held by the fragment.
		loadMenuItems();
		adapter = new DrawerAdapter(getActivity(), items, darkTheme, this);
		drawerList.setAdapter(adapter);
	}
	
	private void addReportItems(Cursor cur, ReportType2 type, int parentId, Drawable icon) {
		if (cur != null && cur.getCount() > 0) {
			// The parent is taken as the last entry of items, so this must be called right after
			// the report-type item is added.
			DrawerItem parent = items.get(items.size() - 1);
			// Child ids count up from parentId + 1: for parent 100 with two matching reports, the
			// children get 101 and 102. The gaps between parent ids 22, 100, 200 and onward bound
			// how many reports a type can hold before its ids reach the next parent's.
			int id = parentId;
			id++;
			
			// The same cursor is passed for every report type, so each call rewinds to the first
			// row and scans all active report settings, keeping only rows whose report_code equals
			// the type's code. The count check ensures moveToFirst lands on a row before the
			// do-while reads it.
			cur.moveToFirst();
			do {
				String reportCode = cur.getString(cur.getColumnIndex("report_code"));
				if (type.getCode().equals(reportCode)) {
					// A match turns the parent into an expandable item and sets its position to
					// its own id. handleItemClick uses that position to tell report types from
					// headers and to pick the code for selectItem.
					parent.hasChildren = true;
					parent.position = parentId;
					// Children start at visibility 0 and carry the parent id as position plus the
					// report_settings row id, so selecting one passes both to the callbacks.
					items.add(new DrawerItem(id, cur.getString(cur.getColumnIndex("name")), cur.getString(cur.getColumnIndex("comment")), false, icon, parentId, 0, false, parentId, cur.getLong(cur.getColumnIndex("id"))));
					id++;
				}
			} while (cur.moveToNext());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		darkTheme = BaseActivity.isDarkTheme();
		View view = inflater.inflate(R.layout.fragment_drawer, container, false);
		
		drawerList = (ListView)view.findViewById(R.id.drawer_list);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemClick(position, false);
			}
		});
		
		drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no ordinary click follows it.
				handleItemClick(position, true);
				return true;
			}
		});
		

		// items may still be empty here; setUp loads them and then notifies this adapter.
		adapter = new DrawerAdapter(getActivity(), items, darkTheme, this);
		drawerList.setAdapter(adapter);
		// Restores the check mark for the saved code after recreation.
		drawerList.setItemChecked(selectedPosition, true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		long currentDB1 = prefs.getLong("DB1", 0);
		// DB1 holds the id of the current row in table dbs; 0 means none is set. The name label is
		// made visible only when that row is found.
		if (currentDB1 != 0) {
			SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
			Cursor cur = db.query("dbs", null, "id = '" + currentDB1 + "'", null, null, null, null);
			
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					TextView dbName = (TextView)view.findViewById(R.id.db_name);
					dbName.setVisibility(View.VISIBLE);
					dbName.setText(cur.getString(cur.getColumnIndex("name")));
				}
				
				cur.close();
			}			
		}		

		return view;
	}
	
	private void loadMenuItems() {
		SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
		// Active saved reports, ordered by name so they appear alphabetically under their type.
		// This one cursor is shared by every addReportItems call and closed at the end.
		Cursor cur = db.query("report_settings", null, "active == '1' ", null, null, null, "name");
		
		// Cleared in place because the adapter holds this same list.
		items.clear();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
		
		//dynamic use of item drawables depending on darkTheme
		Drawable iconReport = darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.drawer_element_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.drawer_element);

		// For entries whose position is 0, handleItemClick passes the item id to selectItem, so
		// changing an id changes the value onItemSelected receives.
		items.add(new DrawerItem(0, getString(R.string.drawer_home), null, false, darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.drawer_dashboard_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.drawer_dashboard), 0, 2, false));
		
		if (prefs.getBoolean("MENU_MONEY_JOURNAL", true)) {
			items.add(new DrawerItem(2, getString(R.string.drawer_money_journal), getString(R.string.drawer_money_journal_details), false, darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.drawer_journal_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.drawer_journal), 0, 2, false));
		}
		
		SharedPreferences settings = getActivity()
				.getSharedPreferences("CONFIGURATION_VALUES",
						Context.MODE_PRIVATE);
		
		// Group state defaults to expanded. A collapsed group's entries start at visibility 0,
		// while the header itself always starts visible.
		boolean expanded = settings.getBoolean("DRAWER_GROUP_STATE4", true);
		int vis = expanded ? 2 : 0;
		
		boolean showCurrency = prefs.getBoolean("MENU_CURRENCY", true);
		boolean showAccounts = prefs.getBoolean("MENU_ACCOUNT", true);
		boolean showCategories = prefs.getBoolean("MENU_CATEGORY", true);
		boolean showGoods = prefs.getBoolean("MENU_GOODS", true);
		boolean showParties = prefs.getBoolean("MENU_PARTY", true);
		boolean showEvents = prefs.getBoolean("MENU_EVENT", true);
		boolean showTaskTypes = prefs.getBoolean("MENU_TASK_TYPE", true);
		
		// A group header is added only when at least one of its entries is enabled, so no empty
		// header appears.
		if (showCurrency || showAccounts || showCategories || showGoods || showParties || showEvents || showTaskTypes) {
			items.add(new DrawerItem(4, getString(R.string.drawer_catalogs), null, true, null, 0, 2, expanded));
			if (showCurrency) {
				items.add(new DrawerItem(5, getString(R.string.drawer_currency), getString(R.string.drawer_currency_details), false, iconReport, 4, vis, false));
			}
			if (showAccounts) {
				items.add(new DrawerItem(6, getString(R.string.drawer_accounts), getString(R.string.drawer_account_details), false, iconReport, 4, vis, false));
			}
			if (showCategories) {
				items.add(new DrawerItem(7, getString(R.string.drawer_categories), getString(R.string.drawer_categories_details), false, iconReport, 4, vis, false));
			}
			if (showGoods) {
				items.add(new DrawerItem(8, getString(R.string.drawer_goods), getString(R.string.drawer_goods_details), false, iconReport, 4, vis, false));
			}
			if (showParties) {
				items.add(new DrawerItem(9, getString(R.string.drawer_parties), getString(R.string.drawer_parties_details), false, iconReport, 4, vis, false));
			}
			if (showEvents) {
				items.add(new DrawerItem(10, getString(R.string.drawer_events), getString(R.string.drawer_events_details), false, iconReport, 4, vis, false));
			}
			if (showTaskTypes) {
				items.add(new DrawerItem(11, getString(R.string.drawer_task_types), getString(R.string.drawer_task_types_details), false, iconReport, 4, vis, false));
			}
		}
		
		boolean showPurchases = prefs.getBoolean("MENU_PURCHASE_DOCUMENT", true);
		boolean showLoans = prefs.getBoolean("MENU_DEAL", true);
		boolean showTransactions = prefs.getBoolean("MENU_TRANSACTION", true);
		boolean showTransfers = prefs.getBoolean("MENU_TRANSFER", true);
		boolean showExchanges = prefs.getBoolean("MENU_EXCHANGE", true);
		boolean showPaymentTemplates = prefs.getBoolean("MENU_PAYMENT_TEMPLATE", true);
		boolean showBudgets = prefs.getBoolean("MENU_BUDGET", true);
		boolean showTasks = prefs.getBoolean("MENU_TASK", true);
		
		if (showPurchases || showLoans || showTransactions || showTransfers || showExchanges || showPaymentTemplates || showBudgets || showTasks) {
			expanded = settings.getBoolean("DRAWER_GROUP_STATE12", true);
			vis = expanded ? 2 : 0;
			items.add(new DrawerItem(12, getString(R.string.drawer_actions), null, true, null, 0, 2, expanded));
			if (showPurchases) {
				items.add(new DrawerItem(13, getString(R.string.drawer_purchase), getString(R.string.drawer_purchase_details), false, iconReport, 12, vis, false));
			}
			if (showLoans) {
				items.add(new DrawerItem(14, getString(R.string.drawer_loans), getString(R.string.drawer_loans_details), false, iconReport, 12, vis, true));
			}
			if (showTransactions) {
				items.add(new DrawerItem(15, getString(R.string.drawer_transactions), getString(R.string.drawer_transactions_details), false, iconReport, 12, vis, false));
			}
			if (showTransfers) {
				items.add(new DrawerItem(16, getString(R.string.drawer_transfers), getString(R.string.drawer_transfers_details), false, iconReport, 12, vis, false));
			}
			if (showExchanges) {
				items.add(new DrawerItem(17, getString(R.string.drawer_exchanges), getString(R.string.drawer_exchanges_details), false, iconReport, 12, vis, false));
			}
			if (showPaymentTemplates) {
				items.add(new DrawerItem(18, getString(R.string.drawer_payment_templates), getString(R.string.drawer_payment_templates_details), false, iconReport, 12, vis, false));
			}
			if (showBudgets) {
				items.add(new DrawerItem(19, getString(R.string.drawer_budgets), getString(R.string.drawer_budget_details), false, iconReport, 12, vis, false));
			}
			if (showTasks) {
				items.add(new DrawerItem(20, getString(R.string.drawer_tasks), getString(R.string.drawer_tasks_details), false, iconReport, 12, vis, false));
			}
		}
		
		boolean showMoneyBalance = prefs.getBoolean("MENU_MONEY_BALANCE", true);
		boolean showMoneyFlow = prefs.getBoolean("MENU_MONEY_FLOW", true);
		boolean showMoneyDynamics = prefs.getBoolean("MENU_MONEY_DYNAMICS", true);
		boolean showPurchaseReport = prefs.getBoolean("MENU_PURCHASE_REPORT", true);
		boolean showDebtsReport = prefs.getBoolean("MENU_DEBTS_REPORT", true);
		boolean showDebtsDynamics = prefs.getBoolean("MENU_DEBTS_DYNAMICS", true);
		
		if (showDebtsDynamics || showDebtsReport || showPurchaseReport || showMoneyBalance || showMoneyFlow || showMoneyDynamics) {
			expanded = settings.getBoolean("DRAWER_GROUP_STATE21", true);
			vis = expanded ? 2 : 0;
			items.add(new DrawerItem(21, getString(R.string.drawer_reports), null, true, null, 0, 2, expanded));
			if (showMoneyBalance) {
				items.add(new DrawerItem(22, getString(R.string.drawer_money_balance), getString(R.string.drawer_money_balance_details), false, iconReport, 21, vis, false));
				addReportItems(cur, ReportType2.MONEY_BALANCE, 22, iconReport);
			}
			if (showMoneyFlow) {
				items.add(new DrawerItem(100, getString(R.string.drawer_money_flow), getString(R.string.drawer_money_flow_details), false, iconReport, 21, vis, false));
				addReportItems(cur, ReportType2.MONEY_FLOW, 100, iconReport);
			}
			if (showMoneyDynamics) {
				items.add(new DrawerItem(200, getString(R.string.drawer_money_dynamics), getString(R.string.drawer_money_dynamics_details), false, iconReport, 21, vis, false));
				addReportItems(cur, ReportType2.MONEY_DYNAMICS, 200, iconReport);
			}
			if (showPurchaseReport) {
				items.add(new DrawerItem(300, getString(R.string.drawer_purchase_report), getString(R.string.drawer_purchase_report_details), false, iconReport, 21, vis, false));
				addReportItems(cur, ReportType2.PURCHASES, 300, iconReport);
			}
			if (showDebtsReport) {
				items.add(new DrawerItem(400, getString(R.string.drawer_debts_report), getString(R.string.drawer_debts_report_details), false, iconReport, 21, vis, false));
				addReportItems(cur, ReportType2.DEBTS, 400, iconReport);
			}
			if (showDebtsDynamics) {
				items.add(new DrawerItem(500, getString(R.string.drawer_debts_dynamics), getString(R.string.drawer_debts_dynamics_details), false, iconReport, 21, vis, false));
				addReportItems(cur, ReportType2.DEBTS_DYNAMICS, 500, iconReport);
			}
			items.add(new DrawerItem(1001, null, null, true, null, 21, vis, false));
		}

		if (prefs.getBoolean("MENU_CALENDAR", true)) {
			items.add(new DrawerItem(1002, getString(R.string.drawer_calendar), getString(R.string.drawer_calendar_details), false, darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.drawer_calendar_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.drawer_calendar), 0, 2, false));
		}
		if (prefs.getBoolean("MENU_SMS_TEMPLATES", true)) {
			items.add(new DrawerItem(1003, getString(R.string.drawer_sms_templates), getString(R.string.drawer_sms_templates_details), false, darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.drawer_sms_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.drawer_sms), 0, 2, false));
		}

		if (prefs.getBoolean("MENU_DATABASES", true)) {
			items.add(new DrawerItem(1004, getString(R.string.drawer_databases), getString(R.string.drawer_databases_details), false, darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.drawer_database_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.drawer_database), 0, 2, false));
		}

		if (prefs.getBoolean("MENU_DEVICES", true)) {
			items.add(new DrawerItem(1005, getString(R.string.drawer_devices), getString(R.string.drawer_devices_details), false, darkTheme ? BaseBudgetFragment.loadDrawable(R.drawable.drawer_device_dark_theme) : BaseBudgetFragment.loadDrawable(R.drawable.drawer_device), 0, 2, false));
		}
		
		// Closed only after every report type has scanned it.
		if (cur != null) {
			cur.close();
		}
	}
	
	public boolean isDrawerOpen() {
		// False until setUp has supplied the layout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	@SuppressLint("NewApi")
	public void setUp(int fragmentId, DrawerLayout drawerLayout, NavigationDrawerCallbacks callbacks) {

		// Must run after onCreateView, because it notifies the adapter created there. The
		// callbacks must be a MainActivity, because handleItemClick casts them.
		darkTheme = BaseActivity.isDarkTheme();

		this.callbacks = callbacks;
		loadMenuItems();
		// The list view took its adapter (and its row count) in onCreateView, before the items
		// were loaded, so it has to hear of them.
		adapter.notifyDataSetChanged();
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		android.support.v7.app.ActionBar actionBar = getActionBarCompat();
		// Home-as-up turns the action bar home button into the drawer toggle, whose presses
		// onOptionsItemSelected forwards.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		
		drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), this.drawerLayout, 
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// isAdded() gates both handlers, so they do nothing when it returns false.
				if (isAdded()) {
					getActivity().supportInvalidateOptionsMenu();
					if (pendingTitle != null) {
						getActionBarCompat().setTitle(pendingTitle);
						pendingTitle = null;
					}
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (isAdded()) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Closes any soft keyboard in the window when the drawer opens.
					imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
					if (!drawerLearned) {
						drawerLearned = true;
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						prefs.edit().putBoolean("NAVIGATION_DRAWER_LEARNED", true).apply();
					}
					getActivity().supportInvalidateOptionsMenu();
					// The current title is kept so onDrawerClosed can restore it, since while the
					// drawer is open onCreateOptionsMenu replaces the title with the app name.
					pendingTitle = getActionBarCompat().getTitle().toString();
				}
			}
		};
		
		// On first use the drawer is opened to show it, unless the user has opened it before or
		// the fragment was recreated.
		if (!drawerLearned && !restored) {
			this.drawerLayout.openDrawer(drawerView);
		}
		
		// syncState is posted so it runs after the layout has settled its open or closed state,
		// keeping the indicator consistent with it.
		this.drawerLayout.post(new Runnable() {
			
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(drawerView);
	}
	
	public void setPendingTitle(String pendingTitle) {
		// Applied only when the drawer next closes, and onDrawerOpened overwrites it, so it takes
		// effect only when set while the drawer is open.
		this.pendingTitle = pendingTitle;
	}
	
	public void selectItem(int position, long reportId) {
		// The null checks let this run before setUp or after onDestroyView. The value is stored
		// even then, so onSaveInstanceState keeps it.
		selectedPosition = position;
		if (drawerList != null) {
			drawerList.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerView);
		}
		if (callbacks != null) {
			callbacks.onItemSelected(position, reportId);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the host reference dropped, selectItem stops calling back once the view is gone.
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, which also marks the fragment as restored.
		outState.putInt("NAVIGATION_DRAWER_POSITION", selectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			// The toggle needs configuration changes to keep its indicator in step.
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The utils menu, which carries the calculator item, appears only while the drawer is
		// open, and the title switches to the app name. The drawer listeners invalidate the menu
		// on each open and close, so this check reruns.
		if (drawerLayout != null && isDrawerOpen()) {
			inflater.inflate(R.menu.utils, menu);
			showAppTitle();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (drawerLayout != null && isDrawerOpen()) {
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The toggle consumes home-button presses to open or close the drawer.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		if (item.getItemId() == R.id.calculator) {
			closeDrawer();
			// The calculator opens 400 ms later so the drawer has closed first. The event still
			// falls through to the superclass result below.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					openCalculator();
				}
			}, 400);
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void showAppTitle() {
		android.support.v7.app.ActionBar actionBar = getActionBarCompat();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.app_name));
	}

	private android.support.v7.app.ActionBar getActionBarCompat() {
		return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
	}
	
	public void lockDrawer() {
		// Locks the drawer closed and hides the toggle's drawer indicator; unlockDrawer reverses
		// both. The null checks allow calls before setUp.
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);			
		}
		
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(false);
		}
	}
	
	public void unlockDrawer() {
		if (drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);			
		}
		
		if (drawerToggle != null) {
			drawerToggle.setDrawerIndicatorEnabled(true);
		}
	}
	
	private void openCalculator() {
		if (drawerLayout != null) {
			// The CalculatorBox is looked up inside the drawer layout under the same id as the
			// calculator menu item; before setUp nothing happens.
			CalculatorBox calculatorBox = (CalculatorBox) drawerLayout.findViewById(R.id.calculator);
			calculatorBox.showCalculator(true);
		}
	}
	
}
