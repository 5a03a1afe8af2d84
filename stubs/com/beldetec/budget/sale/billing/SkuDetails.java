// Stand-in for the store's description of a product for sale (part of the app's in-app billing
// helper, com.beldetec.budget.sale.billing): its title and its price as the store formats it.
// The store's catalogue can't be had here, so this stand-in is never handed such details.
package com.beldetec.budget.sale.billing;

public class SkuDetails {

    private String title;
    private String price;

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
