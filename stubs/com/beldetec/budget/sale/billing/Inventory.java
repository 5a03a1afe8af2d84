// Stand-in for the inventory that the app's in-app billing helper (com.beldetec.budget.sale.billing)
// loads from the store's billing service: the user's purchases and the details of the products
// asked for. The service can't be had here, so it holds neither.
package com.beldetec.budget.sale.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    /**
     * The purchases of the user's account.
     */
    public List<PurchaseRecord> getPurchases() {
        return new ArrayList<>();
    }

    /**
     * The details of the products, by product id.
     */
    public Map<String, SkuDetails> getSkuDetails() {
        return new HashMap<>();
    }
}
