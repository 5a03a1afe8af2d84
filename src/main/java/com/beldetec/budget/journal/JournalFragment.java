/*
 * Shows money documents from five tables (cash transactions, transfers, exchanges, loans and
 * purchases) in one journal list, sorted by document date. The filter lives in the fragment's
 * arguments Bundle under REPORT_FILTER_* keys. applyFilterAndReload copies the filter panel
 * widgets into that Bundle, and toggleFilterPanel copies the Bundle back into the widgets when the
 * panel opens. buildQuery reads the same keys to build one UNION ALL query with a branch per
 * table, then joins currency, account, party and category names onto the result. Each row carries
 * a table_column tag, and getTitle, getEntryIcon and getSubtitle switch on that tag to format the
 * row.
 */
package com.beldetec.budget.journal;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.R;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.widget.DateTimeBox;
import com.beldetec.budget.widget.SelectBox;
import com.beldetec.budget.widget.SpinnerBox;
import com.beldetec.budget.widget.TextBox;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Journal list screen that adds a type spinner and comment search to the base list, and keeps its
 * filter state in the arguments Bundle.
 */
public class JournalFragment extends BaseJournalFragment implements View.OnClickListener {
    /**
     * An empty Bundle is set here so that buildQuery, toggleFilterPanel and applyFilterAndReload
     * can call getArguments() and read or write keys without a null check.
     */
    public JournalFragment() {
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_journal_list, container, false);
        initViews(view);

        // The type spinner is filled after the layout is inflated and initViews has run.
        // applyFilterAndReload later reads the selected key from it as REPORT_FILTER_TYPE.
        SpinnerBox spinner = view.findViewById(R.id.type);
        spinner.populate(typeOptions(), null);

