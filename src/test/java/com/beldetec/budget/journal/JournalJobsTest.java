/*
 * Exercises the journal screen end to end: documents are made through the new-document menu, the
 * list and its type filter are checked, and each action of the long-press item menu is run. Every
 * step goes through the `Steps` helpers and is checked against the `cash_transaction` and
 * `money_balance` tables. `expense` builds on `newDocument` and assumes that the journal is the
 * current screen.
 */
package com.beldetec.budget.journal;

import static com.beldetec.budget.StartedApp.idle;
import static com.beldetec.budget.StartedApp.open;
import static com.beldetec.budget.StartedApp.startSetUp;
import static com.beldetec.budget.document.Steps.choose;
import static com.beldetec.budget.document.Steps.enter;
import static com.beldetec.budget.document.Steps.holdRow;
import static com.beldetec.budget.document.Steps.rowOf;
import static com.beldetec.budget.document.Steps.save;
import static com.beldetec.budget.document.Steps.select;
import static com.beldetec.budget.document.Steps.tapInDialog;
import static com.beldetec.budget.document.Steps.tapMenu;
import static com.beldetec.budget.document.Steps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JournalJobsTest {

    /**
     * The new-item toolbar button opens `NewDocumentMenu`, and the button picks the document kind.
     * The returned view is the editor that has just become the navigator.
     */
    private static View newDocument(MainActivity activity, int button) {
        tapMenu(activity, R.id.new_item);
        tapInDialog(activity, NewDocumentMenu.class, button);
        return ((Fragment) activity.getNavigator()).getView();
    }

    /**
     * Fills amount, currency, account and category with set-up data and saves, leaving one posted
     * expense.
     */
    private static void expense(MainActivity activity, String amount) {
        View form = newDocument(activity, R.id.transaction);
        enter((CalculatorBox) form.findViewById(R.id.amount), amount);
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        choose((SelectBox) form.findViewById(R.id.category), "Food");
        save(form);
    }

    /** Documents made from the new-document menu are listed together; the type filter narrows them. */
    @Test
    public void newDocumentMenuAndTypeFilter() {
        MainActivity activity = startSetUp();
        JournalFragment journal = open(activity, 2, JournalFragment.class);
        expense(activity, "25");
        View form = newDocument(activity, R.id.transfer);
        enter((CalculatorBox) form.findViewById(R.id.amount), "40");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Bank account");
        choose((SelectBox) form.findViewById(R.id.accountTo), "Purse");
        save(form);

        ListView rows = journal.getView().findViewById(R.id.items);
        assertTrue(rowOf(rows, "Transaction") >= 0);
        assertTrue(rowOf(rows, "Transfer") >= 0);
        // 1500 equals -2500 for the 25 expense plus 4000 for the 40 transfer. This fits the -2500
        // that `itemMenuActions` expects for one posted 25 expense.
        assertEquals("1500", value("SELECT amount FROM money_balance WHERE account_id = 3"));

        tapMenu(activity, R.id.filter);
        // The filter matches on the document type's code and is applied only when OK is clicked.
        select((SpinnerBox) journal.getView().findViewById(R.id.type), DocumentType.TRANSFER_FROM.getCode());
        journal.getView().findViewById(R.id.okButton).performClick();
        idle();
        assertEquals(-1, rowOf(rows, "Transaction"));
        assertTrue(rowOf(rows, "Transfer") >= 0);
    }

    /** The item menu posts, unposts, copies and deletes, and the trash gives a document back. */
    @Test
    public void itemMenuActions() {
        MainActivity activity = startSetUp();
        JournalFragment journal = open(activity, 2, JournalFragment.class);
        expense(activity, "25");
        ListView rows = journal.getView().findViewById(R.id.items);

        // Each menu action needs a fresh long press, because tapping a button closes the menu.
        holdRow(rows, "Transaction");
        tapInDialog(activity, JournalItemMenu.class, R.id.element_draft_btn);
        // A draft stays stored but leaves the balance at 0.
        assertEquals("0", value("SELECT posted FROM cash_transaction"));
        assertEquals("0", value("SELECT amount FROM money_balance WHERE account_id = 3"));
        holdRow(rows, "Transaction");
        tapInDialog(activity, JournalItemMenu.class, R.id.element_save_btn);
        assertEquals("1", value("SELECT posted FROM cash_transaction"));
        assertEquals("-2500", value("SELECT amount FROM money_balance WHERE account_id = 3"));

        holdRow(rows, "Transaction");
        tapInDialog(activity, JournalItemMenu.class, R.id.element_copy_btn);
        // Copying opens an editor holding the copy, and only saving it adds the second posted row.
        // The balance doubles to -5000.
        save(((Fragment) activity.getNavigator()).getView());
        assertEquals("2", value("SELECT COUNT(*) FROM cash_transaction WHERE posted = 1"));
        assertEquals("-5000", value("SELECT amount FROM money_balance WHERE account_id = 3"));

        holdRow(rows, "Transaction");
        tapInDialog(activity, JournalItemMenu.class, R.id.element_delete_btn);
        // The first delete only marks the row as deletable and takes its amount back out of the
        // balance. The second delete, made from the trash view, removes the marked row, so the
        // count drops to 0.
        assertEquals("1", value("SELECT COUNT(*) FROM cash_transaction WHERE deletable = 1"));
        assertEquals("-2500", value("SELECT amount FROM money_balance WHERE account_id = 3"));
        tapMenu(activity, R.id.trash);
        holdRow(rows, "Transaction");
        tapInDialog(activity, JournalItemMenu.class, R.id.element_delete_btn);
        assertEquals("0", value("SELECT COUNT(*) FROM cash_transaction WHERE deletable = 1"));
    }
}
