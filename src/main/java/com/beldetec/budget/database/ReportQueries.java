/*
 * Builds SQL text for balance and budget reports by joining table and column names with caller
 * values, using the helpers from SqlFragments that refer to the alias x. The balance queries add
 * the last stored snapshot before a start date to the signed motions from that date on. The budget
 * and motion queries join categories, and can walk up three parent levels to expose ancestor names
 * and ids. Values are written into the text as literals, except in budgetRowsQuery, which leaves
 * one placeholder for the caller to bind.
 */
package com.beldetec.budget.database;

import com.beldetec.budget.document.DocumentType;

public class ReportQueries extends SqlFragments {
    /**
     * Per-currency party balance: last snapshot before from plus motions from from up to, not
     * including, to, joined to currency names and dropping zero totals.
     */
    public static String partyBalanceQuery(Long from, Long to, Long partyId) {

        // The first branch picks, per currency, the party_balance row with the latest date_period
        // before from; if no snapshot exists, MAX is null and the branch adds nothing. The second
        // branch sums party_motion rows in the range, adding amounts whose direction is in the
        // full-types list and subtracting the rest; a snapshot of 100 plus motions of +30 and -50
        // gives 80. The outer query sums both branches per currency name, so rows with no matching
        // currency group under a null name.
        return "SELECT v.name AS currency_name, SUM(amount ) AS  amount FROM " +
                "(SELECT " + sumAmount() + ", currency_id" +
                " FROM party_balance x " +
                " WHERE " + partyCondition(partyId) +
                " AND x.date_period = (SELECT MAX(c.date_period) FROM party_balance c " +
                "WHERE  c.party_id = x.party_id " +
                "AND c.date_period < '" + from + "' " +
                "AND c.currency_id = x.currency_id " +
                ")  GROUP BY x.currency_id HAVING SUM(x.amount) <> 0 " +
                " UNION ALL SELECT " +
                "SUM(CAST(CASE WHEN x.direction IN (" + DocumentType.getFullTypesSql() + ")" +
                " THEN CAST(x.amount AS REAL) ELSE CAST(-x.amount AS REAL)" +
                " END AS REAL )" +
                ") AS amount, currency_id FROM party_motion x " +
                "WHERE x.date_period >= '" + from + "'" +
                " AND x.date_period < '" + to + "'" +
                partyFilter(partyId) +
                " GROUP BY x.currency_id HAVING SUM(x.amount) <> 0  " +
                ") AS b LEFT JOIN currency v ON b.currency_id = v.id GROUP BY currency_name HAVING SUM(b.amount) <> 0 ";
    }

    /**
     * Single total for one account and currency: last balance before from plus net motions
     * from from up to, not including, to.
     */
    public static String moneyBalanceQuery(Long from, Long to, Long currencyId, Long accountId) {

        // Uses the same snapshot-plus-motions scheme as partyBalanceQuery, but for one account and
        // currency and without grouping, so it returns one row. When there is neither a snapshot
        // nor a motion, SUM yields NULL rather than 0.
        return "SELECT  SUM(amount ) AS  amount FROM " +
                "(SELECT " + sumAmount() +
                " FROM money_balance x " +
                " WHERE " + accountCondition(accountId) +
                currencyFilter(currencyId) +
                " AND x.date_period = (SELECT MAX(c.date_period) FROM money_balance c " +
                "WHERE  c.account_id = x.account_id " +
                "AND c.date_period < '" + from + "' " +
                "AND c.currency_id = x.currency_id " +
                ") " +
                " UNION ALL SELECT " +
                "SUM(CAST(CASE WHEN x.direction IN (" + DocumentType.getFullTypesSql() + ")" +
                " THEN CAST(x.amount AS REAL) ELSE CAST(-x.amount AS REAL)" +
                " END AS REAL )" +
                ") AS amount FROM money_motion x " +
                "WHERE x.date_period >= '" + from + "'" +
                " AND x.date_period < '" + to + "'" +
                accountFilter(accountId) +
                currencyFilter(currencyId) +
                " ) AS b";
    }

