/*
 * Collects rows changed since each table's last recorded sync from the app's SQLite database,
 * turns them into JSON and hands them to syncManager.sendData, either table by table or as one
 * combined change set. QueryBuilder writes each table's SELECT, joining referenced tables so their
 * uuid travels beside the local id, and buildQuery picks the joins for each table name.
 * queryToJson runs that SQL, folds child rows into their parent record or orders parents before
 * children, and sendTableInBatches splits large results into messages of at most maxEntitiesToSend
 * rows. Setup and full sync finish by posting delayed marker messages, and the onSync callbacks
 * continue the exchange in response. Last-sync times are read from and written to the sync table,
 * keyed by device_id and entity_id.
 */
package com.beldetec.budget.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base that overrides callbacks of SyncDataReceiver and sends through the inherited
 * syncManager, using the inherited deviceId to select sync rows.
 */
public abstract class SyncWorker extends SyncDataReceiver {

    /**
     * Counts messages sent by sendTableInBatches; runFullSync sets it back to 0 at its start, and
     * the batch path wraps it to 0 once it reaches 10.
     */
    private int batchCount = 0;

    /**
     * Largest number of rows sent in one message; onZipError lowers it and stores it in
     * MAX_ENTITY_NUMBER_TO_SEND, which the sync screen reads back.
     */
    protected int maxEntitiesToSend = 20;

    /**
     * Cached change data; while it is null, buildChangeSet gives null for a change set that holds
     * one table only.
     */
    protected String cachedData = null;

    /**
     * The seven tables named here are ordered by "a.folder desc, a.id" in QueryBuilder, so rows
     * with a higher folder value come ahead of the others, by id within each group.
     */
    private boolean isDictionaryTable(String table) {
        return "account".equals(table) ||
                "goods".equals(table) ||
                "life_event".equals(table) ||
                "currency".equals(table) ||
                "task_type".equals(table) ||
                "category".equals(table) ||
                "party".equals(table);
    }

    /**
     * Builds one SELECT over a table aliased "a". Each join method adds one LEFT JOIN under its
     * own fixed alias, selects a column of the joined row under a new name and returns this so
     * calls can chain; toSql assembles the parts. Because the aliases are fixed, calling the same
     * join method twice on one builder would repeat its alias in the SQL.
     */
    public class QueryBuilder {
        private final String tableName;
        private final StringBuilder selectClause = new StringBuilder("SELECT a.* ");
        private final StringBuilder joinClause = new StringBuilder();
        /**
         * Stays null until a condition is added; toSql then writes no WHERE at all.
         */
        private String whereClause;
        private final String orderClause;

        /**
         * Example: ("account", 5000, null) gives the condition "a.modified >= '5000' " and the
         * order "a.folder desc, a.id", while ("loan", 5000, null) gives the same condition ordered
         * by "a.id" alone.
         */
        public QueryBuilder(String tableName, long timestamp, String without) {
            this.tableName = tableName;
            // configuration_data and sync get no modified filter, so every one of their rows
            // passes unless another condition is added.
            if (!"configuration_data".equals(tableName) && !"sync".equals(tableName))
                this.whereClause = "a.modified >= '" + timestamp + "' ";
            // The extra condition goes through addCondition, so it is ANDed to the modified filter
            // when there is one and stands alone otherwise, as for sync.
            if (without != null) addCondition(without);
            if (isDictionaryTable(tableName)) {
                this.orderClause = "a.folder desc, a.id";
            } else {
                this.orderClause = "a.id";
            }
        }

        /**
         * Joins conditions with AND in call order; e.g. the modified filter followed by
         * filterSkipSync yields "a.modified >= '5'  AND  (a.skip_sync IS NULL OR a.skip_sync !=
         * '1' ) ".
         */
        private void addCondition(String condition) {
            if (whereClause == null) {
                whereClause = condition;
            } else {
                whereClause = whereClause + " AND " + condition;
            }
        }

        public QueryBuilder filterSkipSync() {
            addCondition(skipSyncClause("a"));
            return this;
        }

        /**
         * A row passes when its skip_sync is NULL or holds any value other than '1'.
         */
        private String skipSyncClause(String table) {
            return " (" + table + ".skip_sync IS NULL OR " + table + ".skip_sync != '1' ) ";
        }

        /**
         * The skip_sync test on b sits in WHERE, not in the ON clause. A row with no currency
         * still passes, because b.skip_sync is NULL, but a row whose currency has skip_sync '1' is
         * dropped from the result entirely. The other join methods that call addCondition behave
         * the same way.
         */
        public QueryBuilder joinCurrency() {
            selectClause.append(",b.").append("uuid").append(" AS ").append("currency_uuid");
            addCondition(skipSyncClause("b"));
            joinClause.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.")
                    .append("id");
            return this;
        }

