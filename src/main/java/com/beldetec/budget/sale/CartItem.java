/*
 * Holds one row of the sale cart: which product it is and how many of that product the cart holds.
 * Both values are read and set through plain getters and setters.
 */
package com.beldetec.budget.sale;

/**
 * Model for cart row
 */
public class CartItem {

    /**
     * Quantity
     */
    private int quantity;

    /**
     * Product type
     */
    private ProductType type;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ProductType getType() {
        return type;
    }

    public void setType(ProductType type) {
        this.type = type;
    }
}
