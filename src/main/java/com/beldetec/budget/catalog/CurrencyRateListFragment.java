/*
 * Shows the rate history of one currency, chosen by BUNDLE_ARGUMENT_ID in the fragment arguments,
 * and supports adding and editing rates here and deleting them through the adapter. loadRates
 * reads up to 777 rows, formats their dates and marks each entry with a coloured arrow against the
 * next older rate; bindAdapter then wraps that list in a new CurrencyRateAdapter. showEditor opens
 * an inline editor row and sets editingId. saveRate then inserts a row when editingId is 0 and
 * updates one otherwise, and hideEditor resets editingId and restores the dimmed list. Each change
 * ends in reloadKeepingPosition, which rebuilds the list and the adapter and restores the scroll
 * position.
 */
package com.beldetec.budget.catalog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.beldetec.budget.BaseActivity;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.SyncRecord;
import com.beldetec.budget.home.HomeFragment;
import com.beldetec.budget.widget.CalculatorBox;
import com.beldetec.budget.widget.DateTimeBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CurrencyRateListFragment extends BaseBudgetFragment implements View.OnClickListener, BaseActivity.OutsideTouchListener {

    protected View editRow;
    private ListView listView;
    private SimpleDateFormat dateFormat;
    private ArrayList<CurrencyRateEntry> rates;
    private long editingId = 0;
    private String positiveColor2;
    private String negativeColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arrow colours are HTML colour strings chosen by theme: up arrows use positiveColor2 and
        // down arrows use negativeColor.
        positiveColor2 = BaseActivity.isGardenOrTwilightTheme() ? "#006699" : "#006600";
        negativeColor = BaseActivity.isRoseOrHalloweenTheme() ? "#990033" : "#990000";
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        String dateFormatStr = mPrefs.getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm");
        // The year is cut to two digits: the default pattern "dd/MM/yyyy HH:mm" becomes "dd/MM/yy
        // HH:mm".
        dateFormatStr = dateFormatStr.replace("yyyy", "yy");
        dateFormat = new SimpleDateFormat(dateFormatStr);
        View v = inflater.inflate(R.layout.fragment_catalog_currency_rate_list, container, false);
        listView = (ListView) v.findViewById(R.id.items);
        // In ascending order the list fills from the bottom, which matches loadRates putting the
        // newest entry last in that mode.
        listView.setStackFromBottom(isAscendingListOrder());
        editRow = v.findViewById(R.id.rate_element);
        Button ok = (Button) editRow.findViewById(R.id.okButton);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hapticOnLongClick(view);
                saveRate();
            }
        });

        // Rates must be loaded before the first adapter is bound, and this first binding is not
        // animated.
        loadRates();
        bindAdapter(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CurrencyRateAdapter.ViewHolder holder = (CurrencyRateAdapter.ViewHolder) view.getTag();
                // The holder id is the database id set in the adapter's getView.
                showEditor(holder.id);
            }
        });
        return v;
    }

    private void startNewRate() {
        // Id 0 stands for a new rate rather than an existing row.
        showEditor(0);
    }

    private void showEditor(long id) {
        // Works as a toggle: if the editor is already open, any call, whether from a row click or
        // from add, only closes it and loads nothing.
        if (editRow.getVisibility() == View.GONE) {
            if (isAnimationEnabled()) {
                Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_out_from_top);
                editRow.setAnimation(operatingAnim);
            }
            if (id != 0) {
                CurrencyRateEntry entry = null;
                // The entry is found in the loaded list by its database id.
                for (CurrencyRateEntry rate : rates) {
                    if (rate.id == id) {
                        entry = rate;
                        break;
                    }
                }
                ((DateTimeBox) editRow.findViewById(R.id.date)).setTimeAndRefresh(entry.modifiedTime);
                ((CalculatorBox) editRow.findViewById(R.id.rate)).setTextSilently(entry.rate);
                editingId = entry.id;
            } else {
                ((DateTimeBox) editRow.findViewById(R.id.date)).setTimeAndRefresh(System.currentTimeMillis());
                ((CalculatorBox) editRow.findViewById(R.id.rate)).setTextSilently("1");
                editingId = 0;
            }
            editRow.setVisibility(View.VISIBLE);
            // While editing, the list is dimmed to 30% opacity and the editor is registered as the
            // touch-outside target, so a touch elsewhere reaches onTouchOutside and closes the
            // editor.
            listView.setAlpha((float) 0.3);
            getMainActivity().setTouchOutsideTarget(editRow, this);
        } else {
            hideEditor();
        }
    }

    private void saveRate() {
        // Without arguments the id is 0, and an insert then stores currency_id 0.
        long currencyId = (getArguments() == null ? 0 : getArguments().getLong("BUNDLE_ARGUMENT_ID"));

        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("modified", ((DateTimeBox) getView().findViewById(R.id.date)).getTime());
            values.put("rate", ((CalculatorBox) getView().findViewById(R.id.rate)).getDigitalValue());
            // editingId must still hold the edited row at this point. hideEditor resets it to 0,
            // which is why hideEditor runs only in the finally block after the write.
            if (editingId == 0) {
                values.put("currency_id", currencyId);
                db.insert("currency_rate_history", null, values);
            } else {
                // An update changes only modified and rate, so the row keeps its currency_id.
                db.update("currency_rate_history", values, " id = ? ", new String[]{ String.valueOf(editingId) });
            }
            HomeFragment.invalidateCurrencyRates();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            showDialogMessage("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            // The editor closes whether the write succeeded or not. The reload below runs only
            // when no exception is rethrown.
            db.endTransaction();
            hideEditor();
        }

        reloadKeepingPosition();
    }

    public void reloadKeepingPosition() {
        // The first visible position is captured before the adapter is replaced and restored
        // afterwards, so that, for example, row 12 at the top stays at the top instead of the list
        // jumping back to row 0.
        int position = listView.getFirstVisiblePosition();
        reloadRates(isListAnimationEnabled());
        listView.setSelection(position);
    }

    @Override
    public void onTouchOutside(View touched, MotionEvent event) {
        hideEditor();
        hideKeyboard();
    }

    protected void hideEditor() {
        listView.setAlpha((float) 1);
        // Resetting editingId to 0 makes a later save insert a new row unless showEditor sets an
        // id again.
        editingId = 0;
        // Unregisters the touch-outside target so that outside touches stop reaching this
        // fragment.
        getMainActivity().clearTouchOutsideTarget();
        if (isAnimationEnabled()) {
            Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fly_in_to_top);
            editRow.setAnimation(operatingAnim);
        }
        editRow.setVisibility(View.GONE);
    }

    public void reloadRates(boolean animate) {
        // Builds a new list and then a new adapter instead of updating the old ones.
        loadRates();
        bindAdapter(animate);
    }

    public void loadRates() {
        // A fresh list is created on every load, so an adapter bound earlier keeps the old list
        // until bindAdapter runs.
        rates = new ArrayList<>();

        long currencyId = (getArguments() == null ? 0 : getArguments().getLong("BUNDLE_ARGUMENT_ID"));

        SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
        // Newest rows come first, and at most 777 rows are read for this currency.
        String sql = "SELECT * FROM currency_rate_history WHERE currency_id == '" + currencyId + "' " + " ORDER BY modified DESC LIMIT 777 ";
        Cursor cursor = db.rawQuery(sql, new String[0]);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long modified = cursor.getLong(cursor.getColumnIndex("modified"));
                    String rate = cursor.getString(cursor.getColumnIndex("rate"));
                    long id = cursor.getLong(cursor.getColumnIndex("id"));
                    // displayRate starts as the formatted rate; its arrow is added later, when the
                    // next, older row is read.
                    String displayRate = formatStoredAmount(rate);

                    if (isAscendingListOrder()) {
                        // add arrow to previous
                        if (rates.size() > 0) {
                            CurrencyRateEntry prev = rates.get(0);
                            // In this mode entries are inserted at index 0, so index 0 holds the
                            // row read just before, which is the next newer one. If the current,
                            // older rate is lower, the newer entry rose and gets an up arrow; an
                            // equal or higher rate gives it a down arrow.
                            if ((parseAmount(rate).compareTo(parseAmount(prev.rate))) < 0) {
                                prev.displayRate += HomeFragment.colorText(positiveColor2, "&uarr;");
                            } else {
                                prev.displayRate += HomeFragment.colorText(negativeColor, "&darr;");
                            }
                        }
                    } else {
                        // add arrow to previous
                        if (rates.size() > 0) {
                            CurrencyRateEntry prev = rates.get(rates.size() - 1);
                            // In this mode entries are appended, so the last entry is the next
                            // newer row. For example, reading 1.05 after 1.10 gives 1.10 > 1.05,
                            // so the 1.10 entry gets an up arrow; the oldest row read never gets
                            // an arrow.
                            if ((parseAmount(prev.rate).compareTo(parseAmount(rate))) > 0) {
                                prev.displayRate += HomeFragment.colorText(positiveColor2, "&uarr;");
                            } else {
                                prev.displayRate += HomeFragment.colorText(negativeColor, "&darr;");
                            }
                        }
                    }

                    CurrencyRateEntry rateEntry = new CurrencyRateEntry(id, modified, rate, dateFormat.format(new Date(modified)), displayRate);
                    if (isAscendingListOrder()) {
                        // Inserting at the front reverses the query order, so in ascending mode
                        // the oldest entry comes first.
                        rates.add(0, rateEntry);
                    } else {
                        rates.add(rateEntry);
                    }
                }
            }
            cursor.close();
        }
    }

    public void bindAdapter(boolean animate) {

        // A new adapter wraps the current rates list on every call, and the animate flag applies
        // only to rows this adapter binds.
        CurrencyRateAdapter adapter = new CurrencyRateAdapter(this, R.layout.currency_rate_list_item, rates);
        adapter.setAnimate(animate);
        listView.setAdapter(adapter);

    }

    @Override
    public String getAppName() {
        // The title is the currency name from the arguments followed by the rate label; without
        // arguments it starts with an empty name.
        return (getArguments() == null ? "" : getArguments().getString("BUNDLE_ARGUMENT_NAME")) + " " + getString(R.string.currency_rates);
    }

    @Override
    public int getMenuResId() {
        return R.string.currency_rates;
    }

    @Override
    public void onClick(View v) {
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any touch-outside target still registered, so an editor left open earlier does
        // not keep taking touches.
        getMainActivity().clearTouchOutsideTarget();
    }

    @Override
    public void setSheetListener(SyncRecord item) {
        // A null record is ignored, and a null recordId or name leaves the stored argument as it
        // was. The arguments bundle is created when missing so that loadRates and getAppName can
        // read it.
        if (item != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            if (item.recordId != null) {
                args.putLong("BUNDLE_ARGUMENT_ID", item.recordId);
            }
            if (item.name != null) {
                args.putString("BUNDLE_ARGUMENT_NAME", item.name);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        // The menu is rebuilt only while the drawer is closed; with the drawer open the current
        // menu is left untouched.
        if (!getMainActivity().isDrawerOpen()) {
            menu.clear();
            inflater.inflate(R.menu.add_and_refresh, menu);
            // With animation on, the add and refresh items get custom action views whose
            // clicks bypass the pending-work checks below.
            if (isAnimationEnabled()) {
                LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Show add button
                View clockView = inflater2.inflate(R.layout.menu_new_item_btn, null);
                MenuItem clockMenuItem = menu.findItem(R.id.new_item);
                clockMenuItem.setActionView(clockView);
                clockView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hapticOnClick(view);
                        startNewRate();
                    }
                });

                // Show refresh
                clockView = inflater2.inflate(R.layout.menu_refresh_btn, null);
                clockMenuItem = menu.findItem(R.id.refresh);
                clockMenuItem.setActionView(clockView);
                clockView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hapticOnClick(view);
                        // The refresh action view always reloads with animation, while the menu
                        // path below uses isListAnimationEnabled.
                        reloadRates(true);
                    }
                });
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        hapticFeedback(null);

        if (item.getItemId() == R.id.refresh) {
            // Add and refresh are ignored while animation is on; the items still count as handled.
            if (!isAnimationEnabled()) {
                reloadRates(isListAnimationEnabled());
            }
        } else if (item.getItemId() == R.id.new_item) {
            if (!isAnimationEnabled()) {
                startNewRate();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
