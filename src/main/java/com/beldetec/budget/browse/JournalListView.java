/*
 * Shows a fragment's journal in a ListView. reload queries entries through the owner's SQL and
 * builds JournalRow items, with optional date separators and optional per-day and grand totals
 * grouped by document type and currency. populate hands that list to a new ListRowAdapter.
 * Dragging a row shows a trash bin, and dropping the row on it flips the entry's deletable flag
 * and rebuilds the list. trashMode decides both which entries reload lists and whether a drop
 * deletes or restores. rows stays null until the first reload, so reload must run before populate.
 */
package com.beldetec.budget.browse;

import android.content.ClipData;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.journal.BaseJournalFragment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class JournalListView {
    private ListRowAdapter journalAdapter;
    private ArrayList<JournalRow> rows;
    private boolean trashMode = false;
    private boolean showDayDelimiter = false;
    private boolean showDayTotal = false;

    /**
     * endDrag sets this and showTrashBin clears it. Drop and drag end both call endDrag, and this
     * flag makes the bin hide and the row come back only once per drag.
     */
    boolean trashHidden = false;

    private final BaseJournalFragment owner;
    private final ListView listView;
    private final RowDragStarter rowDragStarter;

    private final TrashDragListener trashDragListener;
    private final ImageView trashBin;
    private final SimpleDateFormat dateFormat;

    public JournalListView(BaseJournalFragment f, View view) {
        owner = f;

        listView = view.findViewById(R.id.items);
        // In ascending order the list is stacked from the bottom, so it opens at its last rows.
        listView.setStackFromBottom(owner.isAscendingListOrder());
        rowDragStarter = new RowDragStarter();
        trashDragListener = new TrashDragListener();
        trashBin = view.findViewById(R.id.trash_bin);

        trashBin.setOnDragListener(trashDragListener);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(owner.getActivity());

        // The formatted date string also decides day grouping in reload, so a pattern such as
        // MM/yyyy would merge a whole month under one separator and one total.
        String dateFormatSetting = preferences.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy");
        dateFormat = new SimpleDateFormat(dateFormatSetting);

        showDayDelimiter = preferences.getBoolean("ACTION_DAY_DELIMITER", true);
        showDayTotal = preferences.getBoolean("ACTION_DAY_TOTAL_AMOUNT", true);

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        owner.hapticOnLongClick(view);
                        // Separator and total rows carry no table name, so tapping them does
                        // nothing.
                        ListRowTag tag = (ListRowTag) view.getTag();
                        if (!tag.isSeparator && tag.tableName != null) {
                            owner.openEditor(tag.id, tag.tableName, false);
                        }
                    }
                }
        );

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ListRowTag tag = (ListRowTag) view.getTag();
                if (!tag.isSeparator && tag.tableName != null) {
                    owner.showContextMenu(tag.id, tag.titleView.getText().toString(), tag.tableName);
                }
                // Returns true for every row, so a long press on a separator is consumed too.
                return true;
            }
        });
    }

    public void reload() {
        // Builds a fresh list on each call; it is not shown until populate makes an adapter from
        // it.
        rows = new ArrayList<>();

        // Filters on the entry alias a. Trash mode lists rows flagged '1'; otherwise every row not
        // flagged '1' is listed, including NULL.
        String trashBin = trashMode ?
                "a.deletable == '1' " :
                " (a.deletable != '1' OR a.deletable IS NULL ) ";


        String sql = owner.buildQuery(trashBin);
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sql, new String[0]);
        try {
            // An empty result leaves rows empty, with no separators and no total row.
            if (cursor != null && cursor.getCount() > 0) {
                String currentDate = null;

                // Each map goes from document type code to currency name to summed amount. The day
                // maps are cleared on every flush; the total maps are cleared only at the end.
                HashMap<String, HashMap<String, BigDecimal>> dayIncoming = new HashMap<>();
                HashMap<String, HashMap<String, BigDecimal>> dayExpenses = new HashMap<>();
                HashMap<String, HashMap<String, BigDecimal>> totalIncoming = new HashMap<>();
                HashMap<String, HashMap<String, BigDecimal>> totalExpenses = new HashMap<>();

                JournalRow currentTotal = null, currentDay = null;
                // In descending order the grand total row is added first with empty text, and the
                // final flush after the loop fills it.
                if (showDayTotal && !owner.isAscendingListOrder()) {
                    currentTotal = new JournalRow(2100000000L, null, null, "", 0, null);
                    rows.add(currentTotal);
                }

                while (cursor.moveToNext()) {
                    long docDate = cursor.getLong(cursor.getColumnIndex("doc_date"));
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    int posted = cursor.getInt(cursor.getColumnIndex("posted"));
                    String tableName = cursor.getString(cursor.getColumnIndex("table_column"));

                    // Entries with posted 0 get the temporary-document icon instead of the owner's
                    // icon.
                    int iconRes = posted != 0 ?
                            owner.getEntryIcon(cursor) :
                            R.drawable.doc_list_indicator_temporary;

                    String date = dateFormat.format(new Date(docDate));
                    // Ascending order: currentDay stays null, so when the date changes the
                    // previous day's summary is appended as its own row before the new separator.
                    // Each day total therefore follows that day's entries.
                    if (showDayTotal && !date.equals(currentDate) && !cursor.isFirst() && owner.isAscendingListOrder()) {
                        flushDaySummary(dayIncoming, dayExpenses, id, currentDay);
                    }
                    if (showDayDelimiter && !date.equals(currentDate)) {
                        // first event of the day
                        JournalRow r = new JournalRow(2000000000L + id, date);
                        rows.add(r);
                    }

                    // Descending order: the finished day's text goes into its reserved row, and a
                    // new empty row is reserved right after the new day's separator, so each day
                    // total sits above its entries. Example: e1 and e2 on one day, then e3 on an
                    // earlier day, give total, separator, day row, e1, e2, separator, day row, e3.
                    // The first day row is filled when e3 is read, the second at the last row, and
                    // the top total after the loop.
                    if (showDayTotal && !date.equals(currentDate) && !owner.isAscendingListOrder()) {
                        if (!cursor.isFirst()) {
                            flushDaySummary(dayIncoming, dayExpenses, id, currentDay);
                        }
                        currentDay = new JournalRow(2000000000L + id, null, null, null, 0, null); // reserve position for current day
                        rows.add(currentDay);
                    }

                    // Each entry is added to both the running day totals and the grand totals.
                    if (showDayTotal) {
                        addCurrencyTotals(cursor, dayIncoming, dayExpenses, tableName);
                        addCurrencyTotals(cursor, totalIncoming, totalExpenses, tableName);
                    }

                    JournalRow r = new JournalRow(id, owner.getTitle(cursor), date,
                            owner.getSubtitle(cursor), iconRes, tableName);
                    rows.add(r);

                    // The last entry closes its day here, since no later date change will trigger
                    // the flush.
                    if (showDayTotal && cursor.isLast()) {
                        flushDaySummary(dayIncoming, dayExpenses, id, currentDay);
                    }
                    if (!date.equals(currentDate)) currentDate = date;
                }
                // In ascending order currentTotal is null, so the grand total is appended as the
                // final row with id 2100000000.
                if (showDayTotal) {
                    flushDaySummary(totalIncoming, totalExpenses, 0, currentTotal);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one cursor row to the given maps according to its table. Transactions and loans go by
     * their direction code, transfers and purchases go only to expenses, and exchanges go to both
     * sides. For transactions, transfers and exchanges, a positive tax amount is added to expenses
     * under EXPENDITURE in the tax currency. Rows from other tables add nothing.
     */
    private void addCurrencyTotals(Cursor cursor,
                                   HashMap<String, HashMap<String, BigDecimal>> incoming,
                                   HashMap<String, HashMap<String, BigDecimal>> expenses,
                                   String tableName) {
        // update currency totals per document type and currency
        String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));
        String amount = cursor.getString(cursor.getColumnIndex("amount"));
        String taxCurrencyName = cursor.getString(cursor.getColumnIndex("tax_currency_name"));
        String taxAmount = cursor.getString(cursor.getColumnIndex("tax_amount"));
        if ("cash_transaction".equals(tableName)) {
            String direction = cursor.getString(cursor.getColumnIndex("direction"));
            // The row's own direction code is the map key; isIncomingCode only picks the side.
            if (DocumentType.isIncomingCode(direction)) {
                accumulateTotal(incoming, direction, currencyName, BaseJournalFragment.parseAmountOrZero(amount));
            } else {
                accumulateTotal(expenses, direction, currencyName, BaseJournalFragment.parseAmountOrZero(amount));
            }
            BigDecimal taxAmountbd = BaseJournalFragment.parseAmountOrZero(taxAmount);
            if (taxAmountbd.compareTo(BigDecimal.ZERO) > 0) {
                accumulateTotal(expenses, DocumentType.EXPENDITURE.getCode(), taxCurrencyName, taxAmountbd);

            }
        } else if ("cash_transfer".equals(tableName)) {
            accumulateTotal(expenses, DocumentType.TRANSFER_FROM.getCode(), currencyName, BaseJournalFragment.parseAmountOrZero(amount));
            BigDecimal taxAmountbd = BaseJournalFragment.parseAmountOrZero(taxAmount);
            if (taxAmountbd.compareTo(BigDecimal.ZERO) > 0) {
                accumulateTotal(expenses, DocumentType.EXPENDITURE.getCode(), taxCurrencyName, taxAmountbd);
            }
        } else if ("cash_exchange".equals(tableName)) {
            // Example: exchanging 100 USD for 90 EUR adds 100 USD under EXCHANGE_FROM in expenses
            // and 90 EUR under EXCHANGE_TO in incoming.
            accumulateTotal(expenses, DocumentType.EXCHANGE_FROM.getCode(), currencyName, BaseJournalFragment.parseAmountOrZero(amount));
            accumulateTotal(incoming, DocumentType.EXCHANGE_TO.getCode(), cursor.getString(cursor.getColumnIndex("currency_to_name")),
                    BaseJournalFragment.parseAmountOrZero(cursor.getString(cursor.getColumnIndex("amount_to"))));
            BigDecimal taxAmountbd = BaseJournalFragment.parseAmountOrZero(taxAmount);
            if (taxAmountbd.compareTo(BigDecimal.ZERO) > 0) {
                accumulateTotal(expenses, DocumentType.EXPENDITURE.getCode(), taxCurrencyName, taxAmountbd);
            }
        } else if ("loan".equals(tableName)) {
            String direction = cursor.getString(cursor.getColumnIndex("direction"));
            if (DocumentType.isIncomingCode(direction)) {
                accumulateTotal(incoming, direction, currencyName, BaseJournalFragment.parseAmountOrZero(amount));
            } else {
                accumulateTotal(expenses, direction, currencyName, BaseJournalFragment.parseAmountOrZero(amount));
            }
        } else if ("purchase".equals(tableName)) {
            accumulateTotal(expenses, DocumentType.PURCHASE.getCode(), currencyName, BaseJournalFragment.parseAmountOrZero(amount));
        }
    }

    /**
     * Builds text of the form 'Label: amount CUR, amount CUR. Label: ...' with incoming types
     * before expenses; order within each group follows HashMap iteration. i counts written
     * amounts, so '. ' goes before every group except the first. The text goes into currentDay
     * when a row is reserved, otherwise into a new appended row with id 2100000000 + id, and the
     * maps are then cleared. Empty maps still produce a row, with empty text.
     */
    private void flushDaySummary(HashMap<String, HashMap<String, BigDecimal>> dayIncoming, HashMap<String, HashMap<String, BigDecimal>> dayExpenses, long id, JournalRow currentDay) {
        String summary = "";
        int i = 0;
        if (dayIncoming.size() > 0) {
            for (Map.Entry<String, HashMap<String, BigDecimal>> amount : dayIncoming.entrySet()) {

                if (i > 0) summary += ". ";
                // Every key must be a code that fromCode recognises, since its label resource is
                // read straight from the result.
                summary += owner.getString(DocumentType.fromCode(amount.getKey()).getLabelResId());
                boolean first = true;
                for (Map.Entry<String, BigDecimal> currencyEntry : amount.getValue().entrySet()) {
                    if (first) {
                        summary += ": ";
                        first = false;
                    } else {
                        summary += ", ";
                    }
                    summary += BaseJournalFragment.formatBigDecimal(currencyEntry.getValue()) + " " + currencyEntry.getKey();
                    i++;
                }
            }
        }
        if (dayExpenses.size() > 0) {
            for (Map.Entry<String, HashMap<String, BigDecimal>> amount : dayExpenses.entrySet()) {

                if (i > 0) summary += ". ";
                summary += owner.getString(DocumentType.fromCode(amount.getKey()).getLabelResId());

                boolean first = true;
                for (Map.Entry<String, BigDecimal> currencyEntry : amount.getValue().entrySet()) {
                    if (first) {
                        summary += ": ";
                        first = false;
                    } else {
                        summary += ", ";
                    }
                    summary += BaseJournalFragment.formatBigDecimal(currencyEntry.getValue()) + " " + currencyEntry.getKey();
                    i++;
                }
            }
        }
        if (currentDay == null) {
            JournalRow r = new JournalRow(2100000000L + id, null, null, summary, 0, null);
            rows.add(r);
        } else {
            currentDay.amountText = summary;
        }
        dayIncoming.clear();
        dayExpenses.clear();
    }

    /**
     * Gets or creates the map for the type code. The first amount for a currency is stored as
     * given, and later ones are added with exact BigDecimal addition. Callers pass document type
     * codes as direction.
     */
    private void accumulateTotal(HashMap<String, HashMap<String, BigDecimal>> totals, String direction, String currencyName, BigDecimal amount) {
        HashMap<String, BigDecimal> documentTypeTotals = totals.get(direction);
        if (documentTypeTotals == null) {
            documentTypeTotals = new HashMap<>();
            totals.put(direction, documentTypeTotals);
        }

        BigDecimal currencyTotal = documentTypeTotals.get(currencyName);
        if (currencyTotal == null) {
            documentTypeTotals.put(currencyName, amount);
        } else {
            documentTypeTotals.put(currencyName, currencyTotal.add(amount));
        }
    }

    /**
     * Does nothing unless the owner is attached and running, which leaves the old adapter in
     * place. Otherwise each call replaces the adapter with a new one.
     */
    public void populate(boolean animate) {
        if (owner != null && owner.isAttachedAndRunning()) {
            journalAdapter = new ListRowAdapter(owner, R.layout.journal_list_item, rows, rowDragStarter, trashDragListener);
            journalAdapter.setAnimate(animate);
            listView.setAdapter(journalAdapter);
        }
    }

    /**
     * Called when a drag starts; clearing trashHidden re-arms endDrag for this drag.
     */
    private void showTrashBin() {
        if (owner.isAnimationEnabled()) {
            Animation overridePendingTransitionAnimation = AnimationUtils.loadAnimation(owner.getActivity(), android.R.anim.fade_in);
            trashBin.setAnimation(overridePendingTransitionAnimation);
        }
        trashBin.setVisibility(View.VISIBLE);
        trashHidden = false;
    }

    /**
     * Restores the dragged row, which RowDragStarter made invisible, and hides the bin. The check
     * is repeated under the lock so only the first of several calls does this.
     */
    private void endDrag(View v) {
        if (!trashHidden) {
            synchronized (this) {
                if (!trashHidden) {
                    trashHidden = true;
                    hideTrashBin();
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void hideTrashBin() {
        if (owner.isAnimationEnabled()) {
            Animation overridePendingTransitionAnimation = AnimationUtils.loadAnimation(owner.getActivity(), android.R.anim.fade_out);
            trashBin.setAnimation(overridePendingTransitionAnimation);
        }
        trashBin.setVisibility(View.GONE);
    }

    private int getTrashBinIcon() {
        if (trashMode) {
        }
        return R.drawable.trash_bin;
    }

    private int getTrashHoverIcon() {
        // While hovering, the bin shows trash_back in trash mode, where a drop restores, and
        // trash_bin_active otherwise.
        return trashMode ? R.drawable.trash_back : R.drawable.trash_bin_active;
    }

    /**
     * Only flips the flag; reload and populate must follow for the list to switch between live and
     * deleted entries.
     */
    public void toggleTrashMode() {
        trashMode = !trashMode;
    }

    public boolean isTrashMode() {
        return trashMode;
    }

    /**
     * In trash mode the flag is cleared (restore); otherwise it is set, but only if unpostEntry
     * accepts the entry. Document tables also clear sms_id. The transaction is always marked
     * successful, even when nothing was updated, and the list is then reloaded.
     */
    public void setDeletable(long id, String tableName) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        if (trashMode || owner.unpostEntry(id, tableName)) {
            StringBuilder sql = new StringBuilder();
            // Table names cannot be bound as parameters, so tableName is appended to the text. The
            // three placeholders are bound below in order: deletable, modified, id.
            sql.append("UPDATE ").append(tableName).append(" SET ").append("deletable").append(" =?, ")
                    .append("modified").append(" =? ");
            if ("loan".equals(tableName) ||
                    "purchase".equals(tableName) ||
                    "cash_transaction".equals(tableName) ||
                    "cash_transfer".equals(tableName) ||
                    "cash_exchange".equals(tableName)) {

                sql.append(", ").append("sms_id").append(" = '' ");
            }
            sql.append(" WHERE ").append("id").append(" = ? ");
            SQLiteStatement s = db.compileStatement(sql.toString());
            // Writes 0 to restore the entry in trash mode and 1 to mark it deleted otherwise.
            s.bindLong(1, trashMode ? 0 : 1);
            s.bindLong(2, BaseBudgetFragment.currentTimeMillis());
            s.bindLong(3, id);
            s.execute();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        // Rebuilds rows from the database and shows them with row animation.
        reload();
        populate(true);
    }

    /**
     * Only events on the trash bin view change anything. Returning true for every event, including
     * DRAG_STARTED, keeps the view receiving the rest of the drag.
     */
    public class TrashDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent e) {
            switch (e.getAction()) {
                // The normal icon is shown at drag start and on exit, and the hover icon while the
                // drag is over the bin.
                case DragEvent.ACTION_DRAG_STARTED:
                    if (v.getId() == R.id.trash_bin) { // this is to setup trash bin image
                        trashBin.setImageResource(getTrashBinIcon());
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (v.getId() == R.id.trash_bin) {
                        trashBin.setImageResource(getTrashHoverIcon());
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (v.getId() == R.id.trash_bin) {
                        trashBin.setImageResource(getTrashBinIcon());
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // The local state is the row view that RowDragStarter passed to startDrag; its
                    // tag is that row's ListRowTag.
                    View view = (View) e.getLocalState();
                    ListRowTag tag = (ListRowTag) view.getTag();
                    if (v.getId() == R.id.trash_bin) {
                        setDeletable(tag.id, tag.tableName);
                        endDrag((View) e.getLocalState());
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Also reached when the drop landed elsewhere, so the row reappears and the
                    // bin hides either way.
                    if (v.getId() == R.id.trash_bin) {
                        endDrag((View) e.getLocalState());
                    }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Starts a drag on the first move of a touch, on a view nested two levels inside its row as
     * getParent().getParent() expects. Every touch event is consumed.
     */
    public final class RowDragStarter implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // The clip is empty; the drop handler works from the row view passed as local
                    // state.
                    ClipData data = ClipData.newPlainText("", "");
                    View vv = (View) v.getParent().getParent(); // row, not tag here
                    vv.startDrag(data, new View.DragShadowBuilder(vv), vv, 0);
                    // The row stays hidden while its drag shadow moves and becomes visible again
                    // in endDrag.
                    vv.setVisibility(View.INVISIBLE);
                    showTrashBin();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
