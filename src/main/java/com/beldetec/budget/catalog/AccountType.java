/*
 * A fixed set of account kinds, each pairing a one-letter code stored in the account type column
 * with a string resource for its label. fromCode maps a stored code back to its constant.
 */
package com.beldetec.budget.catalog;

import com.beldetec.budget.R;

public enum AccountType {

    /**
     * buildTypeItems offers ANY only when withAny is true, so ANY suits filters rather than stored
     * accounts.
     */
    ANY("A", R.string.any),
    BANK("B", R.string.account_bank),
    CREDIT_CARD("C", R.string.account_credit_card),
    DEBIT_CARD("D", R.string.account_debit_card),
    PURSE("P", R.string.account_purse),
    SAFE("S", R.string.account_safe),
    SAVINGS("Y", R.string.account_savings),
    DEBTS("X", R.string.account_debts),
    ONLINE("N", R.string.account_online),
    OTHER("O", R.string.account_other)
    ;

    private final String code;
    private final int labelResId;

    AccountType(String code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public String getCode() {
        return code;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * Scans values() in order. It returns null for a null code or for one that matches no
     * constant, such as "Z", so callers must handle null.
     */
    public static AccountType fromCode(String code) {
        if(code != null) {
            for(AccountType item : values()) {
                if(code.equals(item.code)) {
                    return item;
                }
            }
        }
        return null;
    }
}
