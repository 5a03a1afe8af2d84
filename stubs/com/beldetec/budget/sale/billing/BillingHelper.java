// Stand-in for the app's in-app billing helper (com.beldetec.budget.sale.billing.BillingHelper),
// the client of the store's billing service, which can't be had here. It answers as that client
// does on a device without the service, so nothing is ever paid: setup reports that billing is
// unavailable, a purchase flow ends unpaid, the details (titles, prices) of products can't be had,
// and the inventory holds no purchase. Results reach the listeners on the main thread, as the
// service's answers do.
package com.beldetec.budget.sale.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BillingHelper {

    public interface OnSetupListener {
        void onSetupFinished(Purchase result);
    }

    public interface OnInventoryListener {
        void onInventoryLoaded(Purchase result, Inventory inventory);
    }

    public interface OnPurchaseListener {
        void onPurchaseFinished(Purchase result, PurchaseRecord purchase);
    }

    public interface OnConsumeListener {
        void onConsumeFinished(PurchaseRecord purchase, Purchase result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public BillingHelper(Context context, String base64PublicKey) {
    }

    /**
     * Connects to the billing service and reports the result: the service is not there.
     */
    public void startSetup(final OnSetupListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new Purchase(Purchase.RESULT_BILLING_UNAVAILABLE));
            }
        });
    }

    /**
     * Loads the purchases on record (none) and, when querySkuDetails is set, the details of the
     * products. The details can't be had from the store, so such a query fails without an
     * inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final OnInventoryListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                    listener.onInventoryLoaded(new Purchase(Purchase.RESULT_BILLING_UNAVAILABLE), null);
                } else {
                    listener.onInventoryLoaded(new Purchase(Purchase.RESULT_OK), new Inventory());
                }
            }
        });
    }

    /**
     * Starts buying the product. No store takes the payment, so the flow ends unpaid.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseFinished(new Purchase(Purchase.RESULT_BILLING_UNAVAILABLE), null);
                }
            }
        });
    }

    /**
     * Takes the result of the store's purchase screen. This stand-in opens no such screen, so no
     * result is its own; returns whether it handled the result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Uses up a purchase on record, so the product can be bought again. No purchase is on record,
     * so this fails.
     */
    public void consumeAsync(final PurchaseRecord purchase, final OnConsumeListener listener) {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new Purchase(Purchase.RESULT_ERROR));
                }
            }
        });
    }

    /**
     * Lets go of the service; answers still pending are dropped.
     */
    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void deliver(Runnable answer) {
        if (!disposed) {
            handler.post(answer);
        }
    }
}
