/*
 * Lists the rows of the currency table through the shared catalog list, with CurrencyEditFragment
 * as the editor. A currency name shorter than three characters gets its literal code appended. A
 * context-menu action opens the rate history screen for the chosen currency and passes its id and
 * name in a SyncRecord. The download menu item, reached either through onOptionsItemSelected or
 * through its custom action view, calls downloadRates. That method picks a rate provider from
 * preferences and hands it to runDownload, which fetches rates on a background thread for the
 * codes gathered by getCurrencyCodesExcept(default code) while the shared progress dialog is
 * shown.
 */
package com.beldetec.budget.catalog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.rates.CbrRateProvider;
import com.beldetec.budget.rates.EcbRateProvider;
import com.beldetec.budget.rates.NbuRateProvider;
import com.beldetec.budget.rates.RateProviderBase;
import com.beldetec.budget.rates.YahooRateProvider;

import java.util.HashMap;
import java.util.HashSet;

public class CurrencyListFragment extends CatalogListFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Points the shared catalog list at the currency table before the layout is inflated and
        // the editor is attached.
        setTableName("currency");
        View v = inflater.inflate(R.layout.fragment_catalog_list, container, false);
        attachEditor(v, CurrencyEditFragment.class);
        // One progress dialog is created per view and reused by every runDownload call, which
        // resets its style, maximum, progress and message before showing it; touching outside the
        // dialog does not close it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getString(R.string.main_info_currency_rates));
        progressDialog.setCanceledOnTouchOutside(false);
        return v;
    }

    @Override
    public String formatItemText(String nameText, final Cursor itemCursor) {
        // Short names get the row's literal_code appended so they can be told apart: a name "Ab"
        // with code "XYZ" becomes "Ab (XYZ)", while a name of three or more characters is returned
        // unchanged. The cursor must include a literal_code column.
        if (nameText.length() < 3) {
            String codeValue = itemCursor.getString(itemCursor.getColumnIndex("literal_code"));
            nameText += " (" + codeValue + ")";
        }
        return nameText;
    }

    @Override
    protected int getContextMenuLayoutRes() {
        return R.layout.catalog_list_currency_context_menu;
    }

    @Override
    protected HashSet<Integer> getHiddenMenuIds() {
        // A new set is built on each call, and it holds only the rate-history button id.
        HashSet<Integer> hiddenIds = new HashSet<>();
        hiddenIds.add(R.id.rates_history_list_btn);
        return hiddenIds;
    }

    @Override
    protected void onContextMenuAction(final int menuId, final Long rowID, final String name, final Long parentId) {
        // Only the rate-history action is handled, and other ids do nothing. The record carries
        // the currency row id and name, which CurrencyRateListFragment.setSheetListener stores as
        // BUNDLE_ARGUMENT_ID and BUNDLE_ARGUMENT_NAME when it is given the record.
        if (menuId == R.id.rates_history_list_btn) {
            SyncRecord sheet = new SyncRecord();
            sheet.recordId = rowID;
            sheet.name = name;
            getMainActivity().openScreenWithParams(CurrencyRateListFragment.class, true, sheet);
        }
    }

    @Override
    public String getAppName() {
        return getString(R.string.drawer_currency);
    }

    @Override
    public int getMenuResId() {
        return R.string.drawer_currency;
    }

    @Override
    public void onClick(View v) {
        // Does nothing; downloads are started from the download menu item and its action view.
        return;
    }

    private void downloadRates() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        // The stored provider setting picks the rate source: "3", "4" and "5" select the ECB, NBU
        // and CBR providers. Any other value, including the default "1" used when nothing is
        // stored, falls back to the Yahoo provider.
        String serviceName = mPrefs.getString("RATES_PROVIDER_SETTINGS", "1");
        if ("3".equals(serviceName)) {
            runDownload(new EcbRateProvider(getMainActivity()));
        } else if ("4".equals(serviceName)) {
            runDownload(new NbuRateProvider(getMainActivity()));
        } else if ("5".equals(serviceName)) {
            runDownload(new CbrRateProvider(getMainActivity()));
        } else {
            runDownload(new YahooRateProvider(getMainActivity()));
        }
    }

    private void runDownload(final RateProviderBase provider) {
        // Returns early when warnIfOffline reports that the device is offline, so no dialog is
        // shown and no thread is started.
        if (warnIfOffline(getMainActivity())) {
            return;
        }
        final String defaultCurrencyCode = getDefaultCurrencyCode(getMainActivity());
        // The map is keyed by currency row id and excludes the default code, which is passed to
        // the provider separately. When the map is empty, nothing is shown or started.
        final HashMap<Long, String> currencyCodes = getCurrencyCodesExcept(defaultCurrencyCode);
        if (currencyCodes.size() > 0) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(currencyCodes.size());
            progressDialog.setProgress(0);
            progressDialog.setMessage(getString(R.string.in_progress) + " ...");
            progressDialog.show();

            // The fetch runs off the UI thread. Message updates are posted through runOnUiThread,
            // and each post is guarded by a null check on the activity because the fragment may be
            // detached by the time the fetch ends.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        provider.fetchRates(currencyCodes, defaultCurrencyCode, false);
                        if (getMainActivity() != null) {
                            getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(getMainActivity().getString(R.string.done_successfully));
                                }
                            });
                        }
                        // keep the success message visible briefly before the dialog closes
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (final Exception e) {
                        // Failure text is shown or queued on the UI thread; like the success
                        // path this is skipped when the activity is gone.
                        if (getMainActivity() != null) {
                            getMainActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessageOrQueue(e.getMessage());
                                }
                            });
                        }
                    } finally {
                        // Runs on success and on failure alike. On success the dialog closes after
                        // the 800 ms pause; on failure it closes right away.
                        progressDialog.dismiss();
                    }
                }
            }).start();
        }
    }

    @Override
    protected int getMenuResource() {
        return R.menu.catalog_list_with_download;
    }

    @Override
    protected void addExtraMenuItems(android.view.Menu menu) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View clockView = inflater.inflate(R.layout.menu_download_btn, null);
        MenuItem clockMenuItem = menu.findItem(R.id.download);
        // The download item gets a custom action view, and clicks on that view go to the listener
        // set here, which also calls downloadRates.
        clockMenuItem.setActionView(clockView);
        clockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hapticOnClick(v);
                downloadRates();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // Haptic feedback fires for every selected item, before the item id is checked.
        hapticFeedback(null);

        if (item.getItemId() == R.id.download) {
            downloadRates();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Rows flagged with skip_sync are left out of sync.
     */
    @Override
    public boolean isSyncable(Cursor item) {
        return (item.getInt(item.getColumnIndex("skip_sync")) != 1);
    }

}
