// Stand-in for a purchase recorded by the store's billing service for the user's account (part of
// the app's in-app billing helper, com.beldetec.budget.sale.billing); the service can't be had
// here, so no such record is ever made.
package com.beldetec.budget.sale.billing;

public class PurchaseRecord {

    private String sku;
    private long purchaseTime;

    /**
     * The product id (SKU) that was bought.
     */
    public String getSku() {
        return sku;
    }

    /**
     * When it was bought, in milliseconds since the epoch.
     */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
