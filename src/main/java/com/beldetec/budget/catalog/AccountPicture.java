/*
 * Catalogs the pictures an account can show, each tying a short string code to a drawable resource
 * and a monochrome flag. findByCode turns a code back into its constant, and toItems turns the
 * whole set into IconItem entries for a picker.
 */
package com.beldetec.budget.catalog;

import com.beldetec.budget.R;
import com.beldetec.budget.browse.IconItem;

import java.util.ArrayList;

public enum AccountPicture {

    /**
     * Only the plain pictures coded 1 to 14 are marked monochrome; NO_PIC and the coloured set
     * from 1001 upward are not.
     */
    NO_PIC("0", R.drawable.pic_account_no_pic, false),
    AMEX("1", R.drawable.pic_account_amex, true),
    BOX("2", R.drawable.pic_account_box, true),
    MASTERCARD("3", R.drawable.pic_account_mastercard, true),
    VISA("4", R.drawable.pic_account_visa, true),
    WALLET("5", R.drawable.pic_account_wallet, true),
    CARD("6", R.drawable.pic_account_card, true),
    BOX_2("7", R.drawable.pic_account_box_2, true),
    CARD_2("8", R.drawable.pic_account_card_2, true),
    PURSE("9", R.drawable.pic_account_purse, true),
    CARD_DOLLAR("10", R.drawable.pic_account_card_dollar, true),
    CARD_EURO("11", R.drawable.pic_account_card_euro, true),
    DISCOVER("12", R.drawable.pic_account_discover, true),
    APPLE_PAY("13", R.drawable.pic_account_apple_pay, true),
    PAYPAL("14", R.drawable.pic_account_paypal, true),
    CHECKOUT_COLORED("1001", R.drawable.pic_account_color_checkout, false),
    CARD_GREEN("1002", R.drawable.pic_account_color_card_3, false),
    VISA_COLORED("1003", R.drawable.pic_account_color_visa, false),
    PAYPAL_COLORED("1004", R.drawable.pic_account_color_paypal, false),
    MASTERCARD_COLORED("1005", R.drawable.pic_account_color_mastercard, false),
    DISCOVER_COLORED("1006", R.drawable.pic_account_color_discover, false);

    private final String code;
    private final int pictureRes;
    private boolean monochrome;

    AccountPicture(String code, int pictureRes, boolean monochrome) {
        this.code = code;
        this.pictureRes = pictureRes;
        this.monochrome = monochrome;
    }

    public String getCode() {
        return code;
    }

    public int getPictureRes() {
        return pictureRes;
    }

    public boolean isMonochrome() {
        return monochrome;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code equals the
     * argument, so codes must stay unique. A null or unknown code gives null, not NO_PIC. For
     * example, "12" gives DISCOVER and "15" gives null.
     */
    public static AccountPicture findByCode(String code) {
        if (code != null) {
            for (AccountPicture pic : AccountPicture.values()) {
                if (code.equals(pic.code)) {
                    return pic;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call, with one IconItem per constant in declaration order, so
     * NO_PIC comes first and the coloured pictures come last.
     */
    public static ArrayList<IconItem> toItems() {
        ArrayList<IconItem> result = new ArrayList<>();
        for (AccountPicture pic : AccountPicture.values()) {
            result.add(new IconItem(pic.getPictureRes(), pic.getCode(), pic.isMonochrome()));
        }
        return result;
    }
}
