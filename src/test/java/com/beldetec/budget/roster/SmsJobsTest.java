/*
 * Tests feed bank messages through a test ContentProvider registered under the "sms" authority,
 * then check how SMS templates turn them into cash_transaction rows. One test stores templates
 * straight in the database and lets parsing run on start. The other builds a template on its
 * screen by filling rule rows and selecting text in the message. Results are compared as
 * Steps.rows strings, with columns joined by commas and each row ended by a semicolon.
 */
package com.beldetec.budget.roster;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.widget.AnimatedExpandableListView;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SelectableBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static com.beldetec.budget.StartedApp.db;
import static com.beldetec.budget.StartedApp.idle;
import static com.beldetec.budget.StartedApp.newDatabase;
import static com.beldetec.budget.StartedApp.open;
import static com.beldetec.budget.StartedApp.startSetUp;
import static com.beldetec.budget.document.Steps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS jobs: bank messages in the inbox become documents through the templates; the template list,
 * the template editor with its rules, and the databases list of the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    // Message dates the app's date checks let through: before 2019-02-02 the amount is read.
    private static final long JULY_2017 = 1500000000000L;
    /**
     * This date lies past that cutoff. The first test expects its message to become a document
     * with amount 0.00.
     */
    private static final long FEB_10_2019 = 1549800000000L;

    /** The device's SMS inbox (content://sms/inbox) as the test fills it. */
    public static class Inbox extends ContentProvider {
        /**
         * Static so each test can set the messages before the app queries them. Each row follows
         * the column order of query: _id, address, body, date.
         */
        static Object[][] rows = new Object[0][];

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The uri, selection, arguments and order are all ignored. Every query therefore sees
            // all rows in array order, and any filtering by sender or date is left to the app.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "body", "date"});
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        /**
         * The type and write methods do nothing, so the app cannot change what the inbox holds.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void inbox() {
        newDatabase(); // a test stores its templates before the start
        // Grants READ_SMS to the application so reading the inbox is not refused for a missing
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(Inbox.class, "sms");
    }

    @Test
    public void inboxMessagesThatMatchATemplateBecomeDocumentsOnStart() throws InterruptedException {
        // Traced: message 1 matches the Bank template by sender BANK and part 1234, giving 12.50
        // on account 2 with direction B. Message 2 carries 9999 and message 3 comes from OTHER, so
        // neither gives a document. Message 4 matches Shop, whose currency_sequence of 1 takes
        // 104.00 on account 3 with direction A. Message 5 gives 0.00.
        Inbox.rows = new Object[][]{
                {1L, "BANK", "Card 1234: paid 12.50UAH at SHOP", JULY_2017},
                {2L, "BANK", "Card 9999: paid 3.00UAH at SHOP", JULY_2017 + 1000},   // not this account
                {3L, "OTHER", "Card 1234: paid 4.00UAH", JULY_2017 + 2000},          // no template
                {4L, "SHOP", "Refund UAH 5.00, bonus UAH 104.00", JULY_2017 + 3000}, // the 2nd amount, after UAH
                {5L, "BANK", "Card 1234: paid 7.00UAH at SHOP", FEB_10_2019}};       // past the start date
        // The two templates differ in sender, match text, type letter, currency_sequence and
        // account id. Per the inbox comments, sequence 1 takes the second amount after the
        // currency.
        String template = "INSERT INTO sms_templates (name, modified, active, priority, type, from_col, account_part,"
                + " currency_part, category_part, currency_sequence, account_id, currency_id, category_id) VALUES ";
        db().execSQL(template + "('Bank', 1, 1, 'H', 'B', 'BANK', '1234', 'UAH', '*', 0, 2, 1, 3)");
        db().execSQL(template + "('Shop', 1, 1, 'H', 'A', 'SHOP', 'Refund', 'UAH', '*', 1, 3, 1, 3)");
        // The first test relies on this preference to have the inbox parsed during startSetUp.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PARSE_SMS_ON_START", true).commit();

        MainActivity activity = startSetUp();
        String documents = "SELECT doc_date, amount, account_id, direction, posted FROM cash_transaction ORDER BY doc_date";
        // Parsing runs off the main thread, so this polls up to 100 times, 50 ms apart, until
        // three posted documents exist. If it times out, the assertion below shows what was made.
        for (int i = 0; i < 100 && DatabaseUtils.longForQuery(db(), "SELECT count(*) FROM cash_transaction WHERE posted = 1", null) < 3; i++) {
            idle();
            Thread.sleep(50);
        }
        // Three of the five messages give documents, listed by doc_date.
        assertEquals(JULY_2017 + ",12.50,2,B,1;" + (JULY_2017 + 3000) + ",104.00,3,A,1;" + FEB_10_2019 + ",0.00,2,B,1;",
                rows(documents));

        // Processing again from the dashboard's sheet makes no second document of a saved message.
        activity.findViewById(R.id.sms_image).performClick();
        // The result of the second run is read from the text view of the latest toast.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("0 new documents created", message.getText().toString());
        // Still 3 rows, so a message that already produced a document is not processed again.
        assertEquals(3L, DatabaseUtils.longForQuery(db(), "SELECT count(*) FROM cash_transaction", null));
    }

    @Test
    public void templateMadeOnItsScreenTurnsItsSendersMessagesIntoDocuments() {
        String sms = "Balance 500.00UAH. Card 1234: paid 12.50UAH at SHOP";
        Inbox.rows = new Object[][]{{1L, "BANK", sms, JULY_2017}};
        MainActivity activity = startSetUp();
        // Opens drawer item 1003, the template list, and keeps it so its item count can be checked
        // later.
        SmsListScreen list = open(activity, 1003, SmsListScreen.class);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.new_item));
        idle();

        View form = ((SmsTemplateFragment) activity.getNavigator()).getView();
        SelectableBox message = form.findViewById(R.id.sms);
        // The new template form starts with the inbox message in its selectable text.
        assertEquals(sms, message.getText().toString());
        AnimatedExpandableListView rules = form.findViewById(R.id.rows);
        setRule(rules, 0, "1234", R.id.account, 2L, "Card");
        setRule(rules, 1, "SHOP", R.id.category, 3L, "Food");
        message.requestFocus();
        // lastIndexOf picks the UAH after 12.50, not the one after 500.00. The currency rule
        // therefore points at the second amount, and currency_sequence is saved as 1.
        int paidIn = sms.lastIndexOf("UAH"); // the currency of the paid amount
        message.setSelection(paidIn, paidIn + 3);
        // With null text, setRule focuses the part field, which takes the text selected in the
        // message.
        setRule(rules, 2, null, R.id.currency, 1L, "UAH");
        ((EditText) form.findViewById(R.id.name)).setText("Bank card");
        ((CheckBox) form.findViewById(R.id.active)).setChecked(true);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.save));
        idle();
        // Expected: sender BANK, parts 1234, SHOP and UAH, sequence 1, account 2, category 3,
        // currency 1, active 1.
        assertEquals("BANK,1234,SHOP,UAH,1,2,3,1,1;", rows("SELECT from_col, account_part, category_part, currency_part,"
                + " currency_sequence, account_id, category_id, currency_id, active FROM sms_templates WHERE name = 'Bank card'"));

        ListView items = list.getView().findViewById(R.id.items);
        assertEquals(2, items.getCount());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.process));
        // Process on the list applies the new template to the inbox, giving 12.50 with account 2
        // and category 3.
        assertEquals("12.50,2,3;", rows("SELECT amount, account_id, category_id FROM cash_transaction"));

        // Drawer item 1004 lists the databases.
        SmsRulesScreen databases = open(activity, 1004, SmsRulesScreen.class);
        assertEquals(1, ((ListView) databases.getView().findViewById(R.id.items)).getCount());
    }

    /**
     * Opens a rule row, fills in its text (null: takes the text selected in the message) and its
     * choice, and closes it again as a user does.
     */
    private static void setRule(AnimatedExpandableListView rules, int group, String text, int box, long id, String name) {
        // Scrolls the group to the top, so that after the click its header is child 0 and its
        // expanded editor is child 1.
        rules.setSelection(group);
        draw(rules);
        rules.performItemClick(rules.getChildAt(0), group, 0);
        draw(rules);
        // Child 1 is the rule editor shown under the expanded header.
        View editor = rules.getChildAt(1);
        EditText part = editor.findViewById(R.id.sms_part);
        if (text != null) part.setText(text); else part.requestFocus();
        ((SelectBox) editor.findViewById(box)).setEntity(id, name);
        // A second click on the header collapses it. The frames drawn next let the collapse
        // animation finish before isGroupExpanded is checked.
        rules.performItemClick(rules.getChildAt(0), group, 0);
        draw(rules);
        assertFalse(rules.isGroupExpanded(group));
    }

    /** Lets the screen lay out and draw some frames, which runs the rows' animations. */
    private static void draw(View view) {
        // Draws the whole root view onto a bitmap of its own size three times, with idles in
        // between, so animations that advance on draw get their frames.
        View root = view.getRootView();
        for (int i = 0; i < 3; i++) {
            idle();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        idle();
    }
}
