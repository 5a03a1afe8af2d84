package com.beldetec.budget.sale;

/**
 * List of possible sale actions
 */
public enum SaleAction {

    /**
     * Purchase item
     */
    PURCHASE("P", ""),

    /**
     * Consume purchased item
     */
    CONSUME("C", ""),

    /**
     * Purchase error
     */
    ERROR("E", ""),

    /**
     * Purchase successful
     */
    SUCCESS("S", "will be used for pro");

    /**
     * Code of sale action
     */
    private final String code;

    /**
     * Code description
     */
    private final String description;

    /**
     * The code is what getCode returns; logPurchase stores it in the sale_history type column.
     */
    SaleAction(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }
}
