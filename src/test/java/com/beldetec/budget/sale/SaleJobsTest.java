package com.beldetec.budget.sale;

import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.MainActivity;
import com.beldetec.budget.R;
import com.beldetec.budget.StartedApp;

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
        HandyApplication.closeDatabase();
        MainActivity activity = StartedApp.startSetUp();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sale));
        StartedApp.idle();
        SaleFragment screen = (SaleFragment) activity.getNavigator();
        View view = screen.getView();
        assertEquals("Sorry In App Billing isn't available on your device",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals("", ((TextView) view.findViewById(R.id.beer_price)).getText().toString());

        // The purchase history (the menu's action view) holds no purchase.
        ((Toolbar) activity.findViewById(R.id.actionBar)).getMenu().findItem(R.id.history).getActionView().performClick();
        StartedApp.idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.history_dialog).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.shopping_empty).getVisibility());
        Cursor sales = StartedApp.db().rawQuery("SELECT * FROM sale_history", null);
        assertEquals(0, sales.getCount());
        sales.close();
    }
}
