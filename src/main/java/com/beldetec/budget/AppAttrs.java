package com.beldetec.budget;

/**
 * The custom layout attributes that the form boxes (IconBox, DateTimeBox, SelectBox, CalculatorBox,
 * FileBox) read with obtainStyledAttributes. The boxes read them by position in Styleable.qb, so
 * the array keeps this order, and the attributes must be declared in res/values/attrs.xml in the
 * same order: aapt gives attributes ids in the order it meets them, and obtainStyledAttributes
 * expects the ids of the array ascending.
 */
public final class AppAttrs {

    /**
     * Holds the attribute array of the form boxes. A box reads each value by its index in qb, so
     * inserting an attribute shifts every later index the boxes use.
     */
    public static final class Styleable {

        /**
         * 0 defaultCode (string), 1 iconType (string), 2 boxTitle (string), 3 tableName (string),
         * 4 displayMode (integer), 5 decimalPlaces (integer), 6 pickDirectory (boolean),
         * 7 filesMask (string), 8 focusAction (boolean), 9 noSelectIcon (boolean),
         * 10 multiSelect (boolean), 11 notifyOnChange (boolean).
         */
        public static final int[] qb = {
                R.attr.defaultCode,
                R.attr.iconType,
                R.attr.boxTitle,
                R.attr.tableName,
                R.attr.displayMode,
                R.attr.decimalPlaces,
                R.attr.pickDirectory,
                R.attr.filesMask,
                R.attr.focusAction,
                R.attr.noSelectIcon,
                R.attr.multiSelect,
                R.attr.notifyOnChange
        };
    }
}
