/*
 * Holds one currency_rate_history row for display. Every field except displayRate is final,
 * because loadRates appends the trend arrow to displayRate after the entry is built.
 */
package com.beldetec.budget.catalog;

public class CurrencyRateEntry {
    public final Long id;
    public final String dateText;
    public final String rate;
    public final long modifiedTime;
    public String displayRate;

    public CurrencyRateEntry(long id, long modifiedTime, String rate, String dateText, String displayRate) {
        this.id = id;
        this.displayRate = displayRate;
        this.rate = rate;
        this.dateText = dateText;
        this.modifiedTime = modifiedTime;
    }

}
