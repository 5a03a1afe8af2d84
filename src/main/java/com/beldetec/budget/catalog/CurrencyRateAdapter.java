/*
 * Binds CurrencyRateEntry objects to list rows, showing each rate's HTML display text and its
 * date, and optionally animating the rows. Each row's delete icon opens a confirmation dialog.
 * Confirming deletes the row from currency_rate_history and removes it from the list inside a
 * transaction, then asks the owning CurrencyRateListFragment to reload while keeping its scroll
 * position. The adapter holds the same list object the fragment built, and the fragment replaces
 * the adapter on every reload.
 */
package com.beldetec.budget.catalog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.home.HomeFragment;

import java.util.ArrayList;

public class CurrencyRateAdapter extends BaseAdapter {

    private final CurrencyRateListFragment fragment;
    /**
     * This is the fragment's own list passed in by bindAdapter, so a removal here also changes the
     * fragment's list.
     */
    private final ArrayList<CurrencyRateEntry> rates;
    private final int layoutId;
    /**
     * Off by default; the fragment turns it on for a binding through setAnimate.
     */
    private boolean animate = false;

    public CurrencyRateAdapter(CurrencyRateListFragment fragment, int layoutId, ArrayList<CurrencyRateEntry> rates) {
        this.fragment = fragment;
        this.rates = rates;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return rates.size();
    }

    @Override
    public Object getItem(int position) {
        return rates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the currency_rate_history row id, so list ids match table rows.
        return rates.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        LayoutInflater inf = fragment.getActivity().getLayoutInflater();

        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            view = inf.inflate(layoutId, null);
            holder = new ViewHolder();
            holder.rateText = (TextView) view.findViewById(R.id.rate_text);
            holder.dateText = (TextView) view.findViewById(R.id.date_text);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        final CurrencyRateEntry entry = rates.get(position);

        // displayRate holds HTML with the coloured trend arrow, so it is parsed rather than shown
        // as raw text; a null value clears the field.
        holder.rateText.setText(entry.displayRate != null ? Html.fromHtml(entry.displayRate) : null);
        holder.dateText.setText(entry.dateText);
        // The holder keeps the entry id because the fragment's item click listener reads it from
        // the tag to open the editor for that row.
        holder.id = entry.id;

        view.setId(entry.id.intValue());
        // The row animation plays only when the fragment has animation enabled and this adapter was
        // bound with animation on.
        if (fragment.isAnimationEnabled() && animate) {
            Animation operatingAnim = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.fly_out_from_center);
            view.setAnimation(operatingAnim);
            operatingAnim.start();
        }
        ImageView iv = (ImageView) view.findViewById(R.id.delete);
        // A new listener is attached on every bind and replaces the one from the row's previous
        // entry, so a recycled view deletes the entry it currently shows.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewIn) {
                fragment.hapticOnLongClick(viewIn);
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setTitle("  " + fragment.getString(R.string.confirm_msg));
                builder.setMessage(fragment.getString(R.string.confirm_delete_msg));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete, the list removal and the home screen notice share one
                        // transaction. The finally block ends the transaction and reloads the list
                        // from the database whether the delete succeeded or not.
                        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
                        db.beginTransaction();
                        try {
                            String deleteSQL = "DELETE FROM currency_rate_history WHERE id = '" + entry.id + "' ";
                            db.execSQL(deleteSQL);
                            rates.remove(entry);

                            // Notifies the home screen through invalidateCurrencyRates, as
                            // saveRate does after an insert or update.
                            HomeFragment.invalidateCurrencyRates();

                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            fragment.showDialogMessage("ERROR: " + e.getMessage());
                            throw new RuntimeException(e);
                        } finally {
                            db.endTransaction();
                            fragment.reloadKeepingPosition();
                        }
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only closes the dialog; nothing is deleted.
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        return view;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public class ViewHolder {
        public TextView rateText;
        public TextView dateText;
        public Long id;
    }

}
