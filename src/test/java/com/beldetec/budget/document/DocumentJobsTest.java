/*
 * Robolectric tests that create, edit, copy, unpost and delete documents through their forms, then
 * check the stored rows, the lists and the dashboard. Each test starts with startSetUp, whose test
 * data supplies accounts such as Purse and Bank account and categories such as Food, Drinks and
 * Fuel; it then opens a numbered screen with open, starts a form with tapMenu on new_item, and
 * fills it with the Steps helpers enter, choose, select and pickDate before save. The screen on
 * show is always read back from getNavigator(), so each step relies on the previous one having
 * shown the expected fragment. Document tables keep amounts as decimal text such as "25.00", while
 * money_balance, loan_balance and money_motion keep cents such as "-3000".
 */
package com.beldetec.budget.document;

import static com.beldetec.budget.StartedApp.idle;
import static com.beldetec.budget.StartedApp.open;
import static com.beldetec.budget.StartedApp.startSetUp;
import static com.beldetec.budget.document.Steps.choose;
import static com.beldetec.budget.document.Steps.dashboardValue;
import static com.beldetec.budget.document.Steps.enter;
import static com.beldetec.budget.document.Steps.holdRow;
import static com.beldetec.budget.document.Steps.pickDate;
import static com.beldetec.budget.document.Steps.rowOf;
import static com.beldetec.budget.document.Steps.save;
import static com.beldetec.budget.document.Steps.select;
import static com.beldetec.budget.document.Steps.tapDashboardAction;
import static com.beldetec.budget.document.Steps.tapInDialog;
import static com.beldetec.budget.document.Steps.tapMenu;
import static com.beldetec.budget.document.Steps.tapRow;
import static com.beldetec.budget.document.Steps.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.journal.JournalFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    /** The bank account's stored balance in the currency with the given code, in cents. */
    private static final String BANK_BALANCE = "SELECT b.amount FROM money_balance b JOIN currency c ON c.id = b.currency_id"
            + " WHERE b.account_id = (SELECT id FROM account WHERE name = 'Bank account') AND c.literal_code = ?";

    /** An expense from the transaction list: listed, in the balances, edited, then deleted. */
    @Test
    public void transactionMovesTheBalance() {
        MainActivity activity = startSetUp();
        // The list is kept so its rows can be checked after saving from the form it launches.
        CashTransactionFragment list = open(activity, 15, CashTransactionFragment.class);
        tapMenu(activity, R.id.new_item);
        // The form is taken from the navigator, because new_item puts a TransactionFragment in the
        // list's place.
        View form = ((TransactionFragment) activity.getNavigator()).getView();
        enter((CalculatorBox) form.findViewById(R.id.amount), "25");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        choose((SelectBox) form.findViewById(R.id.category), "Food");
        save(form);

        // The posted expense keeps its amount as "25.00"; the list row shows it as "25.00 USD" and
        // the dashboard's Purse line as -25.00 USD.
        assertEquals("25.00", value("SELECT amount FROM cash_transaction WHERE posted = 1"));
        ListView rows = list.getView().findViewById(R.id.items);
        assertTrue(rowOf(rows, "25.00 USD") >= 0);
        open(activity, 0, DashboardFragment.class);
        // dashboardValue also serves as the assertion message, so a failure prints the line's
        // text.
        assertTrue(dashboardValue(activity, "Purse"), dashboardValue(activity, "Purse").contains("-25.00 USD"));

        open(activity, 15, CashTransactionFragment.class);
        // Tapping the listed row opens the same document in the form for editing.
        tapRow(rows, "25.00 USD");
        form = ((TransactionFragment) activity.getNavigator()).getView();
        // Editing 25 to 30 replaces the posting instead of adding to it: the balance becomes -3000
        // cents, not -5500.
        enter((CalculatorBox) form.findViewById(R.id.amount), "30");
        save(form);
        assertEquals("-3000", value("SELECT amount FROM money_balance WHERE account_id = 3"));

        tapMenu(activity, R.id.new_item);
        form = ((TransactionFragment) activity.getNavigator()).getView();
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        SelectBox account = form.findViewById(R.id.account);
        choose(account, "Purse");
        // After it is chosen, the account box shows the account's current balance in brackets,
        // here the -30.00 left by the edit; the form is then left with back, unsaved.
        assertEquals("Purse (-30.00)", account.getText().toString());
        activity.onBackPressed();
        idle();

        // Holding the row opens DocumentContextMenu; its delete marks the document deletable = 1,
        // brings the balance back to 0 and drops the row from the list.
        holdRow(rows, "30.00 USD");
        tapInDialog(activity, DocumentContextMenu.class, R.id.element_delete_btn);
        assertEquals("1", value("SELECT deletable FROM cash_transaction"));
        assertEquals("0", value("SELECT amount FROM money_balance WHERE account_id = 3"));
        assertEquals(-1, rowOf(rows, "USD"));
    }

    /** A transfer dated in the last month moves both accounts, this month's balances included. */
    @Test
    public void transferOnAnEarlierDate() {
        MainActivity activity = startSetUp();
        CashTransferListFragment list = open(activity, 16, CashTransferListFragment.class);
        tapMenu(activity, R.id.new_item);
        View form = ((TransferFragment) activity.getNavigator()).getView();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // The date is day 10 of last month; pickDate gets Calendar's zero-based month as it is.
        pickDate((DateTimeBox) form.findViewById(R.id.doc_date), lastMonth.get(Calendar.YEAR),
                lastMonth.get(Calendar.MONTH), 10);
        enter((CalculatorBox) form.findViewById(R.id.amount), "40");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Bank account");
        choose((SelectBox) form.findViewById(R.id.accountTo), "Purse");
        save(form);

        // doc_date is read back in milliseconds and must still fall on day 10.
        long docDate = Long.parseLong(value("SELECT doc_date FROM cash_transfer WHERE posted = 1"));
        lastMonth.setTimeInMillis(docDate);
        assertEquals(10, lastMonth.get(Calendar.DAY_OF_MONTH));
        ListView rows = list.getView().findViewById(R.id.items);
        // The list does not show a document from last month until the filter's from date is moved
        // back to the first of that month.
        assertEquals(-1, rowOf(rows, "40.00 USD"));
        tapMenu(activity, R.id.filter);
        pickDate((DateTimeBox) list.getView().findViewById(R.id.from_date), lastMonth.get(Calendar.YEAR),
                lastMonth.get(Calendar.MONTH), 1);
        list.getView().findViewById(R.id.okButton).performClick();
        idle();
        // After okButton and an idle, the filtered list shows the transfer.
        assertTrue(rowOf(rows, "40.00 USD") >= 0);

        open(activity, 0, DashboardFragment.class);
        // The Purse line starts with the received 40.00 USD, and the Bank account line contains
        // -40.00 USD.
        assertTrue(dashboardValue(activity, "Purse").startsWith("40.00 USD"));
        assertTrue(dashboardValue(activity, "Bank account").contains("-40.00 USD"));
    }

    /** A transfer's tax in another currency comes off that currency's balance; deleting gives it back. */
    @Test
    public void transferTaxComesOffTheBalanceOfItsOwnCurrency() {
        MainActivity activity = startSetUp();
        CashTransferListFragment list = open(activity, 16, CashTransferListFragment.class);
        tapMenu(activity, R.id.new_item);
        View form = ((TransferFragment) activity.getNavigator()).getView();
        enter((CalculatorBox) form.findViewById(R.id.amount), "40");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Bank account");
        choose((SelectBox) form.findViewById(R.id.accountTo), "Purse");
        enterTaxInEuro(form, "1");
        save(form);

        // Worked: the 40.00 USD transfer leaves -4000 cents in USD and the 1 EUR tax leaves -100
        // cents in EUR on the Bank account; the delete then brings both back to 0.
        assertBankBalances("-4000", "-100");
        holdRow((ListView) list.getView().findViewById(R.id.items), "40.00 USD");
        tapInDialog(activity, DocumentContextMenu.class, R.id.element_delete_btn);
        assertBankBalances("0", "0");
    }

    /** An exchange from the dashboard's menu takes one currency off and puts the other on. */
    @Test
    public void exchangeFromTheDashboard() {
        MainActivity activity = startSetUp();
        activity.findViewById(R.id.fab_exchange).performClick();
        idle();
        View form = ((ExchangeDocumentFragment) activity.getNavigator()).getView();
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.currencyTo), "EUR");
        choose((SelectBox) form.findViewById(R.id.account), "Bank account");
        choose((SelectBox) form.findViewById(R.id.accountTo), "Bank account");
        enter((CalculatorBox) form.findViewById(R.id.amount), "100");
        // The received amount follows the sent one, 100.00, until it is entered separately as 90.
        assertEquals("100.00", ((CalculatorBox) form.findViewById(R.id.amountTo)).getDigitalValue());
        enter((CalculatorBox) form.findViewById(R.id.amountTo), "90");
        save(form);

        assertEquals("90.00", value("SELECT amount_to FROM cash_exchange WHERE posted = 1"));
        String bank = dashboardValue(activity, "Bank account");
        // The Bank account line must show both currencies after the exchange.
        assertTrue(bank, bank.contains("-100.00 USD") && bank.contains("90.00 EUR"));
        CashExchangeFragment list = open(activity, 17, CashExchangeFragment.class);
        assertTrue(rowOf((ListView) list.getView().findViewById(R.id.items), "100.00 USD") >= 0);
    }

    /** A tax in another currency comes off that currency's balance; deleting gives both back. */
    @Test
    public void exchangeTaxComesOffTheBalanceOfItsOwnCurrency() {
        MainActivity activity = startSetUp();
        activity.findViewById(R.id.fab_exchange).performClick();
        idle();
        View form = ((ExchangeDocumentFragment) activity.getNavigator()).getView();
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.currencyTo), "EUR");
        choose((SelectBox) form.findViewById(R.id.account), "Bank account");
        choose((SelectBox) form.findViewById(R.id.accountTo), "Bank account");
        enter((CalculatorBox) form.findViewById(R.id.amount), "100");
        enter((CalculatorBox) form.findViewById(R.id.amountTo), "90");
        enterTaxInEuro(form, "2");
        save(form);

        // Worked: 100.00 USD out gives -10000 cents; 90.00 EUR in, less the 2.00 EUR tax, gives
        // 88.00, stored as 8800.
        assertBankBalances("-10000", "8800");
        CashExchangeFragment list = open(activity, 17, CashExchangeFragment.class);
        holdRow((ListView) list.getView().findViewById(R.id.items), "100.00 USD");
        tapInDialog(activity, DocumentContextMenu.class, R.id.element_delete_btn);
        assertBankBalances("0", "0");
    }

    /** A loan shows as a debt on the dashboard; its return action books the money back. */
    @Test
    public void exchangeOfZeroLeavesTheRateNoteEmpty() {
        MainActivity activity = startSetUp();
        activity.findViewById(R.id.fab_exchange).performClick();
        idle();
        View form = ((ExchangeDocumentFragment) activity.getNavigator()).getView();
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.currencyTo), "EUR");
        enter((CalculatorBox) form.findViewById(R.id.amount), "0");
        // With an amount of 0 the rate note on the form stays empty.
        assertEquals("", ((TextView) form.findViewById(R.id.rate_note)).getText().toString());
    }

    /** A minus right after an operator is the sign of the next number: 3 * -2 + 10 is 4. */
    @Test
    public void calculatorTakesANegativeOperand() {
        MainActivity activity = startSetUp();
        open(activity, 15, CashTransactionFragment.class);
        tapMenu(activity, R.id.new_item);
        CalculatorBox amount = ((TransactionFragment) activity.getNavigator()).getView().findViewById(R.id.amount);
        // showCalculator(false) opens the calculator, read as the latest dialog; the keys give 3 ×
        // −2 + 10 = −6 + 10 = 4, and ok writes 4.00 back into the box.
        amount.showCalculator(false);
        Dialog calculator = ShadowDialog.getLatestDialog();
        for (int key : new int[] {R.id.three, R.id.mul, R.id.minus, R.id.two, R.id.plus, R.id.one, R.id.zero, R.id.ok}) {
            calculator.findViewById(key).performClick();
        }
        assertEquals("4.00", amount.getDigitalValue());
    }

    @Test
    public void loanAndItsReturn() {
        MainActivity activity = startSetUp();
        LoanReportFragment list = open(activity, 14, LoanReportFragment.class);
        tapMenu(activity, R.id.new_item);
        View form = ((DocumentListFragment2) activity.getNavigator()).getView();
        // The direction spinner is set by the I_BORROW code; saving books the 70.00 as 7000 cents
        // in loan_balance and lists a row under Friends.
        select((SpinnerBox) form.findViewById(R.id.direction), DocumentType.I_BORROW.getCode());
        enter((CalculatorBox) form.findViewById(R.id.amount), "70");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        choose((SelectBox) form.findViewById(R.id.borrower), "Friends");
        save(form);
        assertEquals("7000", value("SELECT amount FROM loan_balance"));
        assertTrue(rowOf((ListView) list.getView().findViewById(R.id.items), "Friends") >= 0);

        open(activity, 0, DashboardFragment.class);
        assertTrue(dashboardValue(activity, "Friends").contains("70.00 USD"));
        // The dashboard's return action opens a loan form with direction preset to I_RETURN; only
        // the account is chosen before saving, yet the loan balance reaches 0.
        tapDashboardAction(activity, "Friends", R.id.action_return);
        form = ((DocumentListFragment2) activity.getNavigator()).getView();
        assertEquals(DocumentType.I_RETURN.getCode(), ((SpinnerBox) form.findViewById(R.id.direction)).getEntityKey());
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        save(form);
        // After the return both the loan balance and account 3's balance are 0, and the Friends
        // line on the dashboard is empty.
        assertEquals("0", value("SELECT amount FROM loan_balance"));
        assertEquals("0", value("SELECT amount FROM money_balance WHERE account_id = 3"));
        assertEquals("", dashboardValue(activity, "Friends"));
    }

    /** A purchase with two goods rows posts one expense per category and opens with its rows. */
    @Test
    public void purchaseWithRows() {
        MainActivity activity = startSetUp();
        open(activity, 0, DashboardFragment.class);
        activity.findViewById(R.id.fab_purchase).performClick();
        idle();
        PurchaseFragment purchase = (PurchaseFragment) activity.getNavigator();
        View form = purchase.getView();
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        tapMenu(activity, R.id.new_item);
        // findExpandedChildView returns the goods row that new_item has just added, so each row is
        // filled right after it is made.
        View row = purchase.findExpandedChildView();
        choose((SelectBox) row.findViewById(R.id.assortment), "Food");
        enter((CalculatorBox) row.findViewById(R.id.qty), "2");
        // Worked: the first row gives 2 × 3.5 = 7.00 from quantity and price; the second gets its
        // sum of 10 directly, so the purchase totals 17.00.
        enter((CalculatorBox) row.findViewById(R.id.price), "3.5");
        tapMenu(activity, R.id.new_item);
        row = purchase.findExpandedChildView();
        choose((SelectBox) row.findViewById(R.id.assortment), "Fuel");
        enter((CalculatorBox) row.findViewById(R.id.sum), "10");
        save(form);

        assertEquals("17.00", value("SELECT amount FROM purchase WHERE posted = 1"));
        assertEquals("7.00", value("SELECT doc_sum FROM purchase_rows WHERE goods_id = 3"));
        // money_motion holds one entry per category in cents: 1000 for the 10.00 row and 700 for
        // the 7.00 row.
        assertEquals("1000", value("SELECT amount FROM money_motion WHERE category_id = 7"));
        assertEquals("700", value("SELECT amount FROM money_motion WHERE category_id = 3"));
        assertTrue(dashboardValue(activity, "Purse").contains("-17.00 USD"));

        JournalFragment journal = open(activity, 2, JournalFragment.class);
        // The journal lists the purchase; tapping its row reopens the purchase with both goods
        // rows.
        tapRow((ListView) journal.getView().findViewById(R.id.items), "17.00 USD");
        purchase = (PurchaseFragment) activity.getNavigator();
        ExpandableListView reopened = purchase.getView().findViewById(R.id.rows);
        assertEquals(2, reopened.getExpandableListAdapter().getGroupCount());
        // Group 1 is the second row; its delete asks for confirmation, and after saving only the
        // 7.00 row with goods_id 3 remains and account 3's balance is -700 cents.
        reopened.getExpandableListAdapter().getGroupView(1, false, null, reopened).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save(purchase.getView());
        assertEquals("7.00", value("SELECT amount FROM purchase"));
        assertEquals("3", value("SELECT GROUP_CONCAT(goods_id) FROM purchase_rows"));
        assertEquals("-700", value("SELECT amount FROM money_balance WHERE account_id = 3"));
    }

    /** Opens the form's tax section and charges the given tax in EUR under Food. */
    private static void enterTaxInEuro(View form, String tax) {
        // The tax fields are filled after the bottom menu's tax button is clicked.
        form.findViewById(R.id.bottom_menu_tax).performClick();
        enter((CalculatorBox) form.findViewById(R.id.tax_amount), tax);
        choose((SelectBox) form.findViewById(R.id.tax_currency), "EUR");
        choose((SelectBox) form.findViewById(R.id.tax), "Food");
    }

    /** The bank account's stored USD and EUR balances, in cents. */
    private static void assertBankBalances(String usd, String eur) {
        assertEquals(usd, value(BANK_BALANCE, "USD"));
        assertEquals(eur, value(BANK_BALANCE, "EUR"));
    }

    /**
     * Finds, among the children of R.id.content, the row whose category box shows the given name
     * and returns that row's sum box; a missing category fails with an AssertionError.
     */
    private static CalculatorBox budgetRow(View form, String category) {
        LinearLayout rows = form.findViewById(R.id.content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (category.equals(((SelectBox) row.findViewById(R.id.category)).getText().toString())) {
                return row.findViewById(R.id.sum);
            }
        }
        throw new AssertionError("no row for " + category);
    }

    /** A budget planned per category: its total, its list, the dashboard's spent / planned, an edit. */
    @Test
    public void budgetByCategory() {
        MainActivity activity = startSetUp();
        BudgetDocumentFragment list = open(activity, 19, BudgetDocumentFragment.class);
        tapMenu(activity, R.id.new_item);
        View form = ((BudgetFragment) activity.getNavigator()).getView();
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        enter(budgetRow(form, "Food"), "100");
        enter(budgetRow(form, "Drinks"), "30");
        // The budget's amount is the sum of its rows: 100 + 30 = 130.00.
        assertEquals("130.00", ((CalculatorBox) form.findViewById(R.id.amount)).getDigitalValue());
        save(form);
        assertEquals("130.00", value("SELECT amount FROM budget"));
        ListView rows = list.getView().findViewById(R.id.items);
        assertTrue(rowOf(rows, "130.00 USD") >= 0);

        tapRow(rows, "130.00 USD");
        form = ((BudgetFragment) activity.getNavigator()).getView();
        assertEquals("100.00", budgetRow(form, "Food").getDigitalValue());
        // Worked: raising Food from 100 to 120 makes the total 120 + 30 = 150.00, and budget_rows
        // still holds two rows, so the save replaces the rows instead of adding more.
        enter(budgetRow(form, "Food"), "120");
        save(form);
        assertEquals("150.00", value("SELECT amount FROM budget"));
        assertEquals("2", value("SELECT COUNT(*) FROM budget_rows"));

        open(activity, 0, DashboardFragment.class);
        // The dashboard's Food line reads spent / planned: nothing spent yet, 120.00 planned.
        assertEquals("0.00 / 120.00", dashboardValue(activity, "Food"));
    }

    /** A monthly template from the template list, then proceeded into a transaction as the alarm's intent asks. */
    @Test
    public void templateProceededIntoATransaction() {
        MainActivity activity = startSetUp();
        ContactScreen list = open(activity, 18, ContactScreen.class);
        tapMenu(activity, R.id.new_item);
        View form = ((PaymentTemplateFragment) activity.getNavigator()).getView();
        ((EditText) form.findViewById(R.id.title)).setText("Rent");
        enter((CalculatorBox) form.findViewById(R.id.amount), "15");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        choose((SelectBox) form.findViewById(R.id.category), "Food");
        // Repetition is set by the MONTHLY code; next_date is read right after saving so it can be
        // compared once the template is used.
        select((SpinnerBox) form.findViewById(R.id.repetition), Repetition.MONTHLY.getCode());
        save(form);
        long nextDate = Long.parseLong(value("SELECT next_date FROM payment_template WHERE title = 'Rent'"));
        // The template list joins title and amount into a row such as "Rent -> 15.00 USD".
        assertTrue(rowOf((ListView) list.getView().findViewById(R.id.items), "Rent -> 15.00 USD") >= 0);

        // The intent carries the extras an alarm would, the template's id and the TRANSACTION kind
        // code; starting a second activity with it opens a transaction form filled from the
        // template.
        Intent alarm = new Intent(activity, MainActivity.class)
                .putExtra("TEMPLATE_ID_TO_PROCEED", Long.parseLong(value("SELECT id FROM payment_template")))
                .putExtra("TEMPLATE_DOC_TYPE_TO_PROCEED", DocumentKind.TRANSACTION.getCode());
        MainActivity proceeding = startSetUp(alarm);
        form = ((TransactionFragment) proceeding.getNavigator()).getView();
        assertEquals("Purse", ((SelectBox) form.findViewById(R.id.account)).getEntityName());
        save(form);
        // The saved transaction refers to template 1, and the template's next_date moves on by one
        // month through DateUtils.addMonths.
        assertEquals("15.00", value("SELECT amount FROM cash_transaction WHERE template_id = 1 AND posted = 1"));
        assertEquals(DateUtils.addMonths(nextDate, 1),
                Long.parseLong(value("SELECT next_date FROM payment_template")));
    }

    /** An expense with no account is refused: the form stays, the account box is marked, nothing is stored. */
    @Test
    public void expenseWithoutAccountIsRefused() {
        MainActivity activity = startSetUp();
        open(activity, 15, CashTransactionFragment.class);
        tapMenu(activity, R.id.new_item);
        TransactionFragment editor = (TransactionFragment) activity.getNavigator();
        View form = editor.getView();
        enter((CalculatorBox) form.findViewById(R.id.amount), "25");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.category), "Food");
        save(form);

        // The same editor stays the navigator, the account box's background is built from
        // qb_edit_text_holo_light, and neither cash_transaction nor money_motion gets a row.
        assertEquals(editor, activity.getNavigator());
        assertEquals(R.drawable.qb_edit_text_holo_light,
                shadowOf(form.findViewById(R.id.account).getBackground()).getCreatedFromResId());
        assertEquals("0", value("SELECT COUNT(*) FROM cash_transaction"));
        assertEquals("0", value("SELECT COUNT(*) FROM money_motion"));
    }

    /** A refused form left through the drawer gives way to an empty new form. */
    @Test
    public void newFormAfterARefusedOneIsEmpty() {
        MainActivity activity = startSetUp();
        open(activity, 15, CashTransactionFragment.class);
        tapMenu(activity, R.id.new_item);
        View form = ((TransactionFragment) activity.getNavigator()).getView();
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        ((EditText) form.findViewById(R.id.comment)).setText("left behind");
        // Only an account and a comment are filled, so the save is refused; a new form opened
        // after leaving through open must not carry them over: empty amount and comment, no
        // account id, nothing stored.
        save(form);

        open(activity, 15, CashTransactionFragment.class);
        tapMenu(activity, R.id.new_item);
        form = ((TransactionFragment) activity.getNavigator()).getView();
        assertEquals("", ((CalculatorBox) form.findViewById(R.id.amount)).getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.comment)).getText().toString());
        assertEquals(null, ((SelectBox) form.findViewById(R.id.account)).getEntityId());
        assertEquals("0", value("SELECT COUNT(*) FROM cash_transaction"));
    }

    /** The list's menu copies an exchange into a new one, unposts it and posts it again. */
    @Test
    public void listMenuCopiesUnpostsAndPosts() {
        MainActivity activity = startSetUp();
        CashExchangeFragment list = open(activity, 17, CashExchangeFragment.class);
        tapMenu(activity, R.id.new_item);
        View form = ((ExchangeDocumentFragment) activity.getNavigator()).getView();
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.currencyTo), "EUR");
        choose((SelectBox) form.findViewById(R.id.account), "Bank account");
        choose((SelectBox) form.findViewById(R.id.accountTo), "Purse");
        enter((CalculatorBox) form.findViewById(R.id.amount), "100");
        save(form);
        ListView rows = list.getView().findViewById(R.id.items);

        holdRow(rows, "100.00 USD");
        // Copy opens a new exchange form filled from the held one; saving it posts a second
        // exchange, so account 1 is charged twice: -20000 cents.
        tapInDialog(activity, DocumentContextMenu.class, R.id.element_copy_btn);
        save(((ExchangeDocumentFragment) activity.getNavigator()).getView());
        assertEquals("2", value("SELECT COUNT(*) FROM cash_exchange WHERE posted = 1"));
        assertEquals("-20000", value("SELECT amount FROM money_balance WHERE account_id = 1"));

        holdRow(rows, "100.00 USD");
        // Draft unposts one exchange, leaving one posted and account 1 at -10000; Save then posts
        // it again.
        tapInDialog(activity, DocumentContextMenu.class, R.id.element_draft_btn);
        assertEquals("1", value("SELECT COUNT(*) FROM cash_exchange WHERE posted = 1"));
        assertEquals("-10000", value("SELECT amount FROM money_balance WHERE account_id = 1"));
        holdRow(rows, "100.00 USD");
        tapInDialog(activity, DocumentContextMenu.class, R.id.element_save_btn);
        assertEquals("2", value("SELECT COUNT(*) FROM cash_exchange WHERE posted = 1"));
        // Worked: the received amount follows the sent 100.00, so each exchange adds 10000 cents
        // to account 3 in currency 2, and the two posted give 20000.
        assertEquals("20000", value("SELECT amount FROM money_balance WHERE account_id = 3 AND currency_id = 2"));
    }

    /** The document list at position 20 lists tasks; its filter offers dates only, on its own panel. */
    @Test
    public void taskListAndItsFilter() {
        MainActivity activity = startSetUp();
        // The transaction list is opened first so its filter panel can be compared with the task
        // list's.
        CashTransactionFragment transactions = open(activity, 15, CashTransactionFragment.class);
        DocumentListFragment3 list = open(activity, 20, DocumentListFragment3.class);
        tapMenu(activity, R.id.new_item);
        View form = ((TaskFragment) activity.getNavigator()).getView();
        ((EditText) form.findViewById(R.id.name)).setText("Pay the rent");
        SpinnerBox type = form.findViewById(R.id.task_type);
        // The third entry of the task-type spinner's data is chosen by its key.
        select(type, type.getData().get(2).getKey());
        save(form);
        assertTrue(rowOf((ListView) list.getView().findViewById(R.id.items), "Pay the rent") >= 0);

        tapMenu(activity, R.id.filter);
        // In the task list's filter the account and currency boxes are GONE, while the transaction
        // list's own panel keeps its account box VISIBLE.
        assertEquals(View.GONE, list.getView().findViewById(R.id.account).getVisibility());
        assertEquals(View.GONE, list.getView().findViewById(R.id.currency).getVisibility());
        assertEquals(View.VISIBLE, transactions.getView().findViewById(R.id.account).getVisibility());
    }

    /** A widget opens the quick entry: the transaction page saves and stays for the next one. */
    @Test
    public void quickEntryFromAWidget() {
        // The widget id extra makes the start show MoneyOperationFragment, whose first child
        // fragment is the transaction page.
        MainActivity activity = startSetUp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        MoneyOperationFragment pages = (MoneyOperationFragment) activity.getNavigator();
        TransactionFragment page = (TransactionFragment) pages.getChildFragmentManager().getFragments().get(0);
        View form = page.getView();
        enter((CalculatorBox) form.findViewById(R.id.amount), "25");
        choose((SelectBox) form.findViewById(R.id.currency), "USD");
        choose((SelectBox) form.findViewById(R.id.account), "Purse");
        choose((SelectBox) form.findViewById(R.id.category), "Food");
        save(form);
        assertEquals("25.00", value("SELECT amount FROM cash_transaction WHERE posted = 1"));
        // After a posted save the navigator is still the same pages fragment, ready for the next
        // entry.
        assertEquals(pages, activity.getNavigator());
    }
}
