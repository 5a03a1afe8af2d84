/*
 * Lists the party categories, each tied to a one-letter storage code, a label string resource and
 * a color resource. findByCode maps a stored code back to its constant by a linear search over
 * values().
 */
package com.beldetec.budget.catalog;

import com.beldetec.budget.R;

public enum PartyType {
    /**
     * ANY is an ordinary constant, and findByCode returns it for the code A.
     */
    ANY("A", R.string.any, R.color.party_type_any),
    OTHER("O", R.string.party_type_other, R.color.party_type_other),
    RELATIVE("R", R.string.party_type_relative, R.color.party_type_relative),
    FRIEND("F", R.string.party_type_friend, R.color.party_type_friend),
    COLLEAGUE("C", R.string.party_type_colleague, R.color.party_type_colleague),
    SUPPLIER("S", R.string.party_type_supplier, R.color.party_type_supplier),
    BUYER("B", R.string.party_type_buyer, R.color.party_type_buyer),
    /**
     * CONTRACTOR's code is G, while C belongs to COLLEAGUE. findByCode returns the first match, so
     * the codes must stay unique.
     */
    CONTRACTOR("G", R.string.party_type_contractor, R.color.party_type_contractor);

    private final String code;
    private final int labelRes;
    private final int colorRes;

    PartyType(String code, int labelRes, int colorRes) {
        this.code = code;
        this.labelRes = labelRes;
        this.colorRes = colorRes;
    }

    public String getCode() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public static PartyType findByCode(String code) {
        if (null != code) {
            for (PartyType item : PartyType.values()) {
                if (code.equals(item.getCode())) {
                    return item;
                }
            }
        }
        // Null input, or a code that matches no constant (including a lowercase letter), yields
        // null rather than a default.
        return null;
    }

}
