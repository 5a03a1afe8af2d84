/*
 * Maintenance screen with six buttons. Five of them ask for confirmation first and then run a job;
 * the sixth opens CSV import directly. The five jobs are: wipe and restore the database, repost
 * every document and rebuild balances, rename currencies to locale symbols, clear sync
 * identifiers, and purge deletable rows that nothing references. onClick dispatches to a confirm
 * method, and that dialog's Yes button calls the worker method. The trash purge deletes documents
 * before templates and catalogs, so ids freed earlier in the run count as unreferenced later.
 * Recalculation runs on a worker thread and reports its steps through the shared progressDialog.
 */
package com.beldetec.budget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentManager;

import com.beldetec.budget.document.DocumentEditFragment;
import com.beldetec.budget.document.DocumentKind;
import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.ExchangeDocumentFragment;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.wizard.WizardGreetingFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stateless apart from the progress dialog created in onCreateView; every job reads and writes the
 * shared database from HandyApplication.getDatabase().
 */
public class MaintenanceFragment extends BaseBudgetFragment implements View.OnClickListener {

    /**
     * Wires all six buttons to this fragment's onClick and builds the one progress dialog that
     * recalculateAll reuses for every run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_maintenance, container, false);

        v.findViewById(R.id.cleanAll).setOnClickListener(this);
        v.findViewById(R.id.recalculateAll).setOnClickListener(this);
        v.findViewById(R.id.renameCurrency).setOnClickListener(this);
        v.findViewById(R.id.detach_device).setOnClickListener(this);
        v.findViewById(R.id.cleanTrash).setOnClickListener(this);
        v.findViewById(R.id.importData).setOnClickListener(this);

        // The dialog is created per view, so recalculateAll depends on onCreateView having run;
        // setCanceledOnTouchOutside(false) stops a stray tap from hiding it while the worker
        // thread is still busy.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.in_progress));
        progressDialog.setCanceledOnTouchOutside(false);

        return v;
    }

    /**
     * One place where a row id can be in use: rows of table whose column equals the id. When
     * filterColumn is set, a row only counts if its filterColumn also equals filterValue. For
     * example, configuration_data rows count only where key_data is 'currency_id' and value_data
     * equals the id.
     */
    private static class TableReference {
        public String table;
        public String column;
        public String filterColumn;
        public String filterValue;

        /**
         * Leaves filterColumn null, so isUnreferenced adds no extra condition for this reference.
         */
        public TableReference(String table, String column) {
            this.table = table;
            this.column = column;
        }

        public TableReference(String table, String column, String filterColumn, String filterValue) {
            this.table = table;
            this.column = column;
            this.filterColumn = filterColumn;
            this.filterValue = filterValue;
        }
    }

