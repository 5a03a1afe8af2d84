/*
 * Lists cash exchange documents, in which money moves between accounts and currencies with a tax
 * category and tax currency attached. The list can be filtered by period, account and currency.
 * The filter is kept in the arguments bundle: confirmFilter stores the panel's widget values there
 * and toggleFilterPanel puts them back into the widgets when the panel opens. buildQuery reads
 * them and falls back to the inherited defaultFromDate() and defaultToDate() when no dates are
 * stored. Each row's title, icon and subtitle come from shared helpers of DocumentListFragment
 * applied to the cursor rows of that query.
 */
package com.beldetec.budget.document;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;

public class CashExchangeFragment extends DocumentListFragment implements View.OnClickListener {

    /**
     * The arguments bundle is set here so that getArguments() always returns a non-null bundle for the
     * filter.
     */
    public CashExchangeFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The type set here becomes the table name after FROM in buildQuery.
        setDocumentType("cash_exchange");

        View view = inflater.inflate(R.layout.fragment_document_list, container, false);

        setupView(view, ExchangeDocumentFragment.class);

        return view;
    }

    @Override
    public String buildQuery(String whereClause) {
        Bundle args = getArguments();
        long fromDate = args.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
        long toDate = args.getLong("REPORT_FILTER_TO_DATE", defaultToDate());
        long currencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);
        // 0 means no account filter, just as 0 means no currency filter.
        long accountId = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);

        StringBuilder s = new StringBuilder();
        s.append("SELECT a.* ");

        // Six LEFT JOINs attach names for both currencies, both accounts, the tax category and the
        // tax currency. The account table is joined twice (c, d) and the currency table three
        // times (b, e, p), so each alias must stay paired with its own ON clause.
        s.append(",b.").append("name").append(" AS ").append("currency_name");
        s.append(",c.").append("name").append(" AS ").append("account_to_name");
        s.append(",d.").append("name").append(" AS ").append("account_name");
        s.append(",e.").append("name").append(" AS ").append("currency_to_name");
        s.append(",q.").append("name").append(" AS ").append("tax_category_name");
        s.append(",p.").append("name").append(" AS ").append("tax_currency_name");
        s.append(" FROM ");
        s.append(getDocumentType());
        s.append(" a ");
        s.append(" LEFT JOIN ").append("currency");
        s.append(" b ON a.").append("currency_id").append(" = b.").append("id");
        s.append(" LEFT JOIN ").append("account");
        s.append(" c ON a.").append("account_to_id").append(" = c.").append("id");
        s.append(" LEFT JOIN ").append("account");
        s.append(" d ON a.").append("account_id").append(" = d.").append("id");
        s.append(" LEFT JOIN ").append("currency");
        s.append(" e ON a.").append("currency_to_id").append(" = e.").append("id");
        s.append(" LEFT JOIN ").append("category");
        s.append(" q ON a.").append("tax_category_id").append(" = q.").append("id");
        s.append(" LEFT JOIN ").append("currency");
        s.append(" p ON a.").append("tax_currency_id").append(" = p.").append("id");

        if(whereClause != null) {
            s.append(" WHERE ").append(whereClause);
        }
        // The period applies to doc_date alone, inclusive at both ends, so an exchange is shown
        // only when its own date lies within the filter period.
        s.append(" AND a.").append("doc_date").append(" >= '").append(fromDate).append("'");
        s.append(" AND a.").append("doc_date").append(" <= '").append(toDate).append("' ");
        if (accountId > 0) {
            // The account filter matches either side of the exchange. Example: with account 7
            // selected, an exchange from account 7 to account 9 and one from 9 to 7 are both
            // listed.
            s.append(" AND (a.").append("account_id").append(" = '").append(accountId).append("'");
            s.append(" OR a.").append("account_to_id").append(" = '").append(accountId).append("') ");
        }
        if (currencyId > 0) {
            // The currency filter matches the source, target or tax currency. Example: an exchange
            // from currency 3 to currency 5 appears for a filter of 3 or of 5.
            s.append(" AND (a.").append("currency_id").append(" = '").append(currencyId).append("'");
            s.append(" OR a.").append("currency_to_id").append(" = '").append(currencyId).append("'");
            s.append(" OR a.").append("tax_currency_id").append(" = '").append(currencyId).append("') ");
        }
        s.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");
        return s.toString();
    }

    @Override
    public String getRowTitle(Cursor itemCursor) {
        // Title, icon and subtitle are all derived from the same cursor row that buildQuery
        // selected.
        return describeAmountWithCurrency(itemCursor);
    }

    @Override
    public int getRowIcon(Cursor cursor) {
        return getExchangeIndicatorIcon(cursor);
    }

    @Override
    public String getRowSubtitle(Cursor cursor) {
        return describeExchange(cursor);
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_exchanges);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_exchanges;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected boolean toggleFilterPanel() {
        if (super.toggleFilterPanel()) {
            // The list is dimmed and the widgets are filled while the panel opens; full opacity
            // returns when the base class reports false.
            contentView.setAlpha(0.3f);

            Bundle args = getArguments();
            // A stored value of 0 means nothing was confirmed yet, and the widget is then left as
            // it is.
            long fromDate = args.getLong("REPORT_FILTER_FROM_DATE", 0);
            if (fromDate > 0) {
                DateTimeBox box = (DateTimeBox) filterView.findViewById(R.id.from_date);
                box.setTimeAndRefresh(fromDate);
            }
            long toDate = args.getLong("REPORT_FILTER_TO_DATE", 0);
            if (toDate > 0) {
                DateTimeBox box = (DateTimeBox) filterView.findViewById(R.id.to_date);
                box.setTimeAndRefresh(toDate);
            }
            long currencyId = args.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            if (currencyId > 0) {
                SelectBox box = (SelectBox) getView().findViewById(R.id.currency);
                // The name is restored with the id so the box shows text; "ERROR" appears only if
                // the name key is missing.
                box.setEntity(currencyId, args.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }
            // The account is restored the same way, since this list, unlike budgets, filters by
            // account.
            long accountId = args.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
            if (accountId > 0) {
                SelectBox box = (SelectBox) getView().findViewById(R.id.account);
                box.setEntity(accountId, args.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
            }
        } else {
            contentView.setAlpha(1f);
        }
        // true is returned in both branches.
        return true;
    }

    @Override
    protected void confirmFilter() {
        Bundle args = getArguments();

        // Both dates are written every time, replacing the defaults for later queries.
        long fromDate = ((DateTimeBox)filterView.findViewById(R.id.from_date)).getTime();
        args.putLong("REPORT_FILTER_FROM_DATE", fromDate);

        long toDate = ((DateTimeBox)filterView.findViewById(R.id.to_date)).getTime();
        args.putLong("REPORT_FILTER_TO_DATE", toDate);

        SelectBox currency = (SelectBox)getView().findViewById(R.id.currency);
        // Only a box whose text matched an entity stores an id. Otherwise the keys are removed, so
        // buildQuery reads 0 and skips that condition.
        if(currency.hasMatchedText()) {
            args.putLong("REPORT_FILTER_CURRENCY_ID", currency.getEntityId());
            args.putString("REPORT_FILTER_CURRENCY_NAME", currency.getEntityName());
        } else {
            args.remove("REPORT_FILTER_CURRENCY_ID");
            args.remove("REPORT_FILTER_CURRENCY_NAME");
        }

        SelectBox account = (SelectBox)getView().findViewById(R.id.account);
        // The account handling mirrors the currency handling, with separate keys for id and name.
        if(account.hasMatchedText()) {
            args.putLong("REPORT_FILTER_ACCOUNT_ID", account.getEntityId());
            args.putString("REPORT_FILTER_ACCOUNT_NAME", account.getEntityName());
        } else {
            args.remove("REPORT_FILTER_ACCOUNT_ID");
            args.remove("REPORT_FILTER_ACCOUNT_NAME");
        }

        // The dimming is cleared before super.confirmFilter(), which is called last so it works
        // with the new bundle values.
        resetFilterAppearance();

        super.confirmFilter();
    }

    @Override
    protected void resetFilterAppearance() {
        // Undoes the 0.3 alpha set by toggleFilterPanel.
        contentView.setAlpha(1f);
    }
}
