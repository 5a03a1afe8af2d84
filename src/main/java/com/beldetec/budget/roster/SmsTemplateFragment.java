/*
 * Edits one row of the sms_templates table: a template that tells how to pick the account,
 * category, currency and amount out of an SMS, plus required and terminate text, type, priority
 * and flags. onViewCreated builds a two-page pager, and each page hands its view back through
 * setPanelView; once both have arrived, setupViews wires the listeners and loads the form. The
 * overrides initForm (new template, seeded from the SMS inbox) and fillForm (stored row from
 * queryRow) fill the views. The shared rules list mirrors the expandable rows: readRow copies row
 * edits back, and isInputValid and fillValues read only from the list. Text selected in the SMS
 * box travels through selStart/selEnd into a rule field via applySelection, and parseAmount
 * extracts the amount that sits next to the nth occurrence of the currency text.
 */
package com.beldetec.budget.roster;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.roster.RuleItem.RuleType;
import com.beldetec.budget.widget.AnimatedExpandableListView;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SelectableBox;
import com.beldetec.budget.widget.SlidingTabLayout;
import com.beldetec.budget.widget.SpinnerBox;
import com.beldetec.budget.widget.TextBox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as its own click listener for the save button, the SMS arrows and the info OK button, and
 * as the callback for the sender spinner.
 */
public class SmsTemplateFragment extends BaseFormFragment implements View.OnClickListener, SpinnerBox.ItemSelectionCallback {

    /**
     * Inbox bodies grouped by sender address; the TreeMap keeps addresses sorted, and each list
     * keeps the inbox order, newest first.
     */
    private final TreeMap<String, ArrayList<String>> smsByAddress = new TreeMap<>();
    /**
     * Sender currently chosen in the from spinner; null when the inbox is empty or unreadable.
     */
    private String selectedAddress = null;
    /**
     * Position of the shown SMS inside the selected sender's list; 0 is the newest message.
     */
    private int smsIndex = 0;
    /**
     * Always holds the five rules in the order account, category, currency, required, terminate,
     * so a rule's list index equals its group position in rowList.
     */
    private final ArrayList<RuleItem> rules = new ArrayList<>();
    private RowAdapter rowAdapter;
    private AnimatedExpandableListView rowList;
    private View firstPanel;
    private View secondPanel;

