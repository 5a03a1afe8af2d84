/*
 * Edits one row of the party table and shows the party's settlement history beside it in a two-tab
 * pager. onViewCreated builds the pager with a contacts tab and a settlements tab, each holding a
 * back-reference to this editor. As each tab resumes it passes its view to setContactView. Once
 * both views are stored, setupContent wires the contact picker and the list, then
 * loadBalanceSummary turns party_motion rows and per-currency balances into SettlementRow items.
 * Fields flow through the CatalogItemEditor hooks onBindCursor and fillValues, and contactUid,
 * shared with the contact callbacks and the menu, decides whether the contact action appears.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.TitledScreen;
import com.beldetec.budget.browse.DateUtils;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.database.ReportQueries;
import com.beldetec.budget.document.DocumentKind;
import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.widget.CallBox;
import com.beldetec.budget.widget.ColorPickerBox;
import com.beldetec.budget.widget.ContactBox;
import com.beldetec.budget.widget.EmailBox;
import com.beldetec.budget.widget.LocationBox;
import com.beldetec.budget.widget.ReportPagerAdapter;
import com.beldetec.budget.widget.SlidingTabLayout;
import com.beldetec.budget.widget.SpinnerBox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PartyFragment extends CatalogItemEditor implements View.OnClickListener,
        ContactBox.ContactCallback, ContactBox.ContactLongClickListener {

    /**
     * Contact key for the party: read from the contact_uid column, replaced by the lookup key of a
     * picked contact, and emptied when the contact is cleared. A null or blank value hides the
     * contact card and the contact menu action.
     */
    private String contactUid;
    /**
     * Settlements list, found in setupContent; showSettlements needs it set first.
     */
    private ListView itemList;
    /**
     * Tab views stored by setContactView: the contacts tab's view lands in settlementsPanel and
     * the settlements tab's view in contactPanel. setupContent only checks that both are non-null.
     */
    private View contactPanel;
    private View settlementsPanel;

    /**
     * The pager's pages in tab order, contacts then settlements; setupPager clears and refills it.
     */
    private final ArrayList<TitledScreen> tabs = new ArrayList<>();
    private SlidingTabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_catalog_item_party, container, false);
        setTableName("party");
        setSuppressReload(true);

        saveButton = initSaveButton(rootView, this, false);
        return rootView;
    }

    public void setupContent() {

        // The body runs only after both tabs have handed over their views, since the name box and
        // the list live inside the pager pages. It runs again on each tab resume, rewiring
        // listeners and reloading the list.
        if (settlementsPanel != null && contactPanel != null) {
            ContactBox nameView = (ContactBox) getView().findViewById(R.id.name);
            nameView.setCallback(this);
            nameView.setLongClickListener(this);

            itemList = (ListView) getView().findViewById(R.id.items);
            // In ascending order the list stacks from the bottom, matching loadSettlements, which
            // then puts the oldest row first.
            itemList.setStackFromBottom(isAscendingListOrder());

            itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    RecordAdapter.RecordViewHolder holder = (RecordAdapter.RecordViewHolder) view.getTag();
                    // The holder's linkedId and tag come from the adapter row; a row lacking
                    // either opens nothing. The long click is consumed in every case.
                    if (holder.linkedId != null && holder.tag != null) {
                        SyncRecord payload = new SyncRecord();
                        payload.recordId = holder.linkedId;
                        // The tag picks the screen: a transaction code opens TransactionFragment
                        // and a loan code opens DocumentListFragment2, each with the linked id as
                        // recordId; any other code does nothing.
                        if (DocumentKind.TRANSACTION.getCode().equals(holder.tag)) {
                            getMainActivity().openScreenWithParams(TransactionFragment.class, true, payload);
                        } else if (DocumentKind.LOAN.getCode().equals(holder.tag)) {
                            getMainActivity().openScreenWithParams(DocumentListFragment2.class, true, payload);
                        }
                    }
                    return true;
                }
            });

            // Order: hide the contact card if no contact is linked, fill the form fields, then
            // rebuild the settlements list.
            updateContactPanelVisibility();
            populateFields(getView());
            loadBalanceSummary();
        }

    }

    private void loadBalanceSummary() {
        Bundle args = getArguments();
        if (args != null) {
            long editId = args.getLong("BUNDLE_ARGUMENT_ID", 0);
            // Only a saved party has a nonzero id in the arguments; with no arguments or an id of
            // 0, the list is left untouched.
            if (editId != 0) {

                // The handyTodayColor value colors negative balances and outgoing motions; the
                // handyTomorrowColor value colors the rest.
                String todayBottom = ColorPickerBox.colorToString(resolveThemeColor(getActivity().getTheme(), R.attr.handyTodayColor));
                String tommorowBottom = ColorPickerBox.colorToString(resolveThemeColor(getActivity().getTheme(), R.attr.handyTomorrowColor));

                ArrayList<SettlementRow> data = loadSettlements(editId, todayBottom, tommorowBottom);

                String balanceData = "";

                HashMap<String, BigDecimal> balances = getBalanceMap(System.currentTimeMillis(), editId);
                if (balances != null && !balances.isEmpty()) {
                    for (Map.Entry<String, BigDecimal> balance : balances.entrySet()) {
                        // compareTo is positive when zero exceeds the value, so only negative
                        // balances take todayBottom. For example, -150.00 uses todayBottom, while
                        // 0.00 or 150.00 uses tommorowBottom. Each currency gets its own line
                        // ending in a line break.
                        balanceData += BigDecimal.ZERO.compareTo(balance.getValue()) > 0 ?
                                HomeFragment.colorText(todayBottom, formatBigDecimal(balance.getValue()) + " " + balance.getKey()) :
                                HomeFragment.colorText(tommorowBottom, formatBigDecimal(balance.getValue()) + " " + balance.getKey());
                        balanceData += "<br/>";
                    }
                } else {
                    // With no balance in any currency, the summary falls back to a zero in the
                    // default currency.
                    balanceData = "0.00 " + getDefaultCurrencyName(getMainActivity());
                }

                // The balance row goes last in ascending order and first otherwise, so in both
                // orders it sits at the newest end of the list.
                if (isAscendingListOrder()) {
                    data.add(new SettlementRow(0L, 0L, null, null, getString(R.string.balance_lbl), balanceData));
                } else {
                    data.add(0, new SettlementRow(0L, 0L, null, null, getString(R.string.balance_lbl), balanceData));
                }
                showSettlements(false, data);
            }
        }
    }

    /**
     * Balance of the party per currency name at the given time: the last monthly snapshot before
     * that month plus the motions of the month up to the time.
     */
    private HashMap<String, BigDecimal> getBalanceMap(long datePeriod, long partyId) {
        HashMap<String, BigDecimal> result = new HashMap<>();
        Long startDatePeriod = DateUtils.startOfMonth(datePeriod);
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().rawQuery(
                ReportQueries.partyBalanceQuery(startDatePeriod, datePeriod, partyId), new String[]{});
        if (cursor != null) {
            // Each row gives one currency's amount, stored in cents and converted by
            // centsToAmount. A repeated currency_name overwrites the earlier entry. An empty
            // cursor leaves the map empty, which loadBalanceSummary shows as a zero balance.
            while (cursor.moveToNext()) {
                result.put(cursor.getString(cursor.getColumnIndex("currency_name")),
                        centsToAmount(cursor.getLong(cursor.getColumnIndex("amount"))));
            }
            cursor.close();
        }
        return result;
    }

    public ArrayList<SettlementRow> loadSettlements(long editId, String todayBottom, String tommorowBottom) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        // Only a four-digit year pattern is shortened: "dd/MM/yyyy" becomes "dd/MM/yy", and a
        // format without "yyyy" is used unchanged.
        final String dateFormat = cfg.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy").
                replace("yyyy", "yy"); /*  compact view  */
        final SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        final ArrayList<SettlementRow> result = new ArrayList<>();

        final String cashTransactionType = DocumentKind.TRANSACTION.getCode();
        final String loanType = DocumentKind.LOAN.getCode();
        final String transactionAlias = "u"; /* for party-motion */
        final String loanAlias = "k"; /* for party-motion */

        final SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // Joins each party_motion row to its source document by doc_type. A transaction supplies
        // its comment and a return_date of 0; a loan supplies its comment and return_date. Newest
        // rows come first, at most 777 of them.
        Cursor cursor = db.rawQuery("SELECT a.* ,v.name AS currency_name, " +
                "CASE WHEN a.doc_type = '" + cashTransactionType + "' THEN " + transactionAlias + ".comment ELSE " + loanAlias + ".comment END AS comment, " +
                "CASE WHEN a.doc_type = '" + cashTransactionType + "' THEN 0 " +
                " ELSE " + loanAlias + ".return_date END AS return_date " +
                "FROM party_motion a " +
                " LEFT JOIN cash_transaction " + transactionAlias + " ON a.doc_id = " + transactionAlias + ".id AND a.doc_type = '" + cashTransactionType + "' " +
                " LEFT JOIN loan " + loanAlias + " ON a.doc_id = " + loanAlias + ".id AND a.doc_type = '" + loanType + "' " +
                " LEFT JOIN currency v ON a.currency_id = v.id " +
                "WHERE a.party_id == '" + editId + "' " + " ORDER BY a.date_period DESC LIMIT 777 ", new String[]{});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final long date_period = cursor.getLong(cursor.getColumnIndex("date_period"));
                    final String direction = cursor.getString(cursor.getColumnIndex("direction"));
                    final long rowId = cursor.getLong(cursor.getColumnIndex("id"));
                    final long returnDate = cursor.getLong(cursor.getColumnIndex("return_date")); /* 0 - transaction */
                    final String comment = cursor.getString(cursor.getColumnIndex("comment"));
                    final long amount = cursor.getLong(cursor.getColumnIndex("amount"));
                    final String currencyName = cursor.getString(cursor.getColumnIndex("currency_name"));
                    // The comment gets the formatted return date as a prefix only when return_date
                    // is positive and the direction is I_BORROW or I_LEND. The title is the motion
                    // date plus the direction's label. The amount is colored by whether the
                    // direction is incoming.
                    SettlementRow row = new SettlementRow(rowId,
                            cursor.getLong(cursor.getColumnIndex("doc_id")), cursor.getString(cursor.getColumnIndex("doc_type")),
                            (returnDate > 0 && (DocumentType.I_BORROW.getCode().equals(direction) || DocumentType.I_LEND.getCode().equals(direction)) ?
                                    formatter.format(new Date(returnDate)) + ". " : "") + comment,
                            formatter.format(new Date(date_period)) + ", " + getString(DocumentType.fromCode(direction).getLabelResId()),
                            DocumentType.isIncomingCode(direction) ?
                                    HomeFragment.colorText(tommorowBottom, formatCentsAmount(amount) + " " + currencyName) :
                                    HomeFragment.colorText(todayBottom, formatCentsAmount(amount) + " " + currencyName));
                    // The query returns newest first. In ascending order each row is inserted at
                    // index 0, so motions arriving as A (newest), B, C end up as C, B, A;
                    // descending keeps query order.
                    if (isAscendingListOrder()) {
                        result.add(0, row);
                    } else {
                        result.add(row);
                    }
                }
            }
            cursor.close();
        }
        return result;
    }

    public void showSettlements(boolean hasNextPage, ArrayList<SettlementRow> result) {
        // Each call installs a new adapter in place of the previous one, so repeated setupContent
        // runs do not append duplicate rows.
        RecordAdapter adapter = new RecordAdapter(this,
                R.layout.party_settlements_list_item, result);
        adapter.setAnimateEnabled(true);
        itemList.setAdapter(adapter);
    }

    @Override
    protected void onCreateDefaults(View view) {
        ((SpinnerBox) view.findViewById(R.id.type)).populate(getTypeItems(), null);
    }

    @Override
    protected void onBindCursor(View rootView, Cursor cursor) {
        final int skipRecord = cursor.getInt(cursor.getColumnIndex("skip_sync"));
        ((CheckBox) rootView.findViewById(R.id.skip_on_sync)).setChecked(skipRecord == 1);

        ((EmailBox) rootView.findViewById(R.id.email)).setText(cursor.getString(cursor.getColumnIndex("email")));
        ((LocationBox) rootView.findViewById(R.id.address)).setText(cursor.getString(cursor.getColumnIndex("address")));
        ((CallBox) rootView.findViewById(R.id.mobile)).setText(cursor.getString(cursor.getColumnIndex("mobile")));
        ((CallBox) rootView.findViewById(R.id.phone)).setText(cursor.getString(cursor.getColumnIndex("phone")));
        ((CallBox) rootView.findViewById(R.id.work_phone)).setText(cursor.getString(cursor.getColumnIndex("work_phone")));

        EditText commentView = (EditText) rootView.findViewById(R.id.comment);
        commentView.setText(cursor.getString(cursor.getColumnIndex("comment")));
        Linkify.addLinks(commentView, Linkify.ALL);

        // Set here because updateContactPanelVisibility and the menu both read it.
        contactUid = cursor.getString(cursor.getColumnIndex("contact_uid"));

        final int track = cursor.getInt(cursor.getColumnIndex("track_settlement"));
        ((CheckBox) rootView.findViewById(R.id.trackBalance)).setChecked(track == 1);

        // The stored type key preselects the matching spinner entry.
        final String cursorType = cursor.getString(cursor.getColumnIndex("type"));
        ((SpinnerBox) rootView.findViewById(R.id.type)).populate(getTypeItems(), cursorType);
        updateContactPanelVisibility();
    }

    @Override
    protected boolean isInputValid() {
        // Every party form passes; no field is required.
        return true;
    }

    @Override
    protected void fillValues(ContentValues values) {
        values.put("email", ((EmailBox) getView().findViewById(R.id.email)).getTextValue());
        values.put("address", ((LocationBox) getView().findViewById(R.id.address)).getTextValue());
        values.put("mobile", ((CallBox) getView().findViewById(R.id.mobile)).getTextValue());
        values.put("phone", ((CallBox) getView().findViewById(R.id.phone)).getTextValue());
        values.put("work_phone", ((CallBox) getView().findViewById(R.id.work_phone)).getTextValue());
        values.put("comment", ((EditText) getView().findViewById(R.id.comment)).getText().toString());
        values.put("type", ((SpinnerBox) getView().findViewById(R.id.type)).getEntityKey());
        // Stores whatever contactUid holds, including the empty string left by onContactCleared.
        values.put("contact_uid", contactUid);

        values.put("skip_sync", ((CheckBox) getView().findViewById(R.id.skip_on_sync)).isChecked() ? 1 : 0);
        // Written as 1 when checked and 0 otherwise, the same encoding onBindCursor reads.
        values.put("track_settlement", !((CheckBox) getView().findViewById(R.id.trackBalance)).isChecked() ? 0 : 1);
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.party);
    }

    @Override
    public void onClick(View v) {
        hapticOnLongClick(v);
        if (v.equals(saveButton)) {
            save(true);
        }
    }

    @Override
    public void onContactSelected(long contactId, String lookupKey, String displayName, String mobile, String phone, String workPhone, String email, String address) {
        // Fields are cleared first so values the picked contact lacks do not keep earlier data;
        // null values are shown as empty text.
        clearContactFields();

        this.contactUid = lookupKey;
        ((CallBox) getView().findViewById(R.id.mobile)).setText(mobile == null ? "" : mobile);
        ((CallBox) getView().findViewById(R.id.phone)).setText(phone == null ? "" : phone);
        ((CallBox) getView().findViewById(R.id.work_phone)).setText(workPhone == null ? "" : workPhone);
        ((EmailBox) getView().findViewById(R.id.email)).setText(email == null ? "" : email);
        ((LocationBox) getView().findViewById(R.id.address)).setText(address == null ? "" : address);
    }

    @Override
    public void onContactCleared(long contactId) {
        // Empty rather than null, so fillValues saves an empty contact_uid; the blank value hides
        // the contact card and makes getMenuResource return the default menu.
        contactUid = "";
        updateContactPanelVisibility();
    }

    private void clearContactFields() {
        ((CallBox) getView().findViewById(R.id.mobile)).setText("");
        ((CallBox) getView().findViewById(R.id.phone)).setText("");
        ((CallBox) getView().findViewById(R.id.work_phone)).setText("");
        ((EmailBox) getView().findViewById(R.id.email)).setText("");
        ((LocationBox) getView().findViewById(R.id.address)).setText("");
    }

    private void updateContactPanelVisibility() {
        // The card is looked up in the activity, not in this fragment's view; this method only
        // hides it and never makes it visible again.
        View cardView = getMainActivity().findViewById(R.id.contact_ripple);
        if (cardView != null && (contactUid == null || "".equals(contactUid.trim()))) {
            cardView.setVisibility(View.GONE);
        }
    }

    private void openContact() {
        if (contactUid != null && !"".equals(contactUid.trim())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A picked contact stores its lookup key, appended to the contacts lookup URI to open it;
            // a restore stores the numeric contact id, appended to the contacts URI.
            Uri contactsUri = contactUid.trim().matches("\\d+") ? ContactsContract.Contacts.CONTENT_URI : ContactsContract.Contacts.CONTENT_LOOKUP_URI;
            intent.setData(Uri.withAppendedPath(contactsUri, contactUid.trim()));
            getMainActivity().startActivity(intent);
        }
    }

    public ArrayList<SpinnerBox.Data> getTypeItems() {
        final ArrayList<SpinnerBox.Data> ret = new ArrayList<>();
        final PartyType[] all = PartyType.values();
        for (int i = 0; i < all.length; i++) {
            // Every PartyType except ANY, in declaration order, as code and label pairs.
            if (!PartyType.ANY.equals(all[i])) {
                ret.add(new SpinnerBox.Data(all[i].getCode(), getString(all[i].getLabelRes())));
            }
        }
        return ret;
    }

    @Override
    protected int getMenuResource() {
        // A linked contact switches to the menu with a contact action, and setupMenu then fills
        // that action with a custom view.
        if (contactUid != null && !"".equals(contactUid.trim())) {
            return R.menu.save_and_contact;
        }
        return super.getMenuResource();
    }

    @Override
    protected void setupMenu(Menu menu) {
        if (contactUid != null && !"".equals(contactUid.trim())) {

            LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because it becomes the contact item's action view; its own
            // listener opens the contact directly.
            View mView = inf.inflate(R.layout.menu_contact_btn, null);

            MenuItem view = menu.findItem(R.id.contact);
            view.setActionView(mView);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hapticOnClick(view);
                    openContact();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hapticFeedback(null);
        boolean handled = false;
        if (item.getItemId() == R.id.contact) {
            handled = true;
            // With animation on, the action view opens the contact, so the item does not.
            if (!isAnimationEnabled()) {
                openContact();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void setContactView(boolean isSettlement, View view) {
        // true stores the view into settlementsPanel and false into contactPanel; the contacts tab
        // passes true. Every call retries setupContent, which waits for both.
        if (isSettlement) {
            settlementsPanel = view;
        } else {
            contactPanel = view;
        }
        setupContent();
    }

    public void onSettingsChanged(boolean fromContact, boolean isVisibleToUser) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupPager must run first because it assigns tabLayout, which setupTabColors uses.
        setupPager(view);
        setupTabColors();
    }

    private void setupPager(View view) {

        // Fresh tab fragments are made each time the view is created, each pointing back to this
        // editor. tabs is cleared so it never holds stale pages, and the child fragment manager
        // ties the pages to this fragment.
        PartyContactsFragment fragmentPartyContact = new PartyContactsFragment();
        fragmentPartyContact.setPartyFragment(this);

        PartySettlementsFragment fragmentPartySetlements = new PartySettlementsFragment();
        fragmentPartySetlements.setPartyFragment(this);

        tabs.clear();
        tabs.add(fragmentPartyContact);
        tabs.add(fragmentPartySetlements);

        final ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
        final FragmentManager fm = getChildFragmentManager();
        pager.setAdapter(new ReportPagerAdapter(this, fm, tabs));

        tabLayout = (SlidingTabLayout) view.findViewById(R.id.slidingTabLayout);
        tabLayout.setViewPager(pager);
        // Opens on the contacts tab at index 0.
        pager.setCurrentItem(0);
    }

    private void setupTabColors() {
        // Indicator and divider use the toolbar theme color for every tab position.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor);
            }

            @Override
            public int getDividerColor(int position) {
                return resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor);
            }
        });
    }
}
