/*
 * Chart value formatter that prints each float with a space between thousand groups and exactly
 * two decimals, so 1234.5 becomes "1 234.50"; the decimal mark comes from the default locale's
 * symbols.
 */
package com.beldetec.budget.report;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AmountFormatter implements ValueFormatter {

    private final DecimalFormat formatter;

    public AmountFormatter() {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        formatter = new DecimalFormat("#,###,###,###.##", dfs);
        // The pattern caps fractions at two digits and this line makes two the minimum too, so 7
        // prints as "7.00".
        formatter.setMinimumFractionDigits(2);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return formatter.format(value);
    }

}
