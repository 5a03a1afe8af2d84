/*
 * Stores a colour as text and draws it. Every text change, whether from setValueAndRefresh, a
 * palette pick or anything else, goes through onTextChanged, which parses the text and rebuilds
 * the round swatch on the right. The box cannot be focused for typing. A click while enabled
 * builds a dialog with a five-column grid of the palette colours; a pick writes the colour's text
 * form back into the box and closes the dialog. The dialog is kept in a field so that the grid's
 * click handler can dismiss it.
 */
package com.beldetec.budget.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldetec.budget.R;
import com.beldetec.budget.browse.DateUtils;

/**
 * A box holding a colour as text ("#RRGGBB", the form stored in the color_data columns and in the
 * widget preferences). A swatch on the right shows the colour; a tap opens a grid of the palette
 * colours, and the chosen one becomes the value. A long press clears it, as in TextBox.
 */
public class ColorPickerBox extends TextBox {

    /**
     * The palette offered by the selection grid.
     */
    private static final int[] PALETTE = {
            R.color.colorpicker_1, R.color.colorpicker_2, R.color.colorpicker_3, R.color.colorpicker_4,
            R.color.colorpicker_5, R.color.colorpicker_6, R.color.colorpicker_7, R.color.colorpicker_8,
            R.color.colorpicker_9, R.color.colorpicker_10, R.color.colorpicker_11, R.color.colorpicker_12,
            R.color.colorpicker_13, R.color.colorpicker_14, R.color.colorpicker_15, R.color.colorpicker_16,
            R.color.colorpicker_17, R.color.colorpicker_18, R.color.colorpicker_19, R.color.colorpicker_new_color
    };

    /**
     * Holds the most recently shown palette dialog; each showPalette call replaces it.
     */
    private Dialog dialog;

    public ColorPickerBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Text form of a colour: "#" and six hex digits of its red, green and blue; the alpha is
     * dropped. Color.parseColor reads it back as an opaque colour.
     */
    public static String colorToString(int color) {
        // Leading zeros are kept: 0xFF0000FF gives "#0000FF", and 0x803366CC gives "#3366CC".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    private void init() {
        // The value is chosen from the palette, not typed.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled()) {
                    showPalette();
                }
            }
        });
        // Draws the swatch for whatever text the box holds after construction, so an empty box
        // shows the ring straight away.
        refreshSwatch();
    }

    /**
     * Sets the colour text (null clears it) and redraws the swatch.
     */
    public void setValueAndRefresh(String value) {
        // No explicit redraw is needed, since setText triggers onTextChanged. A null value becomes
        // "", which parses to no colour and shows the ring.
        setText(value == null ? "" : value);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refreshSwatch();
    }

    private void refreshSwatch() {
        // The stroke is a twelfth of the size but at least 1 px: at 3x density 72 px gives 6 px,
        // and at 0.75x 18 px gives 1 px.
        int size = DateUtils.dpToPx(24);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setSize(size, size);
        Integer color = parse(getText() == null ? null : getText().toString());
        if (color == null) {
            // No (or unreadable) colour: an empty ring.
            swatch.setColor(Color.TRANSPARENT);
            swatch.setStroke(Math.max(1, size / 12), Color.GRAY);
        } else {
            swatch.setColor(color);
            swatch.setStroke(Math.max(1, size / 12), Color.DKGRAY);
        }
        // setCompoundDrawables draws only a drawable whose bounds are already set.
        swatch.setBounds(0, 0, size, size);
        setCompoundDrawables(null, null, swatch, null);
    }

    private static Integer parse(String value) {
        // Blank text means no colour. Trimming lets " #FF0000 " parse, and names such as "red" or
        // an alpha form such as "#80FF0000" are accepted by Color.parseColor too.
        if (value == null || "".equals(value.trim())) {
            return null;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void showPalette() {
        final Context context = getContext();
        int padding = DateUtils.dpToPx(12);
        // The grid width below, cell * 5 + padding * 2, fits five cells plus the four gaps of
        // padding / 2 between them. At 1x that is 5*48 + 2*12 = 264 px.
        final int cell = DateUtils.dpToPx(48);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.color_selection);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(0, 0, 0, padding);
        content.addView(title);

        GridView grid = new GridView(context);
        grid.setNumColumns(5);
        grid.setVerticalSpacing(padding / 2);
        grid.setHorizontalSpacing(padding / 2);
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return PALETTE.length;
            }

            @Override
            public Object getItem(int position) {
                return PALETTE[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A recycled cell keeps its size; only its background is replaced with the swatch
                // of the current position.
                if (view == null) {
                    view = new View(context);
                    view.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
                }
                GradientDrawable swatch = new GradientDrawable();
                swatch.setShape(GradientDrawable.OVAL);
                swatch.setColor(ContextCompat.getColor(context, PALETTE[position]));
                view.setBackgroundDrawable(swatch);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The resource colour goes through colorToString, so any alpha is dropped, and
                // setValueAndRefresh redraws the box's swatch.
                setValueAndRefresh(colorToString(ContextCompat.getColor(context, PALETTE[position])));
                dialog.dismiss();
            }
        });
        content.addView(grid, new LinearLayout.LayoutParams(cell * 5 + padding * 2, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A new dialog is built on each click; the field then points to it, so the item click
        // dismisses this one.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.show();
    }
}
