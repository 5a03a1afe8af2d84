package com.beldetec.budget.report;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Line chart point labels with space grouping and two decimals, e.g. 1234.5 becomes "1 234.50".
 * Zero shows as an empty label, so periods without amounts stay unlabeled.
 */
public class AmountFormatter3 implements ValueFormatter {

    private final DecimalFormat formatter;

    public AmountFormatter3() {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        formatter = new DecimalFormat("#,###,###,###.##", dfs);
        formatter.setMinimumFractionDigits(2);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return value != 0? formatter.format(value) : "";
    }

}
