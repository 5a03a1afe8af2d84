/*
 * Drives a freshly set-up app through Robolectric and checks the database it creates: the seven
 * named tables, the USD currency at id 1 and a single active report setting. It then types a
 * currency name that does not yet exist into a transaction's currency box and confirms the dialog
 * that follows. Finally it reads the stored currency back through `Steps.value`.
 */
package com.beldetec.budget.database;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.document.CashTransactionFragment;
import com.beldetec.budget.widget.SelectBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.beldetec.budget.StartedApp.idle;
import static com.beldetec.budget.StartedApp.open;
import static com.beldetec.budget.StartedApp.startSetUp;
import static com.beldetec.budget.document.Steps.tapMenu;
import static com.beldetec.budget.document.Steps.value;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    @Test
    public void newDatabaseHasTablesAndDefaultsAndKeepsANameTypedInASelectBox() {
        MainActivity activity = startSetUp();
        assertEquals("7", value("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN "
                + "('currency', 'account', 'category', 'cash_transaction', 'money_balance', 'sync_devices', 'report_settings')"));
        assertEquals("USD", value("SELECT literal_code FROM currency WHERE id = 1"));
        assertEquals("1", value("SELECT count(*) FROM report_settings WHERE active = 1"));

        // A new currency typed in a transaction's currency box and saved with the box's left icon.
        open(activity, 15, CashTransactionFragment.class);
        tapMenu(activity, R.id.new_item);
        SelectBox currency = ((Fragment) activity.getNavigator()).getView().findViewById(R.id.currency);
        currency.setText("CHF");
        long now = SystemClock.uptimeMillis();
        // A press and release at x = 1 lands on the box's left side, where the icon that starts
        // saving the typed name sits; `Steps.touchRightEdge` uses a far x for the opposite side.
        currency.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        currency.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // `idle()` after the click lets the queued save finish before the database is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The join asserts that the new currency and its first rate-history row both got rate 1.0,
        // under the id the box now holds.
        assertEquals("CHF 1.0 1.0", value("SELECT c.name || ' ' || c.rate || ' ' || h.rate FROM currency c"
                + " JOIN currency_rate_history h ON h.currency_id = c.id WHERE c.id = ?", currency.getEntityId()));
    }
}
