package com.beldetec.budget.report;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Line chart point labels formatted as AmountFormatter does, e.g. 1234.5 becomes "1 234.50".
 * Zero shows as an empty label, so periods without amounts stay unlabeled.
 */
public class AmountFormatter3 extends AmountFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // An exact float comparison: only a value of exactly 0 is blanked, so a tiny nonzero
        // amount still gets a label.
        return value != 0? super.getFormattedValue(value, entry, dataSetIndex, viewPortHandler) : "";
    }

}
