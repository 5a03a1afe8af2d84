package com.beldetec.budget.widget;

import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A text field whose selected part can be read as its two ends and then cleared, so a screen can
 * keep what the user marked after the field loses focus.
 */
public class SelectableBox extends EditText {

    public SelectableBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Where the selection started; it can lie after the end when the user selected backwards. -1
     * when there is no selection.
     */
    public int getBeginSelection() {
        // Read both ends before clearSelection; after it, both give -1.
        return Selection.getSelectionStart(getText());
    }

    /**
     * Where the selection ended, -1 when there is no selection.
     */
    public int getEndSelection() {
        // Take the smaller and larger of the two ends to get the marked range.
        return Selection.getSelectionEnd(getText());
    }

    /**
     * Drops the selection and the cursor.
     */
    public void clearSelection() {
        Selection.removeSelection(getText());
    }
}
