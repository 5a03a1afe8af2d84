/*
 * Lists the operation types a document can carry, each with a one-letter code and a label string
 * resource. The static *Sql methods build quoted, comma-separated code lists to place inside an
 * SQL IN (...). The array methods return chosen subsets in a fixed order, and the is*Code tests
 * classify a stored code. fromCode and labelResIdFromCode scan values() to map a code back to a
 * type or its label.
 */
package com.beldetec.budget.document;

import com.beldetec.budget.R;

public enum DocumentType {

    ANY("W", R.string.any),
    PURCHASE("X", R.string.purchase),
    INCOME("A", R.string.income),
    EXPENDITURE("B", R.string.expenditure),
    CORRECTION("C", R.string.correction),
    REFUND("F", R.string.refund),
    REFUNDED("E", R.string.refunded),
    SALARY("D", R.string.salary),
    PREPAYMENT("Y", R.string.prepayment),
    SPEND_FOR_SOMEONE("V", R.string.spend_for_someone),
    I_LEND("G", R.string.i_lend_money),
    I_BORROW("H", R.string.i_borrow_money),
    SOMEONE_SPEND_FOR_ME("P", R.string.someone_spend_for_me),
    RENDERING_OF_SERVICE("R", R.string.rendering_of_service),
    I_RETURN("I", R.string.i_return_money),
    MONEY_RETURN("J", R.string.money_returns_to_me),
    LOAN("Q", R.string.loan),
    EXCHANGE_FROM("K", R.string.exchange_from),
    EXCHANGE_TO("L", R.string.exchange_to),
    TRANSFER_FROM("M", R.string.transfer_from),
    TRANSFER_TO("N", R.string.transfer_to);

    final private String code;
    final private int labelResId;

