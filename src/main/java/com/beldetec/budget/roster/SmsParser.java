/*
 * Turns inbox SMS messages into budget documents by matching each message against stored templates
 * keyed by sender address. Each entry point first takes a static flag through tryAcquire.
 * parseInbox then reads the inbox oldest first, loads the active templates and tries the sender's
 * templates in priority order. The first match sends the message to one of three save methods,
 * which insert a transfer, purchase or transaction document, may post it and may add a dashboard
 * notification. isNotYetSaved is checked before saving, and the run reports how many documents it
 * created and refreshes a visible dashboard.
 */
package com.beldetec.budget.roster;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.DashboardFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.Navigator;
import com.beldetec.budget.R;
import com.beldetec.budget.document.DocumentKind;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.PurchaseFragment;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;
import com.beldetec.budget.home.HomeFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-run state lives in instance fields set by parseInbox and loadTemplates, while the parsing
 * flag is static and shared by every instance.
 */
public class SmsParser {

    // set while parsing, so the parser is not started twice
    private static boolean parsing = false;

    /**
     * Activity of the current run, set by parseInbox; it is null on the background path, so
     * showMessage stays silent there and the posting fragments receive a null activity.
     */
    private MainActivity activity;
    /**
     * Set only by start and used only to refresh a DashboardFragment after documents are created;
     * parseFromActivity leaves it unchanged, so that path refreshes only if start ran earlier on
     * the same instance.
     */
    protected MainActivity mainActivity;
    /**
     * Context of the current run, used for string resources, preferences and the posting
     * fragments.
     */
    private Context context;

    // for any new sms in sms.Sms.Inbox
    public void start(final MainActivity mainActivity) {
        // The activity is kept for the dashboard refresh, but the background parse itself passes
        // no activity to parseInbox.
        this.mainActivity = mainActivity;
        parseNewSms();
    }

