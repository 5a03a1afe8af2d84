/*
 * Applies sync payloads to local storage: each payload is JSON text whose "table" field picks a
 * handler. Most entity tables go through receiveEntities, which turns each record into
 * ContentValues with applyRecord, maps uuid references to local ids, updates or inserts the row
 * and its child rows in one transaction, and then posts or unposts documents through cached edit
 * fragments. Configuration rows go to shared preferences instead, and per-table sync timestamps go
 * to the sync tables. onPayloadText sets busy for every payload, and only the two finishing
 * markers clear it again; subclasses supply the reactions to the marker messages.
 */
package com.beldetec.budget.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.document.BudgetFragment;
import com.beldetec.budget.document.DocumentEditFragment;
import com.beldetec.budget.document.ExchangeDocumentFragment;
import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;
import com.beldetec.budget.document.PaymentTemplateFragment;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TaskFragment;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.organizer.OrganizerFragment;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncDataReceiver extends SyncBaseFragment {

    /**
     * One edit fragment per postable table. Each is created on the first record of that table and
     * reused for every later record this receiver handles, so setup and home-screen invalidation
     * happen once per table.
     */
    private final HashMap<String, DocumentEditFragment> handlersByTable = new HashMap<>();

    /**
     * Resolves a configuration reference through queryRow and copies the row's id and name into
     * the editor under the given keys. When no row matches, nothing is written, so any earlier
     * preference values under those keys stay as they were.
     */
    private void storeLookupIds(SharedPreferences.Editor editor, String table, String uuid, String value, String idKey, String nameKey) {
        Cursor c = queryRow(table, uuid, value);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                editor.putLong(idKey, c.getLong(c.getColumnIndex("id")));
                editor.putString(nameKey, c.getString(c.getColumnIndex("name")));
            }
            c.close();
        }
    }

    private void receiveConfiguration(JSONObject obj) {
        // Falls back to the stored context field when the fragment is detached, so configuration
        // can still be received then.
        Context context = this.getContext() != null ? this.getContext() : this.context;
        SharedPreferences prefs = context.getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is only staged here; it and all the rows are written together by apply below,
        // so an exception on any row drops every edit from this payload, this flag included.
        editor.putBoolean("INITIAL_SETUP", true);
        logResource(R.string.receiving_configuration);
        try {
            JSONArray data = obj.getJSONArray("data");
            for (int i=0; i<data.length(); i++) {
                JSONObject row = data.getJSONObject(i);

                String uuid = null;
                if (row.has("uuid")) uuid = row.getString("uuid");

                // Read with get and String.valueOf so numeric and text values both become a
                // string; it is the fallback lookup key when the row has no uuid.
                String value = String.valueOf(row.get("value_data"));
                // Only these six keys are stored; every other key_data is ignored.
                if ("currency_id".equals(row.getString("key_data"))) {
                    storeLookupIds(editor, "currency", uuid, value, "currency_id", "currency_name");
                } else if ("operational_currency_id".equals(row.getString("key_data"))) {
                    storeLookupIds(editor, "currency", uuid, value, "operational_currency_id", "operational_currency_name");
                } else if ("category_id".equals(row.getString("key_data"))) {
                    storeLookupIds(editor, "category", uuid, value, "category_id", "category_name");
                } else if ("tax_category_id".equals(row.getString("key_data"))) {
                    storeLookupIds(editor, "category", uuid, value, "tax_category_id", "tax_category_name");
                } else if ("goods_id".equals(row.getString("key_data"))) {
                    storeLookupIds(editor, "goods", uuid, value, "goods_id", "goods_name");
                } else if ("default_task_type_id".equals(row.getString("key_data"))) {
                    storeLookupIds(editor, "task_type", uuid, value, "default_task_type_id", "default_task_type_name");
                }
            }
            editor.apply();
            // getString needs an attached fragment, hence the guard before each status update here
            // and below.
            if (getContext() != null)
                setStatus(" (" + data.length() + ") " + getString(R.string.done));
        } catch (Exception e) {
            if (getContext() != null)
                setStatusError(getString(R.string.error_occurred)+ " - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each of these wrappers only picks the status message for receiveEntities; the table name
     * passes through unchanged.
     */
    private void receivePaymentTemplates(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_payment_templates);
    }

    private void receiveTransactions(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_transactions);
    }

    private void receiveSmsTemplates(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_sms_templates);
    }

    private void receiveBudgets(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_budgets);
    }

    private void receivePurchases(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_purchases);
    }

    private void receiveTasks(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_tasks);
    }

    private void receiveTransfers(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_transfers);
    }

    private void receiveExchanges(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_exchanges);
    }

    private void receiveLoans(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_loans);
    }

    private void receiveEvents(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_events);
    }

    private void receiveGoods(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_goods);
    }

    private void receiveAccounts(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_accounts);
    }

    private void receiveParties(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_parties);
    }

    private void receiveCurrencyRates(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_currency_rates);
    }

    private void receiveCurrencies(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_currencies);
    }

    private void receiveCategories(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_categories);
    }

    private void receiveTaskTypes(String table, JSONObject obj) {
        receiveEntities(table, obj, R.string.receiving_task_types);
    }

    /**
     * Each record names a table in entity_id and carries the server's last receive time, which is
     * stored as this device's last_sync_datetime for that table. The receive argument is 0, so
     * saveSyncState writes no receive time; with the field missing both are 0 and the record
     * changes nothing.
     */
    private void receiveSyncData(String table, JSONObject obj) {
        logResource(R.string.receiving_sync_data);
        try {
            JSONArray data = obj.getJSONArray("data");
            for (int i=0; i<data.length(); i++) {
                JSONObject jsonObj = data.getJSONObject(i);
                // The time arrives as a string; a non-numeric value throws, the catch below
                // reports it, and the remaining records are skipped.
                long lastReceiveOnServer = jsonObj.has("last_receive_datetime") ? Long.valueOf(jsonObj.getString("last_receive_datetime")) : 0;
                saveSyncState(jsonObj.getString("entity_id"), deviceId, 0, lastReceiveOnServer);
            }
            if (getContext() != null)
                setStatus(" (" + data.length() + ") " + getString(R.string.done));
        } catch (Exception e) {
            if (getContext() != null)
                setStatusError(getString(R.string.error_occurred)+ " - " + e.getMessage());
        }
    }

    /**
     * Picks the lookup by the received uuid: a blank uuid looks up the uuid that prefixDeviceId
     * builds from value, a uuid for which isOwnMessage is true looks up the local id left by
     * stripDeviceId, and any other uuid is looked up as received.
     */
    private Cursor queryRow(String table, String uuid, String value) {
        return isBlank(uuid)
               ? queryByUuid(table, prefixDeviceId(value))
               : isOwnMessage(uuid)
                 ? queryById(table, stripDeviceId(uuid))
                 : queryByUuid(table, uuid);
    }

    /**
     * Returns 0 when there is no cursor or no matching row; callers treat 0 as "not stored
     * locally", which relies on stored ids being positive.
     */
    private long queryRowId(String table, String uuid, String value) {
        Cursor c = queryRow(table, uuid, value);
        long id = 0;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                id = c.getLong(c.getColumnIndex("id"));
            }
            c.close();
        }
        return id;
    }

    /**
     * Replaces a received id/uuid pair with one local id. Both keys are always removed, and the id
     * is put back only when a row was found, so an unresolved reference leaves the column out
     * entirely: an update keeps its current value and an insert gets the column default. With no
     * uuid present, getAsString returns null and queryRow falls back to the id value.
     */
    private void resolveUuidReference(String table, ContentValues values, String idKey, String uuidKey) {
        if (values.containsKey(idKey) || values.containsKey(uuidKey)) {
            long resolvedId = queryRowId(table, values.getAsString(uuidKey), values.getAsString(idKey));
            values.remove(uuidKey);
            values.remove(idKey);
            if (resolvedId > 0)
                values.put(idKey, resolvedId);
        }
    }

    /**
     * With assignBusinessId true (top-level records) this finds the matching local row and returns
     * its id, or 0 if none exists. With false (child rows) it only copies and renames fields and
     * always returns 0.
     */
    private long applyRecord(boolean assignBusinessId, String table, JSONObject jsonObj, ContentValues values) throws JSONException {
        long existingId = 0;
        if (assignBusinessId) {
            String uuid = null;
            if (jsonObj.has("uuid")) uuid = jsonObj.getString("uuid");
            // JSONObject.get throws when "id" is absent, so every top-level record must carry an
            // id.
            String value = String.valueOf(jsonObj.get("id"));
            existingId = queryRowId(table, uuid, value);
            // Stores the same uuid that queryRow searches for when the uuid is blank, so a later
            // resend of this record finds this row and updates it instead of inserting a copy.
            if (isBlank(uuid))
                values.put("uuid", prefixDeviceId(value));
        }
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The sender's id is dropped because local ids differ, and rows are handled as child
            // records. Every other value is stored as text; a JSON null becomes the string "null".
            if (!"id".equals(key) && !"rows".equals(key))
                values.put(key, String.valueOf(jsonObj.get(key)));
        }
        if (assignBusinessId) {
            // Written after the key copy, so it overrides any modified value the record carried.
            if (!"currency_rate_history".equals(table))
                values.put("modified", -1L);
            // Each pair is resolved independently against its own lookup table; an unresolved pair
            // only removes that one column.
            resolveUuidReference("currency", values, "currency_id", "currency_uuid");
            resolveUuidReference("account", values, "account_id", "account_uuid");
            resolveUuidReference("life_event", values, "life_event_id", "event_uuid");
            resolveUuidReference("party", values, "party_id", "party_uuid");
            resolveUuidReference("currency", values, "tax_currency_id", "tax_currency_uuid");
            resolveUuidReference("category", values, "tax_category_id", "tax_category_uuid");
            resolveUuidReference("party", values, "borrower_id", "borrower_uuid");
            resolveUuidReference("currency", values, "currency_to_id", "currency_to_uuid");
            resolveUuidReference("account", values, "account_to_id", "account_to_uuid");
            resolveUuidReference("account", values, "purse_id", "purse_uuid");
            resolveUuidReference("task_type", values, "type_id", "type_uuid");
        } else {
            // Renamed after the copy, so a child row's row_amount replaces any plain amount key it
            // also sent; the same holds for row_status.
            if (values.containsKey("row_amount")) {
                values.put("amount", values.getAsString("row_amount"));
                values.remove("row_amount");
            }
            if (values.containsKey("row_status")) {
                values.put("status", values.getAsString("row_status"));
                values.remove("row_status");
            }
        }
        // Category and goods references are resolved for both top-level records and child rows.
        resolveUuidReference("category", values, "category_id", "category_uuid");
        resolveUuidReference("goods", values, "goods_id", "goods_uuid");
        return existingId;
    }

    private void receiveEntities(String table, JSONObject obj, int message) {
        logResource(message);
        try {
            JSONArray data = obj.getJSONArray("data");
            boolean hasError = false;
            for (int i=0; i<data.length(); i++) {
                JSONObject jsonObj = data.getJSONObject(i);
                DocumentEditFragment fragment = null;
                ContentValues values = new ContentValues();
                long id = applyRecord(true, table, jsonObj, values);
                // Read after applyRecord, so these are the received values; a missing key counts
                // as 0.
                int posted = values.containsKey("posted") ? values.getAsInteger("posted") : 0;
                int deletable = values.containsKey("deletable") ? values.getAsInteger("deletable") : 0;
                boolean wasPostedOld = false;
                boolean isNew = false;
                // Only postable tables get a fragment. For any other table it stays null, and
                // every later use is guarded by isPostableTable.
                if (isPostableTable(table)) {
                    if (handlersByTable.containsKey(table)) {
                        fragment = handlersByTable.get(table);
                    } else {
                        if ("cash_transaction".equals(table)) {
                            fragment = new TransactionFragment();
                            HomeFragment.invalidateSections();
                        } else if ("cash_transfer".equals(table)) {
                            fragment = new TransferFragment();
                            HomeFragment.invalidateSections();
                        } else if ("cash_exchange".equals(table)) {
                            fragment = new ExchangeDocumentFragment();
                            HomeFragment.invalidateSections();
                        } else if ("loan".equals(table)) {
                            fragment = new DocumentListFragment2();
                            HomeFragment.invalidateLoanBalances();
                        } else if ("purchase".equals(table)) {
                            fragment = new PurchaseFragment();
                            HomeFragment.invalidateSections();
                        } else if ("budget".equals(table)) {
                            fragment = new BudgetFragment();
                            HomeFragment.invalidateSections();
                        } else if ("payment_template".equals(table)) {
                            fragment = new PaymentTemplateFragment();
                            HomeFragment.invalidateTemplates();
                        } else if ("task".equals(table)) {
                            fragment = new TaskFragment();
                            OrganizerFragment.markNeedsReload();
                        }
                        // The fragment is never attached; it gets table, activity and context
                        // directly, and setSkipModifiedStamp(true) is set on every cached
                        // fragment.
                        fragment.setTableName(table);
                        fragment.setActivity(this.getContext() != null ? getMainActivity() : mainActivity);
                        fragment.setContext(context);
                        fragment.setSkipModifiedStamp(true);
                        handlersByTable.put(table, fragment);
                    }
                    // For an existing row, the current posting state is read before the write. If
                    // it is posted, the received flag is dropped from the update, so the stored
                    // flag keeps its current value until the posting step below.
                    if (id > 0) {
                        wasPostedOld = fragment.isPosted(id);
                        if (wasPostedOld) values.remove("posted");
                    } else isNew = true;
                }
                // Each record has its own transaction, so a failure rolls back only that record
                // and its child rows; earlier records stay committed.
                SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                db.beginTransaction();
                try {
                    // An update never changes the local colour or parent of an existing row.
                    if (id > 0) {
                        if (values.containsKey("color_data"))
                            values.remove("color_data");
                        if (values.containsKey("parent_id"))
                            values.remove("parent_id");
                        db.update(table, values, " id = ? ", new String[]{String.valueOf(id)});
                    } else {
                        // A received parent_id is turned into a uuid with prefixDeviceId and
                        // looked up. If found, the local parent id is stored and the parent's
                        // sub-item count goes up by 1; otherwise the row is inserted without a
                        // parent.
                        if (values.containsKey("parent_id")) {
                            String uuid = values.getAsString("parent_id");
                            values.remove("parent_id");
                            Cursor c = queryByUuid(table, prefixDeviceId(uuid));
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    long parentId = c.getLong(c.getColumnIndex("id"));
                                    values.put("parent_id", parentId);
                                    updateSubItemsQty(table, db, parentId, 1);
                                }
                                c.close();
                            }
                        }
                        // When isNotExpired is false, the insert is skipped, so id stays 0 and the
                        // record counts as an error.
                        if (isNotExpired())
                            id = db.insert(table, null, values);

                        if (id <= 0) hasError = true;
                    }
                    if (id > 0) {
                        // Child rows are replaced wholesale: existing rows with this ancestor_id
                        // are deleted, then each received row is inserted. The child table name
                        // comes from the payload's top-level row_table and is quoted first.
                        if (jsonObj.has("rows")) {
                            String rowTable = obj.getString("row_table");
                            String quotedRowTable = quoteIdentifier(rowTable);
                            db.delete(quotedRowTable, "ancestor_id = ?", new String[]{String.valueOf(id)});
                            JSONArray rows = jsonObj.getJSONArray("rows");
                            for (int i2=0; i2<rows.length(); i2++) {
                                JSONObject jsonObj2 = rows.getJSONObject(i2);
                                ContentValues values2 = new ContentValues();
                                // The return value is unused because child rows are always
                                // inserted; insert results for child rows are not checked.
                                applyRecord(false, rowTable, jsonObj2, values2);
                                values2.put("ancestor_id", id);
                                db.insert(quotedRowTable, null, values2);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // Resetting id skips the posting step for this record. In developer trace mode
                    // the rethrow runs endTransaction in finally and then reaches the outer catch,
                    // which ends processing of the whole payload.
                    id = 0;
                    hasError = true;
                    addLogRow("ERROR ON SAVE: " + e.getMessage());
                    if (mainActivity != null) {
                        mainActivity.showMessageOnUiThread("ERROR ON SAVE: " + e.getClass().getSimpleName() + " - " + e.getMessage());
                        if (BaseActivity.isDeveloperTrace())
                            throw new RuntimeException(e);
                    }
                } finally {
                    db.endTransaction();
                }
                // Bring the document's posting in line with the received posted flag
                if (id > 0 && isPostableTable(table) && deletable == 0) {
                    // Posting cases: new and received posted calls post(id, true); stored posted
                    // but received 0 unposts; stored posted and received posted unposts and then
                    // posts again; stored unposted but received posted calls post(id, false); both
                    // unposted does nothing. Records with a nonzero deletable are never touched
                    // here.
                    if (isNew && posted > 0) {
                        fragment.postDocument(id, true);
                    } else if (!isNew) {
                        if (wasPostedOld && posted == 0) {
                            fragment.unpostDocument(id);
                        } else if (wasPostedOld && posted > 0) {
                            fragment.unpostDocument(id);
                            fragment.postDocument(id, false);
                        } else if (posted > 0) {
                            fragment.postDocument(id, false);
                        }
                    }
                }
            }
            // hasError only changes the final report, since successful records are already
            // committed. Without errors, a payload carrying a timestamp records the current time
            // plus 1000 ms as the table's last receive time, not the payload's timestamp.
            if (hasError) {
                if (getContext() != null) {
                    setStatusError(getString(R.string.error_occurred));
                } else if (mainActivity != null)
                    mainActivity.showMessageOnUiThread("ERROR OCCURRED");
            } else {
                if (obj.has("timestamp"))
                    saveSyncState(table, deviceId, 1000 + System.currentTimeMillis(), 0);
                if (getContext() != null)
                    setStatus(" (" + data.length() + ") " + getString(R.string.done));
            }
        } catch (Exception e) {
            if (getContext() != null) {
                setStatusError(getString(R.string.error_occurred)+ " - " + e.getMessage());
            } else if (mainActivity != null) {
                mainActivity.showMessageOnUiThread("ERROR - " + e.getClass().getSimpleName() + " - " + e.getMessage());
                if (BaseActivity.isDeveloperTrace())
                    throw new RuntimeException(e);
            }
        }
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, e.g. my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Must match the branches in receiveEntities that create a fragment: a table listed here with
     * no branch there would reach fragment.setTableName with no fragment.
     */
    private boolean isPostableTable(String table) {
        return "cash_transaction".equals(table) ||
               "cash_transfer".equals(table) ||
               "cash_exchange".equals(table) ||
               "budget".equals(table) ||
               "payment_template".equals(table) ||
               "task".equals(table) ||
               "loan".equals(table) ||
               "purchase".equals(table);
    }

    /**
     * Does nothing when both timestamps are 0. Only positive values go into the update, so passing
     * (table, dev, 0, t) changes last_sync_datetime alone; when no row matches, a new row is
     * inserted with both values, zeros included.
     */
    private void saveSyncState(String table, String deviceId, long lastReceiveTimestamp, long lastSendTimestamp) {
        if (lastReceiveTimestamp != 0 || lastSendTimestamp != 0) {
            SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            try {
                StringBuilder where = new StringBuilder();
                where.append("device_id").append(" = ? AND ");
                where.append("entity_id").append(" = ? ");
                ContentValues values = new ContentValues();
                if (lastReceiveTimestamp > 0) values.put("last_receive_datetime", lastReceiveTimestamp);
                if (lastSendTimestamp > 0) values.put("last_sync_datetime", lastSendTimestamp);
                int rows = db.update("sync", values, where.toString(), new String[]{String.valueOf(deviceId), String.valueOf(table)});
                // Update first and insert only when no row matched, so each device and entity pair
                // keeps a single row.
                if (rows == 0) { // INSERT
                    values = new ContentValues();
                    values.put("device_id", deviceId);
                    values.put("entity_id", table);
                    values.put("last_receive_datetime", lastReceiveTimestamp);
                    values.put("last_sync_datetime", lastSendTimestamp);
                    db.insert("sync", null, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                addLogRow("ERROR ON SYNC SAVE: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            } finally {
                db.endTransaction();
            }
            // A separate transaction, so a failure in the sync-row write does not stop the device
            // stamp. The update changes nothing if there is no sync_devices row for this device.
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("last_sync_datetime", System.currentTimeMillis());
                db.update("sync_devices", values, "device_id = ? ", new String[]{String.valueOf(deviceId)});
                db.setTransactionSuccessful();
            } catch (Exception e) {
                addLogRow("ERROR ON SYNC DEVICE SAVE: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * getString throws when "table" is missing, and the exception propagates to the caller.
     * Handler errors are caught inside each handler and do not reach here.
     */
    public void dispatchTable(JSONObject obj) throws JSONException {
        String table = obj.getString("table");
        switch (table) {
            case "sms_templates":
                receiveSmsTemplates(table, obj);
                break;
            case "cash_transaction":
                receiveTransactions(table, obj);
                break;
            case "budget":
                receiveBudgets(table, obj);
                break;
            case "purchase":
                receivePurchases(table, obj);
                break;
            case "task":
                receiveTasks(table, obj);
                break;
            case "payment_template":
                receivePaymentTemplates(table, obj);
                break;
            case "cash_transfer":
                receiveTransfers(table, obj);
                break;
            case "cash_exchange":
                receiveExchanges(table, obj);
                break;
            case "loan":
                receiveLoans(table, obj);
                break;
            case "currency":
                receiveCurrencies(table, obj);
                break;
            // Invalidated after every receive, whether or not it succeeded.
            case "currency_rate_history":
                receiveCurrencyRates(table, obj);
                HomeFragment.invalidateCurrencyRates();
                break;
            case "goods":
                receiveGoods(table, obj);
                break;
            case "party":
                receiveParties(table, obj);
                break;
            case "account":
                receiveAccounts(table, obj);
                break;
            case "life_event":
                receiveEvents(table, obj);
                break;
            case "configuration_data":
                receiveConfiguration(obj);
                break;
            case "category":
                receiveCategories(table, obj);
                break;
            case "task_type":
                receiveTaskTypes(table, obj);
                break;
            case "sync":
                receiveSyncData(table, obj);
                break;
            // Unlike the two finishing markers, this one leaves busy set.
            case "SYNC_WAITING_RESPONSE":
                onSyncWaitingResponse();
                break;
            // busy is cleared only after the hook returns.
            case "SYNC_RESPONSE_FINISHED":
                onSyncResponseFinished();
                this.busy = false;
                break;
            case "SYNC_FINISHED":
                showSyncFinished();
                this.busy = false;
                break;
            // Unknown names are only logged, so later payloads are still processed.
            default:
                addLogRow("ERROR: unknown " + table);
        }
    }

    /**
     * peerId and isBinary are not used. busy is set for every payload, so only the finishing
     * markers leave it false afterwards. Parse and dispatch errors are only logged, and the log
     * scrolls either way.
     */
    @Override
    public void onPayloadText(String peerId, String text, boolean isBinary) {
        this.busy = true;
        try {
            dispatchTable(new JSONObject(text));
        } catch (Exception e) {
            addLogRow("ERROR: " + e.getMessage());
        }
        scrollLogsToBottom();
    }

    /**
     * Called from dispatchTable on the matching marker message; onSyncResponseFinished runs before
     * busy is cleared.
     */
    protected abstract void onSyncResponseFinished();

    protected abstract void onSyncWaitingResponse();

    /**
     * Only logs the message; dispatchTable clears busy after this returns.
     */
    private void showSyncFinished() {
        logResource(R.string.sync_finished);
    }
}
