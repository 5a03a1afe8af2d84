/*
 * Chart value formatter that prints whole numbers with a space between thousand groups, so 1234.6
 * becomes "1 235". It prints nothing for zero, so zero values get no label on the chart.
 */
package com.beldetec.budget.report;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AmountFormatter2 implements ValueFormatter {

    private final DecimalFormat formatter;

    public AmountFormatter2() {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        formatter = new DecimalFormat("#,###,###,###", dfs);
        formatter.setMinimumFractionDigits(0);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // The comparison is exact: only 0 (or -0) gives an empty string, while 0.001 still
        // formats, as "0".
        return value != 0? formatter.format(value) : "";
    }

}
