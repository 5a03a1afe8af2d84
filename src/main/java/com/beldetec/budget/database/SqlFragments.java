/*
 * Supplies small SQL pieces for queries that give the filtered table the alias x: a summed amount
 * column, and equality tests on currency, account and party ids.
 */
package com.beldetec.budget.database;

public class SqlFragments {
    public static String sumAmount() {
        return " SUM(x.amount) AS amount";
    }

    public static String currencyFilter(Long currencyId) {
        // The Filter forms begin with AND so they can follow an existing condition, while the
        // Condition forms do not and can open a WHERE clause. A null id becomes the text null
        // inside the quotes.
        return " AND x.currency_id = '" + currencyId + "' ";
    }

    public static String accountFilter(Long accountId) {
        return " AND x.account_id = '" + accountId + "' ";
    }

    public static String accountCondition(Long accountId) {
        return " x.account_id = '" + accountId + "' ";
    }

    public static String partyCondition(Long partyId) {
        return " x." + "party_id" + " = '" + partyId + "' ";
    }

    public static String partyFilter(Long partyId) {
        return " AND x." + "party_id" + " = '" + partyId + "' ";
    }
}