    /**
     * Selection bounds captured when the SMS box loses focus and consumed by applySelection;
     * selEnd of 0 means nothing is pending, and both are reset to 0 after use.
     */
    private int selStart = 0;
    private int selEnd = 0;
    private final ArrayList<TitledScreen> pages = new ArrayList<>();
    private SlidingTabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_roster_item_sms_template, container, false);

        // The table name must be set before any load or save, because queryRow builds its SQL from
        // it.
        setTableName("sms_templates");
        setHasOptionsMenu(true);
        saveButton = initSaveButton(view, this, false);

        // Without READ_SMS the user only gets a warning; the form still opens, and readInboxSms
        // leaves the sender list empty.
        if (!hasPermission(Manifest.permission.READ_SMS)) {
            showDialogMessage(getString(R.string.sms_read_permission_required));
        }

        return view;
    }

    /**
     * Records one pager page's view (first or second panel); setupViews does nothing until both
     * have been recorded, so the order in which the pages report does not matter.
     */
    public void setPanelView(boolean first, View v) {
        if (first) {
            firstPanel = v;
        } else {
            secondPanel = v;
        }
        setupViews();
    }

    /**
     * The fields live in the two pages, so the form is loaded only once both have reported their
     * views; setupViews loads it then.
     */
    @Override
    protected void loadForm(View view) {
        // Also called from setupViews, which runs only once both panels exist; any earlier call is
        // ignored so that fields inside the pages are not looked up before they exist.
        if (firstPanel != null && secondPanel != null) {
            super.loadForm(view);
        }
    }

    public void onToggle(boolean first, boolean expanded) {

    }

    /**
     * Can run more than once (each setPanelView call triggers it), but the body runs only while
     * both panels are set.
     */
    public void setupViews() {
        if (firstPanel != null && secondPanel != null) {
            View view = getView();
            view.findViewById(R.id.sms_left_arrow).setOnClickListener(this);
            view.findViewById(R.id.sms_right_arrow).setOnClickListener(this);
            view.findViewById(R.id.okButton).setOnClickListener(this);

            rowList = (AnimatedExpandableListView) view.findViewById(R.id.rows);
            // When animation is off, the rows start collapsed.
            if (!isAnimationEnabled()) {
                rowList.collapseAllGroups();
            }
            // Keeps at most one rule row open, and reads a row's edits into rules before it
            // collapses so nothing typed is lost.
            rowList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                    if (rowList.isGroupExpanded(groupPosition)) {
                        readRow(groupPosition);
                        rowList.collapseGroupWithAnimation(groupPosition);
                    } else {
                        // Finds any other open row; if more than one were open, the last one found
                        // is the one collapsed.
                        int expandedPosition = -1;
                        for (int i=0; i<rules.size(); i++) {
                            if (i != groupPosition && rowList.isGroupExpanded(i)) {
                                expandedPosition = i;
                            }
                        }

                        if (expandedPosition >= 0) {
                            readRow(expandedPosition);
                            rowList.collapseGroupWithAnimation(expandedPosition);

                            // The new row expands 800 ms later, so the other row's collapse
                            // animation starts first.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    rowList.expandGroupWithAnimation(groupPosition);
                                }
                            }, 800);

                        } else {
                            rowList.expandGroupWithAnimation(groupPosition);
                        }
                    }
                    // Returning true marks the click as handled, so the list does not run its own
                    // expand or collapse on top of the animated one.
                    return true;
                }
            });

            ((SpinnerBox) view.findViewById(R.id.from)).setCallbackListener(this);

            ((EditText) view.findViewById(R.id.sms)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                                                  // Focus leaves the SMS box when the user taps a rule
                                                                                  // field, so the selection is saved here before the
                                                                                  // rule field's focus handler calls applySelection.
                                                                                  public void onFocusChange(View v, boolean hasFocus) {
                                                                                      if (!hasFocus) {
                                                                                          selStart = ((SelectableBox) v).getBeginSelection();
                                                                                          selEnd = ((SelectableBox) v).getEndSelection();
                                                                                          ((SelectableBox) v).clearSelection();
                                                                                      }
                                                                                  }
                                                                              }
            );

            // Runs after the listeners are set, so views filled by the load already have their
            // handlers.
            loadForm(getView());
        }
    }

    @Override
    protected Cursor queryRow(long itemId) {
        String t = getTableName();

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // The table name is concatenated into the SQL, while the id is passed as a bound
        // parameter.
        Cursor cursor = db.rawQuery("SELECT a.*,b.name AS currency_name,c.name AS category_name," +
                "d.name AS account_name,e.name AS purse_name,g.name AS goods_name " +
                "FROM " + t + " a " +
                "LEFT JOIN currency b ON a.currency_id = b.id " +
                "LEFT JOIN category c ON a.category_id = c.id " +
                "LEFT JOIN account d ON a.account_id = d.id " +
                "LEFT JOIN account e ON a.purse_id = e.id " +
                "LEFT JOIN goods g ON a.goods_id = g.id " +
                "WHERE a.id = ? ", new String[] {String.valueOf(itemId)});

        return cursor;
    }

    /**
     * Prepares a new template: reads the inbox, shows the newest SMS of the first sender, and
     * builds default rules.
     */
    @Override
    protected void initForm(final View view) {
        readInboxSms();
        smsIndex = 0;
        // Default currency for the currency rule comes from the CONFIGURATION_VALUES preferences
        // under currency_id and currency_name.
        SharedPreferences sharedPref = getContext().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        HashMap<String, Object> map = (HashMap) sharedPref.getAll();

        ((EditText) view.findViewById(R.id.sms)).setText("123.45UAH test. Maybe no access to SMS inbox. ");

        SpinnerBox fromBox = (SpinnerBox) view.findViewById(R.id.from);
        // Passing null as the selection lets the spinner choose its own default, which is then
        // read back as selectedAddress.
        fromBox.populate(getAddressItems(), null);
        selectedAddress = fromBox.getEntityKey();

        // With no readable inbox the SMS box keeps the sample text set just above.
        if (selectedAddress != null && !"".equals(selectedAddress)) {
            ((EditText) view.findViewById(R.id.sms)).setText(smsByAddress.get(selectedAddress).get(smsIndex));
        }

        ((SpinnerBox) view.findViewById(R.id.priority)).populate(getPriorityItems(), null);
        ((SpinnerBox) view.findViewById(R.id.type)).populate(getTypeItems(), null);

        // Rebuilt in the fixed order that the rest of the class relies on; the category text
        // starts as "*".
        rules.clear();
        RuleItem accountRule = new RuleItem(RuleType.ACCOUNT);
        rules.add(accountRule);
        RuleItem categoryRule = new RuleItem(RuleType.CATEGORY);
        categoryRule.setText("*");
        rules.add(categoryRule);
        RuleItem currRule = new RuleItem(RuleType.CURRENCY);
        currRule.setCurrencyId((Long) map.get("currency_id"));
        currRule.setCurrencyName((String) map.get("currency_name"));
        rules.add(currRule);
        RuleItem requiredRule = new RuleItem(RuleType.REQUIRED);
        rules.add(requiredRule);
        RuleItem terminateRule = new RuleItem(RuleType.TERMINATE);
        rules.add(terminateRule);

        // A new adapter is attached each time the rules are rebuilt, so rows match the new list.
        rowAdapter = new RowAdapter(this, rules);
        rowList.setAdapter(rowAdapter);
    }

    @Override
    protected void fillForm(final View view, Cursor cursor) {

        view.findViewById(R.id.sms_left_arrow).setVisibility(View.GONE);
        view.findViewById(R.id.sms_right_arrow).setVisibility(View.GONE);

        view.findViewById(R.id.from).setVisibility(View.GONE);
        view.findViewById(R.id.from_lbl).setVisibility(View.GONE);
        view.findViewById(R.id.from_unmodified).setVisibility(View.VISIBLE);
        view.findViewById(R.id.from_lbl_unmodified).setVisibility(View.VISIBLE);

        final String smsContent = cursor.getString(cursor.getColumnIndex("sms_content"));

        ((EditText) view.findViewById(R.id.sms)).setText(smsContent);
        ((EditText) view.findViewById(R.id.from_unmodified)).setText(cursor.getString(cursor.getColumnIndex("from_col")));

        SelectBox purseBox = (SelectBox) view.findViewById(R.id.purse);
        // Cursor.getLong returns 0 for a NULL column, so an unset purse or goods arrives here as
        // id 0.
        purseBox.setEntity(cursor.getLong(cursor.getColumnIndex("purse_id")), cursor.getString(cursor.getColumnIndex("purse_name")));

        SelectBox goodsBox = (SelectBox) view.findViewById(R.id.goods);
        goodsBox.setEntity(cursor.getLong(cursor.getColumnIndex("goods_id")), cursor.getString(cursor.getColumnIndex("goods_name")));

        // Flags are stored as integers; only 1 counts as checked.
        int notifyOnDash = cursor.getInt(cursor.getColumnIndex("notify_on_dash"));
        ((CheckBox) view.findViewById(R.id.notify_on_dashboard)).setChecked(notifyOnDash == 1 ? true : false);

        int saveForReview = cursor.getInt(cursor.getColumnIndex("save_for_review"));
        ((CheckBox) view.findViewById(R.id.save_for_review)).setChecked(saveForReview == 1 ? true : false);

        int saveTextInDoc = cursor.getInt(cursor.getColumnIndex("save_text_in_action"));
        ((CheckBox) view.findViewById(R.id.save_sms_in_doc)).setChecked(saveTextInDoc == 1 ? true : false);

        int active = cursor.getInt(cursor.getColumnIndex("active"));
        ((CheckBox) view.findViewById(R.id.active)).setChecked(active == 1 ? true : false);

        String type = cursor.getString(cursor.getColumnIndex("type"));
        ((SpinnerBox) view.findViewById(R.id.type)).populate(getTypeItems(), type);

        String priority = cursor.getString(cursor.getColumnIndex("priority"));
        ((SpinnerBox) view.findViewById(R.id.priority)).populate(getPriorityItems(), priority);

        ((EditText) view.findViewById(R.id.comment)).setText(cursor.getString(cursor.getColumnIndex("comment")));

        // Rules are rebuilt from the stored parts in the same fixed order as in initForm;
        // nullIfZero turns a 0 id from a NULL column back into null so validation treats the rule
        // as unset.
        rules.clear();
        RuleItem accountRule = new RuleItem(RuleType.ACCOUNT);
        accountRule.setText(cursor.getString(cursor.getColumnIndex("account_part")));
        accountRule.setAccountId(nullIfZero(cursor.getLong(cursor.getColumnIndex("account_id"))));
        accountRule.setAccountName(cursor.getString(cursor.getColumnIndex("account_name")));
        rules.add(accountRule);

        RuleItem categoryRule = new RuleItem(RuleType.CATEGORY);
        categoryRule.setText(cursor.getString(cursor.getColumnIndex("category_part")));
        categoryRule.setCategoryId(nullIfZero(cursor.getLong(cursor.getColumnIndex("category_id"))));
        categoryRule.setCategoryName(cursor.getString(cursor.getColumnIndex("category_name")));

        rules.add(categoryRule);

        String currencyPart = cursor.getString(cursor.getColumnIndex("currency_part"));
        RuleItem currRule = new RuleItem(RuleType.CURRENCY);
        currRule.setText(currencyPart);
        currRule.setCurrencyId(nullIfZero(cursor.getLong(cursor.getColumnIndex("currency_id"))));
        currRule.setCurrencyName(cursor.getString(cursor.getColumnIndex("currency_name")));
        // currency_sequence is the number of earlier occurrences of the currency text to skip, as
        // computed in applySelection.
        currRule.setPriority(cursor.getInt(cursor.getColumnIndex("currency_sequence")));

        // The sample amount is recomputed from the stored SMS and stored currency text and kept in
        // the currency rule through setCurrencyCode for display.
        String amountStr = formatBigDecimal(parseAmount(getMainActivity().getApplicationContext() ,smsContent, cursor.getLong(cursor.getColumnIndex("modified")), currRule.getPriority(), currencyPart));
        currRule.setCurrencyCode(amountStr);
        rules.add(currRule);

        RuleItem requiredRule = new RuleItem(RuleType.REQUIRED);
        requiredRule.setText(cursor.getString(cursor.getColumnIndex("required_part")));
        rules.add(requiredRule);

        RuleItem terminateRule = new RuleItem(RuleType.TERMINATE);
        terminateRule.setText(cursor.getString(cursor.getColumnIndex("terminate_part")));
        rules.add(terminateRule);

        rowAdapter = new RowAdapter(this, rules);
        rowList.setAdapter(rowAdapter);
    }

    @Override
    protected boolean isInputValid() {
        String smsContent = ((EditText) getView().findViewById(R.id.sms)).getText().toString().trim();
        if ("".equals(smsContent)) {
            return false;
        } else {
            for (int i=0; i<rules.size(); i++) {
                RuleItem rule = rules.get(i);
                if (RuleType.CATEGORY.equals(rule.getType())) {
                    String type = ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey();
                    // The category rule needs both a category and non-blank text, except when the
                    // type is a transfer code or purchase.
                    boolean ok = rule.getCategoryId() != null && rule.getText() != null && !"".equals(rule.getText().trim());
                    if (!ok &&
                            !(DocumentType.isTransferCode(type) || DocumentType.PURCHASE.getCode().equals(type))) {

                        // collapseExpanded runs first so any open row's edits are saved into rules
                        // and only the failing row ends up open.
                        collapseExpanded();
                        rowList.expandGroupWithAnimation(i);
                        showDialogMessage(getString(R.string.please_specify_category_rule));
                        return false;
                    }
                } else  if (RuleType.CURRENCY.equals(rule.getType())) {
                    // Currency and account rules have no exceptions: each needs an id and
                    // non-blank text for every type. Required and terminate rules are not checked.
                    if (rule.getCurrencyId() == null || rule.getText() == null || "".equals(rule.getText().trim())) {

                        collapseExpanded();
                        rowList.expandGroupWithAnimation(i);
                        showDialogMessage(getString(R.string.please_specify_currency_rule));
                        return false;
                    }
                } else  if (RuleType.ACCOUNT.equals(rule.getType())) {
                    if (rule.getAccountId() == null || rule.getText() == null || "".equals(rule.getText().trim())) {

                        collapseExpanded();
                        rowList.expandGroupWithAnimation(i);
                        showDialogMessage(getString(R.string.please_specify_account_rule));
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void fillValues(ContentValues cv, boolean posted) {
        if (posted) {
            SpinnerBox fromBox = ((SpinnerBox) getView().findViewById(R.id.from));

            String fromValue = fromBox.getEntityKey();
            // A blank spinner key, as on a stored template where the spinner is hidden, falls back
            // to the read-only sender text.
            if (fromValue == null || "".equals(fromValue.trim())) {
                fromValue = ((EditText) getView().findViewById(R.id.from_unmodified)).getText().toString();
            }
            cv.put("from_col", fromValue);
        } else {
            String fromValue = ((EditText) getView().findViewById(R.id.from_unmodified)).getText().toString();
            cv.put("from_col", fromValue);
        }

        cv.put("sms_content", ((EditText) getView().findViewById(R.id.sms)).getText().toString());

        // Rule values come from the rules list, not from the row views, so edits in a row still
        // open are saved only if collapseExpanded ran first.
        for (int i=0; i<rules.size(); i++) {
            RuleItem rule = rules.get(i);
            if (RuleType.CATEGORY.equals(rule.getType())) {
                cv.put("category_part", rule.getText());
                cv.put("category_id", rule.getCategoryId());
            } else if (RuleType.CURRENCY.equals(rule.getType())) {
                cv.put("currency_part", rule.getText());
                cv.put("currency_id", rule.getCurrencyId());
                cv.put("currency_sequence", rule.getPriority());
            } else if (RuleType.ACCOUNT.equals(rule.getType())) {
                cv.put("account_part", rule.getText());
                cv.put("account_id", rule.getAccountId());
            } else if (RuleType.REQUIRED.equals(rule.getType())) {
                cv.put("required_part", rule.getText());
            } else if (RuleType.TERMINATE.equals(rule.getType())) {
                cv.put("terminate_part", rule.getText());
            }
        }

        // Checkboxes are stored as 1 or 0, matching the == 1 test in fillForm.
        int storeTextInDoc = ((CheckBox) getView().findViewById(R.id.save_sms_in_doc)).isChecked() ? 1 : 0;
        cv.put("save_text_in_action", storeTextInDoc);

        int notify = ((CheckBox) getView().findViewById(R.id.notify_on_dashboard)).isChecked() ? 1 : 0;
        cv.put("notify_on_dash", notify);

        int saveForReview = ((CheckBox) getView().findViewById(R.id.save_for_review)).isChecked() ? 1 : 0;
        cv.put("save_for_review", saveForReview);

        int active = ((CheckBox) getView().findViewById(R.id.active)).isChecked() ? 1 : 0;
        cv.put("active", active);

        cv.put("purse_id", ((SelectBox) getView().findViewById(R.id.purse)).getEntityId());
        cv.put("goods_id", ((SelectBox) getView().findViewById(R.id.goods)).getEntityId());

        cv.put("type", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        cv.put("priority", ((SpinnerBox) getView().findViewById(R.id.priority)).getEntityKey());

        cv.put("comment", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
    }

    @Override
    public String getAppName() {
        return getContext().getString(R.string.sms_template);
    }

    /**
     * Collapses every open row without animation and copies its edits into rules; save and
     * isInputValid rely on this before reading rules.
     */
    private void collapseExpanded() {
        for (int i=0; i<rules.size(); i++) {
            if (rowList.isGroupExpanded(i)) {
                rowList.collapseGroup(i);
                readRow(i);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPager(view);
        setupTabColors();
    }

    /**
     * The category page comes first and the amount page second; both get this fragment so they can
     * reach its methods.
     */
    private void setupPager(View view) {
        CategoryRulePage categoryRuleReport = new CategoryRulePage();
        categoryRuleReport.setTemplateFragment(this);

        AmountRulePage amountRuleReport = new AmountRulePage();
        amountRuleReport.setTemplateFragment(this);

        pages.clear();
        pages.add(categoryRuleReport);
        pages.add(amountRuleReport);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // Child fragment manager, because the pages are fragments nested in this one.
        ReportPagerAdapter adapter = new ReportPagerAdapter(this, getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.slidingTabLayout);
        tabLayout.setViewPager(viewPager);

        viewPager.setCurrentItem(0);
    }

    private void setupTabColors() {
        // Indicator and divider both use the theme's handyToolBarColor, read from the activity
        // theme on each call.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            public int getIndicatorColor(int position) {
                return resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor);
            }

            public int getDividerColor(int position) {
                return resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor);
            }
        });
    }

    @Override
    protected void save(boolean close) {
        collapseExpanded();

        if (!((TextBox)getView().findViewById(R.id.name)).validate()) {
            showDialogMessage(getString(R.string.err_empty_name));
        }
        super.save(close);
    }

    @Override
    public void onClick(View v) {
        // One listener serves the save button, both SMS arrows and the info OK button, told apart
        // by identity or id.
        hapticOnLongClick(v);

        if (v.equals(saveButton)) {
            save(true);
        } else {
            // The right arrow steps toward newer messages (lower index) and wraps to the oldest;
            // e.g. with three messages, index 0 goes to 2.
            if (v.getId() == R.id.sms_right_arrow && selectedAddress != null && smsByAddress.containsKey(selectedAddress)) {
                ArrayList<String> smsList = smsByAddress.get(selectedAddress);

                if (smsIndex > 0) {
                    smsIndex--;
                } else {
                    smsIndex = smsList.size()-1;
                }
                ((EditText) getView().findViewById(R.id.sms)).setText(smsList.get(smsIndex));
            } else if (v.getId() == R.id.sms_left_arrow && selectedAddress != null && smsByAddress.containsKey(selectedAddress)) {
                ArrayList<String> smsList = smsByAddress.get(selectedAddress);

                // The left arrow steps toward older messages and wraps back to index 0 after the
                // last one.
                if (smsIndex + 1 < smsList.size()) {
                    smsIndex++;
                } else {
                    smsIndex = 0;
                }
                ((EditText) getView().findViewById(R.id.sms)).setText(smsList.get(smsIndex));
            } else if  (v.getId() == R.id.okButton) {
                // Closes the info overlay opened by showInfo and restores full opacity.
                getView().findViewById(R.id.info_text).setVisibility(View.GONE);
                getView().findViewById(R.id.content_root).setAlpha(1.00f);
            }
        }
    }

    @Override
    public void onItemChosen(long id, String key, String name, String description) {
        selectedAddress = key;
        smsIndex = 0;
        ((EditText) getView().findViewById(R.id.sms)).setText(smsByAddress.get(selectedAddress).get(smsIndex));
    }

    /**
     * Reads the whole inbox newest first (sorted by date DESC) and appends each body to its
     * sender's list, keeping that order; without READ_SMS nothing is read.
     */
    private void readInboxSms() {
        if (hasPermission(Manifest.permission.READ_SMS)) {

            Uri uriSms = Uri.parse("content://sms/inbox");
            Cursor cursor = getMainActivity().getContentResolver().query(uriSms, null,null,null, "date DESC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Walks the rows by count, advancing with moveToNext at the end of each pass.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                        String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));

                        if (smsByAddress.containsKey(address)) {
                            ArrayList<String> list = smsByAddress.get(address);
                            list.add(body);
                        } else {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(body);
                            smsByAddress.put(address, list);
                        }
                        cursor.moveToNext();
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fixed constant that parseAmount compares with its modified argument.
     */
    public static long getStartDate() {
        return 1549149300000L;
    }

    /**
     * One spinner entry per sender, in the TreeMap's sorted address order; the address is used as
     * both key and label.
     */
    public ArrayList<SpinnerBox.Data> getAddressItems() {
        ArrayList<SpinnerBox.Data> data = new ArrayList<SpinnerBox.Data>();

        Set<Map.Entry<String, ArrayList<String>>> set = smsByAddress.entrySet();
        Iterator<Map.Entry<String, ArrayList<String>>> i = set.iterator();
        while(i.hasNext()){
            Map.Entry<String, ArrayList<String>> me = i.next();
            data.add(new SpinnerBox.Data(me.getKey(), me.getKey()));
        }
        return data;
    }

    /**
     * One entry per PriorityLevel value, keyed by its code with a localized label.
     */
    private ArrayList<SpinnerBox.Data> getPriorityItems() {
        ArrayList<SpinnerBox.Data> data = new ArrayList<SpinnerBox.Data>();
        for (PriorityLevel p : PriorityLevel.values()) {
            data.add(new SpinnerBox.Data(p.getCode(), getString(p.getLabelRes())));
        }
        return data;
    }

    /**
     * The five selectable document types in a fixed order, keyed by type code.
     */
    private ArrayList<SpinnerBox.Data> getTypeItems() {
        ArrayList<SpinnerBox.Data> data = new ArrayList<SpinnerBox.Data>();

        data.add(new SpinnerBox.Data(DocumentType.EXPENDITURE.getCode(), getString(DocumentType.EXPENDITURE.getLabelResId())));
        data.add(new SpinnerBox.Data(DocumentType.INCOME.getCode(), getString(DocumentType.INCOME.getLabelResId())));
        data.add(new SpinnerBox.Data(DocumentType.SALARY.getCode(), getString(DocumentType.SALARY.getLabelResId())));
        data.add(new SpinnerBox.Data(DocumentType.PURCHASE.getCode(), getString(DocumentType.PURCHASE.getLabelResId())));
        data.add(new SpinnerBox.Data(DocumentType.TRANSFER_FROM.getCode(), getString(DocumentType.TRANSFER_FROM.getLabelResId())));

        return data;
    }

    /**
     * Returns the on-screen view for a rule, or null when it is scrolled off; the index is shifted
     * by one before it is converted to a child position.
     */
    public View getRowView(int pos) {
        int position = toVisibleIndex(pos + 1);
        View view = rowList.getChildAt(position);
        return view;
    }

    // translate an absolute index in Data (the entire dataset)
    // to a relative index in [0...visibleCount]
    private int toVisibleIndex(int index) {
        int firstVisibleItem = rowList.getFirstVisiblePosition();
        int idx = index - (firstVisibleItem - rowList.getHeaderViewsCount());
        if (idx < 0 || idx >= rowList.getChildCount()) {
            idx = -1;
        }
        return idx;
    }

    /**
     * Copies the visible row's text and type-specific selection into the RuleItem; a row that is
     * not on screen, or has no sms_part field, leaves the rule unchanged.
     */
    public void readRow(int index) {
        View row = getRowView(index);
        RuleItem ruleItem = rules.get(index);

        if (row != null && ruleItem != null) {
            View view = row.findViewById(R.id.sms_part);
            if (view != null) {
                ruleItem.setText(((EditText) view).getText().toString());

                if (RuleType.CATEGORY.equals(ruleItem.getType())) {
                    SelectBox categoryBox = (SelectBox) row.findViewById(R.id.category);
                    ruleItem.setCategoryId(categoryBox.getEntityId());
                    ruleItem.setCategoryName(categoryBox.getEntityName());
                } else if (RuleType.CURRENCY.equals(ruleItem.getType())) {
                    SelectBox currBox = (SelectBox) row.findViewById(R.id.currency);
                    ruleItem.setCurrencyId(currBox.getEntityId());
                    ruleItem.setCurrencyName(currBox.getEntityName());
                } else if (RuleType.ACCOUNT.equals(ruleItem.getType())) {
                    SelectBox accBox = (SelectBox) row.findViewById(R.id.account);
                    ruleItem.setAccountId(accBox.getEntityId());
                    ruleItem.setAccountName(accBox.getEntityName());
                }
            }
        }
    }

    /**
     * Called when a rule's text field changes focus; on gaining focus it fills the field with the
     * text last selected in the SMS box, and for the currency rule it also records which
     * occurrence was picked.
     */
    public void applySelection(EditText view, boolean focused, RuleType type) {
        if (focused) {
            // selEnd must be positive and both bounds must fit the current SMS, which may have
            // changed since the selection was saved.
            if (selStart >= 0 && selEnd > 0) {
                String smsContent = ((EditText) getView().findViewById(R.id.sms)).getText().toString();

                if (selStart <= smsContent.length() && selEnd <= smsContent.length()) {
                    int start = Math.min(selStart, selEnd);
                    // A selection made backwards (end before start) is normalized by swapping the
                    // bounds.
                    String part = selStart < selEnd ? smsContent.substring(selStart, selEnd) : smsContent.substring(selEnd, selStart);
                    selStart = 0;
                    selEnd = 0;
                    view.setText(part);
                    // Puts the cursor just before the last character of the copied text, or at 0
                    // when it is empty.
                    view.setSelection(Math.max(part.length() - 1, 0));

                    // Example: in "10UAH paid, 20UAH left", selecting the second "UAH" gives start
                    // 14; the text before it, "10UAH paid, 20", contains "UAH" once, so cnt is 1.
                    if (RuleType.CURRENCY.equals(type)) {
                        // count occurrences of the currency before the selection
                        String smsPart = smsContent.substring(0, start);
                        int pos = smsPart.indexOf(part);
                        int cnt = 0;

                        while (pos >= 0) {
                            // Moves one character past each match so overlapping occurrences are
                            // counted too.
                            smsPart = new String(smsPart.substring(pos + 1));
                            pos = smsPart.indexOf(part);
                            cnt++;
                        }

                        // Only the first currency rule is updated; its sequence is set to cnt and
                        // its sample amount is recomputed from the selected text.
                        Iterator<RuleItem> it= rules.iterator();
                        while (it.hasNext()) {
                            RuleItem rule = it.next();
                            if (RuleType.CURRENCY.equals(rule.getType())) {
                                rule.setPriority(cnt);
                                String amountStr = formatBigDecimal(parseAmount(getMainActivity().getApplicationContext(), smsContent, System.currentTimeMillis(), rule.getPriority(), part));
                                rule.setCurrencyCode(amountStr);
                                break;
                            }
                        }
                    }
                }
            }
            // Cleared even when the selection was unusable, so a stale selection is never applied
            // to the next field.
            selStart = 0;
            selEnd = 0;
        }
    }

    /**
     * Finds the amount next to the currency text: it skips seq earlier occurrences, then looks for
     * a number directly before the match, and failing that directly after it. Any miss or
     * exception is reported through logError and yields zero.
     */
    public static BigDecimal parseAmount(final Context context, String smsContent, final long modified, final int seq, final String part) {
        try {
            int pos = -1;
            String smsPart = smsContent;

            // Each skip moves one character past a match; with seq 1 on "10UAH paid, 20UAH left",
            // the remainder becomes "AH paid, 20UAH left".
            for (int i=0; i<seq; i++) {
                pos = smsPart.indexOf(part);
                if (pos >= 0) {
                    smsPart = new String(smsPart.substring(pos + 1));
                } else {
                    logError(context, "AMOUNT ERROR: currency " + part + " can not be found in the message.");
                    return BigDecimal.ZERO;
                }
            }

            // Continuing the example, "UAH" is found at position 11 of the remainder, so "AH paid,
            // 20" is scanned backwards.
            pos = smsPart.indexOf(part);
            if (pos < 0) {
                logError(context, "AMOUNT ERROR: currency " + part + " can not be found in the message.");
                return BigDecimal.ZERO;
            }

            // Splitting on "" breaks the text into single characters; empty entries are skipped
            // below.
            String[] split = new String(smsPart.substring(0, pos)).split("");
            StringBuilder num = new StringBuilder();
            boolean dec = false;

            // look for the amount right before the currency
            for (int i=split.length-1; i>=0; i--) {
                if (split[i] != null && !"".equals(split[i])) {
                    if (Character.isDigit(split[i].charAt(0))) {
                        num.append(split[i]);
                    } else {
                        if (!dec && (".".equals(split[i]) || ",".equals(split[i]))) {
                            num.append(".");
                            dec = true;
                        } else if (!" ".equals(split[i]) || num.length() != 0) {
                            break;
                        }
                    }
                }
            }

            if (num.length() > 0) {
                String reversed = modified > getStartDate() ? "0": num.reverse().toString();
                return parseAmount(reversed);
            }

            // No number before the currency, so the scan restarts right after it, e.g. for "UAH
            // 12.50".
            smsPart = new String(smsPart.substring(pos + part.length()));

            split = smsPart.split("");
            num = new StringBuilder();
            dec = false;

            // otherwise look for the amount right after the currency
            for (int i=0; i<split.length; i++) {
                if (split[i] != null && !"".equals(split[i])) {
                    if (Character.isDigit(split[i].charAt(0))) {
                        num.append(split[i]);
                    } else {
                        if (!dec && (".".equals(split[i]) || ",".equals(split[i]))) {
                            num.append(".");
                            dec = true;
                        } else if (!" ".equals(split[i]) || num.length() != 0) {
                            break;
                        }
                    }
                }
            }

            if (num.length() > 0) {
                String str = modified > getStartDate() ? "0" : num.toString();
                return parseAmount(str);
            }

            logError(context, "AMOUNT ERROR: Amount not found.");

        } catch (Exception e) {
            logError(context, "AMOUNT ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return BigDecimal.ZERO;
    }

    /**
     * Shows the message in the given activity when the context is a BaseActivity, otherwise as a
     * global toast; a null context also goes to the toast.
     */
    private static void logError(Context context, String msg) {
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).showMessage(msg);
        } else {
            BaseActivity.showGlobalToast(msg);
        }
    }

    /**
     * Displays the info text over the form and dims the content to 30% opacity until the OK button
     * restores it.
     */
    private void showInfo() {
        getView().findViewById(R.id.info_text).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.content_root).setAlpha(0.30f);
    }

    @Override
    protected int getMenuResource() {
        return R.menu.save_and_info;
    }

    @Override
    protected void setupMenu(Menu menu) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View infoBtn = inflater.inflate(R.layout.menu_info_btn, null);
        MenuItem infoItem = menu.findItem(R.id.info);
        infoItem.setActionView(infoBtn);

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnClick(v);
                showInfo();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hapticFeedback(null);

        // The info item is always consumed here, whether or not the overlay is shown.
        if (item.getItemId() == R.id.info) {
            // Ignored while animation is enabled.
            if (!isAnimationEnabled()) {
                showInfo();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
