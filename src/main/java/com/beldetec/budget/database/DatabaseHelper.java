/*
 * Creates, seeds and migrates the app's SQLite schema through Android's SQLiteOpenHelper, behind
 * one lazily built shared instance. The database file name comes from default shared preferences.
 * A new file gets every table and its seed rows from createAllTables, while an older file walks
 * the chain of migrateFromVersionN steps up to version 9. Most catalog tables share a parent_id,
 * folder and deletable layout and get a trigger that pushes deletable down the tree. Document
 * tables point at catalogs through foreign keys, and the balance, motion and sync tables can be
 * dropped and rebuilt on their own. The static appContext set by getInstance supplies the strings
 * and preferences that the seed code and insertItem read, so getInstance must run before any of
 * them.
 */
package com.beldetec.budget.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.catalog.AccountType;
import com.beldetec.budget.catalog.PartyType;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.report.DatePeriod;
import com.beldetec.budget.report.ReportType;
import com.beldetec.budget.report.ReportType2;
import com.beldetec.budget.widget.ColorPickerBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Schema version 9 is fixed in the constructor. Raising it requires a matching branch in onUpgrade
 * and the same change in the create methods, so that new and upgraded files end up with the same
 * columns.
 */
@SuppressWarnings("WeakerAccess")
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared helper, built on the first getInstance call and cleared by resetInstance. Every
     * caller that goes through getInstance shares this one connection pool.
     */
    private static DatabaseHelper instance;
    /**
     * Application context kept for resource strings and the CONFIGURATION_VALUES preferences. It
     * is null before the first getInstance and after resetInstance, and any seed method or
     * insertItem that runs then fails on its first getString or getSharedPreferences call.
     */
    private static Context appContext;

    /**
     * Picks the database file from two default-preference entries. When DB1 is 1, or missing, it
     * returns the built-in name. Otherwise it returns the DB2 string, falling back to the same
     * built-in name. For example, DB1 = 3 with DB2 unset still yields handyBudget.db.
     */
    public static String getDbFileName(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 1 means a fresh install with no stored preference lands on the built-in
        // file.
        final long currentDbId = preferences.getLong("DB1", 1);
        if (currentDbId == 1) {
            return "handyBudget.db";
        } else {
            return preferences.getString("DB2", "handyBudget.db");
        }
    }

    /**
     * Private so that instances come only from getInstance. The null cursor factory selects the
     * default cursors. Version 9 decides whether SQLiteOpenHelper calls onCreate for a new file or
     * onUpgrade for an older one.
     */
    private DatabaseHelper(Context context, String filename) {
        super(context, filename, null, 9);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two helpers. The file
     * name is read only when the instance is built, so a later change to DB1 or DB2 takes effect
     * only after resetInstance. The application context is stored instead of the caller's context
     * so that the static fields do not hold an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The context is not used for getWritableDatabase here. SQLiteOpenHelper opens the
            // file lazily, so onCreate and onUpgrade run only on the first database access, after
            // appContext below has been assigned.
            instance = new DatabaseHelper(context.getApplicationContext(), getDbFileName(context));
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Closes the open connection and clears both statics, so the next getInstance builds a new
     * helper and reads getDbFileName again. Switching to another database file relies on this
     * call. Code still holding the old reference keeps a helper whose appContext is now null.
     */
    public void resetInstance() {
        close();
        instance = null;
        appContext = null;
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        // Runs after any onCreate or onUpgrade, on every open of the connection.
        super.onOpen(sqLiteDatabase);

        // Enable foreign key constraints
        if (!sqLiteDatabase.isReadOnly()) {
            // recursive_triggers lets the UPDATE inside each child-deletable trigger fire the same
            // trigger on grandchildren, so a flag reaches the whole subtree. foreign_keys=ON makes
            // SQLite enforce the REFERENCES clauses, RESTRICT and CASCADE included, which it
            // leaves off by default on each connection. case_sensitive_like=false makes LIKE match
            // ASCII letters without regard to case. None of these settings applies to a read-only
            // connection.
            sqLiteDatabase.execSQL("PRAGMA recursive_triggers=true; PRAGMA foreign_keys=ON; PRAGMA case_sensitive_like = false;");
        }
    }

    /**
     * Inserts a catalog row with a name, the current time as modified and a random color, plus
     * table-specific defaults. It returns the new row id, or -1 when the insert fails, as
     * SQLiteDatabase.insert reports.
     */
    public long insertItem(String tableName, String nameValue) {

        // The transaction groups the catalog insert with the currency_rate_history insert below,
        // so for currency both rows commit together at endTransaction.
        final SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        ContentValues values = new ContentValues();
        // The keys currently put are name, modified and color_data. The target table therefore
        // needs at least these three columns, which every catalog table built below has.
        values.put("name", nameValue);
        values.put("modified", new Date().getTime());
        values.put("color_data", BaseBudgetFragment.randomColorHex());
        // For a currency, the code column copies the typed name. A new currency named CHF gets
        // literal_code CHF and a starting rate of 1.0, like the seeded currencies.
        if ("currency".equals(tableName)) {
            values.put("literal_code", nameValue);
            values.put("rate", "1.0");
        } else if ("goods".equals(tableName)) {
            values.put("price", "1.00");
            // Goods take their category from the CONFIGURATION_VALUES preferences of appContext
            // rather than from the caller, so the result depends on what the UI stored there
            // earlier.
            final SharedPreferences appPrefs = appContext.getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
            // The values are cast to Long and String below, so category_id and
            // save_goods_category_id must have been stored with putLong, and category_name with
            // putString. Any other stored type throws ClassCastException.
            final HashMap<String, ?> allItems = (HashMap<String, ?>) appPrefs.getAll();
            // On the first goods insert, save_goods_category_id is absent, so the current
            // category_id is used and copied into the save_ keys. After that the saved id wins.
            // For example, first call with category_id 4: the goods row gets 4 and 4 is saved. If
            // category_id later becomes 7, new goods still get 4. With neither key present,
            // category_id stays NULL.
            if (allItems.get("save_goods_category_id") == null) {
                if (allItems.get("category_id") != null) {
                    values.put("category_id", (Long) allItems.get("category_id"));
                    appPrefs.edit()
                            .putLong("save_goods_category_id", (Long) allItems.get("category_id"))
                            .putString("save_goods_category_name", (String) allItems.get("category_name"))
                            .apply();
                }
            } else {
                values.put("category_id", (Long) allItems.get("save_goods_category_id"));
            }
        } else if ("party".equals(tableName)) {
            // New parties and accounts get the OTHER code from their enums. New accounts are also
            // marked multicurrency, matching the seeded accounts.
            values.put("type", PartyType.OTHER.getCode());
        } else if ("account".equals(tableName)) {
            values.put("multicurrency", 1);
            values.put("type", AccountType.OTHER.getCode());
        }
        // The returned row id doubles as the method's result and, for currencies, as the foreign
        // key of the history row.
        long returnValue = sqLiteDatabase.insert(tableName, null, values);
        if ("currency".equals(tableName)) {
            ContentValues valuesFromCurrency = new ContentValues();
            valuesFromCurrency.put("currency_id", returnValue);
            // The history row is stamped with the same fixed modified constant as the seed rows,
            // not with the current time used for the currency row itself.
            valuesFromCurrency.put("modified", 384466501000L);
            valuesFromCurrency.put("rate", "1.0");
            sqLiteDatabase.insert("currency_rate_history", null, valuesFromCurrency);
            // Called inside the open transaction, before the commit, so the static
            // invalidateCurrencyRates of HomeFragment runs before the new rows are visible to
            // other connections.
            HomeFragment.invalidateCurrencyRates();
        }
        // endTransaction commits only because setTransactionSuccessful was called first. Without
        // it, both inserts would roll back while the id would still be returned.
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();

        return returnValue;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass applies the change that lifts the schema from version i to i + 1. For example,
        // an upgrade from 6 to 9 runs migrateFromVersion6, then 7, then 8. The order of the if
        // branches does not matter because i matches only one of them, but each step must be able
        // to run on top of the previous one.
        for (int i = oldVersion; i < newVersion; i++) {
            // Each i selects exactly one step, so a version past 8 falls through with no change.
            // Version 10 would need its own i == 9 branch.
            if (i == 2) {
                migrateFromVersion2(db);
            } else if (i == 1) {
                migrateFromVersion1(db);
            } else if (i == 3) {
                migrateFromVersion3(db);
            } else if (i == 4) {
                migrateFromVersion4(db);
            } else if (i == 5) {
                migrateFromVersion5(db);
            } else if (i == 6) {
                migrateFromVersion6(db);
            } else if (i == 7) {
                migrateFromVersion7(db);
            } else if (i == 8) {
                // Step 8 is the last one, taking the schema to the version 9 passed in the
                // constructor.
                migrateFromVersion8(db);
            }
        }
    }

    /**
     * Step 8 to 9: adds report_settings with its default row, the sync_devices columns, and
     * hide_in_reports on goods.
     */
    private void migrateFromVersion8(SQLiteDatabase db) {

        // createReportSettingsTable reads strings through appContext, so this step depends on
        // getInstance having set it.
        createReportSettingsTable(db);

        // update DB structure for sync
        try {
            // When the upgrade started at version 2 or lower, migrateFromVersion2 has already
            // created sync_devices with all four columns. The first ALTER then fails with a
            // duplicate column, and the catch skips the rest of the block and lets the upgrade go
            // on. The four statements succeed or fail as a group only in that sense, since an
            // earlier one that succeeded is not undone.
            db.execSQL("ALTER TABLE sync_devices ADD COLUMN last_sync_datetime long ");
            db.execSQL("ALTER TABLE sync_devices ADD COLUMN active INTEGER DEFAULT 1 ");
            db.execSQL("ALTER TABLE sync_devices ADD COLUMN deletable INTEGER DEFAULT 0 ");
            db.execSQL("ALTER TABLE sync_devices ADD COLUMN modified INTEGER ");
        } catch (Exception ignore) {
        }

        // Outside the try, so a failure here throws out of onUpgrade. SQLiteOpenHelper then leaves
        // the stored version unchanged and runs the upgrade again on the next open.
        db.execSQL("ALTER TABLE goods ADD COLUMN hide_in_reports integer DEFAULT 0");
    }

    /**
     * Step 7 to 8: tax columns on payment_template, skip_sync, last_used_date and icon_id on the
     * catalogs, a rebuilt party_balance, and the new sale_history and party_motion tables.
     */
    private void migrateFromVersion7(SQLiteDatabase db) {
        //payment_template
        db.execSQL("ALTER TABLE payment_template ADD COLUMN tax_direction varchar(1)");
        // Same tax column set that migrateFromVersion6 added to the other document tables, which
        // brings payment_template into line with them.
        db.execSQL("ALTER TABLE payment_template ADD COLUMN tax_amount VARCHAR(20)");
        db.execSQL("ALTER TABLE payment_template ADD COLUMN tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE payment_template ADD COLUMN tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT");

        try {
            // IF EXISTS already covers a missing trigger. The catch covers any other error raised
            // by the drop.
            db.execSQL("DROP TRIGGER IF EXISTS notification_update_child_deletable_trigger");
        } catch (Exception ignored) {
        }

        db.execSQL("ALTER TABLE currency ADD COLUMN title varchar(100) ");
        db.execSQL("ALTER TABLE category ADD COLUMN skip_sync integer DEFAULT 0");
        db.execSQL("ALTER TABLE party ADD COLUMN type varchar(1) ");

        // Catalog tables created by earlier steps lack these columns. task_type is handled
        // separately below.
        db.execSQL("ALTER TABLE account ADD COLUMN last_used_date integer ");
        db.execSQL("ALTER TABLE currency ADD COLUMN last_used_date integer ");
        db.execSQL("ALTER TABLE category ADD COLUMN last_used_date integer ");
        db.execSQL("ALTER TABLE goods ADD COLUMN last_used_date integer ");
        db.execSQL("ALTER TABLE party ADD COLUMN last_used_date integer ");
        db.execSQL("ALTER TABLE life_event ADD COLUMN last_used_date integer ");
        try {
            // task_type is created by migrateFromVersion4 with last_used_date already present, so
            // when the upgrade started at version 4 or lower this ALTER fails and is ignored.
            db.execSQL("ALTER TABLE task_type ADD COLUMN last_used_date integer ");
        } catch (Exception ignored) {
        }

        // budget created by createBudgetTables may already carry skip_sync.
        try {
            db.execSQL("ALTER TABLE budget ADD COLUMN skip_sync integer DEFAULT 0");
        } catch (Exception ignored) {
        }
        // payment_template has no such column until here, so this ALTER runs unguarded.
        db.execSQL("ALTER TABLE payment_template ADD COLUMN skip_sync integer DEFAULT 0");

        // sale_history does not exist at version 7, so a plain create is enough.
        createSaleHistoryTable(db);

        // Dropping before creating replaces any older party_balance layout, and its previous rows
        // are lost.
        db.execSQL("DROP TABLE IF EXISTS party_balance");
        createPartyBalanceTable(db);

        createPartyMotionTable(db);

        // Resets the flag on every party. The string '0' goes into an INTEGER column, where
        // SQLite's type affinity stores it as the integer 0.
        db.execSQL("UPDATE party SET track_settlement = '0' ");

        db.execSQL("ALTER TABLE account ADD COLUMN icon_id integer ");
        db.execSQL("ALTER TABLE currency ADD COLUMN icon_id integer ");
        db.execSQL("ALTER TABLE category ADD COLUMN icon_id integer ");
        db.execSQL("ALTER TABLE goods ADD COLUMN icon_id integer ");
        db.execSQL("ALTER TABLE party ADD COLUMN icon_id integer ");
        db.execSQL("ALTER TABLE life_event ADD COLUMN icon_id integer ");
        try {
            // Guarded for the same reason as the task_type last_used_date column above, since
            // createTaskTypeTable already defines icon_id.
            db.execSQL("ALTER TABLE task_type ADD COLUMN icon_id integer ");
        } catch (Exception ignored) {
        }
    }

    /**
     * Step 6 to 7: a credit-limit text column on account, hide_in_reports on category, tax and SMS
     * columns on five document tables, and the new dbs, notification and sms_templates tables with
     * their seed rows.
     */
    private void migrateFromVersion6(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE account ADD COLUMN cc_limit varchar(20) ");

        db.execSQL("ALTER TABLE category ADD COLUMN hide_in_reports integer DEFAULT 0");

        db.execSQL("ALTER TABLE loan ADD COLUMN tax_direction varchar(1)");
        db.execSQL("ALTER TABLE loan ADD COLUMN tax_amount VARCHAR(20)");
        db.execSQL("ALTER TABLE loan ADD COLUMN tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE loan ADD COLUMN tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE loan ADD COLUMN sms_id integer ");
        // This references sms_templates before that table exists. SQLite does not check the parent
        // table when a column is added, only when rows are written with foreign keys on.
        db.execSQL("ALTER TABLE loan ADD COLUMN sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE purchase ADD COLUMN tax_direction varchar(1)");
        db.execSQL("ALTER TABLE purchase ADD COLUMN tax_amount VARCHAR(20)");
        db.execSQL("ALTER TABLE purchase ADD COLUMN tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE purchase ADD COLUMN tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE purchase ADD COLUMN sms_id integer ");
        db.execSQL("ALTER TABLE purchase ADD COLUMN sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_transaction ADD COLUMN tax_direction varchar(1)");
        db.execSQL("ALTER TABLE cash_transaction ADD COLUMN tax_amount VARCHAR(20)");
        db.execSQL("ALTER TABLE cash_transaction ADD COLUMN tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_transaction ADD COLUMN tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_transaction ADD COLUMN sms_id integer ");
        db.execSQL("ALTER TABLE cash_transaction ADD COLUMN sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_transfer ADD COLUMN tax_direction varchar(1)");
        db.execSQL("ALTER TABLE cash_transfer ADD COLUMN tax_amount VARCHAR(20)");
        db.execSQL("ALTER TABLE cash_transfer ADD COLUMN tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_transfer ADD COLUMN tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_transfer ADD COLUMN sms_id integer ");
        db.execSQL("ALTER TABLE cash_transfer ADD COLUMN sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_exchange ADD COLUMN tax_direction varchar(1)");
        db.execSQL("ALTER TABLE cash_exchange ADD COLUMN tax_amount VARCHAR(20)");
        db.execSQL("ALTER TABLE cash_exchange ADD COLUMN tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_exchange ADD COLUMN tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT");
        db.execSQL("ALTER TABLE cash_exchange ADD COLUMN sms_id integer ");
        db.execSQL("ALTER TABLE cash_exchange ADD COLUMN sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT");

        // true inserts the default dbs row and the sample SMS template. The template points at
        // fixed ids (currency 1, category 3, accounts 2 and 3), which are the rows seeded first in
        // a database that received the defaults.
        createDbsTable(db, true);
        createNotificationTable(db);
        createSmsTemplatesTable(db, true);
    }

    /**
     * Step 5 to 6: life_event link on task, dashboard and balance flags on account, hierarchy on
     * the catalogs, and reminder columns on payment_template.
     */
    private void migrateFromVersion5(SQLiteDatabase db) {
        // task
        try {
            // createTaskTables already declares life_event_id, so when migrateFromVersion4 created
            // task during this same upgrade, the ALTER fails and is ignored.
            db.execSQL("ALTER TABLE task ADD COLUMN life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT ");
        } catch (Exception ignored) {
        }

        // DEFAULT 1 makes every existing account read as 1 for these three flags right after the
        // upgrade.
        db.execSQL("ALTER TABLE account ADD COLUMN vis_on_dash integer DEFAULT 1");
        db.execSQL("ALTER TABLE account ADD COLUMN inc_into_balance integer DEFAULT 1");
        db.execSQL("ALTER TABLE account ADD COLUMN inc_into_stat integer DEFAULT 1");
        db.execSQL("ALTER TABLE account ADD COLUMN hierarchy varchar(512) ");
        db.execSQL("ALTER TABLE currency ADD COLUMN hierarchy varchar(512) ");
        db.execSQL("ALTER TABLE category ADD COLUMN hierarchy varchar(512) ");
        db.execSQL("ALTER TABLE goods ADD COLUMN hierarchy varchar(512) ");
        db.execSQL("ALTER TABLE party ADD COLUMN hierarchy varchar(512) ");
        db.execSQL("ALTER TABLE life_event ADD COLUMN hierarchy varchar(512) ");
        try {
            // createTaskTypeTable already defines hierarchy, so this is guarded like the other
            // task_type columns.
            db.execSQL("ALTER TABLE task_type ADD COLUMN hierarchy varchar(512) ");
        } catch (Exception ignored) {
        }

        db.execSQL("ALTER TABLE payment_template ADD COLUMN reminder_date integer ");
        db.execSQL("ALTER TABLE payment_template ADD COLUMN reminder_type VARCHAR(1) ");
        // Existing templates read autocreation as 0, since ALTER fills old rows with the default.
        db.execSQL("ALTER TABLE payment_template ADD COLUMN autocreation integer DEFAULT 0 ");
    }

    /**
     * Step 4 to 5: widget flag and comment columns, the task_type and task tables, two
     * configuration_data columns, and skip_sync on five catalogs.
     */
    private void migrateFromVersion4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE payment_template ADD COLUMN visible_on_widget integer DEFAULT 0 ");
        db.execSQL("ALTER TABLE life_event ADD COLUMN comment varchar(100)");

        //task
        createTaskTypeTable(db, true);
        // task references task_type, which is created and seeded with its five default rows by the
        // preceding call.
        createTaskTables(db);

        // In an upgraded file delimiter is nullable, while createConfigurationDataTable declares
        // it NOT NULL for new files. Code writing configuration_data has to supply a delimiter for
        // both to accept the row.
        db.execSQL("ALTER TABLE configuration_data ADD COLUMN delimiter varchar(100)");
        db.execSQL("ALTER TABLE configuration_data ADD COLUMN skip integer DEFAULT 0");

        // category gets skip_sync only in migrateFromVersion7, and budget already has it from
        // createBudgetTables.
        db.execSQL("ALTER TABLE account ADD COLUMN skip_sync integer DEFAULT 0");
        db.execSQL("ALTER TABLE goods ADD COLUMN skip_sync integer DEFAULT 0");
        db.execSQL("ALTER TABLE currency ADD COLUMN skip_sync integer DEFAULT 0");
        db.execSQL("ALTER TABLE party ADD COLUMN skip_sync integer DEFAULT 0");
        db.execSQL("ALTER TABLE life_event ADD COLUMN skip_sync integer DEFAULT 0");


    }

    /**
     * Step 3 to 4: a comment on account and a template_id link on loan and the three cash tables.
     * purchase gets no template_id in either the migration or createPurchaseTables.
     */
    private void migrateFromVersion3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE account ADD COLUMN comment varchar(100)");

        db.execSQL("ALTER TABLE loan ADD COLUMN template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT ");
        db.execSQL("ALTER TABLE cash_transaction ADD COLUMN template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT ");
        db.execSQL("ALTER TABLE cash_transfer ADD COLUMN template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT ");
        db.execSQL("ALTER TABLE cash_exchange ADD COLUMN template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT ");
    }

    /**
     * Step 2 to 3: adds the sync tables and a uuid column on the two tables that lacked one.
     */
    private void migrateFromVersion2(SQLiteDatabase db) {
        // update DB structure for sync
        createSyncTables(db);
        db.execSQL("ALTER TABLE configuration_data ADD COLUMN uuid varchar(100)");
        db.execSQL("ALTER TABLE currency_rate_history ADD COLUMN uuid varchar(100)");
    }

    /**
     * Step 1 to 2: only the budget tables. They already carry skip_sync, which is why
     * migrateFromVersion7 guards its ALTER on budget.
     */
    private void migrateFromVersion1(SQLiteDatabase db) {
        createBudgetTables(db);
    }

    /**
     * Replaces both sync tables with empty ones. createSyncTables inserts a new current-device row
     * whose device_id is the current time in milliseconds, so the device's identity changes with
     * every reset.
     */
    public void resetSyncTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS sync_devices");
        db.execSQL("DROP TABLE IF EXISTS sync");
        createSyncTables(db);
    }

    /**
     * Drops the five balance and motion tables and recreates them empty with the current layout.
     * Filling them again is left to the caller, which also supplies the connection and any
     * transaction.
     */
    public void recreateBalanceTables(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS loan_balance");
        db.execSQL("DROP TABLE IF EXISTS party_balance");
        db.execSQL("DROP TABLE IF EXISTS party_motion");
        db.execSQL("DROP TABLE IF EXISTS money_balance");
        db.execSQL("DROP TABLE IF EXISTS money_motion");

        createLoanBalanceTable(db);
        createPartyBalanceTable(db);
        createPartyMotionTable(db);
        createMoneyBalanceTable(db);
        createMoneyMotionTable(db);
    }

    /**
     * Wipes the database in place: collects every trigger and table name from sqlite_master, drops
     * them, and rebuilds the schema. Names are collected into lists first so that sqlite_master is
     * not changed while a cursor is still reading it.
     */
    public void dropAndRecreateAll(boolean regenerateDefaultData) {
        SQLiteDatabase db = getWritableDatabase();

        List<String> triggers = new ArrayList<>();

        // Column 1 of sqlite_master is the object name, which getString(1) reads below.
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='trigger';", null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String name = c.getString(1);
            // Excludes Android's locale table and SQLite's internal sequence table, which are left
            // in place.
            if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")) {
                triggers.add(name);
            }
            c.moveToNext();
        }
        c.close();
        for (String name : triggers) {
            // Triggers go first, so that no trigger fires while the tables are being dropped.
            db.execSQL("DROP TRIGGER IF EXISTS " + name);
        }

        List<String> tables = new ArrayList<>();
        c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String name = c.getString(1);
            // android_metadata and sqlite_sequence are kept. SQLite manages sqlite_sequence itself
            // and does not allow it to be dropped.
            if (!name.equals("android_metadata") && !name.equals("sqlite_sequence")) {
                tables.add(name);
            }
            c.moveToNext();
        }
        c.close();
        for (String name : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + name);
        }
        // With false, the catalogs come back empty, yet createSyncTables still inserts the
        // current-device row and createReportSettingsTable its default report, since neither takes
        // the flag.
        createAllTables(db, regenerateDefaultData);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file is built directly at version 9 with all defaults, so none of the
        // migrateFromVersionN steps run for it.
        createAllTables(db, true);
    }

    /**
     * Order matters for the seed rows: currency, category, party and account are created and
     * seeded before goods and sms_templates, whose seeds point at their ids. Each creator issues a
     * plain CREATE TABLE, so this must run only on a database where none of these tables exist.
     */
    public void createAllTables(SQLiteDatabase db, boolean regenerateDefaultData) {
        createCurrencyTables(db, regenerateDefaultData);
        createCategoryTable(db, regenerateDefaultData);
        createLifeEventTable(db, regenerateDefaultData);
        createPartyTable(db, regenerateDefaultData);
        createAccountTable(db, regenerateDefaultData);
        createGoodsTable(db, regenerateDefaultData);
        createTaskTypeTable(db, regenerateDefaultData);
        createLoanTable(db);
        createCashTransactionTable(db);
        createCashTransferTable(db);
        createCashExchangeTable(db);
        createPurchaseTables(db);
        createPaymentTemplateTable(db);
        createTaskTables(db);
        createLoanBalanceTable(db);
        createPartyBalanceTable(db);
        createPartyMotionTable(db);
        createMoneyBalanceTable(db);
        createMoneyMotionTable(db);
        createConfigurationDataTable(db);
        createBudgetTables(db);
        createSyncTables(db);
        createDbsTable(db, regenerateDefaultData);
        createNotificationTable(db);
        createSmsTemplatesTable(db, regenerateDefaultData);
        createSaleHistoryTable(db);
        createReportSettingsTable(db);
    }

    /**
     * report_settings filters a saved report by optional catalog references and a period. The one
     * default row is an active income report whose period is the current month.
     */
    private void createReportSettingsTable(SQLiteDatabase db) {
        db.execSQL("create table report_settings(id integer primary key autoincrement, "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"
                + "goods_id integer REFERENCES goods (id) ON DELETE RESTRICT,"

                + "start_period_date INTEGER, "
                + "end_period_date INTEGER, "

                + "name varchar(100), "

                + "date_type varchar(1), "
                + "comment varchar(100), "
                + "custom_data varchar(100), "
                + "report_code INTEGER NOT NULL, "
                + "type varchar(1), "
                + "periodicity varchar(1), "
                + "active INTEGER DEFAULT 0 "
                + ");");

        // insert default values
        ContentValues values = new ContentValues();
        // report_code is NOT NULL, so every report_settings row must carry one. The default row
        // takes it from ReportType2.MONEY_FLOW.
        values.put("report_code", ReportType2.MONEY_FLOW.getCode());
        values.put("name", appContext.getString(R.string.flow_income));
        values.put("comment", appContext.getString(R.string.date_behavior_current_month));
        values.put("date_type", DatePeriod.CURRENT_MONTH.getCode());
        values.put("type", ReportType.INCOME.getCode());
        values.put("active", "1");
        db.insert("report_settings", null, values);

    }

    /**
     * sync_devices lists known devices and sync records per-entity timestamps per device. Exactly
     * one row is marked as the current device at creation.
     */
    private void createSyncTables(SQLiteDatabase db) {
        db.execSQL("create table sync_devices"
                + "(id integer primary key autoincrement, "
                + "device_id long, "
                + "is_master integer DEFAULT 0, "
                + "is_current_device integer DEFAULT 0, "
                + "last_sync_datetime long, "
                + "deletable integer DEFAULT 0, "
                + "modified INTEGER, "
                + "active INTEGER DEFAULT 1, "
                + "name VARCHAR(100)); ");
        // add default is_current_device
        ContentValues contentValues = new ContentValues();
        // The current time in milliseconds serves as this device's id, so two installs created in
        // the same millisecond would share an id.
        contentValues.put("device_id", System.currentTimeMillis());
        contentValues.put("is_current_device", "1");
        contentValues.put("name", HandyApplication.getDeviceName());
        db.insert("sync_devices", null, contentValues);

        db.execSQL("create table sync"
                + "(id integer primary key autoincrement, "
                + "entity_id integer, "
                + "device_id long, "
                + "last_receive_datetime long, "
                + "last_sync_datetime long); ");
    }

    /**
     * budget is a header and budget_rows its category lines. budget_rows has no foreign keys, so
     * the schema ties ancestor_id and category_id to nothing, and deleting a budget leaves its
     * rows in place.
     */
    private void createBudgetTables(SQLiteDatabase db) {
        db.execSQL("create table budget"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "posted integer DEFAULT 0, "

                + "doc_date integer, "
                + "to_date integer, "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"

                + "amount VARCHAR(20),"
                + "uuid varchar(100), "
                + "skip_sync integer DEFAULT 0, "
                + "comment varchar(100));");

        db.execSQL("create table budget_rows"
                + "(id integer primary key autoincrement, "

                + "ancestor_id integer, "

                + "category_id integer, "

                + "amount VARCHAR(20));");
    }

    /**
     * One balance amount per account, currency and date_period. The amount columns here and in the
     * other money tables are VARCHAR, which gives them text affinity: SQL ORDER BY on them is
     * lexical, so 10.00 sorts before 9.00 unless cast.
     */
    private void createMoneyBalanceTable(SQLiteDatabase db) {

        db.execSQL("create table money_balance(id integer primary key autoincrement, "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"

                + "date_period INTEGER NOT NULL, "
                + "amount VARCHAR(20));");


    }

    /**
     * One movement row per document line, keyed by doc_id and a one-letter doc_type. No foreign
     * key ties doc_id to a document, since it can point into several tables. base_amount and
     * amount are stored side by side.
     */
    private void createMoneyMotionTable(SQLiteDatabase db) {

        db.execSQL("create table money_motion(id integer primary key autoincrement, "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"

                + "date_period INTEGER NOT NULL, "

                + "doc_id INTEGER NOT NULL, "
                + "doc_type varchar(1), "

                + "direction varchar(1), "

                + "base_amount VARCHAR(20), "
                + "amount VARCHAR(20));");


    }

    /**
     * Loan balance per borrower and currency, with no date column, unlike the other balance
     * tables.
     */
    private void createLoanBalanceTable(SQLiteDatabase db) {

        db.execSQL("create table loan_balance(id integer primary key autoincrement, "

                + "borrower_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "amount VARCHAR(20));");

    }

    /**
     * Party balance per party, currency and date_period, fed from the same kind of document rows
     * as party_motion.
     */
    private void createPartyBalanceTable(SQLiteDatabase db) {

        db.execSQL("create table party_balance(id integer primary key autoincrement, "

                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"

                + "date_period INTEGER NOT NULL, "
                + "amount VARCHAR(20));");

    }

    /**
     * Same layout as money_motion, kept separately for party-side movements.
     */
    private void createPartyMotionTable(SQLiteDatabase db) {

        db.execSQL("create table party_motion(id integer primary key autoincrement, "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"

                + "date_period INTEGER NOT NULL, "
                + "doc_id INTEGER NOT NULL, "
                + "doc_type varchar(1), "

                + "direction varchar(1), "

                + "base_amount VARCHAR(20), "
                + "amount VARCHAR(20));");

    }

    /**
     * task can nest through parent_id, which references task itself with RESTRICT. With foreign
     * keys on, a task that still has subtasks cannot be deleted until they are removed. task_rows
     * holds goods lines with qty, price and doc_sum as text and no foreign keys.
     */
    private void createTaskTables(SQLiteDatabase db) {
        db.execSQL("create table task"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "posted integer DEFAULT 0, "

                + "doc_date integer, "
                + "due_date integer, "

                + "type_id integer REFERENCES task_type (id) ON DELETE RESTRICT,"
                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "parent_id integer REFERENCES task (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"

                + "amount VARCHAR(20),"
                + "priority VARCHAR(1),"
                + "status VARCHAR(1),"

                + "name VARCHAR(100),"

                + "reminder_date integer, "
                + "reminder_type VARCHAR(1),"

                + "uuid varchar(100), "
                + "comment varchar(100));");

        db.execSQL("create table task_rows"
                + "(id integer primary key autoincrement, "

                + "ancestor_id integer, "

                + "goods_id integer, "

                + "status VARCHAR(1),"

                + "qty VARCHAR(20),"
                + "price VARCHAR(20),"
                + "doc_sum VARCHAR(20));");
    }

    /**
     * store_id points at party rather than a separate store table. purchase_rows holds goods lines
     * linked by ancestor_id without foreign keys, and purchase has no template_id column.
     */
    private void createPurchaseTables(SQLiteDatabase db) {
        db.execSQL("create table purchase"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "posted integer DEFAULT 0, "

                + "doc_date integer, "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "store_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"

                + "amount VARCHAR(20),"

                + "sms_id integer, "
                + "sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT,"

                + "tax_direction varchar(1), "
                + "tax_amount VARCHAR(20),"
                + "tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT,"

                + "uuid varchar(100), "
                + "comment varchar(100));");

        db.execSQL("create table purchase_rows"
                + "(id integer primary key autoincrement, "

                + "ancestor_id integer, "

                + "goods_id integer, "
                + "qty VARCHAR(20),"
                + "price VARCHAR(20),"
                + "doc_sum VARCHAR(20));");
    }

    /**
     * An exchange moves amount in currency_id from account_id into amount_to in currency_to_id on
     * account_to_id. Both sides are stored explicitly rather than derived from a rate.
     */
    private void createCashExchangeTable(SQLiteDatabase db) {
        db.execSQL("create table cash_exchange"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "posted integer DEFAULT 0, "

                + "doc_date integer, "
                + "direction varchar(1), "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "account_to_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "currency_to_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"
                + "template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT,"

                + "amount VARCHAR(20),"
                + "amount_to VARCHAR(20),"

                + "sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT,"
                + "sms_id integer, "

                + "tax_direction varchar(1), "
                + "tax_amount VARCHAR(20),"
                + "tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT,"

                + "uuid varchar(100), "
                + "comment varchar(100));");
    }

    /**
     * A transfer has one amount and one currency but two accounts. Other than account_to_id it
     * shares the column set of cash_transaction.
     */
    private void createCashTransferTable(SQLiteDatabase db) {
        db.execSQL("create table cash_transfer"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "posted integer DEFAULT 0, "

                + "doc_date integer, "
                + "direction varchar(1), "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "account_to_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"
                + "template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT,"

                + "amount VARCHAR(20),"

                + "sms_id integer, "
                + "sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT,"

                + "tax_direction varchar(1), "
                + "tax_amount VARCHAR(20),"
                + "tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT,"

                + "uuid varchar(100), "
                + "comment varchar(100));");
    }

    /**
     * The general income or expense document, carrying a direction flag and links to party,
     * category and an optional payment template.
     */
    private void createCashTransactionTable(SQLiteDatabase db) {
        db.execSQL("create table cash_transaction"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "posted integer DEFAULT 0, "

                + "doc_date integer, "
                + "direction varchar(1), "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"
                + "template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT,"

                + "amount VARCHAR(20),"

                + "sms_id integer, "
                + "sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT,"

                + "tax_direction varchar(1), "
                + "tax_amount VARCHAR(20),"
                + "tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT,"

                + "uuid varchar(100), "
                + "comment varchar(100));");
    }

    /**
     * A template carries the union of the document columns (the second account and currency of an
     * exchange, the party of a transaction) plus doc_type. This lets one template describe any
     * document kind together with its schedule fields: active, next_date, repetition and the
     * reminder columns.
     */
    private void createPaymentTemplateTable(SQLiteDatabase db) {
        db.execSQL("create table payment_template"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "active integer DEFAULT 0, "

                + "next_date integer, "
                + "repetition varchar(1), "
                + "title varchar(100), "

                + "posted integer DEFAULT 0, "
                + "doc_date integer, "
                + "direction varchar(1), "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"

                + "account_to_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "currency_to_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "amount_to VARCHAR(20),"

                + "doc_type varchar(1), "

                + "reminder_date integer, "
                + "reminder_type VARCHAR(1),"

                + "autocreation integer DEFAULT 0, "

                + "amount VARCHAR(20),"

                + "visible_on_widget integer DEFAULT 0, "

                + "tax_direction varchar(1), "
                + "tax_amount VARCHAR(20),"
                + "tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT,"

                + "uuid varchar(100), "
                + "skip_sync integer DEFAULT 0, "
                + "comment varchar(100));");
    }

    /**
     * borrower_id points at party, and return_date is the only column here that the other document
     * tables lack.
     */
    private void createLoanTable(SQLiteDatabase db) {
        db.execSQL("create table loan"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "posted integer DEFAULT 0, "

                + "doc_date integer, "
                + "direction varchar(1), "

                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "borrower_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"
                + "template_id integer REFERENCES payment_template (id) ON DELETE RESTRICT,"

                + "amount VARCHAR(20),"

                + "return_date integer, "
                + "sms_id integer, "
                + "sms_template_id integer REFERENCES sms_templates (id) ON DELETE RESTRICT,"

                + "tax_direction varchar(1), "
                + "tax_amount VARCHAR(20),"
                + "tax_currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "tax_category_id integer REFERENCES category (id) ON DELETE RESTRICT,"

                + "uuid varchar(100), "

                + "comment varchar(100));");
    }

    /**
     * task_type is a catalog like the others but also carries a one-letter type code. With the
     * flag set it gets five seed rows, the last two sharing type S.
     */
    private void createTaskTypeTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table task_type"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "color_data varchar(10),"
                + "sub_items_qty integer, "
                + "icon_id integer, "
                + "deletable integer DEFAULT 0, "
                + "folder integer DEFAULT 0, "

                + "skip_sync integer DEFAULT 0, "

                + "type varchar(1), "

                + "hierarchy varchar(512), "
                + "uuid varchar(100), "
                + "last_used_date integer, "
                + "name varchar(100) not null);");

        // Installed after CREATE TABLE and before the seeds, so the trigger already exists when
        // rows are inserted, though it fires only on UPDATE.
        db.execSQL(buildChildDeletableTrigger("task_type"));

        if (regenerateDefaultData) {
            ContentValues values = new ContentValues();
            values.put("name", appContext.getString(R.string.task_type_call_a_friend));
            values.put("type", "C");
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_8)));
            // Every seed row uses the same fixed modified constant rather than the current time.
            values.put("modified", 384466501000L);
            db.insert("task_type", null, values);

            values = new ContentValues();

            values.put("name", appContext.getString(R.string.task_type_send_email));
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_6)));
            values.put("type", "E");
            values.put("modified", 384466501000L);
            db.insert("task_type", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.task_type_notes));
            values.put("type", "N");
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_11)));
            values.put("modified", 384466501000L);
            db.insert("task_type", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.task_type_grocery_list));
            values.put("type", "S");
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_new_color)));
            values.put("modified", 384466501000L);
            db.insert("task_type", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.task_type_e_store_list));
            values.put("type", "S");
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_19)));
            values.put("modified", 384466501000L);
            db.insert("task_type", null, values);
        }
    }

    /**
     * account combines the tree columns with a type code, an optional default currency and the
     * three dashboard and balance flags. With the flag set it seeds four accounts of types B, C, P
     * and O.
     */
    private void createAccountTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table account"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "color_data varchar(10),"
                + "sub_items_qty integer, "
                + "icon_id integer, "
                + "deletable integer DEFAULT 0, "
                + "folder integer DEFAULT 0, "

                + "skip_sync integer DEFAULT 0, "

                + "type varchar(1), "
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "multicurrency integer, "
                + "comment varchar(100),"
                + "vis_on_dash integer DEFAULT 1, "
                + "inc_into_balance integer DEFAULT 1, "
                + "inc_into_stat integer DEFAULT 1, "

                + "hierarchy varchar(512), "
                + "cc_limit VARCHAR(20),"
                + "uuid varchar(100), "
                + "last_used_date integer, "
                + "name varchar(100) not null);");

        db.execSQL(buildChildDeletableTrigger("account"));

        if (regenerateDefaultData) {
            ContentValues values = new ContentValues();
            values.put("name", appContext.getString(R.string.account_bank));
            values.put("type", "B");
            values.put("multicurrency", 1);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_2)));
            values.put("modified", 384466501000L);
            db.insert("account", null, values);
            values = new ContentValues();

            // In a freshly seeded file this is account id 2 and the purse below is id 3, the ids
            // the sample SMS template refers to.
            values.put("name", appContext.getString(R.string.account_credit_card));
            values.put("multicurrency", 1);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_3)));
            values.put("type", "C");
            values.put("modified", 384466501000L);
            db.insert("account", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.account_purse));
            values.put("multicurrency", 1);
            values.put("type", "P");
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_15)));
            values.put("modified", 384466501000L);
            db.insert("account", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.account_other));
            values.put("multicurrency", 1);
            values.put("type", "O");
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_8)));
            values.put("modified", 384466501000L);
            db.insert("account", null, values);
        }
    }

    /**
     * party holds contact fields next to the tree columns. With the flag set it seeds four parties
     * of types F, R, C and O, with no color, unlike the other seeds.
     */
    private void createPartyTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table party"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "color_data varchar(10),"
                + "type varchar(1),"
                + "sub_items_qty integer, "
                + "icon_id integer, "
                + "deletable integer DEFAULT 0, "
                + "folder integer DEFAULT 0, "

                + "email varchar(50),"
                + "mobile varchar(50),"
                + "phone varchar(50),"
                + "work_phone varchar(50),"
                + "address varchar(100),"
                + "comment varchar(100),"

                + "hierarchy varchar(512), "
                + "track_settlement integer DEFAULT 0, "
                + "contact_uid varchar(100), "
                + "skip_sync integer DEFAULT 0, "

                + "uuid varchar(100), "
                + "last_used_date integer, "
                + "name varchar(100) not null);");

        db.execSQL(buildChildDeletableTrigger("party"));

        // insert default values
        if (regenerateDefaultData) {
            ContentValues values = new ContentValues();
            values.put("name", appContext.getString(R.string.party_friends));
            values.put("type", "F");
            values.put("modified", 384466501000L);
            db.insert("party", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.party_relatives));
            values.put("type", "R");
            values.put("modified", 384466501000L);
            db.insert("party", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.party_colleagues));
            values.put("type", "C");
            values.put("modified", 384466501000L);
            db.insert("party", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.party_shop_around_the_corner));
            values.put("type", "O");
            values.put("modified", 384466501000L);
            db.insert("party", null, values);
        }
    }

    /**
     * Seeds a small tree. In a new file the ids run: others 1, drinks 2, food 3, transport 4,
     * traveling 5, house folder 6, car 7, utilities folder 8 under 6, repair 9 under 6, gas 10,
     * water 11 and electricity 12 under 8, and bank service 13. createGoodsTable and the SMS
     * template seed rely on the first seven ids.
     */
    private void createCategoryTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table category"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "deletable integer DEFAULT 0, "
                + "color_data varchar(10),"
                + "sub_items_qty integer, "
                + "icon_id integer, "
                + "folder integer DEFAULT 0, "
                + "hide_in_reports integer DEFAULT 0, "
                + "skip_sync integer DEFAULT 0, "

                + "hierarchy varchar(512), "
                + "last_used_date integer, "

                + "uuid varchar(100), "
                + "name varchar(100) not null);");

        db.execSQL(buildChildDeletableTrigger("category"));

        // insert default values
        if (regenerateDefaultData) {
            // category
            ContentValues values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_others));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_8)));
            db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_drinks));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_7)));
            db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_food));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_2)));
            db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_transport));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_3)));
            db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_traveling));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_4)));
            db.insert("category", null, values);

            // category folder
            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_house));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_15)));
            // folder = 1 marks a group row that others can name as parent_id.
            values.put("folder", 1);

            // sub_items_qty counts every descendant, not only direct children: utilities, repair,
            // gas, water and electricity make 5, while house has only two direct children.
            values.put("sub_items_qty", 5);
            // The returned id becomes parent_id of utilities and repair. A failed insert would
            // return -1 and the children would point at it.
            long parenId = db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_car));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_16)));
            // Car is inserted between the folder and its children and has no parent_id, so it is
            // top-level with id 7.
            db.insert("category", null, values);

            // nested in house
            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_utilities));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_14)));
            values.put("folder", 1);

            values.put("parent_id", parenId);
            // 3 matches the three rows nested below: gas, water and electricity.
            values.put("sub_items_qty", 3);

            // The utilities id becomes parent_id of the three rows below, giving a three-level
            // tree.
            long utilitiesId = db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_repair));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_13)));
            values.put("parent_id", parenId);
            db.insert("category", null, values);

            // nested in utilities
            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_gas));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_11)));
            values.put("parent_id", utilitiesId);
            db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_water));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_12)));
            values.put("parent_id", utilitiesId);
            db.insert("category", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_electricity));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_10)));
            values.put("parent_id", utilitiesId);
            db.insert("category", null, values);

            // top-level category
            values = new ContentValues();
            values.put("name", appContext.getString(R.string.category_bank_service));
            values.put("modified", 384466501000L);
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_18)));
            db.insert("category", null, values);
        }
    }

    /**
     * Takes the regenerate flag like the other catalogs but inserts no seed rows, so life_event
     * always starts empty.
     */
    private void createLifeEventTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table life_event"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "deletable integer DEFAULT 0, "
                + "color_data varchar(10),"
                + "sub_items_qty integer, "
                + "icon_id integer, "
                + "folder integer DEFAULT 0, "
                + "hierarchy varchar(512), "
                + "skip_sync integer DEFAULT 0, "

                + "uuid varchar(100), "
                + "comment varchar(100),"
                + "last_used_date integer, "
                + "name varchar(100) not null);");

        db.execSQL(buildChildDeletableTrigger("life_event"));
    }

    /**
     * Each seeded goods row is tied to a category by fixed id: stuff 1, drinks 2, food 3, bus
     * ticket 4, travel tour 5, utilities 6 (the house folder) and fuel 7 (car). The ids hold only
     * while createCategoryTable has just seeded in that order.
     */
    private void createGoodsTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table goods"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "deletable integer DEFAULT 0, "

                + "sub_items_qty integer, "
                + "icon_id integer, "

                + "price VARCHAR(20),"

                + "color_data varchar(10),"
                + "hide_in_reports integer DEFAULT 0, "
                + "skip_sync integer DEFAULT 0, "

                + "hierarchy varchar(512), "
                + "folder integer DEFAULT 0, "

                + "name varchar(100) not null, "

                + "uuid varchar(100), "
                + "last_used_date integer, "

                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT);");

        db.execSQL(buildChildDeletableTrigger("goods"));

        // insert default values
        if (regenerateDefaultData) {
            ContentValues values = new ContentValues();
            values.put("name", appContext.getString(R.string.goods_stuff));
            // The id is passed as a string. The INTEGER affinity of category_id stores it as the
            // number 1.
            values.put("category_id", "1");
            values.put("price", "1.00");
            values.put("modified", 384466501000L);
            db.insert("goods", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.goods_drinks));
            values.put("category_id", "2");
            values.put("price", "1.00");
            values.put("modified", 384466501000L);
            db.insert("goods", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.goods_food));
            values.put("category_id", "3");
            values.put("price", "1.00");
            values.put("modified", 384466501000L);
            db.insert("goods", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.goods_bus_ticket));
            values.put("category_id", "4");
            values.put("price", "1.00");
            values.put("modified", 384466501000L);
            db.insert("goods", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.goods_travel_tour));
            values.put("category_id", "5");
            values.put("price", "1.00");
            values.put("modified", 384466501000L);
            db.insert("goods", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.goods_utilities));
            values.put("category_id", "6");
            values.put("price", "1.00");
            values.put("modified", 384466501000L);
            db.insert("goods", null, values);

            values = new ContentValues();
            values.put("name", appContext.getString(R.string.goods_fuel));
            values.put("category_id", "7");
            values.put("price", "1.00");
            values.put("modified", 384466501000L);
            db.insert("goods", null, values);
        }
    }

    /**
     * dbs lists the database files the app knows, with backup name, file name, theme and backup
     * settings, and an active flag. The default row is inserted only when the flag is set.
     */
    private void createDbsTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table dbs"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "

                + "deletable integer DEFAULT 0, "

                + "sub_items_qty integer, "
                + "skip_sync integer DEFAULT 0, "

                + "hierarchy varchar(512), "
                + "folder integer DEFAULT 0, "

                + "name varchar(100) not null, "

                + "active integer DEFAULT 0, "

                + "bkp_name varchar(100) not null, "
                + "db_file_name varchar(100) not null, "

                + "color_data varchar(10),"

                + "day_theme integer, "
                + "night_theme integer, "

                + "bkp_date integer, "

                + "bkp_type VARCHAR(1),"

                + "uuid varchar(100));");

        db.execSQL(buildChildDeletableTrigger("dbs"));

        // insert default values
        if (regenerateDefaultData) {
            insertDefaultDbRow(db);
        }
    }

    /**
     * Public, so callers can add the default entry again after clearing dbs. The db_file_name
     * matches the name getDbFileName returns by default, and active = 1 marks it as the one in
     * use.
     */
    public void insertDefaultDbRow(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        values.put("name", "HandyBudget");
        values.put("bkp_name", "HandyBudget");
        values.put("db_file_name", "handyBudget.db");
        values.put("active", 1);
        values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_8)));
        values.put("modified", 384466501000L);

        db.insert("dbs", null, values);
    }

    /**
     * sms_templates describes how to pick fields out of incoming SMS text (sender, content,
     * currency, category, account, required and terminating parts) and which catalog rows to use
     * for the resulting document.
     */
    private void createSmsTemplatesTable(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table sms_templates"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "deletable integer DEFAULT 0, "
                + "sub_items_qty integer, "
                + "skip_sync integer DEFAULT 0, "

                + "hierarchy varchar(512), "
                + "folder integer DEFAULT 0, "

                + "name varchar(100) not null, "
                + "color_data varchar(10),"

                + "active integer DEFAULT 0, "

                + "priority varchar(1), "
                + "type varchar(1), "

                + "comment varchar(512), "

                + "save_for_review integer DEFAULT 0, "
                + "save_text_in_action integer DEFAULT 0, "
                + "notify_on_dash integer DEFAULT 0, "
                + "currency_sequence integer, "

                + "from_col varchar(100), "
                + "sms_content varchar(100), "
                + "currency_part varchar(100), "
                + "category_part varchar(100), "
                + "account_part varchar(100), "
                + "required_part varchar(100), "
                + "terminate_part varchar(100), "
                + "custom_data varchar(512), "
                + "goods_id integer REFERENCES goods (id) ON DELETE RESTRICT,"
                + "party_id integer REFERENCES party (id) ON DELETE RESTRICT,"
                + "life_event_id integer REFERENCES life_event (id) ON DELETE RESTRICT,"
                + "purse_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "account_id integer REFERENCES account (id) ON DELETE RESTRICT,"
                + "currency_id integer REFERENCES currency (id) ON DELETE RESTRICT,"
                + "category_id integer REFERENCES category (id) ON DELETE RESTRICT,"

                + "uuid varchar(100));");

        db.execSQL(buildChildDeletableTrigger("sms_templates"));

        // insert default values
        if (regenerateDefaultData) {
            ContentValues values = new ContentValues();
            values.put("name", appContext.getString(R.string.example));
            values.put("color_data", ColorPickerBox.colorToString(BaseBudgetFragment.getColor(R.color.colorpicker_8)));
            // The sample template is stored inactive, so it has to be switched on before it is
            // applied.
            values.put("active", 0);
            values.put("priority", "H");
            values.put("type", "B");

            values.put("save_for_review", 1);
            values.put("save_text_in_action", 1);
            values.put("notify_on_dash", 1);

            values.put("currency_sequence", 1);

            values.put("from_col", "+380123456789");
            values.put("sms_content", appContext.getString(R.string.sms_example_full));
            values.put("account_part", appContext.getString(R.string.sms_example_account));
            values.put("currency_part", appContext.getString(R.string.sms_example_currency));
            values.put("category_part", appContext.getString(R.string.sms_example_category));
            values.put("required_part", appContext.getString(R.string.sms_example_required));

            // Fixed ids that in a freshly seeded file are USD, food, the second seeded account and
            // the purse account. With regenerateDefaultData false they point at rows that do not
            // exist.
            values.put("currency_id", 1);
            values.put("category_id", 3);
            values.put("account_id", 2);
            values.put("purse_id", 3);

            values.put("modified", 384466501000L);

            db.insert("sms_templates", null, values);
        }
    }

    /**
     * sale_history has no foreign keys or tree columns, only a name, a type code, a text amount
     * and uuid.
     */
    private void createSaleHistoryTable(SQLiteDatabase db) {
        db.execSQL("create table sale_history"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "name varchar(100) not null, "
                + "type varchar(1), "
                + "amount VARCHAR(20),"
                + "uuid varchar(100));");
    }

    /**
     * notification points at a document through doc_id and doc_type without a foreign key, as the
     * motion tables do.
     */
    private void createNotificationTable(SQLiteDatabase db) {
        db.execSQL("create table notification"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "deletable integer DEFAULT 0, "

                + "name varchar(100) not null, "
                + "active integer DEFAULT 0, "
                + "color_data varchar(10),"

                + "doc_id INTEGER, "
                + "doc_type varchar(1), "
                + "status varchar(1), "
                + "type varchar(1), "
                + "action_data varchar(1), "

                + "uuid varchar(100));");
    }

    /**
     * Every currency gets a rate of 1.0 and one matching currency_rate_history row. Only
     * currency_rate_history uses ON DELETE CASCADE, so with foreign keys on, deleting a currency
     * also removes its history rows instead of being blocked.
     */
    private void createCurrencyTables(SQLiteDatabase db, boolean regenerateDefaultData) {
        db.execSQL("create table currency"
                + "(id integer primary key autoincrement, "
                + "modified INTEGER NOT NULL, "
                + "parent_id integer, "
                + "sub_items_qty integer, "
                + "icon_id integer, "
                + "deletable integer DEFAULT 0, "
                + "literal_code varchar(3),"
                + "numeral_code varchar(3),"
                + "title varchar(100),"

                + "hierarchy varchar(512), "

                + "color_data varchar(10),"
                + "rate VARCHAR(20),"

                + "folder integer DEFAULT 0, "
                + "skip_sync integer DEFAULT 0, "

                + "last_used_date integer, "
                + "uuid varchar(100), "
                + "name varchar(100) not null);");

        db.execSQL(buildChildDeletableTrigger("currency"));

        db.execSQL("create table currency_rate_history"
                + "(id integer primary key autoincrement, "
                + "currency_id integer REFERENCES currency (id) ON DELETE CASCADE,"
                + "modified integer, "
                + "uuid varchar(100), "
                + "rate VARCHAR(20));");

        // insert default values
        if (regenerateDefaultData) {
            // currency
            ContentValues values = new ContentValues();

            values.put("name", "USD");
            values.put("literal_code", "USD");
            values.put("numeral_code", "840");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            // The new currency id feeds the history row below. The seed repeats this pair of
            // inserts for each of the fifteen currencies.
            long rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "EUR");
            values.put("literal_code", "EUR");
            values.put("numeral_code", "978");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "GBP");
            values.put("literal_code", "GBP");
            values.put("numeral_code", "826");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "UAH");
            values.put("literal_code", "UAH");
            values.put("numeral_code", "980");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "RUB");
            values.put("literal_code", "RUB");
            values.put("numeral_code", "643");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "AUD");
            values.put("literal_code", "AUD");
            values.put("numeral_code", "036");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "CNY");
            values.put("literal_code", "CNY");
            values.put("numeral_code", "156");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "CAD");
            values.put("literal_code", "CAD");
            values.put("numeral_code", "124");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "JPY");
            values.put("literal_code", "JPY");
            values.put("numeral_code", "392");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "INR");
            values.put("literal_code", "INR");
            values.put("numeral_code", "356");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "KZT");
            values.put("literal_code", "KZT");
            values.put("numeral_code", "398");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "BRL");
            values.put("literal_code", "BRL");
            values.put("numeral_code", "986");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "TRY");
            values.put("literal_code", "TRY");
            values.put("numeral_code", "949");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "PLN");
            values.put("literal_code", "PLN");
            values.put("numeral_code", "985");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);

            values = new ContentValues();
            values.put("name", "SGD");
            values.put("literal_code", "SGD");
            values.put("numeral_code", "702");
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");

            rowId = db.insert("currency", null, values);

            values = new ContentValues();
            values.put("currency_id", rowId);
            values.put("modified", 384466501000L);
            values.put("rate", "1.0");
            db.insert("currency_rate_history", null, values);
        }
    }

    /**
     * Public so that it can be called outside createAllTables. Every column except uuid and skip
     * is NOT NULL, so each insert must give type, key_data, delimiter and value_data.
     */
    public void createConfigurationDataTable(SQLiteDatabase db) {
        db.execSQL("create table configuration_data"
                + "(id integer primary key autoincrement, "
                + "uuid varchar(100), "
                + "type varchar(100) not null, "
                + "key_data varchar(100) not null, "
                + "skip integer DEFAULT 0, "
                + "delimiter varchar(100) not null, "
                + "value_data varchar(1000) not null);");
    }

    /**
     * SQL statement creating a trigger that copies the deletable flag
     * of an updated row to its child rows
     */
    private String buildChildDeletableTrigger(String table) {
        // For table category this builds category_update_child_deletable_trigger. It fires after
        // any update of a row, even one that leaves deletable untouched, and copies the row's
        // deletable onto rows whose parent_id equals its id. With recursive triggers on, setting
        // deletable = 1 on house (id 6) updates utilities and repair, and the utilities update
        // then reaches gas, water and electricity.
        return "CREATE TRIGGER " + table
                + "_update_child_deletable_trigger "
                + " AFTER UPDATE ON " + table + " FOR EACH ROW "
                + " BEGIN UPDATE " + table
                + "  SET deletable = new.deletable  WHERE parent_id = new.id;"
                + "  END";
    }


}