        /**
         * Adds no skip_sync condition, so a category flagged with skip_sync never removes the row
         * that references it; joinTaxCategory does the same.
         */
        public QueryBuilder joinCategory() {
            selectClause.append(",c.").append("uuid").append(" AS ").append("category_uuid");
            joinClause.append(" LEFT JOIN ").append("category").append(" c ON a.").append("category_id").append(" = c.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinParty() {
            selectClause.append(",d.").append("uuid").append(" AS ").append("party_uuid");
            addCondition(skipSyncClause("d"));
            joinClause.append(" LEFT JOIN ").append("party").append(" d ON a.").append("party_id").append(" = d.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinLifeEvent() {
            selectClause.append(",e.").append("uuid").append(" AS ").append("event_uuid");
            addCondition(skipSyncClause("e"));
            joinClause.append(" LEFT JOIN ").append("life_event").append(" e ON a.").append("life_event_id").append(" = e.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinAccount() {
            selectClause.append(",f.").append("uuid").append(" AS ").append("account_uuid");
            addCondition(skipSyncClause("f"));
            joinClause.append(" LEFT JOIN ").append("account").append(" f ON a.").append("account_id").append(" = f.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinTaxCategory() {
            selectClause.append(",h.").append("uuid").append(" AS ").append("tax_category_uuid");
            joinClause.append(" LEFT JOIN ").append("category").append(" h ON a.").append("tax_category_id").append(" = h.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinTaxCurrency() {
            selectClause.append(",g.").append("uuid").append(" AS ").append("tax_currency_uuid");
            addCondition(skipSyncClause("g"));
            joinClause.append(" LEFT JOIN ").append("currency").append(" g ON a.").append("tax_currency_id").append(" = g.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinBorrower() {
            selectClause.append(",i.").append("uuid").append(" AS ").append("borrower_uuid");
            addCondition(skipSyncClause("i"));
            joinClause.append(" LEFT JOIN ").append("party").append(" i ON a.").append("borrower_id").append(" = i.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinAccountTo() {
            selectClause.append(",j.").append("uuid").append(" AS ").append("account_to_uuid");
            addCondition(skipSyncClause("j"));
            joinClause.append(" LEFT JOIN ").append("account").append(" j ON a.").append("account_to_id").append(" = j.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinCurrencyTo() {
            selectClause.append(",k.").append("uuid").append(" AS ").append("currency_to_uuid");
            addCondition(skipSyncClause("k"));
            joinClause.append(" LEFT JOIN ").append("currency").append(" k ON a.").append("currency_to_id").append(" = k.")
                    .append("id");
            return this;
        }

        /**
         * Produces one result row per budget row (or a single row with null row columns when there
         * are none). The aliases row_amount, category_id and category_uuid are exactly the names
         * getRowFields lists for budget, so queryToJson moves them into the nested row objects.
         */
        public QueryBuilder joinBudgetRows() {
            selectClause.append(",l.").append("amount").append(" AS ").append("row_amount");
            selectClause.append(",l.").append("category_id").append(" AS ").append("category_id");
            joinClause.append(" LEFT JOIN ").append("budget_rows").append(" l ON a.").append("id").append(" = l.")
                    .append("ancestor_id");
            selectClause.append(",la.").append("uuid").append(" AS ").append("category_uuid");
            joinClause.append(" LEFT JOIN ").append("category").append(" la ON l.").append("category_id").append(" = la.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinStore() {
            selectClause.append(",m.").append("uuid").append(" AS ").append("store_uuid");
            addCondition(skipSyncClause("m"));
            joinClause.append(" LEFT JOIN ").append("party").append(" m ON a.").append("store_id").append(" = m.")
                    .append("id");
            return this;
        }

        /**
         * Same pattern for purchases: goods_id, qty, price, doc_sum and goods_uuid match
         * getRowFields("purchase") and end up in each record's "rows" array.
         */
        public QueryBuilder joinPurchaseRows() {
            selectClause.append(",n.").append("goods_id").append(" AS ").append("goods_id");
            selectClause.append(",n.").append("qty").append(" AS ").append("qty");
            selectClause.append(",n.").append("price").append(" AS ").append("price");
            selectClause.append(",n.").append("doc_sum").append(" AS ").append("doc_sum");
            joinClause.append(" LEFT JOIN ").append("purchase_rows").append(" n ON a.").append("id").append(" = n.")
                    .append("ancestor_id");
            selectClause.append(",na.").append("uuid").append(" AS ").append("goods_uuid");
            joinClause.append(" LEFT JOIN ").append("goods").append(" na ON n.").append("goods_id").append(" = na.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinTaskType() {
            selectClause.append(",o.").append("uuid").append(" AS ").append("type_uuid");
            addCondition(skipSyncClause("o"));
            joinClause.append(" LEFT JOIN ").append("task_type").append(" o ON a.").append("type_id").append(" = o.")
                    .append("id");
            return this;
        }

        /**
         * Same pattern for tasks; the row's status is renamed row_status, the name
         * getRowFields("task") expects, so it goes into the nested row and not into the task
         * itself.
         */
        public QueryBuilder joinTaskRows() {
            selectClause.append(",p.").append("goods_id").append(" AS ").append("goods_id");
            selectClause.append(",p.").append("qty").append(" AS ").append("qty");
            selectClause.append(",p.").append("price").append(" AS ").append("price");
            selectClause.append(",p.").append("doc_sum").append(" AS ").append("doc_sum");
            selectClause.append(",p.").append("status").append(" AS ").append("row_status");
            joinClause.append(" LEFT JOIN ").append("task_rows").append(" p ON a.").append("id").append(" = p.")
                    .append("ancestor_id");
            selectClause.append(",pa.").append("uuid").append(" AS ").append("goods_uuid");
            joinClause.append(" LEFT JOIN ").append("goods").append(" pa ON p.").append("goods_id").append(" = pa.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinGoods() {
            selectClause.append(",r.").append("uuid").append(" AS ").append("goods_uuid");
            addCondition(skipSyncClause("r"));
            joinClause.append(" LEFT JOIN ").append("goods").append(" r ON a.").append("goods_id").append(" = r.")
                    .append("id");
            return this;
        }

        public QueryBuilder joinPurse() {
            selectClause.append(",s.").append("uuid").append(" AS ").append("purse_uuid");
            addCondition(skipSyncClause("s"));
            joinClause.append(" LEFT JOIN ").append("account").append(" s ON a.").append("purse_id").append(" = s.")
                    .append("id");
            return this;
        }


        /**
         * Example: new QueryBuilder("goods", 5, null).joinCategory().filterSkipSync() gives
         * "SELECT a.* ,c.uuid AS category_uuid FROM goods a  LEFT JOIN category c ON a.category_id
         * = c.id WHERE a.modified >= '5'  AND  (a.skip_sync IS NULL OR a.skip_sync != '1' )  ORDER
         * BY a.folder desc, a.id".
         */
        public String toSql() {
            return selectClause.toString() + " FROM " + tableName + " a " + joinClause.toString()
                    + ((whereClause == null) ? "" : (" WHERE " + whereClause)) + " ORDER BY " + orderClause;
        }
    }

    @Override
    public void onZipError() {
        // Lowers the limit by one per error and stops at 5; starting from 20 it takes 15 errors to
        // reach that floor. The value is stored as a string.
        if (maxEntitiesToSend > 5) maxEntitiesToSend--;
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("MAX_ENTITY_NUMBER_TO_SEND",
                String.valueOf(maxEntitiesToSend)).apply();
    }


    /**
     * Runs the query on the readable database and turns each cursor row into a JSONObject of
     * column name to string value. When rowFields is given, those columns go into a nested row
     * object, and cursor rows that share an id merge into one record with a "rows" array. When
     * sortWithParent is set, records are then reordered so a parent comes before its children.
     */
    private JSONArray queryToJson(String tableName, String query, boolean sortWithParent, ArrayList<String> rowFields) throws JSONException {
        JSONArray result = new JSONArray();
        SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
        Cursor c = database.rawQuery(query, new String[]{});

        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    JSONObject item = new JSONObject();
                    JSONObject row = null;
                    if (rowFields != null) { row = new JSONObject(); }

                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // The list is wrapped in commas and the name is too, so only whole column
                        // names match: "folder" is skipped but "folder_name" would not be.
                        // currency_rate_history keeps all of these columns, including modified.
                        if (c.getColumnName(i) == null ||
                                (!"currency_rate_history".equals(tableName) &&
                                        ",modified,sub_items_qty,ancestor_id,folder,contact_uid,"
                                                .contains("," + c.getColumnName(i) + ","))) continue;
                        // Null values are left out, so the receiver sees a missing key rather than
                        // a null.
                        if (c.getString(i) == null) continue;
                        if (rowFields != null && rowFields.contains(c.getColumnName(i))) {
                            row.put(c.getColumnName(i), c.getString(i));
                        } else {
                            item.put(c.getColumnName(i), c.getString(i));
                        }
                    }
                    // Finds the parent by "id" anywhere in the result, not only the previous
                    // record. Example: budget id 7 with two budget_rows gives two cursor rows,
                    // which become one record whose "rows" holds two objects. A budget with no
                    // rows yields one cursor row whose row columns are all null and skipped, so it
                    // gets "rows":[{}].
                    if (row != null) {
                        JSONObject parentItem = null;
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject candidate = result.getJSONObject(i);
                            // getLong("id") throws JSONException if a record has no id column. The
                            // query selects a.*, so the table's own id is present.
                            if (candidate.getLong("id") == item.getLong("id")) {
                                parentItem = candidate;
                                break;
                            }
                        }
                        if (parentItem == null) {
                            result.put(item);
                            JSONArray rows = new JSONArray();
                            rows.put(row);
                            item.put("rows", rows);
                        } else {
                            JSONArray rows = parentItem.getJSONArray("rows");
                            rows.put(row);
                        }
                    } else {
                        result.put(item);
                    }
                }
            }
            c.close();
        }
        // Each pass moves every record whose parent_id is missing, 0 or already moved; moved slots
        // are set to null, and passes repeat until one moves nothing. Example: A(id 1, parent 2)
        // and B(id 2, parent 0): the first pass moves B, the second moves A, and the third moves
        // nothing, giving [B, A].
        JSONArray sortedResult = result;
        if (sortWithParent && result.length() > 0) {
            sortedResult = new JSONArray();
            boolean loop = true;
            while (loop) {
                loop = false;
                for (int i = 0; i < result.length(); i++) {
                    // Slots already moved in an earlier pass hold null and are passed over.
                    if (result.isNull(i)) continue;
                    JSONObject item = result.getJSONObject(i);
                    if (!item.has("parent_id") || item.getLong("parent_id") == 0
                            || containsId(sortedResult, item.getLong("parent_id"))) {
                        sortedResult.put(item);
                        result.put(i, null);
                        loop = true;
                    }
                }
            }
            // Records whose parent never showed up (e.g. the parent was not changed since the
            // timestamp, or ids form a cycle) are appended in their original order, so no record
            // is dropped.
            for (int i = 0; i < result.length(); i++) {
                if (result.isNull(i)) continue;
                sortedResult.put(result.getJSONObject(i));
            }
        }
        return sortedResult;
    }

    /**
     * Linear scan over every element; records without an "id" key never match.
     */
    private boolean containsId(JSONArray array, long itemId) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.has("id") && item.getLong("id") == itemId) return true;
        }
        return false;
    }

    /**
     * Tables sent this way never carry a row_table key.
     */
    private void sendTable(long timestamp, String tableName, int resourceId, JSONArray data) {
        sendTableInBatches(timestamp, tableName, resourceId, data, null);
    }

    /**
     * Logs the table, then sends nothing when data is empty and only updates the status. Data of
     * up to maxEntitiesToSend rows goes in one message. Larger data goes in consecutive batches
     * built on the same items object, so each new "data" replaces the previous batch. Example: 45
     * rows with a limit of 20 are sent as 20, 20 and 5, three sendData calls.
     */
    private void sendTableInBatches(long timestamp, String tableName, int resourceId, JSONArray data, String rowTableName) {
        // SimpleDateFormat uses the device's default locale and time zone, so the trace line shows
        // local time.
        if (MainActivity.isDeveloperTrace()) {
            addLogRow(getString(resourceId) + " " +
                    new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS").format(new Date(timestamp)) + " ");
        } else {
            logResource(resourceId);
        }
        try {
            if (data.length() > 0) {
                JSONObject items = new JSONObject();
                items.put("table", tableName);
                if (rowTableName != null) items.put("row_table", rowTableName);
                // The test is <=, so exactly maxEntitiesToSend rows still go out as one message.
                if (data.length() <= maxEntitiesToSend) {
                    items.put("data", data);
                    if (System.currentTimeMillis() < getReleaseTime()) items.put("timestamp", System.currentTimeMillis());
                    syncManager.sendData(items.toString());
                    batchCount++;
                    setStatus(" (" + data.length() + ") " + getString(R.string.done));
                } else {
                    JSONArray buffer = new JSONArray();
                    for (int i = 0; i < data.length(); i++) {
                        buffer.put(data.getJSONObject(i));
                        // A batch is flushed when the buffer reaches the limit or at the last
                        // element, so the final batch may be smaller.
                        if (buffer.length() >= maxEntitiesToSend || i + 1 == data.length()) {
                            if (System.currentTimeMillis() < getReleaseTime()) items.put("data", buffer);
                            // Only the message holding the last element gets the "timestamp" key;
                            // items is new for each call, so the earlier batches of the same table
                            // carry none.
                            if (i + 1 == data.length()) items.put("timestamp", System.currentTimeMillis());
                            syncManager.sendData(items.toString());
                            batchCount++;
                            if (batchCount >= 10) batchCount = 0;
                            setStatus(" (" + buffer.length() + ") " + getString(R.string.done));
                            // A new buffer and a repeated log line are only needed when more
                            // elements follow; after the final batch the loop ends.
                            if (i + 1 < data.length()) {
                                logResource(resourceId);
                                buffer = new JSONArray();
                            }
                        }
                    }
                }
            } else {
                setStatus(getString(R.string.done));
            }
        } catch (Exception e) {
            setStatusError(getString(R.string.error_occurred) + " - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only rows whose modified is -1 are set to 0; other values stay as they are. The values are
     * bound as parameters, while the table name is built into the SQL and comes from the fixed
     * names in onSyncSetupComplete.
     */
    private void resetModifiedFlags(SQLiteDatabase db, String tableName) {
        SQLiteStatement statement = db.compileStatement("UPDATE " + tableName + " SET modified =? WHERE modified = ? ");
        statement.bindLong(1, 0);
        statement.bindLong(2, -1L);
        statement.execute();
    }

    /**
     * Writes both times equal to timestamp. loadLastSyncTimes later reads last_sync_datetime per
     * entity_id, so this row sets the starting point for that table's next incremental query.
     */
    private void insertSyncRecord(SQLiteDatabase db, long timestamp, String tableName) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("last_sync_datetime", timestamp);
        values.put("last_receive_datetime", timestamp);
        values.put("entity_id", tableName);
        db.insert("sync", null, values);
    }

    @Override
    protected void onSyncSetupComplete() {
        // This timestamp is recorded for the tables handled in the first block below; the
        // remaining tables are recorded with 0.
        long timestamp = SyncWorker.this.currentTimeMillis();
        SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
        // If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back every flag reset and sync row. With no catch here, the exception then leaves the
        // method before anything is sent.
        database.beginTransaction();
        try {
            resetModifiedFlags(database, "currency");
            insertSyncRecord(database, timestamp, "currency");
            resetModifiedFlags(database, "currency_rate_history");
            insertSyncRecord(database, timestamp, "currency_rate_history");
            resetModifiedFlags(database, "category");
            insertSyncRecord(database, timestamp, "category");
            resetModifiedFlags(database, "goods");
            insertSyncRecord(database, timestamp, "goods");
            resetModifiedFlags(database, "party");
            insertSyncRecord(database, timestamp, "party");
            resetModifiedFlags(database, "account");
            insertSyncRecord(database, timestamp, "account");
            resetModifiedFlags(database, "life_event");
            insertSyncRecord(database, timestamp, "life_event");
            resetModifiedFlags(database, "task_type");
            insertSyncRecord(database, timestamp, "task_type");

            // These tables get a last-sync time of 0, so the next runFullSync queries them from 0
            // and not from this setup time.
            resetModifiedFlags(database, "loan");
            insertSyncRecord(database, 0, "loan");
            resetModifiedFlags(database, "purchase");
            insertSyncRecord(database, 0, "purchase");
            resetModifiedFlags(database, "payment_template");
            insertSyncRecord(database, 0, "payment_template");
            resetModifiedFlags(database, "task");
            insertSyncRecord(database, 0, "task");
            resetModifiedFlags(database, "budget");
            insertSyncRecord(database, 0, "budget");
            resetModifiedFlags(database, "cash_transaction");
            insertSyncRecord(database, 0, "cash_transaction");
            resetModifiedFlags(database, "cash_transfer");
            insertSyncRecord(database, 0, "cash_transfer");
            resetModifiedFlags(database, "cash_exchange");
            insertSyncRecord(database, 0, "cash_exchange");
            resetModifiedFlags(database, "sms_templates");
            insertSyncRecord(database, 0, "sms_templates");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // All sends share one try block: a failure skips the later sends, but the separator and
        // the waiting marker below are still posted.
        try {
            sendCurrencies(0);
            sendCurrencyRates(0);
            sendCategories(0);
            sendLifeEvents(0);
            sendGoods(0);
            sendAccounts(0);
            sendParties(0);
            sendTaskTypes(0);
            sendConfiguration();
            sendSyncRecords(deviceId);
        } catch (Exception e) {
            setStatusError(getString(R.string.error_occurred) + " - " + e.getMessage());
            e.printStackTrace();
        }

        addLogSeparator();

        // SYNC_WAITING_RESPONSE goes out 800 ms after the log line, after the data sends above
        // have been handed to syncManager.
        postTableMarker(R.string.sync_waiting_response, "SYNC_WAITING_RESPONSE", 800);
        scrollLogsToBottom();
    }

    /**
     * Sent with parent ordering on, so a record whose parent is also in the result arrives after
     * that parent; the other dictionary senders below do the same.
     */
    private void sendCurrencies(long timestamp) throws JSONException {
        JSONArray items = queryToJson("currency", buildQuery("currency", timestamp, deviceId), true, null);
        sendTable(timestamp, "currency", R.string.sync_currencies, items);
    }

    /**
     * Rates are sent in id order without parent ordering. joinCurrency in buildQuery excludes
     * rates whose currency has skip_sync '1'.
     */
    private void sendCurrencyRates(long timestamp) throws JSONException {
        JSONArray items = queryToJson("currency_rate_history", buildQuery("currency_rate_history", timestamp, deviceId), false, null);
        sendTable(timestamp, "currency_rate_history", R.string.sync_currency_rates, items);
    }

    private void sendCategories(long timestamp) throws JSONException {
        JSONArray items = queryToJson("category", buildQuery("category", timestamp, deviceId), true, null);
        sendTable(timestamp, "category", R.string.sync_categories, items);
    }

    private void sendLifeEvents(long timestamp) throws JSONException {
        JSONArray items = queryToJson("life_event", buildQuery("life_event", timestamp, deviceId), true, null);
        sendTable(timestamp, "life_event", R.string.sync_events, items);
    }

    private void sendGoods(long timestamp) throws JSONException {
        JSONArray items = queryToJson("goods", buildQuery("goods", timestamp, deviceId), true, null);
        sendTable(timestamp, "goods", R.string.sync_goods, items);
    }

    private void sendAccounts(long timestamp) throws JSONException {
        JSONArray items = queryToJson("account", buildQuery("account", timestamp, deviceId), true, null);
        sendTable(timestamp, "account", R.string.sync_accounts, items);
    }

    private void sendParties(long timestamp) throws JSONException {
        JSONArray items = queryToJson("party", buildQuery("party", timestamp, deviceId), true, null);
        sendTable(timestamp, "party", R.string.sync_parties, items);
    }

    private void sendTaskTypes(long timestamp) throws JSONException {
        JSONArray items = queryToJson("task_type", buildQuery("task_type", timestamp, deviceId), true, null);
        sendTable(timestamp, "task_type", R.string.sync_task_types, items);
    }

    /**
     * The parameter shadows the inherited deviceId field. The sync query has no modified filter
     * and selects only this device's rows, so every sync row of the device is sent.
     */
    private void sendSyncRecords(String deviceId) throws JSONException {
        JSONArray items = queryToJson("sync", buildQuery("sync", 0, deviceId), false, null);
        sendTable(0, "sync", R.string.sync_sync_data, items);
    }

    /**
     * The log line appears at once, while the {"table": markerType} message is sent after
     * delayMillis. new Handler() binds to the calling thread's Looper, so the caller must run on a
     * thread that has one, as the UI callbacks do.
     */
    private void postTableMarker(int messageId, String markerType, int delayMillis) {
        logResource(messageId);
        try {
            final JSONObject markerData = new JSONObject();
            markerData.put("table", markerType);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncManager.sendData(markerData.toString());
                }
            }, delayMillis);
        } catch (Exception e) {
            setStatusError(getString(R.string.error_occurred) + " - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds {key_data, value_data, uuid} for one configuration key. queryById is called with
     * String.valueOf of the stored value, so a missing key is looked up as "null". If
     * skipSyncFilter is set and the referenced row has skip_sync 1, the flag is cleared so
     * filterSkipSync queries include that row again.
     */
    private void addKeyReference(JSONArray data, String keyName, HashMap<String, Object> configuration,
                                 String tableName, boolean skipSyncFilter) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("key_data", keyName);
        // org.json removes a key when it is put with a null value, so an absent preference leaves
        // no value_data key in the entry.
        entry.put("value_data", configuration.get(keyName));
        Cursor c = queryById(tableName, String.valueOf(configuration.get(keyName)));
        if (c != null) {
            c.moveToFirst();
            String uuid = c.getString(c.getColumnIndex("uuid"));
            // Blank or null uuids are left out, and the entry is added even when the lookup
            // returned no cursor.
            if (uuid != null && !"".equals(uuid.trim())) entry.put("uuid", uuid);
            if (skipSyncFilter && c.getInt(c.getColumnIndex("skip_sync")) == 1) {
                final SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                db.beginTransaction();
                SQLiteStatement statement = db.compileStatement("UPDATE " + tableName + " SET skip_sync =? WHERE id = ? ");
                statement.bindLong(1, 0);
                statement.bindLong(2, c.getLong(c.getColumnIndex("id")));
                statement.execute();
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            c.close();
        }
        data.put(entry);
    }

    /**
     * Reads every entry of the CONFIGURATION_VALUES preferences and sends six key references as
     * one configuration_data message. It does not go through sendTableInBatches, so
     * maxEntitiesToSend does not apply. The message always carries a timestamp, and the status
     * shows the fixed count 6.
     */
    private void sendConfiguration() {
        logResource(R.string.sync_configuration);
        SharedPreferences configPrefs = getContext().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> configurationValues = (HashMap<String, Object>) configPrefs.getAll();

        try {
            JSONArray data = new JSONArray();
            addKeyReference(data, "currency_id", configurationValues, "currency", true);
            addKeyReference(data, "operational_currency_id", configurationValues, "currency", true);
            addKeyReference(data, "category_id", configurationValues, "category", false);
            addKeyReference(data, "goods_id", configurationValues, "goods", true);
            addKeyReference(data, "tax_category_id", configurationValues, "category", false);
            addKeyReference(data, "default_task_type_id", configurationValues, "task_type", true);

            JSONObject items = new JSONObject();
            items.put("table", "configuration_data");
            items.put("data", data);
            items.put("timestamp", System.currentTimeMillis());
            syncManager.sendData(items.toString());
            setStatus(" (6) " + getString(R.string.done));
        } catch (Exception e) {
            setStatusError(getString(R.string.error_occurred) + " - " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Returns entity_id mapped to last_sync_datetime for one device. String.valueOf turns a null
     * id into the text "null", which is then matched literally. Callers read each table's value
     * with lookupLong.
     */
    private HashMap<String, Long> loadLastSyncTimes(String deviceId) {
        HashMap<String, Long> syncTimestamps = new HashMap<>();
        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // quotes are doubled so the id stays inside the SQL literal
        Cursor c = db.query("sync", null, "device_id = '" + String.valueOf(deviceId).replace("'", "''") + "' ",
                null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // If a device has several rows for one entity_id, the one read last by the
                    // cursor wins in the map.
                    syncTimestamps.put(c.getString(c.getColumnIndex("entity_id")),
                            c.getLong(c.getColumnIndex("last_sync_datetime")));
                }
            }
            c.close();
        }
        return syncTimestamps;
    }

    /**
     * Builds one payload {"device", "data": [ {table, row_table, timestamp, data}, ... ]} covering
     * every synced table, each queried from its own last-sync time, dictionaries with parent
     * ordering and document tables with nested rows. Tables with no matching rows contribute no
     * entry.
     */
    public String buildChangeSet(String deviceId) {
        String result = null;
        HashMap<String, Long> lastSyncTimes = loadLastSyncTimes(deviceId);
        JSONObject payload = new JSONObject();
        JSONArray tableData;
        try {
            // One timestamp is shared by every table entry in this payload.
            long timestamp = System.currentTimeMillis();
            payload.put("device", deviceId);
            tableData = new JSONArray();
            payload.put("data", tableData);

            // The true argument reaches queryToJson as sortWithParent, so these dictionary records
            // are parent-ordered; document tables pass false.
            addTableData(tableData, lastSyncTimes, "currency", null, timestamp, true, deviceId);
            addTableData(tableData, lastSyncTimes, "currency_rate_history", null, timestamp, true, deviceId);
            addTableData(tableData, lastSyncTimes, "category", null, timestamp, true, deviceId);
            addTableData(tableData, lastSyncTimes, "life_event", null, timestamp, true, deviceId);
            addTableData(tableData, lastSyncTimes, "goods", null, timestamp, true, deviceId);
            addTableData(tableData, lastSyncTimes, "account", null, timestamp, true, deviceId);
            addTableData(tableData, lastSyncTimes, "task_type", null, timestamp, true, deviceId);
            addTableData(tableData, lastSyncTimes, "party", null, timestamp, true, deviceId);

            addTableData(tableData, lastSyncTimes, "cash_transaction", null, timestamp, false, deviceId);
            addTableData(tableData, lastSyncTimes, "cash_transfer", null, timestamp, false, deviceId);
            addTableData(tableData, lastSyncTimes, "cash_exchange", null, timestamp, false, deviceId);
            addTableData(tableData, lastSyncTimes, "loan", null, timestamp, false, deviceId);
            addTableData(tableData, lastSyncTimes, "payment_template", null, timestamp, false, deviceId);

            addTableData(tableData, lastSyncTimes, "budget", "budget_rows", timestamp, false, deviceId);
            addTableData(tableData, lastSyncTimes, "purchase", "purchase_rows", timestamp, false, deviceId);
            addTableData(tableData, lastSyncTimes, "task", "task_rows", timestamp, false, deviceId);
            addTableData(tableData, lastSyncTimes, "sms_templates", null, timestamp, false, deviceId);
            // sync is read without a modified filter, so whenever this device has sync rows it
            // contributes one entry; a data length of 1 then means no other table had changes.
            addTableData(tableData, lastSyncTimes, "sync", null, timestamp, false, deviceId);

            // Returns null in that case unless cachedData is set and developer trace is on;
            // otherwise the payload string is returned below.
            if ((tableData.length() == 1) && (cachedData == null || !BaseActivity.isDeveloperTrace())) return result;

        } catch (Exception e) {
            setStatusError(getString(R.string.error_occurred) + " - " + e.getMessage());
            e.printStackTrace();
        }

        return payload.toString();
    }

    /**
     * Queries the table from lookupLong(lastSyncTimes, tableName) and adds an entry only when rows
     * were found. Putting a null rowTableName removes the key, so tables without child rows carry
     * no row_table.
     */
    private void addTableData(JSONArray tableData, HashMap<String, Long> lastSyncTimes, String tableName, String rowTableName,
                              long timestamp, boolean skipSync, String deviceId) throws JSONException {
        JSONArray data = queryToJson(tableName, buildQuery(tableName, lookupLong(lastSyncTimes, tableName), deviceId), skipSync, getRowFields(tableName));
        if (data.length() > 0) {
            JSONObject table = new JSONObject();
            tableData.put(table);
            table.put("table", tableName);
            table.put("row_table", rowTableName);
            // This is the change-set time passed in by buildChangeSet, not the table's last-sync
            // time.
            table.put("timestamp", timestamp);
            table.put("data", data);
        }
    }

    /**
     * These names must match the aliases selected by joinTaskRows, joinBudgetRows and
     * joinPurchaseRows; any column listed here is moved into the nested row. Every other table
     * gets null, which turns nesting off.
     */
    private ArrayList<String> getRowFields(String tableName) {
        ArrayList<String> rowFields = null;
        if ("task".equals(tableName)) {
            rowFields = new ArrayList<>();
            rowFields.add("goods_id");
            rowFields.add("goods_uuid");
            rowFields.add("row_status");
            rowFields.add("qty");
            rowFields.add("price");
            rowFields.add("doc_sum");
        } else if ("budget".equals(tableName)) {
            rowFields = new ArrayList<>();
            rowFields.add("category_id");
            rowFields.add("category_uuid");
            rowFields.add("row_amount");
        } else if ("purchase".equals(tableName)) {
            rowFields = new ArrayList<>();
            rowFields.add("goods_id");
            rowFields.add("goods_uuid");
            rowFields.add("qty");
            rowFields.add("price");
            rowFields.add("doc_sum");
        }
        return rowFields;
    }


    /**
     * Budgets, purchases and tasks are sent with their row table name and without parent ordering,
     * each record carrying its nested "rows".
     */
    private void sendBudgets(long timestamp) throws JSONException {
        JSONArray budgets = queryToJson("budget", buildQuery("budget", timestamp, deviceId), false, getRowFields("budget"));
        sendTableInBatches(timestamp, "budget", R.string.sync_budgets, budgets, "budget_rows");
    }

    private void sendPurchases(long timestamp) throws JSONException {
        JSONArray purchases = queryToJson("purchase", buildQuery("purchase", timestamp, deviceId), false, getRowFields("purchase"));
        sendTableInBatches(timestamp, "purchase", R.string.sync_purchases, purchases, "purchase_rows");
    }

    private void sendTasks(long timestamp) throws JSONException {
        JSONArray tasks = queryToJson("task", buildQuery("task", timestamp, deviceId), false, getRowFields("task"));
        sendTableInBatches(timestamp, "task", R.string.sync_tasks, tasks, "task_rows");
    }

    /**
     * The remaining document tables are sent flat, with no row_table, and still split by
     * maxEntitiesToSend.
     */
    private void sendCashTransactions(long timestamp) throws JSONException {
        JSONArray transactions = queryToJson("cash_transaction", buildQuery("cash_transaction", timestamp, deviceId), false, null);
        sendTableInBatches(timestamp, "cash_transaction", R.string.sync_transactions, transactions, null);
    }

    private void sendSmsTemplates(long timestamp) throws JSONException {
        JSONArray templates = queryToJson("sms_templates", buildQuery("sms_templates", timestamp, deviceId), false, null);
        sendTableInBatches(timestamp, "sms_templates", R.string.sync_sms_templates, templates, null);
    }

    private void sendPaymentTemplates(long timestamp) throws JSONException {
        JSONArray templates = queryToJson("payment_template", buildQuery("payment_template", timestamp, deviceId), false, null);
        sendTableInBatches(timestamp, "payment_template", R.string.sync_payment_templates, templates, null);
    }

    private void sendExchanges(long timestamp) throws JSONException {
        JSONArray exchanges = queryToJson("cash_exchange", buildQuery("cash_exchange", timestamp, deviceId), false, null);
        sendTableInBatches(timestamp, "cash_exchange", R.string.sync_exchanges, exchanges, null);
    }

    private void sendTransfers(long timestamp) throws JSONException {
        JSONArray transfers = queryToJson("cash_transfer", buildQuery("cash_transfer", timestamp, deviceId), false, null);
        sendTableInBatches(timestamp, "cash_transfer", R.string.sync_transfers, transfers, null);
    }

    private void sendLoans(long timestamp) throws JSONException {
        JSONArray loans = queryToJson("loan", buildQuery("loan", timestamp, deviceId), false, null);
        sendTableInBatches(timestamp, "loan", R.string.sync_loans, loans, null);
    }

    /**
     * Picks the joins for each table name; the order of the join calls fixes the order of the
     * extra columns and of the ANDed skip_sync conditions. Dictionary tables except category
     * filter their own rows by skip_sync, while document tables are filtered only through their
     * joined references.
     */
    private String buildQuery(String tableName, long timestamp, String deviceId) {
        QueryBuilder builder;
        if ("currency".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).filterSkipSync();
        } else if ("currency_rate_history".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCurrency();
        } else if ("category".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null);
        } else if ("life_event".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).filterSkipSync();
        } else if ("goods".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCategory().filterSkipSync();
        } else if ("account".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCurrency().filterSkipSync();
        } else if ("task_type".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).filterSkipSync();
        } else if ("party".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).filterSkipSync();
        } else if ("cash_transaction".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCategory().joinCurrency().joinLifeEvent()
                    .joinParty().joinAccount().joinTaxCategory().joinTaxCurrency();
        } else if ("cash_transfer".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCurrency().joinAccount()
                    .joinAccountTo().joinTaxCategory().joinTaxCurrency();
        } else if ("cash_exchange".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCurrency().joinAccount()
                    .joinAccountTo().joinCurrencyTo().joinTaxCategory().joinTaxCurrency();
        } else if ("budget".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCurrency().joinLifeEvent().joinBudgetRows();
        } else if ("loan".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCategory()
                    .joinCurrency().joinBorrower().joinAccount();
        } else if ("payment_template".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCategory().joinCurrency().joinParty()
                    .joinAccount().joinAccountTo().joinCurrencyTo();
        } else if ("purchase".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCurrency().joinLifeEvent()
                    .joinStore().joinAccount().joinPurchaseRows();
        } else if ("sms_templates".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCategory().joinCurrency().joinLifeEvent().joinParty()
                    .joinAccount().joinGoods().joinPurse();
        } else if ("task".equals(tableName)) {
            builder = new QueryBuilder(tableName, timestamp, null).joinCurrency().joinLifeEvent()
                    .joinParty().joinTaskType().joinTaskRows();
        } else if ("sync".equals(tableName)) {
            // quotes are doubled so the id stays inside the SQL literal
            builder = new QueryBuilder(tableName, 0,
                    "a.device_id = '" + String.valueOf(deviceId).replace("'", "''") + "'");
        } else {
            // Callers catch this as a general Exception, so an unknown name shows an error instead
            // of stopping the app.
            throw new RuntimeException("NO QUERY FOR " + tableName);
        }
        return builder.toSql();
    }


    /**
     * Stops with a dialog when not connected. Otherwise it sends every table from its own
     * last-sync time in a fixed order: dictionaries first, then document tables, then the sync
     * rows. resetFlag chooses the closing marker: true, the value used by onSyncWaitingResponse,
     * posts SYNC_RESPONSE_FINISHED; false posts SYNC_WAITING_RESPONSE.
     */
    protected void runFullSync(boolean resetFlag) {
        if (!syncManager.isConnected()) {
            showDialogMessage(getString(R.string.connect_device_first_notification));
            return;
        }
        busy = true;
        // Reset before any table is sent, so the count starts from 0 for each full sync.
        batchCount = 0;
        HashMap<String, Long> lastSyncTimes = loadLastSyncTimes(deviceId);
        if (MainActivity.isDeveloperTrace())
            addLogRow("Have found " + lastSyncTimes.size() + " entity for " + deviceId);
        addLogSeparator();
        scrollLogsToBottom();

        // One try block for all tables: a failure skips every later table, but the closing marker
        // below is still posted.
        try {
            sendCurrencies(lookupLong(lastSyncTimes, "currency"));
            sendCurrencyRates(lookupLong(lastSyncTimes, "currency_rate_history"));
            sendCategories(lookupLong(lastSyncTimes, "category"));
            sendLifeEvents(lookupLong(lastSyncTimes, "life_event"));
            sendGoods(lookupLong(lastSyncTimes, "goods"));
            sendAccounts(lookupLong(lastSyncTimes, "account"));
            sendTaskTypes(lookupLong(lastSyncTimes, "task_type"));
            sendParties(lookupLong(lastSyncTimes, "party"));
            sendCashTransactions(lookupLong(lastSyncTimes, "cash_transaction"));
            sendTransfers(lookupLong(lastSyncTimes, "cash_transfer"));
            sendExchanges(lookupLong(lastSyncTimes, "cash_exchange"));
            sendLoans(lookupLong(lastSyncTimes, "loan"));
            sendPaymentTemplates(lookupLong(lastSyncTimes, "payment_template"));
            sendBudgets(lookupLong(lastSyncTimes, "budget"));
            sendPurchases(lookupLong(lastSyncTimes, "purchase"));
            sendTasks(lookupLong(lastSyncTimes, "task"));
            sendSmsTemplates(lookupLong(lastSyncTimes, "sms_templates"));
            sendSyncRecords(deviceId);

        } catch (Exception e) {
            setStatusError(getString(R.string.error_occurred) + " - " + e.getMessage());
            e.printStackTrace();
        }
        scrollLogsToBottom();

        // The order of separator and marker log line differs between the two branches, so the
        // marker's log line appears before the separator in one case and after it in the other.
        if (resetFlag) {
            postTableMarker(R.string.sync_response_finished, "SYNC_RESPONSE_FINISHED", 800);
            addLogSeparator();
        } else {
            addLogSeparator();
            postTableMarker(R.string.sync_waiting_response, "SYNC_WAITING_RESPONSE", 800);
        }

        scrollLogsToBottom();
    }

    protected void addLogSeparator() {
        addLogRow(".............................................");
    }

    @Override
    protected void onSyncResponseFinished() {
        // Waits 800 ms, sends this device's sync rows again, then posts SYNC_FINISHED 200 ms
        // later, about 1000 ms after this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addLogSeparator();
                try {
                    sendSyncRecords(deviceId);
                } catch (Exception e) {
                    setStatusError(getString(R.string.error_occurred) + " - " + e.getMessage());
                    e.printStackTrace();
                }
                postTableMarker(R.string.sync_finished, "SYNC_FINISHED", 200);
                scrollLogsToBottom();
            }
        }, 800);
    }

    @Override
    protected void onSyncWaitingResponse() {
        // Answers the other side's waiting marker with a full sync using resetFlag true, so this
        // side ends with SYNC_RESPONSE_FINISHED and not another SYNC_WAITING_RESPONSE.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runFullSync(true);
            }
        }, 800);
    }

}