    private DocumentType(String code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public static String getIncomeTypesSql() {
        return "'" + INCOME.getCode() + "','" + SALARY.getCode() + "','" + REFUNDED.getCode() + "','" + PREPAYMENT.getCode() + "'";
    }

    /**
     * Extends the getIncomeTypesSql list with I_BORROW and MONEY_RETURN.
     */
    public static String getIncomeAndBorrowTypesSql() {
        return "'" + INCOME.getCode() + "','" + SALARY.getCode() + "','" + REFUNDED.getCode() + "','" + PREPAYMENT.getCode() + "','" + I_BORROW.getCode() + "','" + MONEY_RETURN.getCode() + "'";
    }

    /**
     * Example: EXPENDITURE, PURCHASE and REFUND have codes B, X and F, so this returns
     * 'B','X','F'.
     */
    public static String getExpenseTypesSql() {
        return "'" + EXPENDITURE.getCode() + "','" + PURCHASE.getCode() + "','" + REFUND.getCode() + "'";
    }

    public static String getExpenseAndIncomeTypesSql() {
        return "'" + EXPENDITURE.getCode() + "','" + PURCHASE.getCode() + "','" + REFUND.getCode() + "','" + INCOME.getCode() + "','" + SALARY.getCode() + "','" + REFUNDED.getCode() + "','" + PREPAYMENT.getCode() + "'";
    }

    public static String getExpenseAndLendTypesSql() {
        return "'" + EXPENDITURE.getCode() + "','" + PURCHASE.getCode() + "','" + REFUND.getCode() + "','" + I_LEND.getCode() + "','" + I_RETURN.getCode() + "'";
    }

    /**
     * The union of getExpenseAndLendTypesSql and getIncomeAndBorrowTypesSql, eleven codes in all.
     */
    public static String getAllBalanceTypesSql() {
        return "'" + EXPENDITURE.getCode() + "','" + PURCHASE.getCode() + "','" + REFUND.getCode() + "','" + I_LEND.getCode() + "','" + I_RETURN.getCode() + "','" + INCOME.getCode() + "','" + SALARY.getCode() + "','" + REFUNDED.getCode() + "','" + PREPAYMENT.getCode() + "','" + I_BORROW.getCode() + "','" + MONEY_RETURN.getCode() + "'";
    }

    public static String getLendBorrowExpenseTypesSql() {
        return "'" + EXPENDITURE.getCode() + "','" + PURCHASE.getCode() + "','" + REFUND.getCode() + "','" + I_LEND.getCode() + "','" + I_RETURN.getCode() + "','" + I_BORROW.getCode() + "','" + MONEY_RETURN.getCode() + "'";
    }

    /**
     * Holds every code that isIncomingCode accepts, plus EXCHANGE_TO and TRANSFER_TO.
     */
    public static String getFullTypesSql() {
        return "'" + INCOME.getCode() + "','" + CORRECTION.getCode() + "','" + REFUNDED.getCode() + "','" + SALARY.getCode() + "','" + PREPAYMENT.getCode() + "','" + MONEY_RETURN.getCode() + "','" + I_BORROW.getCode() + "','" + EXCHANGE_TO.getCode() + "','" + TRANSFER_TO.getCode() + "','" + SOMEONE_SPEND_FOR_ME.getCode() + "'";
    }

    /**
     * Each array method builds a new array on every call, so a caller may change it without
     * affecting others.
     */
    public static DocumentType[] lendingTypes() {
        return new DocumentType[]{I_LEND, I_BORROW, I_RETURN, MONEY_RETURN, SOMEONE_SPEND_FOR_ME, RENDERING_OF_SERVICE};
    }

    public static DocumentType[] regularTypes() {
        return new DocumentType[]{EXPENDITURE, INCOME, REFUND, REFUNDED, SALARY, PREPAYMENT, SPEND_FOR_SOMEONE, CORRECTION};
    }

    public static DocumentType[] regularTypesWithAny() {
        return new DocumentType[]{ANY, EXPENDITURE, INCOME, REFUND, REFUNDED, SALARY, PREPAYMENT, SPEND_FOR_SOMEONE, CORRECTION};
    }

    /**
     * Includes only the FROM side of exchanges and transfers, and leaves out SOMEONE_SPEND_FOR_ME
     * and RENDERING_OF_SERVICE.
     */
    public static DocumentType[] allTypes() {
        return new DocumentType[]{ANY, EXPENDITURE, INCOME, REFUND, REFUNDED, SALARY, PREPAYMENT, SPEND_FOR_SOMEONE, CORRECTION,
                PURCHASE, LOAN, I_LEND, I_BORROW, I_RETURN, MONEY_RETURN, EXCHANGE_FROM, TRANSFER_FROM};
    }

    /**
     * The constants are the receivers of equals, so a null code yields false. ANY, LOAN,
     * RENDERING_OF_SERVICE and the exchange and transfer codes are neither outgoing nor incoming.
     */
    public static boolean isOutgoingCode(String code) {
        return I_LEND.getCode().equals(code) || I_RETURN.getCode().equals(code) || EXPENDITURE.getCode().equals(code) || REFUND.getCode().equals(code) || SPEND_FOR_SOMEONE.getCode().equals(code) || PURCHASE.getCode().equals(code);
    }

    /**
     * CORRECTION counts as incoming here.
     */
    public static boolean isIncomingCode(String code) {
        return I_BORROW.getCode().equals(code) || MONEY_RETURN.getCode().equals(code) || INCOME.getCode().equals(code) || REFUNDED.getCode().equals(code) || SOMEONE_SPEND_FOR_ME.getCode().equals(code) || SALARY.getCode().equals(code) || PREPAYMENT.getCode().equals(code) || CORRECTION.getCode().equals(code);
    }

    public static boolean isTransferCode(String code) {
        return TRANSFER_FROM.getCode().equals(code) || TRANSFER_TO.getCode().equals(code);
    }

    public static boolean isExchangeCode(String code) {
        return EXCHANGE_TO.getCode().equals(code) || EXCHANGE_FROM.getCode().equals(code);
    }

    /**
     * LOAN and RENDERING_OF_SERVICE are loan codes even though neither direction test accepts
     * them.
     */
    public static boolean isLoanCode(String code) {
        return I_BORROW.getCode().equals(code) || MONEY_RETURN.getCode().equals(code) || SOMEONE_SPEND_FOR_ME.getCode().equals(code) || RENDERING_OF_SERVICE.getCode().equals(code) || I_LEND.getCode().equals(code) || I_RETURN.getCode().equals(code) || LOAN.getCode().equals(code);
    }

    public String getCode() {
        return code;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * A linear scan over values(); a null or unknown code returns null.
     */
    public static DocumentType fromCode(String code) {
        if (code != null) {
            for (DocumentType kind : values()) {
                if (code.equals(kind.code)) {
                    return kind;
                }
            }
        }
        return null;
    }

    /**
     * Returns 0, which is never a valid resource id, for a null or unknown code, so callers should
     * check for 0 before passing the result to getString.
     */
    public static int labelResIdFromCode(String code) {
        int labelResId = 0;
        if (code != null) {
            for (DocumentType kind : values()) {
                if (code.equals(kind.code)) {
                    return kind.labelResId;
                }
            }
        }
        return labelResId;
    }
}
