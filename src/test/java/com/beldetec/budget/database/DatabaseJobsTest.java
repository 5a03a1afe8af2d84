package com.beldetec.budget.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.beldetec.budget.HandyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    @Test
    public void newDatabaseHasTablesAndDefaultsAndKeepsWhatIsStored() {
        HandyApplication.closeDatabase();
        DatabaseHelper helper = HandyApplication.getDatabase();
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(7L, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('currency', 'account', 'category', 'cash_transaction', 'money_balance', 'sync_devices', 'report_settings')", null));
        assertEquals("USD", DatabaseUtils.stringForQuery(db, "SELECT literal_code FROM currency WHERE id = 1", null));
        assertEquals(1L, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM report_settings WHERE active = 1", null));

        long id = helper.insertItem("currency", "CHF");
        Cursor row = db.rawQuery("SELECT c.name, c.rate, h.rate FROM currency c JOIN currency_rate_history h ON h.currency_id = c.id WHERE c.id = ?",
                new String[]{String.valueOf(id)});
        row.moveToFirst();
        assertEquals("CHF 1.0 1.0", row.getString(0) + " " + row.getString(1) + " " + row.getString(2));
        row.close();
    }
}
