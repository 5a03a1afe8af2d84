/*
 * Shows six select boxes (currency, operational currency, category, tax category, goods and task
 * type), fills them from the "CONFIGURATION_VALUES" preferences and writes them back when saved.
 * onCreateView reads the "INITIAL_SETUP" flag. Once the flag is set, the currency box is disabled.
 * Before it is set, the drawer is locked and the goods and category boxes are filled from database
 * rows. save validates every box, stores an id and a name for each, and sets the flag. A first
 * setup then clears the back stack, opens the dashboard and unlocks the drawer; a later edit pops
 * back or opens the start screen.
 */
package com.beldetec.budget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.beldetec.budget.widget.SelectBox;

import java.util.HashMap;

/**
 * This class contains input fields for configurable values of different application parts.
 */
public class ConfigurationFragment extends BaseFragment implements OnClickListener {

    /**
     * Holds the stored "INITIAL_SETUP" flag. onCreateView reads it, and save reads it again before
     * overwriting it, so inside save it tells whether this save completes the first setup.
     */
    private boolean initialSetup = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuration, container, false);
        // The button is kept in the inherited saveButton field so onClick can recognise it.
        saveButton = initSaveButton(view, this, false);

        // Loading previously configured values.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        initialSetup = sharedPreferences.getBoolean("INITIAL_SETUP", false);
        // getAll returns every stored entry; with nothing saved yet, each lookup below yields null
        // and each box is given a null id and a null name.
        HashMap<String, ?> configurationValues = (HashMap<String, ?>) sharedPreferences.getAll();

        // Initializing current values
        SelectBox currencyView = view.findViewById(R.id.currency);
        SelectBox operationalCurrencyView = view.findViewById(R.id.operationalCurrency);
        SelectBox categoryView = view.findViewById(R.id.category);
        SelectBox taxView = view.findViewById(R.id.tax);
        SelectBox goodsView = view.findViewById(R.id.goods);
        SelectBox taskTypeView = view.findViewById(R.id.task_type);
        // Each box uses a key pair, an "_id" key holding a long and a "_name" key holding a
        // string, and save writes the same pairs back.
        taskTypeView.setEntity((Long) configurationValues.get("default_task_type_id"), (String) configurationValues.get("default_task_type_name"));
        goodsView.setEntity((Long) configurationValues.get("goods_id"), (String) configurationValues.get("goods_name"));
        categoryView.setEntity((Long) configurationValues.get("category_id"), (String) configurationValues.get("category_name"));
        taxView.setEntity((Long) configurationValues.get("tax_category_id"), (String) configurationValues.get("tax_category_name"));
        currencyView.setEntity((Long) configurationValues.get("currency_id"), (String) configurationValues.get("currency_name"));
        operationalCurrencyView.setEntity((Long) configurationValues.get("operational_currency_id"), (String) configurationValues.get("operational_currency_name"));

        // Do not allow to change currency after initial setup was completed.
        if (initialSetup) {
            currencyView.disable();
        } else {
            // The drawer stays locked until save completes a first setup and calls unlockDrawer.
            getMainActivity().lockDrawer();
            // Default category and goods ids are "3".
            Cursor goodsCursor = HandyApplication.getDatabase().getReadableDatabase()
                    .query("goods", null, "id = '3'", null, null, null, null);

            // The name is read only when the query returned a row; otherwise the goods box keeps
            // whatever came from the preferences.
            if (goodsCursor != null && goodsCursor.getCount() > 0 && goodsCursor.moveToNext()) {
                String goodsName = goodsCursor.getString(goodsCursor.getColumnIndex("name"));
                goodsView.setEntity(3L, goodsName);
            }
            goodsCursor.close();

            Cursor categoryCursor = HandyApplication.getDatabase().getReadableDatabase()
                    .query("category", null, "id = '3'", null, null, null, null);

            // Same lookup as for goods, run against the category table.
            if (categoryCursor != null && categoryCursor.getCount() > 0 && categoryCursor.moveToNext()) {
                String categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("name"));
                categoryView.setEntity(3L, categoryName);
            }
            categoryCursor.close();
        }

        return view;
    }

    @Override
    public void onClick(@NonNull final View view) {
        hapticOnLongClick(view);
        // Only the save button triggers saving; any other clicked view only reaches
        // hapticOnLongClick.
        if (view.equals(saveButton)) {
            save(true);
        }
    }

    @Override
    protected void save(boolean asynchronous) {
        // On form submit, hide keyboard.
        hideKeyboard();

        // The boxes are looked up again through getView(), so save needs the view built by
        // onCreateView to still exist.
        SelectBox currencyView = getView().findViewById(R.id.currency);
        SelectBox operationalCurrencyView = getView().findViewById(R.id.operationalCurrency);
        SelectBox categoryView = getView().findViewById(R.id.category);
        SelectBox taxView = getView().findViewById(R.id.tax);
        SelectBox goodsView = getView().findViewById(R.id.goods);
        SelectBox taskTypeView = getView().findViewById(R.id.task_type);

        // Validating fields
        boolean validCurrency = currencyView.validate();
        // Each box is validated into its own variable rather than inside one short-circuit
        // condition, so validate runs on every box even after an earlier one fails.
        boolean validOperationalCurrency = operationalCurrencyView.validate();
        boolean validCategory = categoryView.validate();
        boolean validTax = taxView.validate();
        boolean validGoods = goodsView.validate();
        boolean validTaskType = taskTypeView.validate();

        // Saving only if all fields are valid.
        if (validCurrency && validCategory && validOperationalCurrency && validGoods && validTaskType && validTax) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
            // This is read before "INITIAL_SETUP" is set to true below, so false here means this
            // save completes the first setup.
            initialSetup = sharedPreferences.getBoolean("INITIAL_SETUP", false);

            // Storing values into preferences.
            SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
            preferenceEditor.putBoolean("INITIAL_SETUP", true);
            preferenceEditor.putLong("category_id", categoryView.getEntityId());
            preferenceEditor.putString("category_name", categoryView.getEntityName());
            preferenceEditor.putLong("tax_category_id", taxView.getEntityId());
            preferenceEditor.putString("tax_category_name", taxView.getEntityName());
            preferenceEditor.putLong("currency_id", currencyView.getEntityId());
            preferenceEditor.putString("currency_name", currencyView.getEntityName());
            preferenceEditor.putLong("operational_currency_id", operationalCurrencyView.getEntityId());
            preferenceEditor.putString("operational_currency_name", operationalCurrencyView.getEntityName());
            preferenceEditor.putLong("goods_id", goodsView.getEntityId());
            // The goods and task type names are taken from the box text, while the other boxes use
            // getEntityName.
            preferenceEditor.putString("goods_name", goodsView.getText().toString());
            preferenceEditor.putLong("default_task_type_id", taskTypeView.getEntityId());
            preferenceEditor.putString("default_task_type_name", taskTypeView.getText().toString());
            // apply writes to disk asynchronously, but the new values are visible at once to later
            // reads of the same preferences.
            preferenceEditor.apply();

            getMainActivity().clearInitialSetupCache();
            // Either going back or going to home page.
            if (!initialSetup) {
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back
                // stack, so the dashboard opened next is the only screen left.
                getMainActivity().getSupportFragmentManager().popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getMainActivity().openScreenOnce(DashboardFragment.class, true);
            } else if (getMainActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getMainActivity().popBack();
            } else {
                openStartScreen();
            }

            // This matches the lockDrawer call in onCreateView, which ran only while the flag was
            // unset.
            if (!initialSetup) {
                getMainActivity().unlockDrawer();
            }
        }
    }

    @Override
    public String getAppName() {
        return getActivity().getString(R.string.configuration);
    }
}