    /**
     * Selects every budget_rows column for one ancestor_id, which the caller binds to the trailing
     * placeholder, together with the category name. With buildIdParts it also joins the category's
     * parent, grandparent and great-grandparent as k, l and m, and adds their names and ids as
     * category_2 to category_4. LEFT JOIN keeps rows whose category chain is shorter, leaving
     * those columns null.
     */
    public static String budgetRowsQuery(boolean buildIdParts) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT a.*,");
        query.append("b");
        query.append(".");
        query.append("name");
        query.append(" AS ");
        query.append("category_name");
        if (buildIdParts) {
            query.append(",");
            query.append("k");
            query.append(".");
            query.append("name");
            query.append(" AS ");
            query.append("category_2_name");

            query.append(",");
            query.append("l");
            query.append(".");
            query.append("name");
            query.append(" AS ");
            query.append("category_3_name");

            query.append(",");
            query.append("m");
            query.append(".");
            query.append("name");
            query.append(" AS ");
            query.append("category_4_name");

            query.append(",");
            query.append("k");
            query.append(".");
            query.append("id");
            query.append(" AS ");
            query.append("category_2_id");

            query.append(",");
            query.append("l");
            query.append(".");
            query.append("id");
            query.append(" AS ");
            query.append("category_3_id");

            query.append(",");
            query.append("m");
            query.append(".");
            query.append("id");
            query.append(" AS ");
            query.append("category_4_id");
        }
        query.append(" FROM ");
        query.append("budget_rows");
        query.append(" a ");
        query.append(" LEFT JOIN ");
        query.append("category");
        query.append(" b ON a.");
        query.append("category_id");
        query.append(" = b.");
        query.append("id");
        // This block must match the column block above, because selecting k, l or m without these
        // joins makes the query fail.
        if (buildIdParts) {
            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" k ON b.");
            query.append("parent_id");
            query.append(" = k.");
            query.append("id");
            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" l ON k.");
            query.append("parent_id");
            query.append(" = l.");
            query.append("id");
            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" m ON l.");
            query.append("parent_id");
            query.append(" = m.");
            query.append("id");
        }
        query.append(" WHERE ");
        query.append("a");
        query.append(".");
        query.append("ancestor_id");
        query.append(" = ? ");
        return query.toString();
    }

    /**
     * Selects posted budgets whose doc_date is before from and whose to_date is after to, so the
     * budget strictly spans the given range. Currency and life event names are joined in, and both
     * bounds are appended as bare numbers.
     */
    public static String budgetQuery(long from, long to) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT a.*, v." + "name" + " AS " + "currency_name" + ",");
        query.append("y." + "name" + " AS " + "life_event_name");
        query.append(" FROM " + "budget" + " a");
        query.append(" LEFT JOIN " + "currency" + " v ON a" + "." + "currency_id" + " = v." + "id");
        query.append(" LEFT JOIN " + "life_event" + " y ON a" + "." + "life_event_id" + " = y." + "id");
        query.append(" WHERE " + "doc_date" + " < " + from);
        query.append("  AND " + "to_date" + " > " + to);
        // The IS NULL test is needed because != '1' is not true for NULL in SQL, so rows with no
        // deletable value would otherwise be dropped.
        query.append(" AND (a." + "deletable" + " != '1' OR a." + "deletable" + " IS NULL " + ") ");
        query.append("  AND " + "posted" + " = '1' ");

        return query.toString();
    }

    /**
     * Totals base_amount per category for money_motion rows in a period whose direction is in the
     * lend, borrow and expense list. a.* is selected next to the aggregate, so in SQLite the other
     * columns come from one row of each group.
     */
    public static String motionReportQuery(final long periodStart, final long periodEnd, long lifeEventId,
                                           boolean buildIdParts) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT a.* ");
        query.append(",SUM(");
        query.append("base_amount");
        query.append(") AS  ");
        query.append("amount");
        query.append(",");
        query.append("b");
        query.append(".");
        query.append("name");
        query.append(" AS ");
        query.append("category_name");

        if (buildIdParts) {
            query.append(",");
            query.append("k");
            query.append(".");
            query.append("name");
            query.append(" AS ");
            query.append("category_2_name");

            query.append(",");
            query.append("l");
            query.append(".");
            query.append("name");
            query.append(" AS ");
            query.append("category_3_name");

            query.append(",");
            query.append("m");
            query.append(".");
            query.append("name");
            query.append(" AS ");
            query.append("category_4_name");

            query.append(",");
            query.append("b");
            query.append(".");
            query.append("id");
            query.append(" AS ");
            query.append("category_id");

            query.append(",");
            query.append("k");
            query.append(".");
            query.append("id");
            query.append(" AS ");
            query.append("category_2_id");

            query.append(",");
            query.append("l");
            query.append(".");
            query.append("id");
            query.append(" AS ");
            query.append("category_3_id");

            query.append(",");
            query.append("m");
            query.append(".");
            query.append("id");
            query.append(" AS ");
            query.append("category_4_id");
        }

        query.append(" FROM ");
        query.append("money_motion");
        query.append(" a ");

        query.append(" LEFT JOIN ");
        query.append("category");
        query.append(" b ON a.");
        query.append("category_id");
        query.append(" = b.");
        query.append("id");

        if (buildIdParts) {
            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" k ON b.");
            query.append("parent_id");
            query.append(" = k.");
            query.append("id");

            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" l ON k.");
            query.append("parent_id");
            query.append(" = l.");
            query.append("id");

            query.append(" LEFT JOIN ");
            query.append("category");
            query.append(" m ON l.");
            query.append("parent_id");
            query.append(" = m.");
            query.append("id");
        }
        // Both period bounds are inclusive here, while the balance queries exclude the end date.
        query.append(" WHERE a.");
        query.append("date_period");
        query.append(" >= '");
        query.append(periodStart);
        query.append("'");
        query.append(" AND a.");
        query.append("date_period");
        query.append(" <= '");
        query.append(periodEnd);
        query.append("' ");
        query.append(" AND a.");
        query.append("direction");
        query.append(" IN (");
        query.append(DocumentType.getLendBorrowExpenseTypesSql());
        query.append(") ");
        // A lifeEventId of zero or less applies no life event filter.
        if (lifeEventId > 0) {
            query.append(" AND a.");
            query.append("life_event_id");
            query.append(" = '");
            query.append(lifeEventId);
            query.append("' ");
        }
        query.append(" GROUP BY ");
        // Groups from the top ancestor down to the category itself, so each distinct category path
        // forms one group. The names used here are aliases from the select list, so they need the
        // matching buildIdParts columns.
        if (buildIdParts) {
            query.append("category_4_name");
            query.append(", ");

            query.append("category_4_id");
            query.append(", ");

            query.append("category_3_name");
            query.append(", ");

            query.append("category_3_id");
            query.append(", ");

            query.append("category_2_name");
            query.append(", ");

            query.append("category_2_id");
            query.append(", ");
        }
        query.append("category_name");
        query.append(", ");
        query.append("category_id");

        // Categories whose base_amount total is exactly zero are left out of the report.
        query.append(" HAVING SUM(");
        query.append("base_amount");
        query.append(") <> 0  ");
        return query.toString();
    }
}
