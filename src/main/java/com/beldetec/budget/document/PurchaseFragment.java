/*
 * Edits a purchase document: a header with currency, account, store, life event, date, amount and
 * comment, plus an expandable list of goods rows with quantity, price and sum. Row edits come back
 * through applyRowValue, which keeps qty × price = sum and refreshes the header amount through
 * updateTotal. On save, onBeforeSave writes the rows to purchase_rows. On posting, onBeforePost
 * groups row sums by goods category into money motions, lowers the account balance by the header
 * amount and marks matching task rows done. Unposting deletes those motions and restores the
 * balance. The shared field expandedGroup tells which row receives widget callbacks.
 */
package com.beldetec.budget.document;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.FolderSelector;
import com.beldetec.budget.widget.AnimatedExpandableListView;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Purchase editor fragment that listens to its own buttons, calculator results, date changes and
 * select-box selections. The base DocumentEditFragment drives the load, save and post hooks that
 * are overridden here.
 */
public class PurchaseFragment extends DocumentEditFragment implements
        View.OnClickListener,
        CalculatorBox.ResultCallback,
        DateTimeBox.OnTimeChangeListener,
        SelectBox.SelectionListener,
        SelectBox.SaveListener {

    /**
     * Adapter over the purchase rows; row-level callbacks read and write its getItems() list by
     * index expandedGroup.
     */
    private PurchaseRowsAdapter rowsAdapter;
    /**
     * Row list handed to the adapter in createAdapter. Database loaders append to it, and
     * fillDefaults may replace it with a new list, after which createAdapter must run again for
     * the list view to show it.
     */
    private ArrayList<PurchaseRow> rows = new ArrayList<>();
    private AnimatedExpandableListView listView;
    /**
     * Index of the one row group currently expanded, or -1 when none is; set by the group-expand
     * listener and by refreshExpandedGroup.
     */
    protected int expandedGroup = -1;
    /**
     * Process-wide cache of the comment-autofill preference; null means not yet read.
     */
    private static Boolean cachedCommentAutofill;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflates the layout and registers listeners before any data is loaded. The table name
        // set here is what queryDocument uses through getTableName.
        final View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);
        setTableName("purchase");

        rootView.findViewById(R.id.bottom_menu_event).setOnClickListener(this);
        rootView.findViewById(R.id.bottom_menu_party).setOnClickListener(this);
        rootView.findViewById(R.id.bottom_menu_note).setOnClickListener(this);

        ((SelectBox) rootView.findViewById(R.id.account)).setCallbackListener(this);
        ((SelectBox) rootView.findViewById(R.id.currency)).setCallbackListener(this);
        ((DateTimeBox) rootView.findViewById(R.id.doc_date)).setCallbackListener(this);

        saveButton = initSaveButton(rootView, this, true);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.rows);

        // With animations off, every group starts collapsed.
        if (!isAnimationEnabled()) {

            listView.collapseAllGroups();
        }
        // Listeners are attached before the adapter is set so that the first expansion already
        // updates expandedGroup.
        setupListListeners();
        createAdapter();

        return rootView;
    }

    /**
     * Removes focus from whatever view in the activity holds it, so an in-progress edit is
     * finished before the row list changes.
     */
    public void clearCurrentFocus() {

        final View view = getMainActivity().getCurrentFocus();

        if (view != null) {

            view.clearFocus();
        }
    }

    /**
     * Recomputes the header amount as the sum of every row's sum string, skipping null or empty
     * sums. For example, rows of 2.50, empty and 1.25 give 3.75, formatted into the amount box.
     * Nothing is written when the fragment has no view.
     */
    public void updateTotal() {

        BigDecimal total = BigDecimal.ZERO;
        ArrayList<PurchaseRow> purchaseRows = rowsAdapter.getItems();

        if (purchaseRows != null) {

            for (PurchaseRow row : purchaseRows) {

                total = row.getSum() != null && !"".equals(row.getSum())
                        ? total.add(parseAmountOrZero(row.getSum())) : total;
            }
        }

        final View rootView = getView();

        if (rootView != null) {

            ((CalculatorBox) rootView.findViewById(R.id.amount)).setText(formatBigDecimal(total));
        }
    }

    /**
     * Calculator result callback; the id is the calculator widget that produced the value.
     */
    @Override
    public void onResult(long id, String key) {

        applyRowValue(id, key);
    }

    /**
     * Applies an edited qty, price or sum value to the expanded row and derives the third value. A
     * qty or price edit sets sum = key × stored other value, rounded away from zero to 2 decimals;
     * for example, qty 3 × price 0.333 = 0.999 becomes 1.00. A sum edit sets price = sum / qty at
     * 5 decimals with HALF_UP; for example, sum 10 with qty 3 gives 3.33333. The price is left
     * unchanged when qty is empty or zero. Does nothing to rows when no group is expanded, but
     * always refreshes the total.
     */
    public void applyRowValue(long id, String key) {

        if (expandedGroup >= 0) {

            final View expandedChildView = findExpandedChildView();
            if (id == R.id.qty) {

                // The product uses the stored price and the new qty; the new qty is stored only
                // after the sum.
                String price = rowsAdapter.getItems().get(expandedGroup).getPrice();
                BigDecimal sum = parseAmountOrZero(key).multiply(
                        parseAmountOrZero(price)).setScale(2, BigDecimal.ROUND_UP);
                rowsAdapter.getItems().get(expandedGroup).setSum(sum.toPlainString());

                ((CalculatorBox) expandedChildView.findViewById(R.id.sum)).setTextSilently(sum.toPlainString());
                rowsAdapter.getItems().get(expandedGroup).setQty(key);

            } else if (id == R.id.price) {

                String qty = rowsAdapter.getItems().get(expandedGroup).getQty();
                BigDecimal sum = parseAmountOrZero(key).multiply(
                        parseAmountOrZero(qty)).setScale(2, BigDecimal.ROUND_UP);
                rowsAdapter.getItems().get(expandedGroup).setSum(sum.toPlainString());

                ((CalculatorBox) expandedChildView.findViewById(R.id.sum)).setTextSilently(sum.toPlainString());
                rowsAdapter.getItems().get(expandedGroup).setPrice(key);

            } else if (id == R.id.sum) {

                // Price can only be derived from a non-zero quantity; otherwise only the sum is
                // stored.
                String qty = rowsAdapter.getItems().get(expandedGroup).getQty();
                if (!"".equals(qty) && BigDecimal.ZERO.compareTo(parseAmountOrZero(qty)) != 0) {

                    BigDecimal price = parseAmountOrZero(key).divide(parseAmountOrZero(qty),
                            5, RoundingMode.HALF_UP).setScale(5, BigDecimal.ROUND_UP);
                    rowsAdapter.getItems().get(expandedGroup).setPrice(price.toPlainString());

                    ((CalculatorBox) expandedChildView.findViewById(R.id.price)).setTextSilently(price.toPlainString());
                }
                rowsAdapter.getItems().get(expandedGroup).setSum(key);

            }
        }
        updateTotal();
    }

    /**
     * Builds a new adapter around the current rows list; needed whenever rows is reassigned.
     */
    private void createAdapter() {

        rowsAdapter = new PurchaseRowsAdapter(this, rows);
        listView.setAdapter(rowsAdapter);
    }

    @Override
    protected void showEmptyState(View rootView) {

        // A new document is filled from the remembered defaults with the prefilled goods row
        // allowed.
        fillDefaults(rootView, false);
    }

    /**
     * Fills a new document from values remembered in CONFIGURATION_VALUES (store, account and
     * event are written by onDocumentSaved). fromTask suppresses the single default goods row,
     * because the task's rows are loaded afterwards instead.
     */
    @SuppressWarnings("unchecked")
    protected void fillDefaults(View rootView, boolean fromTask) {

        if (rows.size() > 0) { //Reset saved rows state

            rows = new ArrayList<>();
        }

        // Snapshot of all stored configuration values; the entries are cast to Long or String as
        // they are read.
        final Map<String, ?> map = (HashMap<String, ?>) getContext().getSharedPreferences(
                "CONFIGURATION_VALUES",
                Context.MODE_PRIVATE).getAll();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());

        final SelectBox currencyBox = (SelectBox) rootView.findViewById(R.id.currency);
        final SelectBox storeBox = (SelectBox) rootView.findViewById(R.id.store);
        final SelectBox accountBox = (SelectBox) rootView.findViewById(R.id.account);
        final SelectBox lifeEvent = (SelectBox) rootView.findViewById(R.id.event);

        currencyBox.setEntity((Long) map.get("operational_currency_id"),
                (String) map.get("operational_currency_name"));

        // Store and life event are prefilled only when the matching autofill preference is on;
        // both preferences default to true.
        if (prefs.getBoolean("AUTOFILL_LAST_USED_PARTY", true)) {

            storeBox.setEntity((Long) map.get("store_id"),
                    (String) map.get("store_name"));
        }

        accountBox.setEntity((Long) map.get("account_id"),
                (String) map.get("account_name"));

        if (prefs.getBoolean("AUTOFILL_LAST_USED_EVENT", true)) {

            lifeEvent.setEntity((Long) map.get("life_event_id"),
                    (String) map.get("life_event_name"));
        }

        final DateTimeBox dateBox = (DateTimeBox) rootView.findViewById(R.id.doc_date);
        // A new document is dated now.
        dateBox.setTimeAndRefresh(new Date().getTime());

        // Adds one row for the remembered goods item with qty, price and sum 1.00, then replaces
        // price and sum with the goods table's stored price when there is one.
        if (!fromTask && map.get("goods_id") != null && rows.size() == 0) {

            final PurchaseRow row = new PurchaseRow();
            row.setGoodsId((Long) map.get("goods_id"));
            row.setAssortmentName((String) map.get("goods_name"));

            row.setQty("1.00");
            row.setPrice("1.00");
            row.setSum("1.00");

            rows.add(row);

            final String price = loadGoodsPrice(row.getGoodsId(), 0);
            if (price != null) {

                row.setPrice(price);
                row.setSum(price);
            }

            ((CalculatorBox) getView().findViewById(R.id.amount)).setText(
                    formatAmountString(row.getSum()));

            // The adapter is rebuilt so that it shows the new rows list, and the single row is
            // opened for editing.
            createAdapter();
            listView.expandGroup(0);
        }
        // Shows the account figure from getAmountFor for the document date, currency and account
        // next to the account box.
        hideEmptyFields(rootView);
        accountBox.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateBox.getTime(),
                currencyBox.getEntityId(), accountBox.getEntityId())));
    }

    @Override
    protected void onViewShown(View rootView) {

        hideEmptyFields(rootView);
    }

    /**
     * Starts a purchase from a task: defaults first, then one row per task row, ordered by status
     * and then goods name. Each row gets qty 1.000, and the task row's doc_sum is used as both
     * price and sum, so the header amount becomes the sum of those values.
     */
    @Override
    protected void onTaskLoaded(View rootView, long taskDocId) {

        fillDefaults(rootView, true);
        final String query = "SELECT a.*,b.name AS goods_name FROM task_rows a "
                + " LEFT JOIN goods b ON a.goods_id = b.id"
                + " WHERE a.ancestor_id = ? "
                + " ORDER BY status, goods_name";

        final Cursor cursor = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(query, new String[] {String.valueOf(taskDocId)});

        if (cursor != null && cursor.getCount() > 0) {

            while (cursor.moveToNext()) {

                final PurchaseRow row = new PurchaseRow();
                rows.add(row);

                row.setGoodsId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("goods_id"))));
                row.setAssortmentName(cursor.getString(cursor.getColumnIndex("goods_name")));

                row.setQty("1.000");
                row.setPrice(cursor.getString(cursor.getColumnIndex("doc_sum")));
                row.setSum(cursor.getString(cursor.getColumnIndex("doc_sum")));
            }
        }
        cursor.close();
        rowsAdapter.notifyDataSetChanged();
        updateTotal();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onBeforePost(SQLiteDatabase database, long docLocalId, boolean operation) {

        if (getContext() == null) { // Not attached to a context, rows are read from the database

            // Rows are rebuilt from purchase_rows because there is no adapter state to read
            // without a context.
            rows.clear();
            queryPurchaseRows(docLocalId);

            final Cursor cursor = queryDocumentWith(database, docLocalId);
            cursor.moveToFirst();

            insertPurchaseMotions(database, docLocalId,
                    parseAmountOrZero(cursor.getString(cursor.getColumnIndex("amount"))),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex("store_id"))),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex("currency_id"))),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex("account_id"))),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex("doc_date"))),
                    Long.valueOf(cursor.getLong(cursor.getColumnIndex("life_event_id"))),
                    rows);
        } else {

            insertPurchaseMotions(database, docLocalId,
                    parseAmountOrZero(((CalculatorBox) getView().findViewById(
                            R.id.amount)).getDigitalValue()),
                    ((SelectBox) getView().findViewById(R.id.store)).getEntityId(),
                    ((SelectBox) getView().findViewById(R.id.currency)).getEntityId(),
                    ((SelectBox) getView().findViewById(R.id.account)).getEntityId(),
                    ((DateTimeBox) getView().findViewById(R.id.doc_date)).getTime(),
                    ((SelectBox) getView().findViewById(R.id.event)).getEntityId(),
                    rowsAdapter.getItems());

            // When posting, each row's price with a goods id is written back to the goods table,
            // so loadGoodsPrice suggests it the next time that goods item is picked.
            if (operation) { // Store the entered prices on the goods

                for (int i = 0; i < rowsAdapter.getItems().size(); i++) {

                    if (rowsAdapter.getItems().get(i).getGoodsId() != null
                            && rowsAdapter.getItems().get(i).getPrice() != null
                            && !"".equals(rowsAdapter.getItems().get(i).getPrice())) {

                        final ContentValues values = new ContentValues();
                        values.put("price", rowsAdapter.getItems().get(i).getPrice());

                        database.update("goods", values, " id = ? ", new String[] {
                                String.valueOf(rowsAdapter.getItems().get(i).getGoodsId())});
                    }
                }
            }
        }
    }

    /**
     * Turns rows into money motions, one per goods category rather than one per row. Rows with no
     * category in the row or in the goods table are pooled under category 0, and a warning naming
     * the goods item (or the row index when unnamed) is shown if a context is attached. For
     * example, rows (category 5, 2.00), (category 5, 3.00) and (no category, 1.00) give motions of
     * 5.00 for category 5 and 1.00 for category 0. The balance is then reduced by the header
     * amount, not by the row total, and task rows are marked done.
     */
    private void insertPurchaseMotions(SQLiteDatabase database, long docLocalId, BigDecimal amount,
                                       Long storeId, Long currencyId, Long accountId, Long docDate,
                                       Long lifeEvent, ArrayList<PurchaseRow> rowsToPostFrom) {

        // Context fallback order: the fragment's context, then activity, then the context field,
        // so posting also works when detached.
        final Context context = getContext() == null ? activity == null ? this.context : activity : getContext();
        final Map<String, ?> map = (HashMap<String, ?>) context.getSharedPreferences(
                "CONFIGURATION_VALUES", Context.MODE_PRIVATE).getAll();

        // Target currency for the rate conversion, read from the stored configuration.
        final Long lineCurrencyId = (Long) map.get("currency_id");

        final HashMap<Long, BigDecimal> categoryAmounts = new HashMap<>();

        for (int i = 0; i < rowsToPostFrom.size(); i++) {

            Long categoryId = rowsToPostFrom.get(i).getCategoryId();
            final Long goodsId = rowsToPostFrom.get(i).getGoodsId();

            if (categoryId == null && goodsId != null) { // No category saved in documents' row

                categoryId = findGoodsCategory(goodsId);
            }

            if (categoryId == null) {

                categoryId = 0L;

                if (getContext() != null) {

                    showDialogMessage(getString(R.string.no_goods_category_warning)
                            .replace("%%%", rowsToPostFrom.get(i).getAssortmentName() == null
                                    ? (i + "") : rowsToPostFrom.get(i).getAssortmentName()));
                }
            }

            if (categoryAmounts.containsKey(categoryId)) {

                final BigDecimal categoryAmount = categoryAmounts.get(categoryId);
                categoryAmounts.put(categoryId, categoryAmount.add(
                        parseAmountOrZero(rowsToPostFrom.get(i).getSum())));
            } else {

                categoryAmounts.put(categoryId, parseAmountOrZero(rowsToPostFrom.get(i).getSum()));
            }
        }

        for (Map.Entry<Long, BigDecimal> pair : categoryAmounts.entrySet()) {

            // Each category amount is converted from the document currency to the configured
            // currency at the document date, with 1 passed as the final argument.
            final BigDecimal rate = convertAmountWithRates(docDate, pair.getValue(),
                    currencyId, lineCurrencyId, null, BigDecimal.ONE);

            insertMoneyMotion(database, getDocumentKind().getCode(), Long.valueOf(docLocalId), pair.getValue(),
                    currencyId, accountId, docDate, pair.getKey(), storeId,
                    DocumentType.PURCHASE.getCode(), lifeEvent, rate);
        }
        updateMoneyBalance(database, amount.negate(), currencyId, accountId, docDate);
        markTaskRowsDone(database);
    }

    /**
     * Sets status DONE on every task_rows row of the task in the arguments whose goods id matches
     * a row in rows. Task rows with goods id 0 never match. The inner break stops at the first
     * matching purchase row, so each task row is updated at most once. Nothing happens without
     * arguments or with a task id of 0.
     */
    protected void markTaskRowsDone(SQLiteDatabase database) {

        final Bundle bundle = getArguments();
        if (bundle != null) {

            final long taskId = bundle.getLong("BUNDLE_ARGUMENT_TASK_ID", 0L);

            if (taskId > 0L) {

                final String query = "SELECT a.* FROM task_rows a"
                        + " WHERE a.ancestor_id = ? ";

                final Cursor taskRowsCursor = HandyApplication.getDatabase().getReadableDatabase()
                        .rawQuery(query, new String[] {String.valueOf(taskId)});

                if (taskRowsCursor != null && taskRowsCursor.getCount() > 0) {

                    while (taskRowsCursor.moveToNext()) {

                        final long goodsId = taskRowsCursor.getLong(taskRowsCursor.getColumnIndex("goods_id"));

                        for (PurchaseRow row : rows) {

                            if (goodsId != 0 && row.getGoodsId() != null && goodsId == row.getGoodsId().longValue()) {

                                final String updateQuery = "UPDATE task_rows"
                                        + " SET status =?"
                                        + " WHERE id = ? ";

                                final SQLiteStatement statement = database.compileStatement(updateQuery);
                                statement.bindString(1, TaskStatus.DONE.getCode());
                                statement.bindLong(2, taskRowsCursor.getLong(taskRowsCursor.getColumnIndex("id")));
                                statement.execute();
                                break;
                            }
                        }
                    }
                }
                taskRowsCursor.close();
            }

        }
    }

    @Override
    protected void onBeforeUnpost(SQLiteDatabase database, final Cursor cursor, long docLocalId) {

        final BigDecimal docTotal = parseAmountOrZero(cursor.getString(cursor.getColumnIndex("amount")));
        final Long currencyId = cursor.getLong(cursor.getColumnIndex("currency_id"));
        final Long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
        final Long storeId = cursor.getLong(cursor.getColumnIndex("store_id"));
        final Long docDate = cursor.getLong(cursor.getColumnIndex("doc_date"));

        deleteMoneyMotions(database, getDocumentKind().getCode(), Long.valueOf(docLocalId));
        updateMoneyBalance(database, docTotal, currencyId, accountId, docDate);
    }

    @Override
    protected void fillValues(ContentValues values) {

        values.put("currency_id", ((SelectBox) getView().findViewById(
                R.id.currency)).getEntityId());
        values.put("account_id", ((SelectBox) getView().findViewById(
                R.id.account)).getEntityId());
        values.put("store_id", ((SelectBox) getView().findViewById(
                R.id.store)).getEntityId());
        values.put("life_event_id", ((SelectBox) getView().findViewById(
                R.id.event)).getEntityId());
        values.put("amount", ((CalculatorBox) getView().findViewById(
                R.id.amount)).getDigitalValue());
    }

    @Override
    protected void onDocumentSaved(long docLocalId) {

        final SelectBox store = (SelectBox) getView().findViewById(R.id.store);
        final SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        final SelectBox lifeEvent = (SelectBox) getView().findViewById(R.id.event);

        final SharedPreferences.Editor editor = getContext().getSharedPreferences(
                "CONFIGURATION_VALUES", Context.MODE_PRIVATE).edit();

        if (store.hasMatchedText()) {

            editor.putLong("store_id", store.getEntityId());
            editor.putString("store_name", store.getEntityName());
        } else {

            editor.remove("store_id");
            editor.remove("store_name");
        }

        if (account.hasMatchedText()) {

            editor.putLong("account_id", account.getEntityId());
            editor.putString("account_name", account.getEntityName());
        }

        if (lifeEvent.hasMatchedText()) {

            editor.putLong("life_event_id", lifeEvent.getEntityId());
            editor.putString("life_event_name", lifeEvent.getEntityName());
        } else {

            editor.remove("life_event_id");
            editor.remove("life_event_name");
        }
        editor.apply();
    }

    @Override
    protected Cursor queryDocument(long docLocalId) {

        final String query_doc = "SELECT a.* "
                + ",b.name AS currency_name"
                + ",c.name AS store_name"
                + ",d.name AS account_name"
                + ",l.name AS life_event_name" + " FROM " + getTableName() + " a "

                + " LEFT JOIN life_event l ON a.life_event_id = l.id"
                + " LEFT JOIN currency b ON a.currency_id = b.id"
                + " LEFT JOIN party c ON a.store_id = c.id"
                + " LEFT JOIN account d ON a.account_id = d.id"

                + " WHERE a.id = '" + docLocalId + "'";

        return HandyApplication.getDatabase().getReadableDatabase().rawQuery(query_doc, new String[] {});
    }

    @Override
    protected void onCursorLoaded(View rootView, Cursor cursor, long docLocalId) {

        int xdeletable = cursor.getInt(cursor.getColumnIndex("deletable"));
        Bundle bundle = getArguments();
        if (bundle != null) {

            bundle.putInt("BUNDLE_DELETABLE", xdeletable);
        }
        ((SelectBox) rootView.findViewById(R.id.currency)).setEntity(

                cursor.getLong(cursor.getColumnIndex("currency_id")),
                cursor.getString(cursor.getColumnIndex("currency_name")));

        SelectBox accountBox = (SelectBox) rootView.findViewById(R.id.account);
        accountBox.setEntity(

                cursor.getLong(cursor.getColumnIndex("account_id")),
                cursor.getString(cursor.getColumnIndex("account_name")));

        ((SelectBox) rootView.findViewById(R.id.store)).setEntity(

                cursor.getLong(cursor.getColumnIndex("store_id")),
                cursor.getString(cursor.getColumnIndex("store_name")));

        ((SelectBox) rootView.findViewById(R.id.event)).setEntity(

                cursor.getLong(cursor.getColumnIndex("life_event_id")),
                cursor.getString(cursor.getColumnIndex("life_event_name")));

        final String amount = cursor.getString(cursor.getColumnIndex("amount"));

        ((CalculatorBox) rootView.findViewById(R.id.amount)).setText(amount);
        // queryPurchaseRows only appends, so the list is cleared first to avoid duplicating rows
        // on reload.
        rows.clear();
        queryPurchaseRows(docLocalId);
        rowsAdapter.notifyDataSetChanged();
        hideEmptyFields(rootView);

        accountBox.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(((DateTimeBox) rootView.findViewById(R.id.doc_date)).getTime(),
                ((SelectBox) rootView.findViewById(R.id.currency)).getEntityId(),
                accountBox.getEntityId())));
    }

    /**
     * Appends one row per purchase_rows entry of the document to rows, with the goods name joined
     * in. The category is not read here, so insertPurchaseMotions looks it up from the goods
     * table.
     */
    private void queryPurchaseRows(long docLocalId) {

        final String query = "SELECT a.*,b.name AS goods_name FROM purchase_rows a "
                + " LEFT JOIN goods b ON a.goods_id = b.id"
                + " WHERE a.ancestor_id = ? ";

        final Cursor cursorRows = HandyApplication.getDatabase().getReadableDatabase()
                .rawQuery(query, new String[] {String.valueOf(docLocalId)});

        if (cursorRows != null && cursorRows.getCount() > 0) {

            while (cursorRows.moveToNext()) {

                final PurchaseRow row = new PurchaseRow();
                rows.add(row);

                row.setPurchaseId(docLocalId);
                row.setGoodsId(Long.valueOf(cursorRows.getLong(cursorRows.getColumnIndex("goods_id"))));
                row.setAssortmentName(cursorRows.getString(cursorRows.getColumnIndex("goods_name")));

                row.setQty(cursorRows.getString(cursorRows.getColumnIndex("qty")));
                row.setPrice(cursorRows.getString(cursorRows.getColumnIndex("price")));
                row.setSum(cursorRows.getString(cursorRows.getColumnIndex("doc_sum")));
            }
        }
        cursorRows.close();
    }

    @Override
    protected boolean validateFields() {

        boolean amountValid = ((CalculatorBox) getView().findViewById(R.id.amount)).validateInput();
        boolean currencyValid = ((SelectBox) getView().findViewById(R.id.currency)).validate();
        boolean accountValid = ((SelectBox) getView().findViewById(R.id.account)).validate();

        return amountValid && accountValid && currencyValid;
    }

    @Override
    protected void onBeforeSave(SQLiteDatabase database, long docLocalId, boolean operation) {

        if (!operation) {

            database.execSQL("DELETE FROM purchase_rows WHERE ancestor_id = '" + docLocalId + "' ");
        }

        for (int i = 0; i < rowsAdapter.getItems().size(); i++) {

            final PurchaseRow row = rowsAdapter.getItems().get(i);

            if (row.getGoodsId() != null && row.getGoodsId() != 0) {

                final ContentValues values = new ContentValues();

                values.put("ancestor_id", docLocalId);
                values.put("goods_id", row.getGoodsId());
                values.put("qty", row.getQty());
                values.put("price", row.getPrice());
                values.put("doc_sum", row.getSum());
                database.insert("purchase_rows", null, values);
            }
        }
    }

    /**
     * A group click is consumed (returns true) after toggling the group with animation, so the
     * list's own expand handling does not also run.
     */
    protected void setupListListeners() {

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v,
                                        int groupPosition, final long id) {

                clearCurrentFocus();

                if (listView.isGroupExpanded(groupPosition)) {

                    listView.collapseGroupWithAnimation(groupPosition);
                } else {

                    listView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        // Keep only one group expanded at a time
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // Collapsing the previous group here keeps at most one group open, which
            // findExpandedChildView and the expandedGroup index depend on.
            public void onGroupExpand(int groupPosition) {

                if (groupPosition != expandedGroup) {

                    collapseExpandedGroup();
                }
                expandedGroup = groupPosition;
            }
        });
    }

    /**
     * Collapses the group recorded in expandedGroup if it is still open; expandedGroup itself is
     * not reset.
     */
    protected void collapseExpandedGroup() {

        if (listView.isGroupExpanded(expandedGroup)) {

            listView.collapseGroup(expandedGroup);
        }
    }

    /**
     * Adapter callback after a row value changes.
     */
    public void onRowChanged(int id) {

        updateTotal();
    }

    /**
     * Adapter callback when a row's height changes; the list height is refreshed.
     */
    public void onRowHeightChanged(int id) {

        fixListHeight();
    }

    @Override
    public String getAppName() {

        return getContext().getString(R.string.purchase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Options menu is requested again once the activity exists.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public DocumentKind getDocumentKind() {

        return DocumentKind.PURCHASE;
    }

    /**
     * Pins the list's layout height to its last measured height.
     */
    public void fixListHeight() {

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = listView.getMeasuredHeight();
        listView.setLayoutParams(params);
    }

    @SuppressWarnings({"ConstantConditions", "RedundantIfStatement"})
    private boolean isAssortmentSelected() {

        final View expandedChildView = findExpandedChildView();

        if (expandedChildView != null) {

            if (((SelectBox) expandedChildView.findViewById(R.id.assortment)).validate()) {

                return true;
            } else {

                return false;
            }
        }
        return true;
    }

    @Override
    public void save(boolean operation) {

        if (isAssortmentSelected()) { // Save only if the expanded row has an assortment selected

            collapseExpandedGroup();
            updateTotal();

            if (getView() != null) {

                final EditText comment = (EditText) getView().findViewById(R.id.comment);
                if (isCommentAutofillEnabled()) {

                    // Comment autofill fills only an empty or blank comment, with up to five
                    // non-empty goods names each followed by ". ", for example "Milk. Bread. ".
                    if (comment.getText() == null || comment.getText().toString().trim().length() == 0) {

                        final StringBuilder commentBuilder = new StringBuilder();
                        final ArrayList<PurchaseRow> purchaseRows = rowsAdapter.getItems();

                        if (purchaseRows != null) {

                            int counter = 0;
                            for (PurchaseRow row : purchaseRows) {

                                if (row.getAssortmentName() != null && !"".equals(row.getAssortmentName())) {
                                    commentBuilder.append(row.getAssortmentName());
                                    commentBuilder.append(". ");
                                    counter++;
                                    if (counter >= 5) {
                                        break;
                                    }
                                }
                            }
                        }
                        comment.setText(commentBuilder.toString());
                    }
                }
                // The base save runs only when the fragment still has a view.
                super.save(operation);
            }
        }
    }

    /**
     * Hides the event, store and comment fields with their labels when they are empty; the bottom
     * menu buttons in onClick show them again.
     */
    private void hideEmptyFields(View rootView) {

        final SelectBox lifeEvent = (SelectBox) rootView.findViewById(R.id.event);
        if (!lifeEvent.hasMatchedText()) {

            lifeEvent.setVisibility(View.GONE);
            rootView.findViewById(R.id.event_lbl).setVisibility(View.GONE);
        }

        final SelectBox store = (SelectBox) rootView.findViewById(R.id.store);
        if (!store.hasMatchedText()) {

            store.setVisibility(View.GONE);
            rootView.findViewById(R.id.store_lbl).setVisibility(View.GONE);
        }

        final EditText comment = (EditText) rootView.findViewById(R.id.comment);
        if (comment.getText() == null || "".equals(comment.getText().toString())) {

            comment.setVisibility(View.GONE);
            rootView.findViewById(R.id.comment_lbl).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {

        hapticOnClick(view);

        // Both the save button field and a view with id save post (true); preliminary_save saves
        // without posting (false).
        if (view.equals(saveButton)) {

            save(true);
        } else if (view.getId() == R.id.save) {

            save(true);
        } else if (view.getId() == R.id.preliminary_save) {

            save(false);
        } else if (view.getId() == R.id.new_item) {

            // Focus is cleared so a pending edit in the open row is finished before a new row is
            // added.
            clearCurrentFocus();
            addRow();
        } else if (view.getId() == R.id.bottom_menu_note) {

            // Each bottom menu button toggles its field and label together, based on the field's
            // current visibility.
            boolean visible = getView().findViewById(R.id.comment).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.comment).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.comment_lbl).setVisibility(visible ? View.GONE : View.VISIBLE);
            shakeView(view);
        } else if (view.getId() == R.id.bottom_menu_party) {

            boolean visible = getView().findViewById(R.id.store).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.store).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.store_lbl).setVisibility(visible ? View.GONE : View.VISIBLE);
            shakeView(view);
        } else if (view.getId() == R.id.bottom_menu_event) {

            boolean visible = getView().findViewById(R.id.event).getVisibility() == View.VISIBLE;
            getView().findViewById(R.id.event).setVisibility(visible ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.event_lbl).setVisibility(visible ? View.GONE : View.VISIBLE);
            shakeView(view);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The bottom bar is hidden while this editor is resumed and shown again on pause.
        hideBottomBar(getView());
    }

    @Override
    public void onPause() {

        super.onPause();
        showBottomBar(getView());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onEntitySelected(long id, Long entityId, String name) {

        if (id == R.id.assortment && expandedGroup >= 0) {

            // The category is cleared so that a goods item without a category does not keep the
            // previous item's category.
            rowsAdapter.getItems().get(expandedGroup).setCategoryId((Long) null);

            rowsAdapter.getItems().get(expandedGroup).setGoodsId(entityId);
            rowsAdapter.getItems().get(expandedGroup).setAssortmentName(name);

            if (entityId != null) {

                loadGoodsPrice(entityId, expandedGroup);
            }
        }

        if (R.id.account == id || R.id.currency == id) {

            final SelectBox account = (SelectBox) getView().findViewById(R.id.account);
            final SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
            final DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);

            account.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(),
                    currency.getEntityId(), account.getEntityId())));
        }
    }

    @Override
    public void onTimeChanged(long milliseconds, long milliseconds1) {

        final SelectBox account = (SelectBox) getView().findViewById(R.id.account);
        final SelectBox currency = (SelectBox) getView().findViewById(R.id.currency);
        final DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);

        account.setExtraTextAndRedraw(formatBigDecimal(getAmountFor(dateTimeBox.getTime(),
                currency.getEntityId(), account.getEntityId())));
    }

    /**
     * Reads the goods row for goodsId, sets the row at groupPosition to its category (0 becomes
     * null) and returns its price, or null when the goods row is missing. When an expanded child
     * view is on screen and the price is not 1.00, the price is also put into the price box and
     * the row, and the sum is recomputed through applyRowValue, which acts on expandedGroup rather
     * than groupPosition.
     */
    private String loadGoodsPrice(long goodsId, final int groupPosition) {

        Long categoryId = null;
        String price = null;
        final Cursor entityCursor = HandyApplication.getDatabase().getReadableDatabase()
                .query("goods", null, "id = '" + goodsId + "'", null, null, null, null);

        if (entityCursor != null && entityCursor.getCount() > 0 && entityCursor.moveToNext()) {

            price = entityCursor.getString(entityCursor.getColumnIndex("price"));
            categoryId = entityCursor.getLong(entityCursor.getColumnIndex("category_id"));
            rowsAdapter.getItems().get(groupPosition).setCategoryId(categoryId == 0 ? null : categoryId);
            final View expandedChildView = findExpandedChildView();
            if (expandedChildView != null && !"1.00".equals(price)) { // Skip the default price

                ((CalculatorBox) expandedChildView.findViewById(R.id.price)).setText(price);
                rowsAdapter.getItems().get(groupPosition).setPrice(price);

                applyRowValue(R.id.price, price);
            }
        }
        entityCursor.close();
        return price;
    }

    /**
     * Returns the goods item's category id, treating 0 and a missing goods row alike as null.
     */
    private Long findGoodsCategory(long goodsId) {

        Long categoryId = null;
        final Cursor entityCursor = HandyApplication.getDatabase().getReadableDatabase()
                .query("goods", null, "id = '" + goodsId + "'", null, null, null, null);

        if (entityCursor != null && entityCursor.getCount() > 0 && entityCursor.moveToNext()) {

            categoryId = entityCursor.getLong(entityCursor.getColumnIndex("category_id"));
        }
        entityCursor.close();
        return categoryId == null || categoryId == 0 ? null : categoryId;
    }

    /**
     * Appends a row with qty 1 and opens it, closing the previously open row. Nothing happens
     * while the open row lacks a valid assortment. The expand listener then points expandedGroup
     * at the new last row.
     */
    public void addRow() {

        if (isAssortmentSelected()) {

            final PurchaseRow row = new PurchaseRow();
            row.setQty("1");

            rowsAdapter.getItems().add(row);
            collapseExpandedGroup();
            rowsAdapter.notifyDataSetChanged();

            listView.expandGroup(rowsAdapter.getItems().size() - 1);
        }
    }

    @Override
    protected int getMenuResource() {

        return R.menu.save_and_add;
    }

    @Override
    protected void setupMenu(final Menu menu) {

        final View newItemButton = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.menu_new_item_btn, null);
        menu.findItem(R.id.new_item).setActionView(newItemButton);

        newItemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {

                hapticOnClick(arg0);
                addRow();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {

        boolean superResult = false;
        // The keyboard is hidden before any menu action is handled.
        hideKeyboard();
        if (option.getItemId() == R.id.new_item) {

            // With animations on the menu item is still consumed, but the row is added by the action
            // view listener in setupMenu, not here.
            if (!isAnimationEnabled()) {

                addRow();
            }
            superResult = true;
        } else {

            superResult = super.onOptionsItemSelected(option);
        }

        return superResult;
    }

    /**
     * Finds the on-screen view for the expanded row's child. Because at most one group is open and
     * all groups before it are collapsed, its flat list position is group index + 1. Returns null
     * when no group is open or the child is scrolled off screen, since ViewGroup.getChildAt
     * returns null for an out-of-range index.
     */
    public View findExpandedChildView() {

        View returnView = null;
        for (int i = 0; i < rows.size(); i++) {

            if (listView.isGroupExpanded(i)) {

                // The child view follows its expanded group in the list
                returnView = listView.getChildAt(toVisibleChildIndex(i + 1));
                break;
            }
        }
        return returnView;
    }

    /**
     * Converts a flat list position to an index among the views on screen, or -1 when it is not on
     * screen. For example, with the first visible position 3 and no headers, position 5 maps to
     * child 2.
     */
    private int toVisibleChildIndex(final int requestedIndex) {

        final int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        final int index = requestedIndex - firstPosition;

        if (index < 0 || index >= listView.getChildCount()) {
            return -1;
        } else {
            return index;
        }
    }

    /**
     * Rebuilds expandedGroup from the list view's state: the last expanded group, or -1 when none
     * is open.
     */
    public void refreshExpandedGroup() {

        expandedGroup = -1;
        for (int i = 0; i < rows.size(); i++) {

            if (listView.isGroupExpanded(i)) {

                expandedGroup = i;
            }
        }
    }

    public int getExpandedGroup() {

        return expandedGroup;
    }

    /**
     * The preference, defaulting to false, is read once per process; later changes only take
     * effect after resetCommentAutofillCache.
     */
    private boolean isCommentAutofillEnabled() {

        if (cachedCommentAutofill == null) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            cachedCommentAutofill = prefs.getBoolean("AUTOFILL_PURCHASE_COMMENT", false);
        }
        return cachedCommentAutofill;
    }

    /**
     * Clears the shared cache so the next check rereads the preference.
     */
    public static void resetCommentAutofillCache() {

        cachedCommentAutofill = null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onEntitySaved(long id, final Long entityId, String name) {

        if (id == R.id.assortment) {

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    final HashMap m = (HashMap) getContext().getSharedPreferences(
                            "CONFIGURATION_VALUES",
                            Context.MODE_PRIVATE).getAll();

                    if (m.get("save_goods_category_id") != null) {

                        showActionMessage(getString(R.string.added_to_category) + " "
                                + m.get("save_goods_category_name"), new View.OnClickListener() {

                            @Override
                            public void onClick(final View view) {

                                SelectBox.showSelectionDialog(getMainActivity(),
                                        getString(R.string.drawer_categories),
                                        "category", new FolderSelector.SelectionCallback() {

                                            @Override
                                            public void onFolderItemPicked(Dialog dialog, Long categoryId, String name) {

                                                final SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
                                                // The update commits only if execute completes;
                                                // endTransaction in finally always closes the
                                                // transaction.
                                                database.beginTransaction();

                                                try {

                                                    final String quer = "UPDATE goods SET "
                                                            + "category_id =?"
                                                            + " WHERE id = ? ";

                                                    final SQLiteStatement statement = database.compileStatement(quer);
                                                    statement.bindLong(1, categoryId);
                                                    statement.bindLong(2, entityId);
                                                    statement.execute();
                                                    database.setTransactionSuccessful();
                                                } finally {

                                                    database.endTransaction();
                                                }
                                                dialog.dismiss();

                                                // The picked category becomes the remembered one
                                                // shown after the next goods save.
                                                getMainActivity().getSharedPreferences(
                                                        "CONFIGURATION_VALUES",
                                                        Context.MODE_PRIVATE).edit()
                                                        .putLong("save_goods_category_id", categoryId)
                                                        .putString("save_goods_category_name", name).apply();
                                            }
                                        }).show();
                            }
                        }, getString(R.string.change_action_txt));
                    }
                }
            }, 700L);
        }
    }
}
