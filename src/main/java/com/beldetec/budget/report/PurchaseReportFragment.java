/*
 * Builds a purchase report for a date range. One SQL query sums posted purchase rows per goods
 * item, currency and period, and the results are shown on two pager pages: a goods-by-period table
 * and a line chart. Filter values travel through the fragment's argument Bundle.
 * loadFilterArguments seeds defaults and saved settings, toggleFilter copies them into the filter
 * widgets, saveFilterState writes them back, and refreshReport reads them to rebuild everything.
 * refreshReport first lays out the period columns, then folds each query row into a tree of
 * GoodsNode objects and into per-period totals, and finally fills the chart and calls buildTables.
 * The table and chart views are only looked up once both pager pages have reported their views
 * through setPageView; until then refreshReport opens the start screen.
 */
package com.beldetec.budget.report;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.browse.ViewCellBuilder;
import com.beldetec.budget.catalog.GoodsItemFragment;
import com.beldetec.budget.document.TaskScreen;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class PurchaseReportFragment extends BaseReportFragment implements View.OnClickListener, OnChartValueSelectedListener {

	/**
	 * Default currency, read from the CONFIGURATION_VALUES preferences in onCreateView. Without a
	 * currency filter, rows in any other currency are converted into it.
	 */
	private long currencyId;
	private String currencyName;
	/**
	 * Currency label appended to amounts in the total line and the selection details.
	 * refreshReport resets it to currencyName and replaces it with the filtered currency's name
	 * when a currency filter is set.
	 */
	private String currencyTitle;
	/**
	 * fixedHeaderTable and fixedColumn hold the goods-name column, while headerTable and dataTable
	 * hold the period and total columns. Rows are added to each pair in step, so row i on the left
	 * lines up with row i on the right.
	 */
	private TableLayout dataTable;
	private TableLayout headerTable;
	private TableLayout fixedColumn;
	private LineChart chart;
	/**
	 * Label format for day and week columns; monthFormat is used instead for monthly periods.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat monthFormat;
	/**
	 * Start of each report column as a periodKey value, in time order. Chart x indexes, table
	 * columns and every node's periodAmounts follow this order.
	 */
	private final ArrayList<Long> periodStarts = new ArrayList<>();
	/**
	 * Top level of the goods tree built by refreshReport; category nodes hold subtotals and their
	 * children below them.
	 */
	private final ArrayList<GoodsNode> goodsRoots = new ArrayList<>();
	/**
	 * Start and end of each column as a flat list, so column i spans indices 2i and 2i+1. Read
	 * when a table cell is long-pressed.
	 */
	private final ArrayList<Long> periodBounds = new ArrayList<>();
	/**
	 * Sum in cents per period key, counting only the goods row itself, so category subtotals are
	 * not added twice.
	 */
	private final HashMap<Long, Long> totalsByPeriod = new HashMap<>();
	/**
	 * Pager pages in index order: 0 is the table tab, 1 the chart tab.
	 */
	private final ArrayList<TitledScreen> pages = new ArrayList<>();
	/**
	 * Template holding one zero-valued PeriodAmount per column. findOrCreateGoods gives each new
	 * node its own copy.
	 */
	private final ArrayList<PeriodAmount> periodSums = new ArrayList<>();

	private boolean darkTheme = false;
	private ViewPager viewPager;
	private ArrayList<ImageView> pageIndicators;
	private int textColor;

	private ChartTab secondTab;
	private TableTab firstTab;
	private View pageTwoView;
	private View pageOneView;
	private TableLayout fixedHeaderTable;
	private HorizontalScrollView headerScroll;
	private HorizontalScrollView dataScroll;
	/**
	 * Boxed flag read from preferences in onCreateView, before loadFilterArguments unboxes it for
	 * DateUtils.startOfWeek.
	 */
	private Boolean sundayStart;

	/**
	 * An empty argument Bundle is set up front, so filter reads and writes through getArguments
	 * always have a Bundle to work on.
	 */
	public PurchaseReportFragment() {
		setArguments(new Bundle());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.report_purchases_main, container, false);
		darkTheme = BaseActivity.isDarkTheme();

		// LLL is the stand-alone abbreviated month name in the resource locale, used for column
		// labels when periodicity is monthly.
		monthFormat = new SimpleDateFormat("LLL", getResources().getConfiguration().locale);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainActivity());
		String df = prefs.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy");
		// Year and leading weekday parts are stripped to keep column labels short. For example,
		// dd/MM/yyyy becomes dd/MM, and EEE-dd/MM/yy loses /yy and then EEE- to become dd/MM as
		// well.
		df = df.replace("/yyyy", "");
		df = df.replace("/yy", "");
		df = df.replace("EEE-", "");
		dateFormat = new SimpleDateFormat(df);
		// Must be set before loadFilterArguments runs just below, since the default start date
		// depends on it.
		sundayStart = prefs.getBoolean("SUNDAY_IS_START_OF_WEEK", false);

		/* Fill default filter values */
		loadFilterArguments();

		// Theme text colour, reused for chart axis, legend and value labels.
		textColor = resolveThemeColor(getActivity().getTheme(), android.R.attr.textColor);

		setupViews(rootView, true);

		SharedPreferences sp2 = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
		currencyName = sp2.getString("currency_name", "");
		currencyId = sp2.getLong("currency_id", 0);

		SpinnerBox spPeriodicity = (SpinnerBox) rootView.findViewById(R.id.periodicity);
		// Offers day, week and month, with week preselected; toggleFilter later selects whatever
		// periodicity the arguments hold.
		spPeriodicity.populate(buildPeriodicityItems(), "W");

		return rootView;
	}

	/**
	 * Fill the report arguments with default filter values, overridden by the saved report settings if any
	 */
	@Override
	protected void loadFilterArguments() {
		// Defaults are written first and then overwritten from the saved settings row, so any
		// value present in that row wins over the default.
		Bundle args = getArguments();

		// The default range starts at the beginning of the week that contains the first day of the
		// current month, so the first weekly column is whole. It runs to the end of today.
		long fromDate = DateUtils.startOfWeek(currentMonthStart(), sundayStart);
		long toDate = DateUtils.endOfDay(System.currentTimeMillis());
		String periodicity = "W";

		args.putLong("REPORT_FILTER_FROM_DATE", fromDate);
		args.putLong("REPORT_FILTER_TO_DATE", toDate);
		args.putString("REPORT_FILTER_PERIODICITY", periodicity);

		long settingsId = args.getLong("BUNDLE_ARGUMENT_SETTINGS_ID", 0);
		// Only a positive settings id triggers the lookup; otherwise the defaults above stay.
		if (settingsId > 0) {
			Cursor cur = querySettings(settingsId);

			if (cur != null) {
				cur.moveToFirst();
				// The stored date_type and stored date go through DatePeriod to produce the start
				// and end timestamps placed in the arguments.
				fromDate = DatePeriod.resolveStart(cur.getString(cur.getColumnIndex("date_type")), cur.getLong(cur.getColumnIndex("start_period_date")));
				args.putLong("REPORT_FILTER_FROM_DATE", fromDate);

				toDate = DatePeriod.resolveEndOfPeriod(cur.getString(cur.getColumnIndex("date_type")), cur.getLong(cur.getColumnIndex("end_period_date")));
				args.putLong("REPORT_FILTER_TO_DATE", toDate);

				periodicity = cur.getString(cur.getColumnIndex("periodicity"));
				args.putString("REPORT_FILTER_PERIODICITY", periodicity);

				// A zero id in the settings row means that filter is unset, so its argument keys
				// are left absent.
				long goodsId = cur.getLong(cur.getColumnIndex("goods_id"));
				if (goodsId > 0) {
					args.putLongArray("REPORT_FILTER_GOODS_ID_LIST", new long[]{goodsId});
					args.putStringArray("REPORT_FILTER_GOODS_NAME_LIST", new String[]{cur.getString(cur.getColumnIndex("goods_name"))});
				}

				long lifeEventId = cur.getLong(cur.getColumnIndex("life_event_id"));
				if (lifeEventId > 0) {
					args.putLong("REPORT_FILTER_EVENT_ID", lifeEventId);
					args.putString("REPORT_FILTER_EVENT_NAME", cur.getString(cur.getColumnIndex("life_event_name")));
				}

				long currencyId = cur.getLong(cur.getColumnIndex("currency_id"));
				if (currencyId > 0) {
					args.putLong("REPORT_FILTER_CURRENCY_ID", currencyId);
					args.putString("REPORT_FILTER_CURRENCY_NAME", cur.getString(cur.getColumnIndex("currency_name")));
				}

				long accountId = cur.getLong(cur.getColumnIndex("account_id"));
				if (accountId > 0) {
					args.putLong("REPORT_FILTER_ACCOUNT_ID", accountId);
					args.putString("REPORT_FILTER_ACCOUNT_NAME", cur.getString(cur.getColumnIndex("account_name")));
				}

				cur.close();
			}
		}
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected boolean toggleFilter() {
		// When the base class reports the filter panel as opened, the chart is dimmed and every
		// widget is refilled from the arguments, so the panel shows the filter behind the current
		// report. When it closes, full opacity returns.
		boolean status = super.toggleFilter();
		if (status) {
			chart.setAlpha(0.3f);
			Bundle args = getArguments();
			long fromDate, toDate;

			fromDate = args.getLong("REPORT_FILTER_FROM_DATE", 0);
			if (fromDate > 0) {
				DateTimeBox startDate = (DateTimeBox) filterView.findViewById(R.id.from_date);
				startDate.setTimeAndRefresh(fromDate);
			}

			toDate = args.getLong("REPORT_FILTER_TO_DATE", 0);
			if (toDate > 0) {
				DateTimeBox endDate = (DateTimeBox) filterView.findViewById(R.id.to_date);
				endDate.setTimeAndRefresh(toDate);
			}

			long eventId = args.getLong("REPORT_FILTER_EVENT_ID", 0);
			if (eventId > 0) {
				((SelectBox) getView().findViewById(R.id.event)).setEntity(eventId, args.getString("REPORT_FILTER_EVENT_NAME", "ERROR"));
			}

			long currencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);
			if (currencyId > 0) {
				((SelectBox) getView().findViewById(R.id.currency)).setEntity(currencyId, args.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
			}

			long accountId = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
			if (accountId > 0) {
				((SelectBox) getView().findViewById(R.id.account)).setEntity(accountId, args.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
			}

			// Minimum and maximum are held in cents; centsToAmount converts them for display, and
			// an absent value shows as converted zero.
			long minimum = args.getLong("REPORT_FILTER_MINIMUM", 0);
			((CalculatorBox) getView().findViewById(R.id.minimum)).setText(String.valueOf(centsToAmount(minimum)));

			long maximum = args.getLong("REPORT_FILTER_MAXIMUM", 0);
			((CalculatorBox) getView().findViewById(R.id.maximum)).setText(String.valueOf(centsToAmount(maximum)));

			// Falls back to day periodicity when the argument is absent.
			String selectedPeriodicity = args.getString("REPORT_FILTER_PERIODICITY", "D");
			((SpinnerBox) getView().findViewById(R.id.periodicity)).setEntityKeyAndSelection(selectedPeriodicity);

			long[] goodsIds = args.getLongArray("REPORT_FILTER_GOODS_ID_LIST");
			// The goods box is only filled when at least one id was stored.
			if (goodsIds != null && goodsIds.length > 0) {
				((SelectBox) getView().findViewById(R.id.goods)).setEntities(goodsIds, args.getStringArray("REPORT_FILTER_GOODS_NAME_LIST"));
			}
		} else {
			chart.setAlpha(1.0f);
		}
		// Reports success whether the panel opened or closed.
		return true;
	}

	@Override
	protected void saveFilterState() {
		// Copies the filter widgets back into the arguments that refreshReport reads. A select box
		// without matched text has its keys removed, so the report treats that filter as unset (id
		// 0).
		Bundle args = getArguments();
		long fromDate = ((DateTimeBox) filterView.findViewById(R.id.from_date)).getTime();
		args.putLong("REPORT_FILTER_FROM_DATE", fromDate);

		long toDate = ((DateTimeBox) filterView.findViewById(R.id.to_date)).getTime();
		args.putLong("REPORT_FILTER_TO_DATE", toDate);

		// getCoins gives the amount in cents, the same unit toggleFilter converts back for
		// display.
		long minimum = ((CalculatorBox) getView().findViewById(R.id.minimum)).getCoins();
		args.putLong("REPORT_FILTER_MINIMUM", minimum);

		long maximum = ((CalculatorBox) getView().findViewById(R.id.maximum)).getCoins();
		args.putLong("REPORT_FILTER_MAXIMUM", maximum);

		String periodicity = ((SpinnerBox) getView().findViewById(R.id.periodicity)).getEntityKey();
		args.putString("REPORT_FILTER_PERIODICITY", periodicity);

		SelectBox event = (SelectBox) getView().findViewById(R.id.event);
		if (event.hasMatchedText()) {
			args.putLong("REPORT_FILTER_EVENT_ID", event.getEntityId());
			args.putString("REPORT_FILTER_EVENT_NAME", event.getEntityName());
		} else {
			args.remove("REPORT_FILTER_EVENT_ID");
			args.remove("REPORT_FILTER_EVENT_NAME");
		}

		SelectBox goods = (SelectBox) getView().findViewById(R.id.goods);
		if (goods.hasMatchedText()) {
			args.putLongArray("REPORT_FILTER_GOODS_ID_LIST", goods.getEntityIdsArray());
			args.putStringArray("REPORT_FILTER_GOODS_NAME_LIST", goods.getEntityNamesArray());
		} else {
			args.remove("REPORT_FILTER_GOODS_ID_LIST");
			args.remove("REPORT_FILTER_GOODS_NAME_LIST");
		}

		SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
		if (currency.hasMatchedText()) {
			args.putLong("REPORT_FILTER_CURRENCY_ID", currency.getEntityId());
			args.putString("REPORT_FILTER_CURRENCY_NAME", currency.getEntityName());
		} else {
			args.remove("REPORT_FILTER_CURRENCY_ID");
			args.remove("REPORT_FILTER_CURRENCY_NAME");
		}

		SelectBox account = (SelectBox) getView().findViewById(R.id.account);
		if (account.hasMatchedText()) {
			args.putLong("REPORT_FILTER_ACCOUNT_ID", account.getEntityId());
			args.putString("REPORT_FILTER_ACCOUNT_NAME", account.getEntityName());
		} else {
			args.remove("REPORT_FILTER_ACCOUNT_ID");
			args.remove("REPORT_FILTER_ACCOUNT_NAME");
		}

		// Opacity is restored before the base class finishes saving the filter.
		resetChart();

		super.saveFilterState();
	}

	@Override
	protected void resetChart() {
		chart.setAlpha(1.0f);
	}

	/**
	 * Makes a new PeriodAmount for every entry, keeping order and count. addAmount can then change
	 * one node's amounts without touching periodSums or another node's list.
	 */
	public static ArrayList<PeriodAmount> copyPeriods(ArrayList<PeriodAmount> src) {
		ArrayList<PeriodAmount> dst = new ArrayList<>(src.size());

		for (PeriodAmount ps : src) {
			dst.add(new PeriodAmount(ps));
		}

		return dst;
	}
	
	/**
	 * Normalises a timestamp with DateUtils.startOfDay, so period columns and query rows compare
	 * by the same key.
	 */
	private long periodKey(long val) {
		return DateUtils.startOfDay(val);
	}

	@Override
	public void refreshReport() {
		// chart is only assigned once setupViews has found both pager pages, so a null chart means
		// the views are not ready and the start screen is opened instead.
		if (chart != null) {
			currencyTitle = currencyName;

			Bundle args = getArguments();

			// Missing arguments fall back to the current month up to the end of today, with weekly
			// columns.
			long fromDate = args.getLong("REPORT_FILTER_FROM_DATE", currentMonthStart());
			long toDate = args.getLong("REPORT_FILTER_TO_DATE", DateUtils.endOfDay(System.currentTimeMillis()));
			long accountId = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
			long eventId = args.getLong("REPORT_FILTER_EVENT_ID", 0);
			long goodsIds[] = args.getLongArray("REPORT_FILTER_GOODS_ID_LIST");
			long minimum = args.getLong("REPORT_FILTER_MINIMUM", 0);
			long maximum = args.getLong("REPORT_FILTER_MAXIMUM", 0);
			String periodicity = args.getString("REPORT_FILTER_PERIODICITY", "W");
			long filterCurrencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);
			if (filterCurrencyId > 0) {
				currencyTitle = args.getString("REPORT_FILTER_CURRENCY_NAME", "ERR");
			}

			SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
			// buildQuery returns one row per goods item, currency and period start (plus ancestor
			// chain), with amounts already summed by SQLite.
			Cursor cursor = db.rawQuery(buildQuery(fromDate, toDate, accountId, eventId, periodicity, goodsIds, filterCurrencyId), new String[]{});

			// All per-run state is cleared first, because findOrCreateGoods and addAmount
			// accumulate into it.
			periodStarts.clear();
			periodSums.clear();
			goodsRoots.clear();
			periodBounds.clear();
			totalsByPeriod.clear();

			// Each pass snaps fromDate to the start of its period, records the bounds and moves on
			// to the next period. Example: weekly with Monday weeks and fromDate on Wednesday the
			// 10th gives a column from Monday the 8th to the end of Sunday the 14th, and the next
			// pass starts on the 15th. A toDate in the middle of a period still yields that whole
			// period.
			while (fromDate <= toDate) {
				long startDate, endDate;
				if ("M".equals(periodicity)) {
					startDate = DateUtils.startOfMonth(fromDate);
					endDate = DateUtils.endOfMonth(startDate);
				} else if ("W".equals(periodicity)) {
					startDate = DateUtils.startOfWeek(fromDate, sundayStart);
					endDate = DateUtils.endOfDay(DateUtils.addDays(startDate, 6));
				} else {
					startDate = DateUtils.startOfDay(fromDate);
					endDate = DateUtils.endOfDay(startDate);
				}
				periodBounds.add(startDate);
				periodBounds.add(endDate);
				// Columns are keyed by DateUtils.startOfDay of the period start. Query rows are
				// converted the same way further down so both sides match in addAmount and
				// totalsByPeriod.
				long periodStart = periodKey(startDate);

				// Every column gets a zero entry here, so each node created later has exactly one
				// PeriodAmount per column.
				periodSums.add(new PeriodAmount(periodStart, 0L));

				periodStarts.add(periodStart);
				if ("M".equals(periodicity)) {
					fromDate = DateUtils.addMonths(startDate, 1);
				} else if ("W".equals(periodicity)) {
					fromDate = DateUtils.addDays(startDate, 7);
				} else {
					fromDate = DateUtils.addDays(startDate, 1);
				}
			}

			// Grand total in cents over all rows, shown in the total line.
			long sum2 = 0;
			// Exchange rates cached per currency id. A rate is fetched once, at the period date of
			// the first row seen in that currency, and reused for that currency's later rows.
			Map<Long, BigDecimal> rates = new HashMap<>();
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					long startPeriodDate = cursor.getLong(cursor.getColumnIndex("start_period_date"));

					String goodName = cursor.getString(cursor.getColumnIndex("goods_name"));

					String rowSum = cursor.getString(cursor.getColumnIndex("amount"));
					long sum;

					long goodsId = cursor.getLong(cursor.getColumnIndex("goods_id"));

					// Conversion only happens without a currency filter; with one, buildQuery
					// already limits rows to y.currency_id equal to the filtered currency.
					if (filterCurrencyId == 0) {
						long goodCurrencyId = cursor.getLong(cursor.getColumnIndex("currency_id"));
						// Rows already in the default currency skip the rate lookup.
						if (goodCurrencyId != currencyId) {
							if (!rates.containsKey(goodCurrencyId)) {
								rates.put(goodCurrencyId, getExchangeRate(goodCurrencyId, startPeriodDate));
							}
							BigDecimal exchangeRate = rates.get(goodCurrencyId);
							BigDecimal amount = parseAmountOrZero(rowSum);
							amount = convertAmountWithRates(startPeriodDate, amount, goodCurrencyId, currencyId, exchangeRate, BigDecimal.ONE);
							sum = toCents(amount);
						} else {
							BigDecimal amount = parseAmountOrZero(rowSum);
							// Amount becomes cents by multiplying by HUNDRED; longValue drops any
							// fractional part left after that.
							sum = amount.multiply(HUNDRED).longValue();
						}
					} else {
						BigDecimal amount = parseAmountOrZero(rowSum);
						sum = amount.multiply(HUNDRED).longValue();
					}

					// A row with no matching goods record, possible through the LEFT JOIN, gets a
					// generic label.
					if (goodName == null)
						goodName = getString(R.string.unknown_report_goods);

					startPeriodDate = periodKey(startPeriodDate);

					final GoodsNode cur;

					// goods_2 is the item's parent, goods_3 its grandparent and goods_4 the
					// great-grandparent, taken from the k, l and m joins. The topmost present
					// ancestor becomes a root, each category on the way gets the row's sum added
					// as a subtotal, and the goods item hangs below its parent. Other id patterns
					// put the item at the root.
					if (isCategoryHierarchyInLists()) {
						String category4Name = cursor.getString(cursor.getColumnIndex("goods_4_name"));
						long category4Id = cursor.getLong(cursor.getColumnIndex("goods_4_id"));
						String category3Name = cursor.getString(cursor.getColumnIndex("goods_3_name"));
						long category3Id = cursor.getLong(cursor.getColumnIndex("goods_3_id"));
						String category2Name = cursor.getString(cursor.getColumnIndex("goods_2_name"));
						long category2Id = cursor.getLong(cursor.getColumnIndex("goods_2_id"));

						// Example: an item whose parent has no parent gives category2Id > 0 and
						// the other two ids 0. The parent becomes a root and the item its child.
						if (category4Id == 0 && category3Id == 0 && category2Id > 0) {
							GoodsNode cur1 = findOrCreateGoods(category2Id, category2Name,
								cursor.getString(cursor.getColumnIndex("goods_2_color")), goodsRoots);
							addAmount(cur1, startPeriodDate, sum);

							cur = findOrCreateGoods(goodsId, goodName,
								cursor.getString(cursor.getColumnIndex("color_data")), cur1.children);
						} else if (category4Id == 0 && category3Id > 0 && category2Id > 0) {
							GoodsNode cur1 = findOrCreateGoods(category3Id, category3Name, cursor.getString(cursor.getColumnIndex("goods_3_color")), goodsRoots);
							addAmount(cur1, startPeriodDate, sum);

							GoodsNode cur2 = findOrCreateGoods(category2Id, category2Name, cursor.getString(cursor.getColumnIndex("goods_2_color")), cur1.children);
							addAmount(cur2, startPeriodDate, sum);

							cur = findOrCreateGoods(goodsId, goodName, cursor.getString(cursor.getColumnIndex("color_data")), cur2.children);
						} else if (category4Id > 0 && category3Id > 0 && category2Id > 0) {
							GoodsNode cur1 = findOrCreateGoods(category4Id, category4Name, cursor.getString(cursor.getColumnIndex("goods_4_color")), goodsRoots);
							addAmount(cur1, startPeriodDate, sum);

							GoodsNode cur2 = findOrCreateGoods(category3Id, category3Name, cursor.getString(cursor.getColumnIndex("goods_3_color")), cur1.children);
							addAmount(cur2, startPeriodDate, sum);

							GoodsNode cur3 = findOrCreateGoods(category2Id, category2Name, cursor.getString(cursor.getColumnIndex("goods_2_color")), cur2.children);
							addAmount(cur3, startPeriodDate, sum);

							cur = findOrCreateGoods(goodsId, goodName, cursor.getString(cursor.getColumnIndex("color_data")), cur3.children);
						} else {
							cur = findOrCreateGoods(goodsId, goodName, cursor.getString(cursor.getColumnIndex("color_data")), goodsRoots);
						}
					} else {
						cur = findOrCreateGoods(goodsId, goodName, cursor.getString(cursor.getColumnIndex("color_data")), goodsRoots);
					}

					// The goods node gets the sum last, so one row adds to every node on its path.
					// For example, 500 cents under a category and its parent adds 500 to all three
					// nodes.
					addAmount(cur, startPeriodDate, sum);

					// Update totals
					if (totalsByPeriod.containsKey(startPeriodDate)) {
						totalsByPeriod.put(startPeriodDate, totalsByPeriod.get(startPeriodDate) + sum);
					} else {
						totalsByPeriod.put(startPeriodDate, sum);
					}
					sum2 += sum;
				}
			}
			cursor.close();

			final TextView totalView = (TextView) getView().findViewById(R.id.total);
			totalView.setText(getString(R.string.total_lbl) + " " + formatAmount(centsToAmount(sum2)) + " " + currencyTitle);

			ArrayList<ILineDataSet> dataSets;
			dataSets = new ArrayList<>();

			// When everything falls under a single root that has children, the chart plots those
			// children instead, so a lone category does not collapse into one line.
			ArrayList<GoodsNode> chartGoods = goodsRoots;
			if (chartGoods.size() == 1 && chartGoods.get(0).children.size() > 0) {
				chartGoods = chartGoods.get(0).children;
			}

			for (GoodsNode goodsNode : chartGoods) {
				ArrayList<Entry> entries = new ArrayList<>();
				// Entry x index i is the column position, matching the x labels built from
				// periodStarts below; null amounts plot as zero.
				for (int i = 0; i < goodsNode.periodAmounts.size(); i++) {
					if (goodsNode.periodAmounts.get(i).amount != null)
						entries.add(new Entry(centsToAmount(goodsNode.periodAmounts.get(i).amount).floatValue(), i));
					else
						entries.add(new Entry(0, i));

				}
				// The goods colour is applied to the line, its circles and its fill.
				int color = parseColorOrDefault(goodsNode.colorData);
				LineDataSet d = new LineDataSet(entries, goodsNode.name);
				d.setAxisDependency(YAxis.AxisDependency.LEFT);
				d.setColor(color);
				d.setCircleColor(color);
				d.setLineWidth(2f);
				d.setCircleSize(3f);
				d.setFillAlpha(65);
				d.setFillColor(color);
				d.setDrawCircleHole(false);
				d.setHighLightColor(Color.rgb(244, 117, 117));
				d.setValueFormatter(new AmountFormatter3());
				dataSets.add(d);
			}

			ArrayList<String> xVals = new ArrayList<>();
			// This local dateFormat shadows the field and is chosen per label: month names for
			// monthly periodicity, otherwise the shortened date pattern.
			SimpleDateFormat dateFormat;
			for (Long periodDate : periodStarts) {
				if ("M".equals(periodicity)) {
					dateFormat = monthFormat;
				} else {
					dateFormat = this.dateFormat;
				}
				xVals.add(dateFormat.format(new java.util.Date(periodDate)));
			}

			final LineData data = new LineData(xVals, dataSets);
			data.setValueTextColor(textColor);
			data.setValueTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));

			chart.setData(data);

			// reset zoom
			chart.zoom(0f, 0f, 0f, 0f);
			chart.invalidate();

			// The table is rebuilt after the chart from the same goods tree and totals.
			buildTables(periodicity);
		} else {
			openStartScreen();
		}
	}

	/**
	 * Finds the entry whose periodKey equals col and adds sum, treating a null amount as empty.
	 * Only the first match changes, and a col with no entry changes nothing.
	 */
	private void addAmount(GoodsNode cur, long col, long sum) {
		for (PeriodAmount ps : cur.periodAmounts) {
			if (col == ps.periodKey) {
				if (ps.amount == null) {
					ps.amount = sum;
				} else {
					ps.amount += sum;
				}
				break;
			}
		}
	}

	/**
	 * Looks up the id only in the given sibling list, so the same id may appear under different
	 * parents. A new node starts with its own copy of periodSums and is appended to nodeList.
	 */
	private GoodsNode findOrCreateGoods(long goodsId, String goodsTitle, String color, ArrayList<GoodsNode> nodeList) {
		GoodsNode cur = null;

		for (GoodsNode item : nodeList) {
			if (goodsId == item.id) {
				cur = item;
				break;
			}
		}

		if (cur == null) {
			cur = new GoodsNode(goodsId, goodsTitle, color, copyPeriods(periodSums));
			nodeList.add(cur);
		}

		return cur;
	}

	/**
	 * Sorts each of the four tree levels in place, deepest lists first. The raw Comparator is
	 * applied to lists of GoodsNode.
	 */
	private void sortGoods(Comparator comparator) {
		for (GoodsNode gn1 : goodsRoots) {
			for (GoodsNode gn2 : gn1.children) {
				for (GoodsNode gn3 : gn2.children) {
					Collections.sort(gn3.children, comparator);
				}
				Collections.sort(gn2.children, comparator);
			}
			Collections.sort(gn1.children, comparator);
		}
		Collections.sort(goodsRoots, comparator);
	}

	/**
	 * Rebuilds the grid from scratch: header rows, then one row pair per goods node in depth-first
	 * order, then the total row. Every row added to fixedColumn has a partner added to dataTable
	 * in the same step, and each pair is followed by a divider pair, so both tables keep equal row
	 * counts.
	 */
	private void buildTables(String periodicity) {
		fixedHeaderTable.removeAllViews();
		headerTable.removeAllViews();
		fixedColumn.removeAllViews();
		dataTable.removeAllViews();

		// Names are compared with String.compareTo, which is case-sensitive, so upper-case names
		// sort before lower-case ones.
		sortGoods(new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareGoods((GoodsNode) lhs, (GoodsNode) rhs);
			}

			public int compareGoods(GoodsNode lhs, GoodsNode rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});

		TableCellBuilder cellBuilder = new TableCellBuilder(getMainActivity(), getMainActivity().getTheme());
		TableRow headerRow = new TableRow(getMainActivity());
		TableRow.LayoutParams trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		headerRow.setLayoutParams(trl);

		fixedHeaderTable.addView(headerRow);
		headerRow.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(getString(R.string.goods)).bold().applyTextSize().setPadding(4, 8, 4, 8).getView());
		TableRow headerRow2 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		headerRow2.setLayoutParams(trl);
		headerTable.addView(headerRow2);

		SimpleDateFormat sdf = dateFormat;
		if ("M".equals(periodicity)) {
			sdf = monthFormat;
		}

		for (Long periodDate : periodStarts) {
			headerRow2.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(sdf.format(new java.util.Date(periodDate))).bold().applyTextSize().setPadding(20, 8, 4, 8).getView());
		}
		// The total header follows the period headers, so the header row has periodStarts.size() +
		// 1 cells, like each data row.
		headerRow2.addView(cellBuilder.create().applyLayoutParams().centerGravity().setText(getString(R.string.total_txt)).bold().applyTextSize().setPadding(20, 8, 4, 8).getView());


		TableRow tableDivider1 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableDivider1.setLayoutParams(trl);
		tableDivider1.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, 1).setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build());
		fixedHeaderTable.addView(tableDivider1);

		TableRow tableDivider2 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableDivider2.setLayoutParams(trl);
		// The divider spans all period columns plus the total column.
		tableDivider2.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2, periodStarts.size() + 1).setBackgroundColor(Color.rgb(51, 51, 51)).setPadding(0, 0, 0, 10).build());
		headerTable.addView(tableDivider2);

		// Depth-first walk, with a growing prefix showing each node's level.
		for (GoodsNode goodsCategory1 : goodsRoots) {
			addGoodsRows("", cellBuilder, goodsCategory1);
			for (GoodsNode goodsCategory2 : goodsCategory1.children) {
				addGoodsRows("- ", cellBuilder, goodsCategory2);
				for (GoodsNode goodsCategory3 : goodsCategory2.children) {
					addGoodsRows("  -- ", cellBuilder, goodsCategory3);
					for (GoodsNode goods : goodsCategory3.children) {
						addGoodsRows("    --- ", cellBuilder, goods);
					}
				}
			}
		}

		//total
		TableRow totalRow = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		totalRow.setLayoutParams(trl);

		fixedColumn.addView(totalRow);
		totalRow.addView(cellBuilder.create().applyLayoutParams().setText(getString(R.string.total_txt)).applyTextSize().setPadding(4, 8, 4, 8).getView());
		TableRow totalRow2 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		totalRow2.setLayoutParams(trl);
		dataTable.addView(totalRow2);

		long total = 0;

		// Column totals come from totalsByPeriod; a column with no rows, or summing to zero, shows
		// blank rather than 0.
		for (Long periodDate : periodStarts) {
			long sum;
			if (totalsByPeriod.containsKey(periodDate)) {
				sum = totalsByPeriod.get(periodDate);
			} else {
				sum = 0;
			}
			total += sum;
			totalRow2.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(sum != 0 ? formatAmount(centsToAmount(sum)) : "").applyTextSize().setPadding(20, 8, 4, 8).getView());
		}
		totalRow2.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(total != 0 ? formatAmount(centsToAmount(total)) : "").applyTextSize().setPadding(20, 8, 4, 8).getView());

		TableRow tableDivider3 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableDivider3.setLayoutParams(trl);
		tableDivider3.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
		fixedColumn.addView(tableDivider3);

		TableRow tableDivider4 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableDivider4.setLayoutParams(trl);
		tableDivider4.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, periodStarts.size() + 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
		dataTable.addView(tableDivider4);

		// Posted so it runs after layout, when measured widths exist. The header cell and every
		// fixedColumn row, dividers included, are set to the widest measured width among them, so
		// names line up under the header.
		fixedColumn.post(new Runnable() {
			@Override
			public void run() {
				TableRow row = (TableRow) fixedHeaderTable.getChildAt(0);
				int maxWidth1 = row.getMeasuredWidth();
				for (int i = 0; i < fixedColumn.getChildCount(); i++) {
					if (maxWidth1 < fixedColumn.getChildAt(i).getMeasuredWidth()) {
						maxWidth1 = fixedColumn.getChildAt(i).getMeasuredWidth();
					}
				}
				row.getChildAt(0).setLayoutParams(new TableRow.LayoutParams(maxWidth1, row.getMeasuredHeight()));

				for (int i = 0; i < fixedColumn.getChildCount(); i++) {
					row = (TableRow) fixedColumn.getChildAt(i);
					row.getChildAt(0).setLayoutParams(new TableRow.LayoutParams(maxWidth1, fixedColumn.getChildAt(i).getMeasuredHeight()));
				}
			}
		});

		// Matches each scrolling column to the wider of its header cell and the first data row's
		// cell. dataTable alternates data rows and dividers, so the inner loop steps by two and
		// touches only data rows. Example: a 120 px header over 90 px cells sets every data cell
		// to 120 px, while 150 px cells widen the header instead.
		dataTable.post(new Runnable() {
			@Override
			public void run() {
				if (dataTable.getChildCount() > 0) {
					TableRow hRow = (TableRow) headerTable.getChildAt(0);
					TableRow dRow = (TableRow) dataTable.getChildAt(0);

					for (int i = 0; i < dRow.getChildCount(); i++) {
						View hCell = hRow.getChildAt(i);
						//The header is not enough width
						if (hCell.getMeasuredWidth() < dRow.getChildAt(i).getMeasuredWidth()) {
							hCell.setLayoutParams(new TableRow.LayoutParams(dRow.getChildAt(i).getMeasuredWidth(), hCell.getMeasuredHeight()));

						} else {
							for (int h = 0; h < dataTable.getChildCount(); h = h + 2) {
								View dCell = ((TableRow) dataTable.getChildAt(h)).getChildAt(i);
								dCell.setLayoutParams(new TableRow.LayoutParams(hRow.getChildAt(i).getMeasuredWidth(), dCell.getMeasuredHeight()));
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Adds one node's name row to fixedColumn and its amounts row to dataTable, each followed by a
	 * divider. Long-pressing the name opens the goods item; long-pressing a non-empty amount opens
	 * that goods item's purchases for the column's period.
	 */
	private void addGoodsRows(String padding, TableCellBuilder cellBuilder, final GoodsNode cur) {
		TableRow dataRow = new TableRow(getMainActivity());
		TableRow.LayoutParams trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		dataRow.setLayoutParams(trl);
		fixedColumn.addView(dataRow);

		dataRow.addView(cellBuilder.create().applyLayoutParams().setText(padding + cur.name).applyTextSize().setPadding(4, 8, 4, 8)
			.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openGoodsPurchases(cur.id);
					return true;
				}
			})
			.getView());

		//data
		TableRow dataRow2 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		dataRow2.setLayoutParams(trl);
		dataTable.addView(dataRow2);

		// The row total adds every non-null amount in cents; a zero total shows blank.
		long total = 0;
		for (int i = 0; i < cur.periodAmounts.size(); i++) {
			PeriodAmount ps = cur.periodAmounts.get(i);
			if (ps.amount != null) {
				total += ps.amount;
			}

			// A final copy of i lets the listener read this column's bounds at 2i and 2i+1 in
			// periodBounds.
			final int dateInx = i;
			dataRow2.addView(cellBuilder.create().applyLayoutParams().alignRight()
				.setText(ps.amount != null && ps.amount != 0 ? formatAmount(centsToAmount(ps.amount)) : "").applyTextSize().setPadding(20, 8, 4, 8)
				.setOnLongClickListener(ps.amount != null && ps.amount != 0 ? new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openFilteredPurchases(cur.name, cur.id, periodBounds.get(dateInx * 2), periodBounds.get(dateInx * 2 + 1));
						return true;
					}
				} : null)
				.getView());
		}

		dataRow2.addView(cellBuilder.create().applyLayoutParams().alignRight().setText(total != 0 ? formatAmount(centsToAmount(total)) : "").applyTextSize().setPadding(20, 8, 4, 8).getView());

		TableRow tableDivider1 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableDivider1.setLayoutParams(trl);
		tableDivider1.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
		fixedColumn.addView(tableDivider1);

		TableRow tableDivider2 = new TableRow(getMainActivity());
		trl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		tableDivider2.setLayoutParams(trl);
		tableDivider2.addView(new ViewCellBuilder(getMainActivity()).create().setLayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1, periodStarts.size() + 1).setBackgroundColor(Color.rgb(51, 51, 51)).build());
		dataTable.addView(tableDivider2);
	}

	@SuppressWarnings("unchecked")
	private void openGoodsPurchases(long goodsId) {
		SyncRecord eb = new SyncRecord();
		eb.recordId = goodsId;

		getMainActivity().openScreenWithParams(GoodsItemFragment.class, true, eb);
	}

	@SuppressWarnings("unchecked")
	private void openFilteredPurchases(String goodName, long goodsId, long fromDate, long toDate) {
		// The report's event, account and currency filters are carried over with the cell's goods
		// and period; ids of zero are not sent.
		Bundle args = getArguments();
		long eventId = args.getLong("REPORT_FILTER_EVENT_ID", 0);
		long accountId = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
		long filterCurrencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);

		// The purchase list reads its filter from these SyncRecord fields: the period in amount and
		// accountId, the event in parentId and color, the account in startDate and endDate, the
		// currency in version and description, and the goods in lastSync and owner.
		SyncRecord eb = new SyncRecord();
		eb.amount = fromDate;
		eb.accountId = toDate;
		if (eventId > 0) {
			eb.parentId = eventId;
			eb.color = args.getString("REPORT_FILTER_EVENT_NAME");
		}
		if (accountId > 0) {
			eb.startDate = accountId;
			eb.endDate = args.getString("REPORT_FILTER_ACCOUNT_NAME");
		}
		if (filterCurrencyId > 0) {
			eb.version = filterCurrencyId;
			eb.description = args.getString("REPORT_FILTER_CURRENCY_NAME");
		}
		if (goodsId > 0) {
			eb.lastSync = goodsId;
			eb.owner = goodName;
		}

		getMainActivity().openScreenWithParams(TaskScreen.class, true, eb);
	}

	private long currentMonthStart() {
		return DateUtils.startOfMonth(System.currentTimeMillis());
	}

	@Override
	public void onHiddenChanged(boolean visibility) {
		super.onHiddenChanged(visibility);
		// Only the tab on the current page is told; page 1 is the chart tab because initPager adds
		// the table tab first.
		if (viewPager.getCurrentItem() == 1) {
			secondTab.onVisibilityChanged(visibility);
		} else {
			firstTab.onVisibilityChanged(visibility);
		}

		if (!visibility) {
			refreshReport();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The pager and its adapter are set up before the page dots, and the first page, the
		// table, is selected.
		initPager(view);

		pageIndicators = createPagerDots(view, darkTheme);

		viewPager.setCurrentItem(0);
		selectPagerDot(pageIndicators, 0);
	}

	private void initPager(View view) {
		// Both tabs get this fragment as parent, and the order of pages fixes the page indices
		// used elsewhere.
		firstTab = new TableTab();
		firstTab.setParent(this);

		secondTab = new ChartTab();
		secondTab.setParent(this);

		pages.clear();
		pages.add(firstTab);
		pages.add(secondTab);

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new ReportPagerAdapter(this, getChildFragmentManager(), pages));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int i) {
				// Keeps the dot indicator in step with swipes.
				selectPagerDot(pageIndicators, i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});
	}

	@Override
	public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
		String chartName = chart.getLineData().getDataSetByIndex(dataSetIndex).getLabel();
		String date = chart.getXValue(entry.getXIndex());
		((TextView) getView().findViewById(R.id.details)).setText(chartName + " - " + date + " - " + formatAmountString(String.valueOf(entry.getVal())) + " " + currencyTitle);
	}

	@Override
	public void onNothingSelected() {
		((TextView) getView().findViewById(R.id.details)).setText("");
	}

	/**
	 * Each tab reports its inflated view here; whichever arrives second lets setupViews proceed.
	 */
	public void setPageView(boolean pageOne, View view) {
		if (pageOne)
			pageOneView = view;
		else
			pageTwoView = view;

		setupViews();
	}

	public void setupViews() {
		// The table and chart lookups through getView are only done once both pages have reported
		// their views.
		if (pageOneView != null && pageTwoView != null) {

			dataTable = (TableLayout) getView().findViewById(R.id.table_data);
			headerTable = (TableLayout) getView().findViewById(R.id.table_header);
			fixedColumn = (TableLayout) getView().findViewById(R.id.fixed_column);
			fixedHeaderTable = (TableLayout) getView().findViewById(R.id.fixed_header);

			dataScroll = (HorizontalScrollView) getView().findViewById(R.id.table_data_scroll);
			headerScroll = (HorizontalScrollView) getView().findViewById(R.id.table_header_scroll);

			headerScroll.setHorizontalScrollBarEnabled(false);
			headerScroll.setVerticalScrollBarEnabled(false);

			// Each scroll view copies its position to the other, keeping header columns aligned
			// with data columns in either direction.
			dataScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					int scrollViewX = dataScroll.getScrollX();
					int scrollViewY = dataScroll.getScrollY();

					headerScroll.scrollTo(scrollViewX, scrollViewY);
				}
			});

			headerScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					int scrollViewX = headerScroll.getScrollX();
					int scrollViewY = headerScroll.getScrollY();

					dataScroll.scrollTo(scrollViewX, scrollViewY);
				}
			});

			// Chart
			chart = (LineChart) getView().findViewById(R.id.chart);
			chart.setOnChartValueSelectedListener(this);

			// no description text
			chart.setDescription("");
			chart.setNoDataTextDescription("Empty data");

			// highlight values on tap
			chart.setHighlightPerTapEnabled(true);

			// enable touch, scaling and dragging
			chart.setTouchEnabled(true);
			chart.setDragEnabled(true);
			chart.setScaleEnabled(true);
			chart.setDrawGridBackground(false);

			// if disabled, scaling can be done on x- and y-axis separately
			chart.setPinchZoom(true);

			// animationDuration comes from the base class.
			chart.animateX(animationDuration);

			XAxis xAxis = chart.getXAxis();
			xAxis.setTextSize(10);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setDrawGridLines(false);
			xAxis.setDrawAxisLine(false);
			xAxis.setSpaceBetweenLabels(1);
			xAxis.setTextColor(textColor);

			// The left axis is not forced to start at zero, so lines use the data's own range.
			YAxis leftAxis = chart.getAxisLeft();
			leftAxis.setDrawGridLines(true);
			leftAxis.setStartAtZero(false);
			leftAxis.setTextColor(textColor);

			// The right axis is hidden; all data sets use the left axis.
			YAxis rightAxis = chart.getAxisRight();
			rightAxis.setDrawAxisLine(false);
			rightAxis.setDrawGridLines(false);
			rightAxis.setDrawLabels(false);

			chart.getLegend().setTextColor(textColor);
			chart.getLegend().setTextSize(resolveThemeValue(getMainActivity().getTheme(), R.attr.handyReportTextSize));

			// First report run, once both pages are wired.
			refreshReport();
		}
	}

	/**
	 * The keys D, W and M are the periodicity values compared throughout the report and stored in
	 * settings.
	 */
	private ArrayList<SpinnerBox.Data> buildPeriodicityItems() {
		final ArrayList<SpinnerBox.Data> items = new ArrayList<>();
		items.add(new SpinnerBox.Data("D", getString(R.string.day)));
		items.add(new SpinnerBox.Data("W", getString(R.string.week)));
		items.add(new SpinnerBox.Data("M", getString(R.string.month)));
		return items;
	}

	/**
	 * Builds the SQL as text, with numeric filter values appended directly. The date modifier
	 * chosen by periodicity snaps each document date, in local time, to the start of its day,
	 * month or week.
	 */
	private String buildQuery(long fromDate, long toDate, long accountId, long eventId, String periodicity, long[] goodsIds, long filterCurrencyId) {
		String date_format = "'start of day'";
		if ("M".equals(periodicity)) {
			date_format = "'start of month'";
		} else if ("W".equals(periodicity)) {
			// With Monday weeks (weekday 1): a Monday moves +1 day to Tuesday, then forward to the
			// next Monday, then back 7 days to itself. A Sunday moves to Monday, stays there, then
			// goes back 7 days to the previous Monday. The result is always the week's first day.
			date_format = "'start of day','+1 days','weekday " + (sundayStart ? "0" : "1") + "','-7 days'";
		}

		StringBuilder query = new StringBuilder("SELECT a.* ");
		query.append(",b.").append("name").append(" AS ").append("goods_name");
		query.append(",y.").append("currency_id");
		// The local period start date is turned back into UTC epoch seconds by the 'utc' modifier
		// and multiplied by 1000 to match millisecond timestamps.
		query.append(", strftime('%s', date(y.").append("doc_date").append("/1000, 'unixepoch', 'localtime',").append(date_format).append("), 'utc') * 1000").append(" AS ").append("start_period_date");
		query.append(",b.").append("color_data").append(" AS ").append("color_data");
		// Spaces are removed from the stored amount text before SQLite sums it.
		query.append(",SUM(REPLACE(").append("doc_sum").append(", ' ', '')) AS  ").append("amount");
		// Names, colours and ids of up to three ancestor categories are added only when the
		// category hierarchy option is on; refreshReport reads them under the same flag.
		if (isCategoryHierarchyInLists()) {
			query.append(",k.").append("name").append(" AS ").append("goods_2_name");
			query.append(",l.").append("name").append(" AS ").append("goods_3_name");
			query.append(",m.").append("name").append(" AS ").append("goods_4_name");
			query.append(",k.").append("color_data").append(" AS ").append("goods_2_color");
			query.append(",l.").append("color_data").append(" AS ").append("goods_3_color");
			query.append(",m.").append("color_data").append(" AS ").append("goods_4_color");
			query.append(",k.").append("id").append(" AS ").append("goods_2_id");
			query.append(",l.").append("id").append(" AS ").append("goods_3_id");
			query.append(",m.").append("id").append(" AS ").append("goods_4_id");
		}

		// Purchase rows are joined to their purchase document y through ancestor_id; the date,
		// currency, account, event and posted filters all apply to y.
		query.append(" FROM ").append("purchase_rows").append(" a ");
		query.append(" LEFT JOIN ").append("purchase").append(" y");
		query.append(" ON a.").append("ancestor_id").append(" = y.").append("id");
		query.append(" LEFT JOIN ").append("goods").append(" b");
		query.append(" ON a.").append("goods_id").append(" = b.").append("id");
		if (isCategoryHierarchyInLists()) {
			query.append(" LEFT JOIN ").append("goods").append(" k");
			query.append(" ON b.").append("parent_id").append(" = k.").append("id");
			query.append(" LEFT JOIN ").append("goods").append(" l");
			query.append(" ON k.").append("parent_id").append(" = l.").append("id");
			query.append(" LEFT JOIN ").append("goods").append(" m");
			query.append(" ON l.").append("parent_id").append(" = m.").append("id");
		}

		// The range is inclusive at both ends.
		query.append(" WHERE y.").append("doc_date").append(" >= '").append(fromDate).append("' AND y.").append("doc_date").append(" <= '").append(toDate).append("' ");

		if (filterCurrencyId > 0) {
			query.append(" AND y.").append("currency_id").append(" = '").append(filterCurrencyId).append("' ");
		}

		if (accountId > 0) {
			query.append(" AND y.").append("account_id").append(" = '").append(accountId).append("' ");
		}
		if (eventId > 0) {
			query.append(" AND y.").append("life_event_id").append(" = '").append(eventId).append("' ");
		}
		// With the hierarchy on, a row matches if its goods item or any of its three ancestors is
		// selected, so choosing a category includes items up to three levels below it.
		if (goodsIds != null && goodsIds.length > 0) {
			if (isCategoryHierarchyInLists()) {
				query.append(" AND ((b.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
				query.append(" OR (k.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
				query.append(" OR (l.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
				query.append(" OR (m.").append("id").append(" IN (").append(joinIds(goodsIds)).append(")) ");
				query.append(") ");
			} else {
				query.append(" AND a.").append("goods_id").append(" IN (").append(joinIds(goodsIds)).append(") ");
			}
		}

		// Only posted documents are counted.
		query.append(" AND y.").append("posted").append(" = '1' ");

		//Grouping
		query.append(" GROUP BY ");
		if (isCategoryHierarchyInLists()) {
			query.append("goods_4_name").append(", ").append("goods_4_color").append(", ").append("goods_4_id").append(", ");
			query.append("goods_3_name").append(", ").append("goods_3_color").append(", ").append("goods_3_id").append(", ");
			query.append("goods_2_name").append(", ").append("goods_2_color").append(", ").append("goods_2_id").append(", ");
		}
		query.append("goods_name").append(", a.").append("goods_id");
		query.append(", y.").append("currency_id").append(",").append("start_period_date").append(", b.").append("color_data");

		return query.toString();
	}

	@Override
	public String getAppName() {
		return getActivity().getString(R.string.drawer_purchase_report);
	}

	@Override
	public int getMenuResId() {
		return R.string.drawer_purchase_report;
	}

	@Override
	public ReportType2 getReportType() {
		return ReportType2.PURCHASES;
	}

	/**
	 * Persists the current filter widgets under the same column names that loadFilterArguments reads
	 * back.
	 */
	@Override
	protected void saveSettings(ContentValues values) {
		// Only the goods box's single entity id is stored, and loadFilterArguments restores it as
		// a one-item goods list.
		DateTimeBox startDate = (DateTimeBox) filterView.findViewById(R.id.from_date);
		values.put("start_period_date", startDate.getTime());
		DateTimeBox endDate = (DateTimeBox) filterView.findViewById(R.id.to_date);
		values.put("end_period_date", endDate.getTime());
		SpinnerBox spPeriodicity = (SpinnerBox) getView().findViewById(R.id.periodicity);
		values.put("periodicity", spPeriodicity.getEntityKey());
		SelectBox acc = (SelectBox) getView().findViewById(R.id.account);
		values.put("account_id", acc.getEntityId());
		SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
		values.put("currency_id", currency.getEntityId());
		SelectBox event = (SelectBox) getView().findViewById(R.id.event);
		values.put("life_event_id", event.getEntityId());
		SelectBox goods = (SelectBox) getView().findViewById(R.id.goods);
		values.put("goods_id", goods.getEntityId());
	}

}
