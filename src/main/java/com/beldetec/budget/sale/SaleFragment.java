/*
 * Runs a donation screen where the user drags a beer, wine or whiskey icon onto a cart and pays
 * for it through BillingHelper. onCreateView wires the views, reads the network state and starts
 * billing setup. A successful setup queries the three donate SKUs, whose titles and prices fill
 * the labels and whose purchase records feed the history dialog. The cart holds at most one item:
 * buyCart logs a PURCHASE row and launches the store flow, and onPurchaseFinished logs an ERROR or
 * CONSUME row before the cart is cleared and the purchase consumed. The cart and history dialogs
 * share the dimming of mainContent and the activity's touch-outside target.
 */
package com.beldetec.budget.sale;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.TableCellBuilder;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.sale.billing.BillingHelper;
import com.beldetec.budget.sale.billing.Inventory;
import com.beldetec.budget.sale.billing.Purchase;
import com.beldetec.budget.sale.billing.PurchaseRecord;
import com.beldetec.budget.sale.billing.SkuDetails;
import com.beldetec.budget.widget.FloatingBadge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for clicks, long clicks, the three billing callbacks and outside
 * touches, so every callback below works on this fragment's fields.
 */
public class SaleFragment extends BaseBudgetFragment implements View.OnClickListener, View.OnLongClickListener,
        BillingHelper.OnSetupListener, BillingHelper.OnPurchaseListener, BillingHelper.OnInventoryListener, BaseActivity.OutsideTouchListener {

    /**
     * Key string passed, along with the main activity, to the BillingHelper constructor each time
     * initBillingHelper runs.
     */
    private static final String YOUR_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private BillingHelper billingHelper;

    /**
     * Cart overlay; whether it is GONE or VISIBLE decides if toggleCartDialog opens it or closes
     * it.
     */
    private View cartDialog;
    /**
     * Screen body, dimmed to alpha 0.3 while the cart or history dialog is open and reset to 1
     * when either one is hidden.
     */
    private View mainContent;
    private View historyDialog;
    private ImageView cartIcon;

    /**
     * Read from BaseActivity in onCreateView. When true, every product and cart image gets the
     * handyFabBackground tint; when false, it gets handyToolBarColor.
     */
    private boolean useDarkTheme = false;

    private TextView beerText, wineText, whiskeyText;
    private TextView beerPrice, winePrice, whiskeyPrice;
    /**
     * Purchases from the last loaded inventory, shown by toggleHistoryDialog. Null until
     * onInventoryLoaded runs with a non-null inventory.
     */
    private List<PurchaseRecord> purchaseRecords;
    /**
     * SKU details keyed by SKU id from the last inventory, null before it loads. toggleCartDialog
     * checks for null; in logPurchase, a null map raises an exception that its catch block
     * reports.
     */
    private Map<String, SkuDetails> skuDetails;

    /**
     * Cart contents. addItemToCart adds only while the list is empty, so it holds zero or one
     * item, and code reading index 0 gets that single item.
     */
    private final ArrayList<CartItem> cartItems = new ArrayList<>();
    /**
     * Connection code from getConnectionType. A value of 0 is treated as offline: it blocks the
     * inventory query, hides the buy button and triggers the warning in onStart.
     */
    private int networkType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sale, container, false);
        useDarkTheme = BaseActivity.isDarkTheme();
        // One touch listener and one drag listener are shared by all three product icons and the
        // cart.
        CartTouchListener touchListener = new CartTouchListener();
        DragListener dragListener = new DragListener();

        beerText = (TextView) view.findViewById(R.id.beer_txt);
        wineText = (TextView) view.findViewById(R.id.wine_txt);
        whiskeyText = (TextView) view.findViewById(R.id.whiskey_txt);
        beerPrice = (TextView) view.findViewById(R.id.beer_price);
        winePrice = (TextView) view.findViewById(R.id.wine_price);
        whiskeyPrice = (TextView) view.findViewById(R.id.whiskey_price);

        ImageView beerIcon = (ImageView) view.findViewById(R.id.beer_icon);
        beerIcon.setOnClickListener(this);
        beerIcon.setOnTouchListener(touchListener);

        ImageView wineIcon = (ImageView) view.findViewById(R.id.wine_icon);
        wineIcon.setOnClickListener(this);
        wineIcon.setOnTouchListener(touchListener);

        ImageView whiskeyIcon = (ImageView) view.findViewById(R.id.whiskey_icon);
        whiskeyIcon.setOnClickListener(this);
        whiskeyIcon.setOnTouchListener(touchListener);

        // The cart is the drop target. A tap toggles the cart dialog, a drop adds the dragged
        // product, and a long press empties the cart.
        cartIcon = (ImageView) view.findViewById(R.id.cart);
        cartIcon.setOnClickListener(this);
        cartIcon.setOnDragListener(dragListener);
        cartIcon.setOnLongClickListener(this);

        if (useDarkTheme) {
            beerIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyFabBackground));
            wineIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyFabBackground));
            whiskeyIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyFabBackground));
            cartIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyFabBackground));
        } else {
            beerIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor));
            wineIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor));
            whiskeyIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor));
            cartIcon.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor));
        }

        historyDialog = view.findViewById(R.id.history_dialog);
        view.findViewById(R.id.okButton).setOnClickListener(this);

        cartDialog = view.findViewById(R.id.cart_dialog);
        mainContent = view.findViewById(R.id.main_content);
        view.findViewById(R.id.buyButton).setOnClickListener(this);

        // Network state is read before billing setup because randomChannel, reached from the setup
        // callback, skips the inventory query when networkType is 0.
        refreshNetworkStatus(view);
        // The progress dialog is built before initBillingHelper because the setup callback can
        // lead to randomChannel showing it. Outside taps don't cancel it; onInventoryLoaded hides
        // it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.loading));
        progressDialog.setCanceledOnTouchOutside(false);
        initBillingHelper();
        return view;
    }

    /**
     * Creates a fresh helper and starts setup with this fragment as listener, so onSetupFinished
     * receives the result. Runs from onCreateView, and from onStart after releaseBilling has
     * cleared the field.
     */
    private void initBillingHelper() {
        billingHelper = new BillingHelper(getMainActivity(), YOUR_ENCODED_PUBLIC_KEY);
        billingHelper.startSetup(this);
    }

    /**
     * Returns the store price string unchanged; every price that is shown or totalled passes
     * through here.
     */
    private String formatPrice(String price) {
        return price;
    }

    @Override
    public void onInventoryLoaded(Purchase inventoryResult, Inventory inventory) {
        progressDialog.hide();
        if (inventory != null) {
            purchaseRecords = inventory.getPurchases();
            skuDetails = inventory.getSkuDetails();
            for (Map.Entry<String, SkuDetails> entry : skuDetails.entrySet()) {
                if ("donate_beer".equals(entry.getKey())) {
                    beerText.setText(entry.getValue().getTitle());
                    beerPrice.setText(formatPrice(entry.getValue().getPrice()));
                } else if ("donate_wine".equals(entry.getKey())) {
                    wineText.setText(entry.getValue().getTitle());
                    winePrice.setText(formatPrice(entry.getValue().getPrice()));
                } else if ("donate_whiskey".equals(entry.getKey())) {
                    whiskeyText.setText(entry.getValue().getTitle());
                    whiskeyPrice.setText(formatPrice(entry.getValue().getPrice()));
                }
            }
        } else {
            showDialogMessage("Could not get prices from server. Please contact support team.");
        }
    }

    /**
     * Starts the store purchase flow for the given SKU id with request code 777; the result comes
     * back through onPurchaseFinished.
     */
    protected void launchPurchase(String key) {
        billingHelper.launchPurchaseFlow(getMainActivity(), key, 777, this);
    }

    /**
     * Hands an activity result to the billing helper for the purchase flow started in
     * launchPurchase.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPurchaseFinished(Purchase purchaseResult, PurchaseRecord purchase) {
        if (purchaseResult.isFailure()) {
            handlePurchaseError(purchaseResult);
            return;
        }
        handleConsumeSuccess(purchaseResult, purchase);
    }

    protected void handlePurchaseError(Purchase purchaseResult) {
        logPurchase(SaleAction.ERROR.getCode());
        showDialogMessage("Purchase failed!");
    }

    /**
     * Logs a CONSUME row before clearing the cart, because logPurchase reads the first cart item
     * for its name. Afterwards the badge is reset and the purchase is consumed with no completion
     * listener.
     */
    protected void handleConsumeSuccess(Purchase purchaseResult, PurchaseRecord purchase) {
        logPurchase(SaleAction.CONSUME.getCode());
        showDialogMessage("Thank you!");
        // clear cart
        cartItems.clear();
        updateCartIcon();
        billingHelper.consumeAsync(purchase, null);
    }

    @Override
    public void onSetupFinished(Purchase result) {
        if (result.isSuccess()) {
            randomChannel();
        } else {
            showBillingUnavailable();
        }
    }

    /**
     * Shows the progress dialog and asks for the inventory with the three donate SKU ids; the
     * answer goes to onInventoryLoaded. When networkType is 0 nothing happens, and the price
     * labels stay unfilled.
     */
    protected void randomChannel() {
        if (networkType > 0) {
            progressDialog.show();
            ArrayList<String> additionalSkuList = new ArrayList<>();
            additionalSkuList.add("donate_beer");
            additionalSkuList.add("donate_wine");
            additionalSkuList.add("donate_whiskey");
            billingHelper.queryInventoryAsync(true, additionalSkuList, this);
        }
    }

    protected void showBillingUnavailable() {
        showDialogMessage("Sorry In App Billing isn't available on your device");
    }

    public void releaseBilling() {
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        // The field is set to null after dispose so that onStart() builds a new helper the next
        // time it runs.
        billingHelper = null;
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the setTouchOutsideTarget registration made by toggleCartDialog or
        // toggleHistoryDialog when the fragment pauses.
        getMainActivity().clearTouchOutsideTarget();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (networkType == 0) {
            showDialogMessage(getString(R.string.internet_is_required));
        }

        if (billingHelper == null) {
            initBillingHelper();
        }
    }

    /**
     * Opens the cart dialog when it is GONE and hides it otherwise. Opening rebuilds the grid from
     * cartItems: one icon per item, with a quantity badge only when the quantity is above 1.
     */
    private void toggleCartDialog() {
        if (cartDialog.getVisibility() == View.GONE) {
            if (isAnimationEnabled()) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_out_from_top_right);
                // The animation is attached before the visibility change so it plays as the dialog
                // appears.
                cartDialog.setAnimation(animation);
            }
            GridLayout itemsGrid = (GridLayout) cartDialog.findViewById(R.id.items);
            // Old cells are removed first so that reopening the dialog doesn't duplicate items.
            itemsGrid.removeAllViews();

            // Stays "0.00" for an empty cart or before SKU details load. Otherwise it is set to
            // each item's SKU price in turn, so with the single allowed item it is that item's
            // price; a cart holding one beer shows the donate_beer price.
            String totalAmount = "0.00";
            for (CartItem item : cartItems) {
                // Inflated without a parent; the addView call below attaches it to the grid.
                View view = getLayoutInflater((Bundle) null).inflate(R.layout.cart_grid_item, null);
                ImageView image = (ImageView) view.findViewById(R.id.item_image);
                image.setImageResource(item.getType().getDrawableRes());
                if (useDarkTheme) {
                    image.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyFabBackground));
                } else {
                    image.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor));
                }
                if (item.getQuantity() > 1) {
                    showBadge(image, String.valueOf(item.getQuantity()));
                }
                itemsGrid.addView(view);
                if (skuDetails != null) {
                    totalAmount = formatPrice(skuDetails.get(item.getType().getKey()).getPrice());
                }
            }
            TextView totalAmountTxt = (TextView) cartDialog.findViewById(R.id.total_sum);
            totalAmountTxt.setText("Total amount: " + totalAmount);
            cartDialog.setVisibility(View.VISIBLE);
            mainContent.setAlpha(0.3f);
            // Registers the dialog with the activity so that a touch outside it calls
            // onTouchOutside, which hides it.
            getMainActivity().setTouchOutsideTarget(cartDialog, this);
        } else {
            hideCartDialog();
        }
        // Runs after both opening and closing: the buy button is shown only when the device is
        // online and the cart has an item.
        if (networkType == 0 || cartItems.size() == 0) {
            getView().findViewById(R.id.buyButton).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.buyButton).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes one sale_history row: the time in milliseconds, the first cart item's key as name,
     * the given action code and that SKU's price string. Any exception, such as an empty cart or
     * missing SKU details, is shown in a dialog; the transaction is then never marked successful,
     * so endTransaction rolls it back.
     */
    private void logPurchase(String type) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            String name = cartItems.get(0).getType().getKey();
            ContentValues ce = new ContentValues();
            ce.put("modified", System.currentTimeMillis());
            ce.put("name", name);
            ce.put("type", type);
            ce.put("amount", skuDetails.get(name).getPrice());
            db.insert("sale_history", null, ce);
            // HomeFragment is told to refresh its notifications once the row has been inserted,
            // while the transaction is still open.
            HomeFragment.invalidateNotifications();
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            showDialogMessage("LOG PURCHASE: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs a PURCHASE row, starts the store flow for the single cart item's SKU and closes the
     * dialog. The cart stays filled until handleConsumeSuccess or a long press on the cart clears
     * it.
     */
    private void buyCart() {
        logPurchase(SaleAction.PURCHASE.getCode());
        launchPurchase(cartItems.get(0).getType().getKey());
        hideCartDialog();
    }

    @Override
    public void onTouchOutside(View view, MotionEvent event) {
        hideCartDialog();
        hideHistoryDialog();
        hideKeyboard();
    }

    /**
     * Acts only while the dialog is visible, so repeated calls have no effect. It restores full
     * opacity and clears the outside-touch target before animating out.
     */
    protected void hideCartDialog() {
        if (cartDialog.getVisibility() == View.VISIBLE) {
            mainContent.setAlpha(1f);
            getMainActivity().clearTouchOutsideTarget();
            if (isAnimationEnabled()) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_to_top_right);
                cartDialog.setAnimation(animation);
            }
            cartDialog.setVisibility(View.GONE);
        }
    }

    protected void hideHistoryDialog() {
        if (historyDialog.getVisibility() == View.VISIBLE) {
            mainContent.setAlpha(1f);
            getMainActivity().clearTouchOutsideTarget();
            if (isAnimationEnabled()) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_to_top_right);
                historyDialog.setAnimation(animation);
            }
            historyDialog.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        hapticOnLongClick(v);
        if (v.getId() == R.id.cart) {
            toggleCartDialog();
        } else if (v.getId() == R.id.buyButton) {
            buyCart();
        } else if (v.getId() == R.id.okButton) {
            hideHistoryDialog();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        if (v.getId() == R.id.cart) {
            cartItems.clear();
            updateCartIcon();
            result = true;
        }
        return result;
    }

    /**
     * Clears the badges on the cart icon's parent, then shows either the empty-cart image or the
     * full-cart image with a badge of the summed quantities. For example, one item of quantity 1
     * shows "1".
     */
    private void updateCartIcon() {
        FloatingBadge.clearBadges((View) cartIcon.getParent());
        if (cartItems.isEmpty()) {
            cartIcon.setImageResource(R.drawable.sale_empty_cart_icon);
        } else {
            cartIcon.setImageResource(R.drawable.sale_cart_icon);
            int count = 0;
            for (CartItem item : cartItems) {
                count += item.getQuantity();
            }
            showBadge(cartIcon, String.valueOf(count));
        }
    }

    /**
     * Makes a dragged icon visible again after CartTouchListener hid it.
     */
    private void restoreView(View v) {
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the dragged view to a product: wine_icon gives WINE, whiskey_icon gives WHISKEY, and
     * any other id gives BEER. The product is added with quantity 1 only while the cart is empty;
     * a second drop shows the one-item message.
     */
    private void addItemToCart(View v) {
        ProductType type = ProductType.BEER;
        if (v.getId() == R.id.wine_icon) {
            type = ProductType.WINE;
        } else if (v.getId() == R.id.whiskey_icon) {
            type = ProductType.WHISKEY;
        }
        if (cartItems.size() < 1) {
            boolean added = false;
            for (CartItem item : cartItems) {
                if (type.equals(item.getType())) {
                    item.setQuantity(item.getQuantity() + 1);
                    added = true;
                    break;
                }
            }
            if (!added) {
                CartItem item = new CartItem();
                item.setType(type);
                item.setQuantity(1);
                cartItems.add(item);
            }
            updateCartIcon();
            restoreView(v);
        } else {
            showDialogMessage(getString(R.string.play_market_only_1_item));
        }
    }

    /**
     * Creates a new floating badge on the target on every call; updateCartIcon clears the old ones
     * first.
     */
    private void showBadge(View target, String text) {
        FloatingBadge badge = new FloatingBadge(getMainActivity(), target);
        badge.setText(text);
        badge.show();
    }

    /**
     * Stores the connection code and updates the status label inside the given view.
     */
    protected void refreshNetworkStatus(View view) {
        networkType = getConnectionType();
        displayNetworkStatus(view);
    }

    protected void displayNetworkStatus(View view) {
        TextView networkStatus = (TextView) view.findViewById(R.id.networkStatus);
        // Codes 1 to 3 map to mobile (warning colour), wifi and ethernet (positive colour). Any
        // other value, including 0, shows offline in the danger colour.
        switch (networkType) {
            case 1:
                networkStatus.setText(R.string.connection_status_mobile);
                networkStatus.setTextColor(warningColor);
                break;
            case 2:
                networkStatus.setText(R.string.connection_status_wifi);
                networkStatus.setTextColor(positiveColor);
                break;
            case 3:
                networkStatus.setText(R.string.connection_status_ethernet);
                networkStatus.setTextColor(positiveColor);
                break;
            default:
                networkStatus.setText(R.string.connection_status_offline);
                networkStatus.setTextColor(dangerColor);
                break;
        }
    }

    /**
     * Attached to the cart icon. Returning true for every event keeps the cart receiving the
     * drag's later events, including the drop.
     */
    public class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DROP:
                    // The local state is the dragged icon set in CartTouchListener, so its id
                    // tells addItemToCart which product was dropped.
                    addItemToCart((View) event.getLocalState());
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Drag end arrives whether or not the drop landed on the cart, so the hidden
                    // icon always reappears.
                    restoreView((View) event.getLocalState());
                    break;
            }
            return true;
        }
    }

    /**
     * Builds the shadow of the dragged icon at the icon's own size.
     */
    public class CartShadowBuilder extends View.DragShadowBuilder {

        private final View view;

        public CartShadowBuilder(View v) {
            super(v);
            this.view = v;
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            size.set(view.getWidth(), view.getHeight());
            // The touch point lies beyond the bottom-right corner, at four thirds of each
            // dimension, so the shadow sits up and to the left of the finger. A 90 by 90 icon
            // gives a touch point of 120, 120.
            touch.set(view.getWidth() + view.getWidth() / 3, view.getHeight() + view.getHeight() / 3);
        }
    }

    public final class CartTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // Every move event starts a drag carrying empty clip data, with the icon itself as
            // local state, then hides the icon until the drop or the drag end restores it. All
            // touch events are reported as handled.
            switch (e.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    ClipData dragData = ClipData.newPlainText("", "");
                    CartShadowBuilder shadowBuilder = new CartShadowBuilder(view);

                    // Start the drag
                    view.startDrag(dragData, // the data to be dragged
                            shadowBuilder, // the drag shadow builder
                            view, // the dragged view as local state
                            0 // no flags
                    );
                    view.setVisibility(View.INVISIBLE);
                    break;
            }
            return true;
        }
    }

    /**
     * Opens the history dialog when it is GONE and hides it otherwise. Each record adds two grid
     * cells: the product icon chosen by SKU id, and the purchase time formatted with the
     * DEFAULT_DATETIME_FORMAT preference (default dd/MM/yyyy HH:mm). With no records, the
     * shopping_empty view is shown instead.
     */
    private void toggleHistoryDialog() {
        if (historyDialog.getVisibility() == View.GONE) {
            if (isAnimationEnabled()) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_out_from_top_right);
                historyDialog.setAnimation(animation);
            }
            GridLayout itemsGrid = (GridLayout) historyDialog.findViewById(R.id.history_items);
            itemsGrid.removeAllViews();
            if (purchaseRecords != null && purchaseRecords.size() > 0) {
                TableCellBuilder cellBuilder = new TableCellBuilder(getMainActivity(), getMainActivity().getTheme());
                String historyDateFormat = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext()).getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm");
                SimpleDateFormat dateFormat = new SimpleDateFormat(historyDateFormat);
                for (PurchaseRecord item : purchaseRecords) {
                    View view = getLayoutInflater((Bundle) null).inflate(R.layout.cart_grid_item, null);
                    ImageView image = (ImageView) view.findViewById(R.id.item_image);
                    // A SKU other than the three donate ids leaves the image without a resource.
                    if ("donate_beer".equals(item.getSku())) {
                        image.setImageResource(ProductType.BEER.getDrawableRes());
                    } else if ("donate_wine".equals(item.getSku())) {
                        image.setImageResource(ProductType.WINE.getDrawableRes());
                    } else if ("donate_whiskey".equals(item.getSku())) {
                        image.setImageResource(ProductType.WHISKEY.getDrawableRes());
                    }
                    if (useDarkTheme) {
                        image.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyFabBackground));
                    } else {
                        image.setColorFilter(resolveThemeColor(getMainActivity().getTheme(), R.attr.handyToolBarColor));
                    }
                    itemsGrid.addView(view);
                    TableCellBuilder tc = cellBuilder.create();
                    // Date takes the purchase time as milliseconds since the epoch.
                    itemsGrid.addView(tc.setText(dateFormat.format(new Date(item.getPurchaseTime()))).getView());
                }
            } else {
                historyDialog.findViewById(R.id.shopping_empty).setVisibility(View.VISIBLE);
            }

            historyDialog.setVisibility(View.VISIBLE);
            mainContent.setAlpha(0.3f);
            getMainActivity().setTouchOutsideTarget(historyDialog, this);
        } else {
            hideHistoryDialog();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Enables the options menu so that onCreateOptionsMenu adds the history item.
     */
    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt only while the drawer is closed; clear removes any items already
        // present before the history menu is inflated.
        if (!getMainActivity().isDrawerOpen()) {
            menu.clear();
            inflater.inflate(R.menu.history, menu);

            // When isAnimationEnabled is true, a custom action view handles taps itself. The menu-item
            // handler then skips toggling, so one tap opens the dialog only once.
            if (isAnimationEnabled()) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View actionView = vi.inflate(R.layout.menu_history_btn, null);
                menu.findItem(R.id.history).setActionView(actionView);
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hapticOnClick(view);
                        toggleHistoryDialog();
                    }
                });
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Feedback is given with no view for every item. The history item is always reported as
        // handled; other items go to the superclass.
        hapticFeedback((View) null);
        boolean result = false;
        if (item.getItemId() == R.id.history) {
            if (!isAnimationEnabled()) {
                toggleHistoryDialog();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
