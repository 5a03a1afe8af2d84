/*
 * A single Robolectric test opens the donation screen from the options menu. Billing is
 * unavailable in the test runtime, so the test checks the toast, the empty price text, and that
 * the purchase history shows its empty view while sale_history holds no rows.
 */
package com.beldetec.budget.sale;

import android.view.View;
import android.widget.TextView;

import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;
import com.beldetec.budget.document.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

    @Test
    public void donationScreenFindsBillingUnavailableAndNothingPaid() {
        MainActivity activity = StartedApp.startSetUp();
        // Goes through onOptionsItemSelected, as a toolbar tap would. The idle lets the
        // SaleFragment become the navigator.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sale));
        StartedApp.idle();
        SaleFragment screen = (SaleFragment) activity.getNavigator();
        View view = screen.getView();
        assertEquals("Sorry In App Billing isn't available on your device",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        // Without billing no price is loaded, so the beer price text stays empty.
        assertEquals("", ((TextView) view.findViewById(R.id.beer_price)).getText().toString());

        // The purchase history (the menu's action view) holds no purchase.
        Steps.tapMenu(activity, R.id.history);
        // The history panel opens and its empty-state view is visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.history_dialog).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.shopping_empty).getVisibility());
        assertEquals("0", Steps.value("SELECT count(*) FROM sale_history"));
    }
}