    /**
     * Returns true only when no reference matches the id. It runs one SELECT per reference and
     * returns false at the first one that yields any row. A null list means the table has no
     * referrers, so every candidate passes. An empty list also passes because the loop never runs.
     */
    private boolean isUnreferenced(long id, ArrayList<TableReference> references) {
        if (references == null)
            return true;
        for (TableReference tableReference : references) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ");
            query.append(tableReference.table);
            query.append(" WHERE ");
            query.append(tableReference.column);
            // The id is inlined as a quoted literal, so the query needs no selection arguments;
            // the empty array passed to rawQuery reflects that.
            query.append(" = '");
            query.append(id);
            query.append("'");
            // The filter narrows a shared key/value table to the one setting named by filterValue.
            // Only that setting's value_data is then compared with the id, not every value stored
            // there.
            if (tableReference.filterColumn != null && !"".equals(tableReference.filterColumn)) {
                query.append(" AND ");
                query.append(tableReference.filterColumn);
                query.append(" = '");
                query.append(tableReference.filterValue);
                query.append("'");
            }
            Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(query.toString(),
                    new String[]{});
            if (c != null) {
                // The cursor is closed before the early return, so a match found on any reference
                // does not leave a cursor open.
                if (c.getCount() > 0) {
                    c.close();
                    return false;
                }
                c.close();
            }
        }
        return true;
    }

    /**
     * Deletes each row of table with deletable = '1' that isUnreferenced clears and returns how
     * many went. Each row is deleted in its own transaction together with its child rows. Children
     * are matched on currency_id for currency_rate_history and on ancestor_id for any other child
     * table. A failing row is reported in a dialog and rolled back, is not counted, and the loop
     * carries on with the next candidate.
     */
    private int deleteUnreferencedRows(
                                       String table,
                                       String tableChild,
                                       ArrayList<TableReference> references) {
        int rc = 0;
        // Only rows flagged deletable are ever candidates, so a row no longer in use but not
        // marked as trash is never removed here.
        Cursor c = HandyApplication
                .getDatabase()
                .getReadableDatabase()
                .rawQuery("SELECT * FROM " + table + " WHERE deletable = '1'",
                        new String[]{});
        if (c != null) {
            while (c.moveToNext()) {
                // The primary key is read by the column name id, which every purged table is
                // expected to have.
                long id = c.getLong(c.getColumnIndex("id"));
                if (isUnreferenced(id, references)) {
                    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                    db.beginTransaction();
                    try {
                        // Children are deleted first, inside the same transaction as the parent. A
                        // failure in either statement therefore leaves both the parent and its
                        // children untouched.
                        if (tableChild != null) {
                            db.execSQL("DELETE FROM " + tableChild + " WHERE " +
                                    ("currency_rate_history".equals(tableChild) ? "currency_id" : "ancestor_id")
                                    + " = '" + id + "' ");
                        }
                        db.execSQL("DELETE FROM " + table + " WHERE id = '" + id + "' ");
                        db.setTransactionSuccessful();
                        // Incremented only after both deletes ran without an exception, so the
                        // total matches rows actually committed.
                        rc = rc + 1;
                    } catch (Exception ex) {
                        showDialogMessage("ERROR: " + id + " - " + ex.getMessage());
                    } finally {
                        db.endTransaction();
                    }
                }
            }
            c.close();
        }
        return rc;
    }

    /**
     * Runs one deleteUnreferencedRows call per table in dependency order. Documents come first
     * with no reference check, then payment and SMS templates, then catalogs. A catalog entry used
     * only by a document deleted earlier in this run is therefore already free. Goods runs before
     * category and account before currency because goods and accounts point at those tables. The
     * sum of all deleted rows is shown at the end.
     */
    private void purgeDeletableRows() {
        // The configuration values are stored into configuration_data before any delete, so the
        // default catalog ids kept there count as references below.
        BackupFragment.storeConfiguration(getMainActivity());
        int recordsWiped = 0;
        // A null reference list lets every deletable document go. Purchase, task and budget also
        // drop their rows tables, keyed by ancestor_id.
        recordsWiped = recordsWiped + deleteUnreferencedRows("cash_transaction", null, null);
        recordsWiped = recordsWiped + deleteUnreferencedRows("cash_transfer", null, null);
        recordsWiped = recordsWiped + deleteUnreferencedRows("cash_exchange", null, null);
        recordsWiped = recordsWiped + deleteUnreferencedRows("purchase", "purchase_rows", null);
        recordsWiped = recordsWiped + deleteUnreferencedRows("loan", null, null);
        recordsWiped = recordsWiped + deleteUnreferencedRows("task", "task_rows", null);
        recordsWiped = recordsWiped + deleteUnreferencedRows("budget", "budget_rows", null);

        // One list object is cleared and refilled for each catalog. This works because each
        // deleteUnreferencedRows call finishes with the list before the next clear.
        ArrayList<TableReference> references = new ArrayList<>();
        references.add(new TableReference("cash_transaction", "template_id"));
        references.add(new TableReference("cash_transfer", "template_id"));
        references.add(new TableReference("cash_exchange", "template_id"));
        references.add(new TableReference("loan", "template_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("payment_template", null, references);

        references.clear();
        references.add(new TableReference("cash_transaction", "sms_template_id"));
        references.add(new TableReference("cash_transfer", "sms_template_id"));
        references.add(new TableReference("cash_exchange", "sms_template_id"));
        references.add(new TableReference("loan", "sms_template_id"));
        references.add(new TableReference("purchase", "sms_template_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("sms_templates", null, references);

        references.clear();
        references.add(new TableReference("task", "type_id"));
        // Keeps the task type stored as the default in configuration_data even when no task uses
        // it.
        references.add(new TableReference("configuration_data", "value_data", "key_data", "default_task_type_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("task_type", null, references);

        references.clear();
        references.add(new TableReference("cash_transaction", "life_event_id"));
        references.add(new TableReference("cash_transfer", "life_event_id"));
        references.add(new TableReference("cash_exchange", "life_event_id"));
        references.add(new TableReference("loan", "life_event_id"));
        references.add(new TableReference("payment_template", "life_event_id"));
        references.add(new TableReference("task", "life_event_id"));
        references.add(new TableReference("report_settings", "life_event_id"));
        references.add(new TableReference("budget", "life_event_id"));
        references.add(new TableReference("purchase", "life_event_id"));
        references.add(new TableReference("sms_templates", "life_event_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("life_event", null, references);

        references.clear();
        references.add(new TableReference("cash_transaction", "account_id"));
        references.add(new TableReference("cash_transfer", "account_id"));
        references.add(new TableReference("cash_transfer", "account_to_id"));
        references.add(new TableReference("cash_exchange", "account_id"));
        references.add(new TableReference("cash_exchange", "account_to_id"));
        references.add(new TableReference("loan", "account_id"));
        references.add(new TableReference("payment_template", "account_id"));
        references.add(new TableReference("payment_template", "account_to_id"));
        references.add(new TableReference("report_settings", "account_id"));
        // sms_templates can point at an account through two columns, purse_id and account_id; each
        // gets its own check.
        references.add(new TableReference("sms_templates", "purse_id"));
        references.add(new TableReference("purchase", "account_id"));
        references.add(new TableReference("sms_templates", "account_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("account", null, references);

        references.clear();
        references.add(new TableReference("task", "party_id"));
        references.add(new TableReference("cash_transaction", "party_id"));
        references.add(new TableReference("loan", "borrower_id"));
        references.add(new TableReference("payment_template", "party_id"));
        references.add(new TableReference("report_settings", "party_id"));
        references.add(new TableReference("sms_templates", "party_id"));
        references.add(new TableReference("purchase", "store_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("party", null, references);

        references.clear();
        references.add(new TableReference("report_settings", "goods_id"));
        references.add(new TableReference("purchase_rows", "goods_id"));
        references.add(new TableReference("task_rows", "goods_id"));
        references.add(new TableReference("sms_templates", "goods_id"));
        // The goods id saved as a configuration value protects that item from the purge.
        references.add(new TableReference("configuration_data", "value_data", "key_data", "goods_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("goods", null, references);

        references.clear();
        references.add(new TableReference("loan", "tax_category_id"));
        references.add(new TableReference("cash_transaction", "tax_category_id"));
        references.add(new TableReference("cash_transfer", "tax_category_id"));
        references.add(new TableReference("cash_exchange", "tax_category_id"));
        references.add(new TableReference("purchase", "tax_category_id"));
        references.add(new TableReference("payment_template", "tax_category_id"));
        references.add(new TableReference("report_settings", "category_id"));
        references.add(new TableReference("budget_rows", "category_id"));
        references.add(new TableReference("loan", "category_id"));
        references.add(new TableReference("sms_templates", "category_id"));
        // Goods were purged just above, so deleted goods no longer hold their categories here.
        references.add(new TableReference("goods", "category_id"));
        references.add(new TableReference("cash_transaction", "category_id"));
        references.add(new TableReference("cash_transfer", "category_id"));
        references.add(new TableReference("cash_exchange", "category_id"));
        references.add(new TableReference("payment_template", "category_id"));
        references.add(new TableReference("configuration_data", "value_data", "key_data", "category_id"));
        recordsWiped = recordsWiped + deleteUnreferencedRows("category", null, references);

        references.clear();
        references.add(new TableReference("loan", "tax_currency_id"));
        references.add(new TableReference("cash_transaction", "tax_currency_id"));
        references.add(new TableReference("cash_transfer", "tax_currency_id"));
        references.add(new TableReference("cash_exchange", "tax_currency_id"));
        references.add(new TableReference("purchase", "tax_currency_id"));
        references.add(new TableReference("payment_template", "tax_currency_id"));
        references.add(new TableReference("report_settings", "currency_id"));
        references.add(new TableReference("budget", "currency_id"));
        references.add(new TableReference("loan", "currency_id"));
        references.add(new TableReference("sms_templates", "currency_id"));
        // Accounts were purged earlier in this method, so a currency used only by a deleted
        // account is free by now.
        references.add(new TableReference("account", "currency_id"));
        references.add(new TableReference("cash_transaction", "currency_id"));
        references.add(new TableReference("cash_transfer", "currency_id"));
        references.add(new TableReference("task", "currency_id"));
        references.add(new TableReference("cash_exchange", "currency_id"));
        references.add(new TableReference("purchase", "currency_id"));
        references.add(new TableReference("cash_exchange", "currency_to_id"));
        references.add(new TableReference("payment_template", "currency_id"));
        references.add(new TableReference("payment_template", "currency_to_id"));
        // Both stored currency settings, currency_id and operational_currency_id, protect their
        // currency rows, as do the tax_currency_id columns of the document tables.
        references.add(new TableReference("configuration_data", "value_data", "key_data", "currency_id"));
        references.add(new TableReference("configuration_data", "value_data", "key_data", "operational_currency_id"));
        // Deleting a currency also removes its rate history, matched on currency_id, in the same
        // transaction.
        recordsWiped = recordsWiped + deleteUnreferencedRows("currency", "currency_rate_history", references);
        // The message appends the total count; for example, 3 transactions and 2 parties deleted
        // show the success text followed by " - 5".
        showDialogMessage(getString(R.string.done_successfully) + " - " + String.valueOf(recordsWiped));
    }

    /**
     * The purge runs straight from the dialog's click handler on the UI thread; No just closes the
     * dialog and changes nothing.
     */
    private void confirmCleanTrash() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.really_clean_trash)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        purgeDeletableRows();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Replaces each stored currency name with that currency's symbol as written in a locale that
     * uses it. It then copies the new name into the cached preference values of any selected
     * currency with the same id. Rows whose code is unknown, or whose symbol is blank, keep their
     * old name.
     */
    private void renameCurrencies() {
        // Currency does not implement Comparable, so the TreeMap needs this comparator; ordering
        // by ISO code makes each currency one key.
        SortedMap<Currency, Locale> currencies = new TreeMap<>(new Comparator<Currency>() {
            @Override
            public int compare(Currency currency, Currency currency1) {
                return currency.getCurrencyCode().compareTo(currency1.getCurrencyCode());
            }
        });
        // When several locales share a currency, put overwrites, so the last locale returned by
        // getAvailableLocales is the one used for the symbol.
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                Currency currency = Currency.getInstance(locale);
                currencies.put(currency, locale);
            } catch (Exception e) {
                // locale without a currency
            }
        }
        Cursor c = HandyApplication.getDatabase().getReadableDatabase()
                .query("currency", null, null, null, null, null, null);
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    // literal_code is expected to be an ISO 4217 code; Currency.getInstance throws
                    // for anything else, and the catch below skips that row.
                    String currencyCode = c.getString(c.getColumnIndex("literal_code"));
                    Long id = c.getLong(c.getColumnIndex("id"));
                    try {
                        Currency currency = Currency.getInstance(currencyCode);
                        // The symbol is taken in the mapped locale; for example, USD mapped to an
                        // en_US locale gives "$". If no locale was mapped, get returns null,
                        // getSymbol throws, and the row is skipped.
                        String name = currency.getSymbol(currencies.get(currency));
                        // A null or whitespace-only symbol leaves the row and the preferences as
                        // they were.
                        if (name != null && !"".equals(name.trim())) {
                            SQLiteDatabase dataBase = HandyApplication.getDatabase().getWritableDatabase();
                            dataBase.beginTransaction();
                            try {
                                // The new name is bound as a parameter rather than concatenated,
                                // so symbols containing quotes are written unchanged.
                                SQLiteStatement updateStatement = dataBase
                                        .compileStatement("UPDATE "
                                                + "currency"
                                                + " SET "
                                                + "name"
                                                + " =?"
                                                + " WHERE "
                                                + "id"
                                                + " = ? ");
                                updateStatement.bindString(1, name);
                                updateStatement.bindLong(2, id);
                                updateStatement.execute();
                                dataBase.setTransactionSuccessful();
                            } finally {
                                dataBase.endTransaction();
                            }
                            // Each of the three cached currency names is updated only when its
                            // stored id equals this row. The first two are written with commit and
                            // the third with apply.
                            if (prefs.getLong("currency_id", 0L) == id) {
                                prefs.edit().putString("currency_name", name).commit();
                            }
                            if (prefs.getLong("operational_currency_id", 0L) == id) {
                                prefs.edit().putString("operational_currency_name", name).commit();
                            }
                            if (prefs.getLong("currency_to_id", 0L) == id) {
                                prefs.edit().putString("currency_to_name", name).apply();
                            }
                        }
                    } catch (Exception e) {
                        // unknown currency code, the row is skipped
                    }
                }
            }
            c.close();
        }
        // Runs after the loop whether or not any row was renamed, followed by the success message.
        HomeFragment.invalidateCurrencyRates();
        showDialogMessage(getString(R.string.done_successfully));

    }

    /**
     * The dialog is dismissed before the rename starts, because the rename runs on the UI thread
     * in this handler.
     */
    private void confirmRenameCurrencies() {
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.would_you_like_to_proceed)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        renameCurrencies();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * All rows start at zero. Counts for rows that have children are then rewritten by
     * countSubItems.
     */
    private void resetRootSubItemsQty(SQLiteDatabase db, String table) {
        // There is no WHERE clause, so leaf rows that countSubItems never touches also end at
        // zero.
        SQLiteStatement updateStatement = db.compileStatement("UPDATE " + table
                + " SET sub_items_qty =? ");
        updateStatement.bindLong(1, 0L);
        updateStatement.execute();

    }

    /**
     * Writes one parent's count. A parent_id of 0 or less is skipped, so no row with such an id is
     * updated.
     */
    private void setSubItemsQty(SQLiteDatabase db, String table, long id, int recCount) {
        if (id > 0L) {
            SQLiteStatement updateStatement = db.compileStatement("UPDATE " + table
                    + " SET sub_items_qty =? WHERE id = '" + id + "'");
            updateStatement.bindLong(1, recCount);
            updateStatement.execute();
        }
    }

    /**
     * Makes two passes over the per-parent child counts. The first writes each parent's direct
     * child count. The second looks up each counted parent's own parent_id and passes it with the
     * same count to updateSubItemsQty. For example, if category 5 has 3 children and its parent is
     * 2, row 5 is set to 3 and then updateSubItemsQty receives 2 and 3.
     */
    private void countSubItems(SQLiteDatabase db, String table) {

        // Rows with a NULL parent_id are roots and form no group; only the ids that actually have
        // children come back.
        Cursor c = db.rawQuery("SELECT parent_id, count(*) AS x FROM " + table
                + " WHERE parent_id IS NOT NULL  GROUP BY parent_id", new String[]{});
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    setSubItemsQty(db, table, c.getLong(c.getColumnIndex("parent_id")),
                            c.getInt(c.getColumnIndex("x")));
                }
                // The first loop left the cursor past the end. Rewinding is needed before the
                // second pass, and the do-while only runs because getCount() > 0 was checked
                // above.
                c.moveToFirst();
                do {
                    Cursor parent = db.query(table, null, "id = '" +
                            c.getLong(c.getColumnIndex("parent_id")) + "'", null, null, null, null);
                    if (parent != null) {
                        if (parent.getCount() > 0) {
                            parent.moveToFirst();
                            updateSubItemsQty(table, db,
                                    parent.getLong(parent.getColumnIndex("parent_id")), c.getInt(c
                                            .getColumnIndex("x")));
                        }
                        parent.close();
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

    }

    /**
     * Resets and then recounts sub_items_qty for seven catalog tables in two transactions. The
     * zeros commit before any counting, so the counts written and passed upward all start from
     * zero.
     */
    private void recountSubItems() {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        resetRootSubItemsQty(db, "account");
        resetRootSubItemsQty(db, "category");
        resetRootSubItemsQty(db, "currency");
        resetRootSubItemsQty(db, "life_event");
        resetRootSubItemsQty(db, "party");
        resetRootSubItemsQty(db, "goods");
        resetRootSubItemsQty(db, "task_type");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.beginTransaction();
        countSubItems(db, "account");
        countSubItems(db, "category");
        countSubItems(db, "currency");
        countSubItems(db, "life_event");
        countSubItems(db, "party");
        countSubItems(db, "goods");
        countSubItems(db, "task_type");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Last flag step of recalculation. Rows tagged posted = 2 by setDeletableFlags go back to
     * deletable 0 and posted 0, which was their state before the run.
     */
    private void clearPostedFlags(SQLiteDatabase db, String table) {
        SQLiteStatement updateStatement = db.compileStatement("UPDATE " + table
                + " SET deletable =? , posted =?  WHERE posted = '2' ");
        updateStatement.bindLong(1, 0L);
        updateStatement.bindLong(2, 0L);
        updateStatement.execute();
    }

    /**
     * Prepares one document table for reposting. Rows that are neither posted nor deletable get
     * deletable 1 and posted 2, so the repost selection skips them and clearPostedFlags can find
     * them afterwards. For example, a row with posted 1 and deletable 0 ends with posted 0 and is
     * reposted. A row with posted 0 and deletable 0 ends with deletable 1 and posted 2 and is
     * skipped.
     */
    private void setDeletableFlags(SQLiteDatabase db, String table) {
        SQLiteStatement updateStatement = db.compileStatement("UPDATE " + table
                + " SET deletable =? , posted =?  WHERE (posted = '0' OR posted IS NULL) " +
                "AND (deletable = '0' OR deletable IS NULL)");
        updateStatement.bindLong(1, 1L);
        updateStatement.bindLong(2, 2L);
        updateStatement.execute();
        // This must run after the tagging update, or the rows just marked 2 would be reset to 0
        // and lose their tag.
        updateStatement = db.compileStatement("UPDATE " + table + " SET posted =? WHERE posted != '2' ");
        updateStatement.bindLong(1, 0L);
        updateStatement.execute();
    }

    /**
     * Posts every row of table that matches selection through the given document fragment, in the
     * order the query returns them.
     */
    private void repostDocuments(DocumentEditFragment document, String table, SimpleDateFormat dateFormat, String selection, DocumentKind kind) {
        Cursor items = HandyApplication.getDatabase().getReadableDatabase()
                .query(table, null, selection, null, null, null, null);
        if (items != null) {
            if (items.getCount() > 0) {
                String oldDate = null;
                while (items.moveToNext()) {
                    long documentId = items.getLong(items.getColumnIndex("id"));
                    // doc_date is treated as milliseconds since the epoch, since it goes straight
                    // into new Date(long).
                    long docDate = items.getLong(items.getColumnIndex("doc_date"));
                    String docDateStr = dateFormat.format(new Date(docDate));
                    // oldDate starts null, so the first row always sets a message. After that the
                    // dialog text changes only when the "MMM yyyy" label changes, not once per
                    // document.
                    if (!docDateStr.equals(oldDate)) {
                        showProgressMessage(kind + " - " + docDateStr);
                        oldDate = docDateStr;
                    }
                    document.postDocument(documentId, false);
                }
            }
            items.close();
        }
    }

    /**
     * Shows a spinner, then does all the work on a new thread. The thread tags and resets document
     * flags and recreates the balance tables in one transaction. It then reposts exchanges,
     * transfers, loans, purchases and transactions in that order, restores the tagged rows, and
     * recounts catalog children. The dialog is dismissed in finally even if a step throws.
     */
    private void recalculateAll() {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setMessage(" ... ");
        progressDialog.show();
        // The month label format is created once here and used only by the worker thread, via
        // repostDocuments.
        final SimpleDateFormat format = new SimpleDateFormat("MMM yyyy");
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                    // Flag tagging and the balance table rebuild commit together, before any
                    // document is posted again.
                    db.beginTransaction();
                    setDeletableFlags(db, "loan");
                    setDeletableFlags(db, "purchase");
                    setDeletableFlags(db, "cash_transaction");
                    setDeletableFlags(db, "cash_transfer");
                    setDeletableFlags(db, "cash_exchange");
                    HandyApplication.getDatabase().recreateBalanceTables(db);
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    // Each document fragment is created only to post documents. It gets the
                    // activity and its table name before postDocument is called through
                    // repostDocuments.
                    ExchangeDocumentFragment exchangeDocumentFragment = new ExchangeDocumentFragment();
                    exchangeDocumentFragment.setActivity(getMainActivity());
                    exchangeDocumentFragment.setTableName("cash_exchange");
                    repostDocuments(exchangeDocumentFragment, "cash_exchange", format,
                            " (deletable != '1' OR deletable is null ) ", DocumentKind.EXCHANGE);

                    TransferFragment transferDocumentFragment = new TransferFragment();
                    transferDocumentFragment.setActivity(getMainActivity());
                    transferDocumentFragment.setTableName("cash_transfer");
                    repostDocuments(transferDocumentFragment, "cash_transfer", format,
                            " (deletable != '1' OR deletable is null ) ", DocumentKind.TRANSFER);

                    // Loans are posted through DocumentListFragment2 and labelled with the LOAN
                    // kind in the progress text.
                    DocumentListFragment2 loanDocumentFragment = new DocumentListFragment2();
                    loanDocumentFragment.setActivity(getMainActivity());
                    loanDocumentFragment.setTableName("loan");
                    repostDocuments(loanDocumentFragment, "loan", format,
                            " (deletable != '1' OR deletable is null ) ", DocumentKind.LOAN);

                    PurchaseFragment purchaseDocumentFragment = new PurchaseFragment();
                    purchaseDocumentFragment.setActivity(getMainActivity());
                    purchaseDocumentFragment.setTableName("purchase");
                    repostDocuments(purchaseDocumentFragment, "purchase", format,
                            " (deletable != '1' OR deletable is null ) ", DocumentKind.PURCHASE);

                    TransactionFragment transactionDocumentFragment = new TransactionFragment();
                    transactionDocumentFragment.setActivity(getMainActivity());
                    transactionDocumentFragment.setTableName("cash_transaction");
                    repostDocuments(transactionDocumentFragment, "cash_transaction", format,
                            " (deletable != '1' OR deletable is null ) ", DocumentKind.TRANSACTION);

                    // Once all documents are reposted, the temporarily tagged rows are restored in
                    // a second transaction.
                    db = HandyApplication.getDatabase().getWritableDatabase();
                    db.beginTransaction();
                    clearPostedFlags(db, "loan");
                    clearPostedFlags(db, "purchase");
                    clearPostedFlags(db, "cash_transaction");
                    clearPostedFlags(db, "cash_transfer");
                    clearPostedFlags(db, "cash_exchange");
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // The progress text switches to the catalog reindex step before
                    // recountSubItems runs on this same worker thread.
                    showProgressMessage(getString(R.string.reindex_catalogs));
                    recountSubItems();
                    showMessageOnUiThread(getString(R.string.done_successfully));
                } finally {
                    progressDialog.dismiss();
                }
            }
        })).start();

    }

    /**
     * The worker thread cannot touch the dialog directly, so the new text is posted to the
     * activity's UI thread.
     */
    private void showProgressMessage(final String text) {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(text);
            }
        });
    }

    private void confirmRecalculateAll() {
        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.really_recalculate)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The confirmation is dismissed before the spinner dialog is shown by
                        // recalculateAll.
                        arg0.dismiss();
                        recalculateAll();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Clears all data, marks the activity as resetting, and restores databases using the DB3
     * default preference read after the clear (null if it is absent). It then empties the back
     * stack and opens the greeting wizard.
     */
    private void resetDatabase() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        getMainActivity().clearAllData(true);
        String dbSettings = pref.getString("DB3", null);
        getMainActivity().setResetting(true);
        BackupFragment.restoreDatabases(getMainActivity(), dbSettings);
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry, so
        // the wizard opens with no earlier screens behind it.
        getMainActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getMainActivity().openScreenNoParams(WizardGreetingFragment.class, false);
    }

    private void confirmClean() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.really_clean)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        resetDatabase();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Resets the sync tables, then sets uuid to NULL in each of nineteen tables one after another
     * on the UI thread, and finally shows the success message.
     */
    private void detachDevice() {
        HandyApplication.getDatabase().resetSyncTables();
        clearUuid("budget");
        clearUuid("task");
        clearUuid("purchase");
        clearUuid("cash_exchange");
        clearUuid("cash_transfer");
        clearUuid("cash_transaction");
        clearUuid("payment_template");
        clearUuid("loan");
        clearUuid("task_type");
        clearUuid("account");
        clearUuid("party");
        clearUuid("category");
        clearUuid("life_event");
        clearUuid("goods");
        clearUuid("dbs");
        clearUuid("sms_templates");
        clearUuid("currency");
        clearUuid("currency_rate_history");
        clearUuid("configuration_data");
        showDialogMessage(getResources().getString(R.string.done_successfully));
    }

    /**
     * Each call runs its own statement outside any transaction. A failure partway through leaves
     * the tables already processed cleared.
     */
    private void clearUuid(final String tableName) {
        HandyApplication.getDatabase().getWritableDatabase().execSQL("UPDATE " + tableName + " SET uuid = NULL  ");
    }

    public void confirmDetachDevice() {
        new AlertDialog.Builder(getMainActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("  " + getString(R.string.confirm_msg))
                .setMessage(R.string.really_detach)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        detachDevice();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Haptic feedback fires first for every button, then the view id picks the action.
     */
    @Override
    public void onClick(View v) {
        hapticOnLongClick(v);
        if (v.getId() == R.id.cleanAll) {
            confirmClean();
        } else if (v.getId() == R.id.recalculateAll) {
            confirmRecalculateAll();
        } else if (v.getId() == R.id.renameCurrency) {
            confirmRenameCurrencies();
        } else if (v.getId() == R.id.detach_device) {
            confirmDetachDevice();
        } else if (v.getId() == R.id.cleanTrash) {
            confirmCleanTrash();
        } else if (v.getId() == R.id.importData) {
            // Import opens its screen directly with no confirmation, unlike every other button
            // here.
            getMainActivity().openScreen(CsvImportFragment.class);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Options menu participation is requested here as well as in onCreate.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * When the navigation drawer is closed, the menu is cleared before the base class fills it, so
     * items left by other screens are dropped. With the drawer open, the menu is left as it is.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!getMainActivity().isDrawerOpen()) {
            menu.clear();
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Adds no items of its own and hands every selection to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super
                .onOptionsItemSelected(item);
    }

}
