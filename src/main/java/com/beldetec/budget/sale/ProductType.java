/*
 * Lists the sale products. Each pairs a cart icon drawable with a key string that is used to look
 * up SKU details and to start a purchase. EXPORT and SYNC carry drawable 0 and an empty key.
 */
package com.beldetec.budget.sale;

import com.beldetec.budget.R;

public enum ProductType {

    BEER(R.drawable.sale_beer_icon, "donate_beer"),

    WINE(R.drawable.sale_wine_icon, "donate_wine"),

    WHISKEY(R.drawable.sale_whiskey_icon, "donate_whiskey"),

    EXPORT(0, ""),

    SYNC(0, "");

    private final int drawableRes;
    private final String key;

    ProductType(int drawableRes, String key) {
        this.drawableRes = drawableRes;
        this.key = key;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public String getKey() {
        return key;
    }
}