    /**
     * Incremental parse that reads only messages dated at or after the previous call's start time;
     * it does nothing when another parse holds the flag.
     */
    public void parseNewSms() {
        if (tryAcquire()) {
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());

                // On the first call the default of 0 makes parseInbox read the whole inbox.
                long startStamp = sp.getLong("LAST_PARSE_SMS_CALL", 0L);
                // The new stamp is written before parsing, so messages dated during this run also
                // fall inside the next run's range.
                sp.edit().putLong("LAST_PARSE_SMS_CALL", System.currentTimeMillis()).apply();

                parseInbox(null, HandyApplication.getAppContext(), startStamp);
            } finally {
                // Clearing the flag in finally keeps an exception during parsing from blocking
                // every later parse.
                parsing = false;
            }
        }
    }

    /**
     * Scans the whole inbox with a 0 stamp and returns the number of documents created, or 0 when
     * another parse is running.
     */
    public int parseFromActivity(MainActivity activity) {
        if (tryAcquire()) {
            try {
                return parseInbox(activity, activity.getApplicationContext(), 0L);
            } finally {
                parsing = false;
            }
        }
        return 0; // skipped
    }

    /**
     * Shared worker for both entry points, returning the count of created documents; without the
     * READ_SMS permission it creates nothing and reports access denied.
     */
    private int parseInbox(MainActivity activity, Context applicationContext, long startStamp) {
        this.activity = activity;
        this.context = applicationContext;

        int created = 0;
        if (BaseBudgetFragment.isPermissionGranted(HandyApplication.getAppContext(), Manifest.permission.READ_SMS)) {
            Uri uri = Uri.parse("content://sms/inbox");
            // A 0 stamp means no filter; otherwise a stamp of 5000 gives "date >= '5000' ",
            // compared against the inbox date column.
            String selection = startStamp == 0L ? null : "date >= '" + startStamp + "' ";

            // Sorted by date ascending so documents are created oldest message first.
            Cursor c = HandyApplication.getAppContext().getContentResolver().query(uri, null, selection, null, "date ASC");
            if (c != null && c.moveToFirst()) {
                // Templates are loaded only when there is at least one message to check, and
                // loaded again on every run, so template edits take effect on the next parse.
                loadTemplates();

                // loop through new sms
                for (int i = 0; i < c.getCount(); i++) {
                    // The sender address must equal a template's from_col value exactly; messages
                    // from any other sender produce nothing.
                    String senderFlat = c.getString(c.getColumnIndexOrThrow("address"));
                    String body = c.getString(c.getColumnIndexOrThrow("body"));
                    long time = c.getLong(c.getColumnIndexOrThrow("date"));
                    long smsId = c.getLong(c.getColumnIndexOrThrow("_id"));

                    // templates of this sender in priority order; the first matching one is used
                    if (templatesByFrom.containsKey(senderFlat)) {
                        // Each list is already in priority order, as built by loadTemplates.
                        for (SmsTemplate template : templatesByFrom.get(senderFlat)) {
                            boolean skip = false;

                            // Each non-blank part is a plain substring test on the body: the
                            // required, currency and account parts must appear and the terminate
                            // part must not. Null or blank parts add no condition. Blankness is
                            // judged after trim, but the untrimmed text is what gets searched.
                            if (template.requiredPart != null && !"".equals(template.requiredPart.trim())) {
                                skip = skip || !body.contains(template.requiredPart);
                            }

                            if (template.terminatePart != null && !"".equals(template.terminatePart.trim())) {
                                skip = skip || body.contains(template.terminatePart);
                            }

                            if (template.currencyPart != null && !"".equals(template.currencyPart.trim())) {
                                skip = skip || !body.contains(template.currencyPart);
                            }

                            if (template.accountPart != null && !"".equals(template.accountPart.trim())) {
                                skip = skip || !body.contains(template.accountPart);
                            }

                            // A category part of "*" matches any body, the same as leaving it
                            // blank.
                            if (template.categoryPart != null && !"".equals(template.categoryPart.trim())
                                    && !"*".equals(template.categoryPart)) {
                                skip = skip || !body.contains(template.categoryPart);
                            }

                            // Example: required part "debit", terminate part "declined" and body
                            // "debit 10 declined" set skip, so the sender's next template is
                            // tried.
                            if (skip) {
                                continue;
                            }

                            // the template matches: save a document unless this sms was already saved
                            if (isNotYetSaved(template.direction, time, smsId)) {
                                // Transfer codes go to cash_transfer, the purchase code goes to
                                // purchase, and every other direction goes to cash_transaction.
                                if (DocumentType.isTransferCode(template.direction)) {
                                    saveCashTransfer(time, smsId, body, template);

                                } else if (DocumentType.PURCHASE.getCode().equals(template.direction)) {
                                    savePurchase(time, smsId, body, template);

                                } else {
                                    saveCashTransaction(time, smsId, body, template);
                                }

                                // Counted once the save method returns; the save methods catch
                                // their own errors and report them through showMessage.
                                created++;
                            }
                            // The first matching template ends the search even when the SMS was
                            // already saved, so lower-priority templates never create a second
                            // document for it.
                            break;
                        }
                    }

                    // The cursor moves forward at the end of each pass; the loop runs getCount
                    // times, starting from the row set by moveToFirst.
                    c.moveToNext();
                }
            }
            if (c != null) c.close();

            // The count is shown only when the run has an activity.
            showMessage(created + " " + context.getString(R.string.new_documents_created));

            if (this.mainActivity != null && created > 0) {
                final Navigator navigator = this.mainActivity.getNavigator();
                // The refresh goes through runOnUiThread so the dashboard is updated on the UI
                // thread, whichever thread parsing runs on.
                if (navigator != null && navigator instanceof DashboardFragment) {
                    this.mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DashboardFragment) navigator).refreshFirstPage();
                        }
                    });
                }
            }

        } else {
            showMessage(context.getString(R.string.access_denied));
        }

        return created;
    }

    /**
     * Creates a cash_transfer from account_id to account_to_id (the template's purse), dated with
     * the SMS time. The insert has its own transaction; posting and the notification follow as
     * separate steps, so a posting failure leaves the unposted document in place.
     */
    private void saveCashTransfer(long startStamp, long smsId, String body, SmsTemplate template) {
        // Amount extraction is delegated to SmsTemplateFragment.parseAmount, using the template's
        // currency sequence and currency part.
        BigDecimal parsedAmount = SmsTemplateFragment.parseAmount(context,
                body, startStamp, template.currencySequence, template.currencyPart);
        String parseString = BaseBudgetFragment.formatBigDecimal(parsedAmount);

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();

        long insertId = 0L;
        try {
            ContentValues values = new ContentValues();
            values.put("doc_date", startStamp);
            values.put("posted", Integer.valueOf(0));
            // Stored so that isNotYetSaved can find this SMS on later runs.
            values.put("sms_id", buildSmsId(startStamp, smsId));

            long time = System.currentTimeMillis();
            values.put("modified", time);
            if (template.saveTextInAction) {
                values.put("comment", body);
            }

            values.put("currency_id", template.currencyId);
            values.put("account_id", template.accountId);
            values.put("direction", template.direction);
            values.put("sms_template_id", template.templateId);
            values.put("amount", parseString);
            values.put("account_to_id", template.purseId);

            // insert returns the new row id, or -1 when the row could not be inserted; the later
            // steps require a positive id.
            insertId = db.insert("cash_transfer", null, values);
            db.setTransactionSuccessful();

        } catch (Exception iEX) {
            showMessage("SAVE ERROR: " + iEX.getClass().getSimpleName() + ": " + iEX.getMessage());
        } finally {
            db.endTransaction();
        }

        // post the document unless it is saved for review
        if (!template.saveForReview && insertId > 0) {
            // A fragment is created and given only a context, an activity and a table name so that
            // its posting logic can run without any UI; posting errors are reported but do not
            // undo the insert.
            TransferFragment transferFragment = new TransferFragment();
            transferFragment.setContext(context);
            transferFragment.setActivity(this.activity);
            transferFragment.setTableName("cash_transfer");

            try {
                transferFragment.postDocument(insertId, false);
            } catch (Exception pEX) {
                showMessage("POST ERROR: " + pEX.getClass().getSimpleName() + ": " + pEX.getMessage());
            }
        }

        // save new notification row to show at the dashboard
        if (template.notifyOnDash && insertId > 0) {
            db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                long time = System.currentTimeMillis();
                values.put("modified", time);
                values.put("active", 1);

                // Example: formatted amount 25.00, currency EUR, account Card and purse Cash give
                // the have_parsed text followed by " 25.00 EUR, Card -> Cash"; saveForReview swaps
                // in the need_review text.
                String notifyText = (template.saveForReview ? context.getString(R.string.need_review) : context.getString(R.string.have_parsed))
                        + " " + parseString + " " + template.currencyName + ", " + template.accountName + " -> " + template.purseName;
                values.put("name", notifyText);
                values.put("doc_type", DocumentKind.TRANSFER.getCode());
                values.put("doc_id", insertId);
                values.put("type", NotificationType.NEW_DOCUMENT.getCode());

                db.insert("notification", null, values);
                HomeFragment.invalidateNotifications();
                db.setTransactionSuccessful();
            } catch (Exception iEX) {
                showMessage("NOTIFY ERROR: " + iEX.getClass().getSimpleName() + ": " + iEX.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Follows the same steps as saveCashTransfer for a cash_transaction with a category, except
     * that purse_id is written only for messages dated after the cutover timestamp.
     */
    private void saveCashTransaction(long startStamp, long smsId, String body, SmsTemplate template) {
        BigDecimal parsedAmount = SmsTemplateFragment.parseAmount(context,
                body, startStamp, template.currencySequence, template.currencyPart);
        String parseString = BaseBudgetFragment.formatBigDecimal(parsedAmount);

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();

        long insertId = 0L;
        try {
            ContentValues values = new ContentValues();
            values.put("doc_date", startStamp);
            values.put("posted", Integer.valueOf(0));
            values.put("sms_id", buildSmsId(startStamp, smsId));

            long time = System.currentTimeMillis();
            values.put("modified", time);
            if (template.saveTextInAction) {
                values.put("comment", body);
            }

            // purse_id only for documents after the cutover time
            long cutoverTime = BaseBudgetFragment.getCutoverTimestamp();
            // Example: with a cutover of 1000, an SMS dated 1000 gets no purse_id and one dated
            // 1001 gets it, because the comparison is strictly greater.
            if (startStamp > cutoverTime) {
                values.put("purse_id", template.purseId);
            }

            values.put("currency_id", template.currencyId);
            values.put("account_id", template.accountId);
            values.put("category_id", template.categoryId);
            values.put("direction", template.direction);
            values.put("sms_template_id", template.templateId);
            values.put("amount", parseString);

            insertId = db.insert("cash_transaction", null, values);
            db.setTransactionSuccessful();

        } catch (Exception iEX) {
            showMessage("SAVE ERROR: " + iEX.getClass().getSimpleName() + ": " + iEX.getMessage());
        } finally {
            db.endTransaction();
        }

        // post the document unless it is saved for review
        if (!template.saveForReview && insertId > 0) {
            TransactionFragment transactionFragment = new TransactionFragment();
            transactionFragment.setContext(context);
            transactionFragment.setActivity(this.activity);
            transactionFragment.setTableName("cash_transaction");

            try {
                transactionFragment.postDocument(insertId, false);
            } catch (Exception pEX) {
                showMessage("POST ERROR: " + pEX.getClass().getSimpleName() + ": " + pEX.getMessage());
            }
        }

        // save new notification row to show at the dashboard
        if (template.notifyOnDash && insertId > 0) {
            db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                long time = System.currentTimeMillis();
                values.put("modified", time);
                values.put("active", 1);

                // The notification lists amount, currency, account and category, for example the
                // status text followed by " 25.00 EUR, Card, Food".
                String notifyText = (template.saveForReview ? context.getString(R.string.need_review) : context.getString(R.string.have_parsed))
                        + " " + parseString + " " + template.currencyName + ", " + template.accountName + ", " + template.categoryName;
                values.put("name", notifyText);
                values.put("doc_type", DocumentKind.TRANSACTION.getCode());
                values.put("doc_id", insertId);
                values.put("type", NotificationType.NEW_DOCUMENT.getCode());

                db.insert("notification", null, values);
                HomeFragment.invalidateNotifications();
                db.setTransactionSuccessful();
            } catch (Exception iEX) {
                showMessage("NOTIFY ERROR: " + iEX.getClass().getSimpleName() + ": " + iEX.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Saves a purchase header plus one goods row, with both inserts in one transaction; for
     * messages dated after the cutover it also writes purse, category and direction on the header.
     */
    private void savePurchase(long startStamp, long smsId, String body, SmsTemplate template) {
        BigDecimal parsedAmount = SmsTemplateFragment.parseAmount(context,
                body, startStamp, template.currencySequence, template.currencyPart);
        String parseString = BaseBudgetFragment.formatBigDecimal(parsedAmount);

        long goodsId = template.goodsId;
        // A template goods id of 0 falls back to goods_id from the CONFIGURATION_VALUES
        // preferences, whose own default is 3.
        if (goodsId == 0L) {
            SharedPreferences sp = context.getSharedPreferences("CONFIGURATION_VALUES", 0);
            goodsId = sp.getLong("goods_id", 3L);
        }

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();

        long insertId = 0L;
        try {
            ContentValues values = new ContentValues();
            values.put("doc_date", startStamp);
            values.put("posted", Integer.valueOf(0));
            values.put("sms_id", buildSmsId(startStamp, smsId));

            long time = System.currentTimeMillis();
            values.put("modified", time);
            if (template.saveTextInAction) {
                values.put("comment", body);
            }

            // purse, category and direction only for documents after the cutover time
            long cutoverTime = BaseBudgetFragment.getCutoverTimestamp();
            if (startStamp > cutoverTime) {
                values.put("purse_id", template.purseId);
                values.put("category_id", template.categoryId);
                values.put("direction", template.direction);
            }

            values.put("currency_id", template.currencyId);
            values.put("account_id", template.accountId);
            values.put("sms_template_id", template.templateId);
            values.put("amount", parseString);

            insertId = db.insert("purchase", null, values);

            // The single row has quantity 1, so price and doc_sum both equal the parsed amount;
            // ancestor_id links the row to the header just inserted.
            ContentValues rowValues = new ContentValues();
            rowValues.put("ancestor_id", insertId);
            rowValues.put("goods_id", goodsId);
            rowValues.put("qty", 1);
            rowValues.put("price", parseString);
            rowValues.put("doc_sum", parseString);

            // Because both inserts share the transaction, an exception that reaches the catch
            // leaves neither the header nor the row committed.
            db.insert("purchase_rows", null, rowValues);
            db.setTransactionSuccessful();

        } catch (Exception iEX) {
            showMessage("SAVE ERROR: " + iEX.getClass().getSimpleName() + ": " + iEX.getMessage());
        } finally {
            db.endTransaction();
        }

        // post the document unless it is saved for review
        if (!template.saveForReview && insertId > 0) {
            PurchaseFragment purchaseFragment = new PurchaseFragment();
            purchaseFragment.setContext(context);
            purchaseFragment.setActivity(this.activity);
            purchaseFragment.setTableName("purchase");

            try {
                purchaseFragment.postDocument(insertId, false);
            } catch (Exception pEX) {
                showMessage("POST ERROR: " + pEX.getClass().getSimpleName() + ": " + pEX.getMessage());
            }
        }

        // save new notification row to show at the dashboard
        if (template.notifyOnDash && insertId > 0) {
            db = HandyApplication.getDatabase().getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                long time = System.currentTimeMillis();
                values.put("modified", time);
                values.put("active", 1);

                String notifyText = (template.saveForReview ? context.getString(R.string.need_review) : context.getString(R.string.have_parsed))
                        + " " + parseString + " " + template.currencyName + ", " + template.goodsName + ", " + template.accountName;
                values.put("name", notifyText);
                values.put("doc_type", DocumentKind.PURCHASE.getCode());
                values.put("doc_id", insertId);
                values.put("type", NotificationType.NEW_DOCUMENT.getCode());

                db.insert("notification", null, values);
                HomeFragment.invalidateNotifications();
                db.setTransactionSuccessful();
            } catch (Exception iEX) {
                showMessage("NOTIFY ERROR: " + iEX.getClass().getSimpleName() + ": " + iEX.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }

    // empty for messages after the migration timestamp
    private String buildSmsId(long time, long smsId) {
        // Builds the key "time.smsId"; for example, time 1234 and id 56 give "1234.56". The save
        // methods write this value to sms_id, and isNotYetSaved searches for it.
        return time > BaseBudgetFragment.getMigrationTimestamp() ? "" : String.valueOf(time) + "." + smsId;
    }

    /**
     * Returns true when no row in cash_transaction, purchase or cash_transfer carries this
     * message's key. The tables are checked in that order, and the remaining lookups are skipped
     * once one of them finds a row.
     */
    private boolean isNotYetSaved(String direction, long startStamp, long smsId) {
        // For times after the migration whose last digit is 5 to 9, startPeriodicUpdate is called;
        // activity must be non-null here, which the background path does not guarantee.
        if (startStamp > BaseBudgetFragment.getMigrationTimestamp()
                && startStamp % 10L > 4L) {
            activity.startPeriodicUpdate();
        }

        String smsIdParam = buildSmsId(startStamp, smsId);
        boolean found = false;

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor c = db.rawQuery("SELECT a.* "
                + " FROM " + "cash_transaction" + " a "
                + "WHERE sms_id" + " = '" + smsIdParam + "' ", new String[]{});
        if (c != null && c.getCount() > 0) {
            found = true;
        }
        if (c != null) c.close();

        if (!found) {
            smsIdParam = buildSmsId(startStamp, smsId);
            SQLiteDatabase db2 = HandyApplication.getDatabase().getReadableDatabase();
            Cursor c2 = db2.rawQuery("SELECT a.* "
                    + " FROM " + "purchase" + " a "
                    + "WHERE sms_id" + " = '" + smsIdParam + "' ", new String[]{});
            if (c2 != null && c2.getCount() > 0) {
                found = true;
            }
            if (c2 != null) c2.close();
        }

        if (!found) {
            smsIdParam = buildSmsId(startStamp, smsId);
            SQLiteDatabase db3 = HandyApplication.getDatabase().getReadableDatabase();
            Cursor c3 = db3.rawQuery("SELECT a.* "
                    + " FROM " + "cash_transfer" + " a "
                    + "WHERE sms_id" + " = '" + smsIdParam + "' ", new String[]{});
            if (c3 != null && c3.getCount() > 0) {
                found = true;
            }
            if (c3 != null) c3.close();
        }

        return !found;
    }

    /**
     * Messages are dropped when the run has no activity.
     */
    private void showMessage(String msg) {
        if (activity != null) {
            activity.showMessage(msg);
        }
    }

    // key = SMS-sender, several templates for one sender
    private HashMap<String, ArrayList<SmsTemplate>> templatesByFrom = null;

    /**
     * Rebuilds templatesByFrom from active templates whose deletable value is not '1', including
     * rows where it is null. The LEFT JOINs attach the currency, category, account, purse and
     * goods names, which are null when the referenced row is missing.
     */
    private void loadTemplates() {
        templatesByFrom = new HashMap<>();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT a.* ");

        sb.append(",b.").append("name").append(" AS ").append("currency_name");
        sb.append(",c.").append("name").append(" AS ").append("category_name");
        sb.append(",d.").append("name").append(" AS ").append("account_name");
        sb.append(",e.").append("name").append(" AS ").append("purse_name");
        sb.append(",g.").append("name").append(" AS ").append("goods_name");

        sb.append(" FROM ").append("sms_templates").append(" a ");

        sb.append(" LEFT JOIN ").append("currency").append(" b ");
        sb.append(" ON a.").append("currency_id").append(" = b.").append("id");

        sb.append(" LEFT JOIN ").append("category").append(" c ");
        sb.append(" ON a.").append("category_id").append(" = c.").append("id");

        sb.append(" LEFT JOIN ").append("account").append(" d ");
        sb.append(" ON a.").append("account_id").append(" = d.").append("id");

        // The account table is joined twice: alias d supplies the source account name and alias e
        // the purse name.
        sb.append(" LEFT JOIN ").append("account").append(" e ");
        sb.append(" ON a.").append("purse_id").append(" = e.").append("id");

        sb.append(" LEFT JOIN ").append("goods").append(" g ");
        sb.append(" ON a.").append("goods_id").append(" = g.").append("id");

        sb.append(" WHERE ");
        sb.append(" (a.").append("deletable").append(" != '1' OR a.").append("deletable").append(" is null ) ");
        sb.append(" AND a.").append("active").append(" = '1' ");

        // Rows arrive sorted by priority and are appended in that order, which gives each sender's
        // list its priority order.
        sb.append(" ORDER BY ").append("priority");

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        Cursor c = db.rawQuery(sb.toString(), new String[]{});
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                String from = c.getString(c.getColumnIndex("from_col"));
                if (!templatesByFrom.containsKey(from)) {
                    templatesByFrom.put(from, new ArrayList<SmsTemplate>());
                }

                // add this new template to its place
                SmsTemplate template = new SmsTemplate();
                // The template is added to the list before its fields are filled in; the list
                // holds the same object, so the later assignments are visible through the map.
                templatesByFrom.get(from).add(template);

                template.categoryPart = c.getString(c.getColumnIndex("category_part"));
                template.currencyPart = c.getString(c.getColumnIndex("currency_part"));
                template.accountPart = c.getString(c.getColumnIndex("account_part"));

                template.requiredPart = c.getString(c.getColumnIndex("required_part"));
                template.terminatePart = c.getString(c.getColumnIndex("terminate_part"));

                // The type column holds the direction code that parseInbox compares with the
                // DocumentType codes.
                template.direction = c.getString(c.getColumnIndex("type"));
                template.templateId = c.getLong(c.getColumnIndex("id"));
                template.accountId = c.getLong(c.getColumnIndex("account_id"));

                template.purseId = c.getLong(c.getColumnIndex("purse_id"));
                template.goodsId = c.getLong(c.getColumnIndex("goods_id"));

                template.currencyId = c.getLong(c.getColumnIndex("currency_id"));
                template.categoryId = c.getLong(c.getColumnIndex("category_id"));
                template.currencySequence = c.getInt(c.getColumnIndex("currency_sequence"));

                template.accountName = c.getString(c.getColumnIndex("account_name"));
                template.currencyName = c.getString(c.getColumnIndex("currency_name"));
                template.categoryName = c.getString(c.getColumnIndex("category_name"));
                template.purseName = c.getString(c.getColumnIndex("purse_name"));
                template.goodsName = c.getString(c.getColumnIndex("goods_name"));

                // A flag is on only for the value 1; every other value, including 0, means off.
                template.saveTextInAction = isFlagSet(c.getInt(c.getColumnIndex("save_text_in_action")));
                template.notifyOnDash = isFlagSet(c.getInt(c.getColumnIndex("notify_on_dash")));
                template.saveForReview = isFlagSet(c.getInt(c.getColumnIndex("save_for_review")));
            }
        }
        if (c != null) {
            c.close();
        }
    }

    private boolean isFlagSet(int flagValue) {
        return flagValue == 1;
    }

    /**
     * Holds one sms_templates row plus its joined display names, read by the matching loop and the
     * save methods.
     */
    public class SmsTemplate {
        /**
         * The category, currency, account and required parts must appear in the body; the
         * terminate part must not.
         */
        public String categoryPart;
        public String currencyPart;
        public String accountPart;
        public String requiredPart;
        public String terminatePart;

        public String direction;
        public long templateId;

        /**
         * The ids are written directly into ContentValues by the save methods.
         */
        public Long accountId;
        public Long purseId;
        public Long currencyId;
        public Long categoryId;
        public Long goodsId;

        /**
         * Passed together with currencyPart to SmsTemplateFragment.parseAmount.
         */
        public int currencySequence;

        public String categoryName;
        public String currencyName;
        public String accountName;
        public String purseName;
        public String goodsName;

        public boolean saveTextInAction;
        public boolean notifyOnDash;
        public boolean saveForReview;
    }

    // critical section
    private static synchronized boolean tryAcquire() {
        // The test and the set happen inside one static synchronized method, so two threads cannot
        // both find the flag clear and both start parsing; callers clear it again in a finally
        // block.
        if (!parsing) {
            parsing = true;
        } else {
            return false;
        }

        return true;
    }

}
