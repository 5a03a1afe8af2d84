package com.beldetec.budget.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

/**
 * An address field; the icon shows the address in a map app.
 */
public class LocationBox extends IntentBox {

    public LocationBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getActionIcon() {
        return android.R.drawable.ic_dialog_map;
    }

    @Override
    protected Intent buildIntent(String value) {
        // geo:0,0 with q asks the map app to search for the text; Uri.encode keeps spaces, commas
        // and similar characters inside the query.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value)));
    }
}