        return view;
    }

    /**
     * Builds one spinner entry per DocumentType.allTypes(), keyed by the type code and labelled
     * with its localized string. That code is the value buildQuery compares against
     * DocumentType.ANY and the per-type checks.
     */
    private ArrayList<SpinnerBox.Data> typeOptions() {
        ArrayList<SpinnerBox.Data> result = new ArrayList<>();
        for(DocumentType type : DocumentType.allTypes())
            result.add(new SpinnerBox.Data(type.getCode(), getString(type.getLabelResId())));
        return result;
    }

    /**
     * Appends an AND group that requires every word of the comment search to appear somewhat in
     * the row's comment, in any order and ignoring case. A null or blank comment appends nothing.
     * For example, "rent  may" gives the parts RENT, "" and MAY; the empty part is skipped, which
     * yields " AND ( UPPER(comment) LIKE '%RENT%'  AND  UPPER(comment) LIKE '%MAY%' ) ".
     */
    private void appendCommentFilter(StringBuilder sql, String comment) {
        if(comment != null && !"".equals(comment.trim())) {
            // The first flag puts the AND joiner only between words, so the group never starts
            // with a dangling AND.
            boolean first = true;
            sql.append(" AND (");

            // The search words are upper-cased here, and the column is wrapped in UPPER(), so both
            // sides are compared in the same case.
            String upperCaseCriteria = comment.toUpperCase();
            String[] parts = upperCaseCriteria.split(" ");
            for(String part : parts) {
                if(" ".equals(part) || "".equals(part))
                    continue;

                if(first)
                    first = false;
                else
                    sql.append(" AND ");

                // quotes are doubled so the word stays inside the SQL string literal
                sql.append(" UPPER(")
                        .append("comment")
                        .append(") LIKE '%")
                        .append(part.replace("'", "''"))
                        .append("%' ");
            }

            // Closes the group opened above. The trim check at the top guarantees at least one
            // non-empty word, so the parentheses are never empty.
            sql.append(") ");
        }
    }

    @Override
    public String buildQuery(String condition) {
        // Every filter value comes from the arguments Bundle that applyFilterAndReload writes. A
        // missing id key reads as 0, and each later check treats 0 as no filter.
        Bundle state = getArguments();
        // When no date has been stored yet, the range falls back to defaultFromDate and
        // defaultToDate from the base class.
        long dateFromMillis = state.getLong("REPORT_FILTER_FROM_DATE", defaultFromDate());
        long dateToMillis = state.getLong("REPORT_FILTER_TO_DATE", defaultToDate());
        long currencyId = state.getLong("REPORT_FILTER_CURRENCY_ID", 0);
        long accountId = state.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
        long categoryId = state.getLong("REPORT_FILTER_CATEGORY_ID", 0);
        long eventId = state.getLong("REPORT_FILTER_EVENT_ID", 0);
        long partyId = state.getLong("REPORT_FILTER_PARTY_ID", 0);
        String comment = state.getString("REPORT_FILTER_COMMENT", null);
        // The type defaults to the ANY code, and that code is what turns on every UNION branch
        // below.
        String type = state.getString("REPORT_FILTER_TYPE", DocumentType.ANY.getCode());

        // With a party filter, the id is expanded by collectPartyIds into a set used for the IN
        // clauses. The set stays null otherwise and is only read inside branches guarded by
        // partyId > 0.
        HashSet<Long> parties = null;
        if(partyId > 0)
            parties = collectPartyIds(partyId, 3);

        // The category set stays null without a category filter. buildWhereClause and the purchase
        // branch only read it when categoryId > 0.
        HashSet<Long> categories = null;
        if(categoryId > 0)
            categories = collectCategoryIds(categoryId, 3);

        // The outer select takes every column of the unioned rows and adds display names. Each
        // alias here (b, d, c, e, f, g, h, k, q, p) must match a LEFT JOIN after the union.
        StringBuilder sql = new StringBuilder("SELECT a.* ");
        sql.append(",b.").append("name").append(" AS ").append("currency_name");
        sql.append(",d.").append("name").append(" AS ").append("account_name");
        sql.append(",c.").append("name").append(" AS ").append("party_name");
        sql.append(",e.").append("name").append(" AS ").append("account_to_name");
        sql.append(",f.").append("name").append(" AS ").append("currency_to_name");
        sql.append(",g.").append("name").append(" AS ").append("borrower_name");
        sql.append(",h.").append("name").append(" AS ").append("store_name");
        sql.append(",k.").append("name").append(" AS ").append("category_name");
        sql.append(",q.").append("name").append(" AS ").append("tax_category_name");
        sql.append(",p.").append("name").append(" AS ").append("tax_currency_name");
        // The parent category name columns l, m and n must be added and removed together with
        // their three joins further down. Otherwise the select would name aliases that are never
        // joined.
        if(isCategoryHierarchyInLists()) {
            sql.append(",l.").append("name").append(" AS ").append("category_2_name");
            sql.append(",m.").append("name").append(" AS ").append("category_3_name");
            sql.append(",n.").append("name").append(" AS ").append("category_4_name");
        }

        // Each UNION ALL branch inside this subquery must project the same columns in the same
        // order, because UNION ALL pairs columns by position. Columns a table does not have are
        // filled with NULL, for example currency_to_id, which only exchanges carry.
        sql.append(" FROM (");

        // === TRANSACTION
        sql.append(" SELECT ");
        sql.append(" a.").append("direction");
        sql.append(", a.").append("category_id");
        sql.append(", NULL").append(" AS ").append("currency_to_id");
        sql.append(", NULL").append(" AS ").append("amount_to");
        sql.append(", NULL").append(" AS ").append("account_to_id");
        sql.append(", a.").append("party_id");
        sql.append(", NULL").append(" AS ").append("store_id");
        sql.append(", NULL").append(" AS ").append("borrower_id");
        sql.append(", NULL").append(" AS ").append("return_date");
        sql.append(", a.").append("currency_id");
        sql.append(", a.").append("account_id");
        sql.append(", a.").append("amount");
        sql.append(", a.").append("posted");
        sql.append(", a.").append("doc_date");
        sql.append(", a.").append("comment");
        sql.append(", a.").append("id");
        sql.append(", a.").append("tax_currency_id");
        sql.append(", a.").append("tax_category_id");
        sql.append(", a.").append("tax_amount");
        // The table_column literal tags each row with its source table. getTitle, getEntryIcon and
        // getSubtitle switch on this exact string, so the literal and those comparisons must stay
        // in step.
        sql.append(", '").append("cash_transaction").append("' AS ").append("table_column");
        sql.append(" FROM ").append("cash_transaction").append(" a ");

        // Transactions use neither side-pair mode, so the account and currency filters only look
        // at the row's own account_id and currency_id (plus tax currency).
        sql.append(buildWhereClause(condition, dateFromMillis, dateToMillis, accountId, currencyId, eventId, categoryId, categories, false, false));

        // For any type other than ANY, transactions are kept only when direction equals the chosen
        // code. This branch is still emitted for types such as a loan or transfer code, but the
        // direction test then applies to them too.
        if(!DocumentType.ANY.getCode().equals(type)) {
            sql.append(" AND a.").append("direction")
                    .append(" = '").append(type).append("' ");
        }

        // The party filter matches transaction party_id against the expanded party set.
        if(partyId > 0) {
            sql.append(" AND a.").append("party_id").append(" IN ").append(toInClause(parties));
        }

        appendCommentFilter(sql, comment);

        // Transfers are added only for ANY or a transfer code, and only when no party filter is
        // set. Their party_id is projected as NULL, so they could never match a party anyway.
        if((DocumentType.ANY.getCode().equals(type) || DocumentType.isTransferCode(type))
                && partyId == 0) {
            // === TRANSFER
            sql.append(" UNION ALL  ");
            sql.append(" SELECT ");
            sql.append(" NULL").append(" AS ").append("direction");
            sql.append(", a.").append("category_id");
            sql.append(", NULL").append(" AS ").append("currency_to_id");
            sql.append(", NULL").append(" AS ").append("amount_to");
            sql.append(", a.").append("account_to_id");
            sql.append(", NULL").append(" AS ").append("party_id");
            sql.append(", NULL").append(" AS ").append("store_id");
            sql.append(", NULL").append(" AS ").append("borrower_id");
            sql.append(", NULL").append(" AS ").append("return_date");
            sql.append(", a.").append("currency_id");
            sql.append(", a.").append("account_id");
            sql.append(", a.").append("amount");
            sql.append(", a.").append("posted");
            sql.append(", a.").append("doc_date");
            sql.append(", a.").append("comment");
            sql.append(", a.").append("id");
            sql.append(", a.").append("tax_currency_id");
            sql.append(", a.").append("tax_category_id");
            sql.append(", a.").append("tax_amount");
            sql.append(", '").append("cash_transfer").append("' AS ").append("table_column");
            sql.append(" FROM ").append("cash_transfer").append(" a ");

            // isTransfer is true here, so an account filter matches either the source account or
            // account_to_id.
            sql.append(buildWhereClause(condition, dateFromMillis, dateToMillis, accountId, currencyId, eventId, categoryId, categories, false, true));

            appendCommentFilter(sql, comment);
        }

        // Exchanges follow the same party rule as transfers. Both flags are true for them, so
        // account and currency filters each match either side of the exchange.
        if((DocumentType.ANY.getCode().equals(type) || DocumentType.isExchangeCode(type))
                && partyId == 0) {
            // === EXCHANGE
            sql.append(" UNION ALL  ");
            sql.append(" SELECT ");
            sql.append(" NULL").append(" AS ").append("direction");
            sql.append(", a.").append("category_id");
            sql.append(", a.").append("currency_to_id");
            sql.append(", a.").append("amount_to");
            sql.append(", a.").append("account_to_id");
            sql.append(", NULL").append(" AS ").append("party_id");
            sql.append(", NULL").append(" AS ").append("store_id");
            sql.append(", NULL").append(" AS ").append("borrower_id");
            sql.append(", NULL").append(" AS ").append("return_date");
            sql.append(", a.").append("currency_id");
            sql.append(", a.").append("account_id");
            sql.append(", a.").append("amount");
            sql.append(", a.").append("posted");
            sql.append(", a.").append("doc_date");
            sql.append(", a.").append("comment");
            sql.append(", a.").append("id");
            sql.append(", a.").append("tax_currency_id");
            sql.append(", a.").append("tax_category_id");
            sql.append(", a.").append("tax_amount");
            sql.append(", '").append("cash_exchange").append("' AS ").append("table_column");
            sql.append(" FROM ").append("cash_exchange").append(" a ");

            // Because isExchange is true, a currency filter matches currency_id, currency_to_id or
            // tax_currency_id.
            sql.append(buildWhereClause(condition, dateFromMillis, dateToMillis, accountId, currencyId, eventId, categoryId, categories, true, true));

            appendCommentFilter(sql, comment);
        }

        // Loans stay in the union even with a party filter, because the party is matched against
        // borrower_id below.
        if(DocumentType.ANY.getCode().equals(type) || DocumentType.isLoanCode(type)) {
            // === LOANS
            sql.append(" UNION ALL  ");
            sql.append(" SELECT ");
            sql.append(" a.").append("direction");
            sql.append(", a.").append("category_id");
            sql.append(", NULL").append(" AS ").append("currency_to_id");
            sql.append(", NULL").append(" AS ").append("amount_to");
            sql.append(", NULL").append(" AS ").append("account_to_id");
            sql.append(", NULL").append(" AS ").append("party_id");
            sql.append(", NULL").append(" AS ").append("store_id");
            sql.append(", a.").append("borrower_id");
            sql.append(", a.").append("return_date");
            sql.append(", a.").append("currency_id");
            sql.append(", a.").append("account_id");
            sql.append(", a.").append("amount");
            sql.append(", a.").append("posted");
            sql.append(", a.").append("doc_date");
            sql.append(", a.").append("comment");
            sql.append(", a.").append("id");
            sql.append(", a.").append("tax_currency_id");
            sql.append(", a.").append("tax_category_id");
            sql.append(", a.").append("tax_amount");
            sql.append(", '").append("loan").append("' AS ").append("table_column");
            sql.append(" FROM ").append("loan").append(" a ");

            sql.append(buildWhereClause(condition, dateFromMillis, dateToMillis, accountId, currencyId, eventId, categoryId, categories, false, false));

            // Choosing the LOAN code keeps loans of every direction. Any other non-ANY code, such
            // as a direction code, keeps only the loans whose direction equals it.
            if(!DocumentType.LOAN.getCode().equals(type) && !DocumentType.ANY.getCode().equals(type)) {
                sql.append(" AND a.").append("direction")
                        .append(" = '").append(type).append("' ");
            }

            if(partyId > 0) {
                // The party filter for loans checks the borrower rather than party_id.
                sql.append(" AND a.").append("borrower_id").append(" IN ").append(toInClause(parties));
            }

            appendCommentFilter(sql, comment);
        }

        // Purchases appear only for ANY or the PURCHASE code, and their direction is NULL, so no
        // direction filter applies.
        if(DocumentType.ANY.getCode().equals(type) || DocumentType.PURCHASE.getCode().equals(type)) {
            // === PURCHASE
            sql.append(" UNION ALL  ");
            sql.append(" SELECT ");

            // With a category filter, the joins to purchase_rows and goods produce one row per
            // matching purchase row. For example, a purchase with two goods in the chosen category
            // would be listed twice without DISTINCT.
            if(categoryId > 0) {
                sql.append(" DISTINCT ");
            }

            sql.append(" NULL").append(" AS ").append("direction");
            sql.append(", NULL").append(" AS ").append("category_id");
            sql.append(", NULL").append(" AS ").append("currency_to_id");
            sql.append(", NULL").append(" AS ").append("amount_to");
            sql.append(", NULL").append(" AS ").append("account_to_id");
            sql.append(", NULL").append(" AS ").append("party_id");
            sql.append(", a.").append("store_id");
            sql.append(", NULL").append(" AS ").append("borrower_id");
            sql.append(", NULL").append(" AS ").append("return_date");
            sql.append(", a.").append("currency_id");
            sql.append(", a.").append("account_id");
            sql.append(", a.").append("amount");
            sql.append(", a.").append("posted");
            sql.append(", a.").append("doc_date");
            sql.append(", a.").append("comment");
            sql.append(", a.").append("id");
            sql.append(", a.").append("tax_currency_id");
            sql.append(", a.").append("tax_category_id");
            sql.append(", a.").append("tax_amount");
            sql.append(", '").append("purchase").append("' AS ").append("table_column");
            sql.append(" FROM ").append("purchase").append(" a ");

            if(categoryId > 0) {
                // purchase categories come from the goods of its rows
                sql.append(" LEFT JOIN ").append("purchase_rows").append(" y ON a.").append("id")
                        .append(" = y.").append("ancestor_id");
                // Goods are joined through purchase rows so that the category test below can look
                // at each item's category.
                sql.append(" LEFT JOIN ").append("goods").append(" w ON y.").append("goods_id")
                        .append(" = w.").append("id");
            }

            // A categoryId of 0 is passed here so buildWhereClause skips its category_id and
            // tax_category_id test. The purchase branch applies its own category test on
            // w.category_id instead.
            sql.append(buildWhereClause(condition, dateFromMillis, dateToMillis, accountId, currencyId, eventId, 0, categories, false, false));

            if(categoryId > 0) {
                // A purchase passes if any of its goods belongs to the expanded category set.
                sql.append(" AND w.").append("category_id")
                        .append(" IN ").append(toInClause(categories));
            }

            if(partyId > 0) {
                // For purchases the party filter is matched against the store.
                sql.append(" AND a.").append("store_id").append(" IN ").append(toInClause(parties));
            }

            appendCommentFilter(sql, comment);
        }

        // The union is aliased a so that the outer select and joins can use a.* and a.<column> on
        // the combined rows.
        sql.append(") AS a ");

        // LEFT JOINs keep rows whose foreign key is NULL, such as a transfer with no party or a
        // purchase with no category. Those rows simply get a NULL name.
        sql.append(" LEFT JOIN ").append("currency").append(" b ON a.").append("currency_id").append(" = b.").append("id");
        sql.append(" LEFT JOIN ").append("party").append(" c ON a.").append("party_id").append(" = c.").append("id");
        sql.append(" LEFT JOIN ").append("account").append(" d ON a.").append("account_id").append(" = d.").append("id");
        sql.append(" LEFT JOIN ").append("account").append(" e ON a.").append("account_to_id").append(" = e.").append("id");
        sql.append(" LEFT JOIN ").append("currency").append(" f ON a.").append("currency_to_id").append(" = f.").append("id");
        sql.append(" LEFT JOIN ").append("party").append(" g ON a.").append("borrower_id").append(" = g.").append("id");
        sql.append(" LEFT JOIN ").append("party").append(" h ON a.").append("store_id").append(" = h.").append("id");
        // k is the row's own category. With the hierarchy option on, l, m and n walk up parent_id
        // three levels, and each level is NULL once the chain ends.
        sql.append(" LEFT JOIN ").append("category").append(" k ON a.").append("category_id").append(" = k.").append("id");

        if(isCategoryHierarchyInLists()) {
            sql.append(" LEFT JOIN ").append("category").append(" l ON k.").append("parent_id")
                    .append(" = l.").append("id");
            sql.append(" LEFT JOIN ").append("category").append(" m ON l.").append("parent_id")
                    .append(" = m.").append("id");
            sql.append(" LEFT JOIN ").append("category").append(" n ON m.").append("parent_id")
                    .append(" = n.").append("id");
        }

        // The tax category and tax currency are joined separately from the main ones, under
        // aliases q and p.
        sql.append(" LEFT JOIN ").append("category").append(" q ON a.").append("tax_category_id").append(" = q.").append("id");
        sql.append(" LEFT JOIN ").append("currency").append(" p ON a.").append("tax_currency_id").append(" = p.").append("id");

        // Rows from all tables are interleaved by doc_date. The order is newest first unless the
        // ascending list order option is set.
        sql.append(" ORDER BY ").append("doc_date").append(isAscendingListOrder() ? "" : " DESC");

        return sql.toString();
    }

    /**
     * Builds the per-branch filter text. It opens with WHERE plus the caller's condition, and
     * every later part starts with AND so it chains onto that condition. Ids are written as quoted
     * literals. With isTransfer, an account filter matches either side: accountId 7 gives " AND
     * (a.account_id = '7' OR a.account_to_id = '7') ". With isExchange, a currency filter also
     * checks currency_to_id.
     */
    private String buildWhereClause(String condition, long dateFromMillis, long dateToMillis,
                                   long accountId, long currencyId, long eventId, long categoryId,
                                    HashSet<Long> categories, boolean isExchange, boolean isTransfer) {
        StringBuilder builder = new StringBuilder();

        if(condition != null) {
            builder.append(" WHERE ").append(condition);
        }

        // Both date bounds are inclusive and compared as millisecond values against doc_date.
        builder.append(" AND a.").append("doc_date").append(" >= '").append(dateFromMillis)
                .append("' AND a.").append("doc_date").append(" <= '").append(dateToMillis).append("' ");

        // accounts
        if(accountId > 0) {
            if(isTransfer) {
                // look in both
                builder.append(" AND (a.").append("account_id").append(" = '").append(accountId).append("'");
                builder.append(" OR a.").append("account_to_id").append(" = '").append(accountId).append("') ");
            } else {
                builder.append(" AND a.").append("account_id").append(" = '").append(accountId).append("' ");
            }
        }

        // currencies
        if(currencyId > 0) {
            // Every currency filter also accepts rows whose tax currency matches. Exchanges
            // additionally accept a match on their target currency.
            if(isExchange) {
                // look in both
                builder.append(" AND (a.").append("currency_id").append(" = '")
                        .append(currencyId).append("' OR a.").append("currency_to_id").append(" = '")
                        .append(currencyId).append("' OR a.").append("tax_currency_id").append(" = '")
                        .append(currencyId).append("') ");
            } else {
                builder.append(" AND (a.").append("currency_id").append(" = '")
                        .append(currencyId).append("' OR a.").append("tax_currency_id").append(" = '")
                        .append(currencyId).append("') ");
            }
        }

        // events
        if(eventId > 0) {
            // The event filter matches the row's life_event_id.
            builder.append(" AND a.").append("life_event_id").append(" = '").append(eventId).append("' ");
        }

        // categories
        if(categoryId > 0) {
            // The IN list is built once and reused, so a row passes if either its category or its
            // tax category is in the expanded set.
            String categoriesInClause = toInClause(categories);
            builder.append(" AND (a.").append("category_id").append(" IN ").append(categoriesInClause);
            builder.append(" OR a.").append("tax_category_id").append(" IN ").append(categoriesInClause).append(") ");
        }

        return builder.toString();
    }

    @Override
    public String getTitle(Cursor cursor) {
        // The tag read here is the literal each UNION branch writes into table_column, so every
        // branch name must match one of these comparisons.
        String tableName = cursor.getString(cursor.getColumnIndex("table_column"));

        if("cash_transaction".equals(tableName)) {
            // The title joins the localized document name with a per-type detail: the party for
            // transactions, the amount for transfers, the amount with currency for exchanges, the
            // borrower for loans and the store for purchases.
            return getString(R.string.journal_transaction_doc_name) + ", " + describeParty(cursor);
        } else if("cash_transfer".equals(tableName)) {
            return getString(R.string.journal_transfer_doc_name) + ", " + describeAmount(cursor);
        } else if("cash_exchange".equals(tableName)) {
            return getString(R.string.journal_exchange_doc_name) + ", " + describeAmountWithCurrency(cursor);
        } else if("loan".equals(tableName)) {
            return getString(R.string.journal_loan_doc_name) + ", " + describeBorrower(cursor);
        } else if("purchase".equals(tableName)) {
            return getString(R.string.journal_purchase_doc_name) + ", " + describeStorePurchase(cursor);
        }

        // A tag not listed above yields no title.
        return null;
    }

    @Override
    public int getEntryIcon(Cursor cursor) {
        // The icon depends on the document type. Transactions and loans use direction-based icons,
        // while purchases always get the minus indicator.
        String tableName = cursor.getString(cursor.getColumnIndex("table_column"));

        if("cash_transaction".equals(tableName)) {
            return getDirectionIndicatorIcon(cursor);
        } else if("cash_transfer".equals(tableName)) {
            return getTransferIndicatorIcon(cursor);
        } else if("cash_exchange".equals(tableName)) {
            return getExchangeIndicatorIcon(cursor);
        } else if("loan".equals(tableName)) {
            return getDirectionIcon(cursor);
        } else if("purchase".equals(tableName)) {
            return getMinusIndicatorIcon(cursor);
        }

        // An unknown tag returns 0 as the icon resource id.
        return 0;
    }

    @Override
    public String getSubtitle(Cursor cursor) {
        String tableName = cursor.getString(cursor.getColumnIndex("table_column"));

        if("cash_transaction".equals(tableName)) {
            return describeTransaction(cursor);
        } else if("cash_transfer".equals(tableName)) {
            return describeAccountTransfer(cursor);
        } else if("cash_exchange".equals(tableName)) {
            return describeExchange(cursor);
        } else if("loan".equals(tableName)) {
            // Loan subtitles describe the return date, formatted with the base class's dateFormat.
            return describeReturn(cursor, dateFormat);
        } else if("purchase".equals(tableName)) {
            return describeAccountNote(cursor);
        }

        // As in getTitle, an unknown tag yields a null subtitle.
        return null;
    }

    @Override
    public String getAppName() {
        // The screen name and the menu id both resolve to the same drawer label resource.
        return getString(R.string.drawer_money_journal);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_money_journal;
    }

    @Override
    public void onClick(View v) {
        // nothing
    }

    /**
     * Runs when the filter panel is toggled. If the base toggle reports the panel as shown, the
     * list is dimmed and the stored filter is copied into the widgets; otherwise full opacity is
     * restored. The method returns true in both cases.
     */
    @Override
    protected boolean toggleFilterPanel() {
        if(super.toggleFilterPanel()) {
            mainContentView.setAlpha(0.3f);

            Bundle arguments = getArguments();

            // The date boxes are only set when a date was stored. A 0 read means no saved value,
            // and the box keeps what it already shows.
            long dateFromMillis = arguments.getLong("REPORT_FILTER_FROM_DATE", 0);
            if(dateFromMillis > 0)
                ((DateTimeBox)filterView.findViewById(R.id.from_date)).setTimeAndRefresh(dateFromMillis);
            long dateToMillis = arguments.getLong("REPORT_FILTER_TO_DATE", 0);
            if(dateToMillis > 0)
                ((DateTimeBox)filterView.findViewById(R.id.to_date)).setTimeAndRefresh(dateToMillis);

            long currencyId = arguments.getLong("REPORT_FILTER_CURRENCY_ID", 0);
            if(currencyId > 0) {
                SelectBox view = getView().findViewById(R.id.currency);
                // Each select box is given its stored id and display name together. "ERROR"
                // appears only if an id was saved without its matching name key.
                view.setEntity(currencyId, arguments.getString("REPORT_FILTER_CURRENCY_NAME", "ERROR"));
            }

            long costCenterId = arguments.getLong("REPORT_FILTER_EVENT_ID", 0);
            if(costCenterId > 0) {
                SelectBox view = getView().findViewById(R.id.event);
                view.setEntity(costCenterId, arguments.getString("REPORT_FILTER_EVENT_NAME", "ERROR"));
            }

            long categoryId = arguments.getLong("REPORT_FILTER_CATEGORY_ID", 0);
            if(categoryId > 0) {
                SelectBox view = getView().findViewById(R.id.category);
                view.setEntity(categoryId, arguments.getString("REPORT_FILTER_CATEGORY_NAME", "ERROR"));
            }

            long partyId = arguments.getLong("REPORT_FILTER_PARTY_ID", 0);
            if(partyId > 0) {
                SelectBox view = getView().findViewById(R.id.party);
                view.setEntity(partyId, arguments.getString("REPORT_FILTER_PARTY_NAME", "ERROR"));
            }

            long accountId = arguments.getLong("REPORT_FILTER_ACCOUNT_ID", 0);
            if(accountId > 0) {
                SelectBox view = getView().findViewById(R.id.account);
                view.setEntity(accountId, arguments.getString("REPORT_FILTER_ACCOUNT_NAME", "ERROR"));
            }

            // Unlike the select boxes, the type spinner and comment box are always reset: to ANY
            // and to an empty string when nothing is stored.
            String typeCode = arguments.getString("REPORT_FILTER_TYPE", DocumentType.ANY.getCode());
            SpinnerBox typeBox = getView().findViewById(R.id.type);
            typeBox.setEntityKeyAndSelection(typeCode);

            String commentValue = arguments.getString("REPORT_FILTER_COMMENT", "");
            TextBox commentBox = getView().findViewById(R.id.comment);
            commentBox.setText(commentValue);
        } else {
            mainContentView.setAlpha(1.0f);
        }
        return true;
    }

    /**
     * Copies the filter panel into the arguments Bundle, then hands off to the base class. The
     * Bundle is fully written before super.applyFilterAndReload runs, so a query built after that
     * call reads the new values.
     */
    @Override
    protected void applyFilterAndReload() {
        Bundle state = getArguments();

        DateTimeBox fromDateView = (DateTimeBox)filterView.findViewById(R.id.from_date);
        // Both dates are always stored from the boxes, even if the user left them unchanged.
        state.putLong("REPORT_FILTER_FROM_DATE", fromDateView.getTime());

        DateTimeBox toDateView = (DateTimeBox)filterView.findViewById(R.id.to_date);
        state.putLong("REPORT_FILTER_TO_DATE", toDateView.getTime());

        SpinnerBox typeView = getView().findViewById(R.id.type);
        state.putString("REPORT_FILTER_TYPE", typeView.getEntityKey());

        TextBox commentView = getView().findViewById(R.id.comment);
        state.putString("REPORT_FILTER_COMMENT", commentView.getTextValue());

        SelectBox currencyView = getView().findViewById(R.id.currency);
        // A select box's id and name are stored only when its text matches a chosen entity.
        // Otherwise both keys are removed, so buildQuery reads 0 and drops that filter.
        if(currencyView.hasMatchedText()) {
            state.putLong("REPORT_FILTER_CURRENCY_ID", currencyView.getEntityId());
            state.putString("REPORT_FILTER_CURRENCY_NAME", currencyView.getEntityName());
        } else {
            state.remove("REPORT_FILTER_CURRENCY_ID");
            state.remove("REPORT_FILTER_CURRENCY_NAME");
        }

        SelectBox categoryView = getView().findViewById(R.id.category);
        if(categoryView.hasMatchedText()) {
            state.putLong("REPORT_FILTER_CATEGORY_ID", categoryView.getEntityId());
            state.putString("REPORT_FILTER_CATEGORY_NAME", categoryView.getEntityName());
        } else {
            state.remove("REPORT_FILTER_CATEGORY_ID");
            state.remove("REPORT_FILTER_CATEGORY_NAME");
        }

        SelectBox eventView = getView().findViewById(R.id.event);
        if(eventView.hasMatchedText()) {
            state.putLong("REPORT_FILTER_EVENT_ID", eventView.getEntityId());
            state.putString("REPORT_FILTER_EVENT_NAME", eventView.getEntityName());
        } else {
            state.remove("REPORT_FILTER_EVENT_ID");
            state.remove("REPORT_FILTER_EVENT_NAME");
        }

        SelectBox partyView = getView().findViewById(R.id.party);
        if(partyView.hasMatchedText()) {
            state.putLong("REPORT_FILTER_PARTY_ID", partyView.getEntityId());
            state.putString("REPORT_FILTER_PARTY_NAME", partyView.getEntityName());
        } else {
            state.remove("REPORT_FILTER_PARTY_ID");
            state.remove("REPORT_FILTER_PARTY_NAME");
        }

        SelectBox accountView = getView().findViewById(R.id.account);
        if(accountView.hasMatchedText()) {
            state.putLong("REPORT_FILTER_ACCOUNT_ID", accountView.getEntityId());
            state.putString("REPORT_FILTER_ACCOUNT_NAME", accountView.getEntityName());
        } else {
            state.remove("REPORT_FILTER_ACCOUNT_ID");
            state.remove("REPORT_FILTER_ACCOUNT_NAME");
        }

        // Undoes the dimming applied by toggleFilterPanel before the list reloads.
        restoreListOpacity();
        super.applyFilterAndReload();
    }

    @Override
    protected void restoreListOpacity() {
        // Sets the list back to full opacity, the same value toggleFilterPanel restores when the
        // panel closes.
        mainContentView.setAlpha(1.0f);
    }
}
