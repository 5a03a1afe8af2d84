package com.beldetec.budget.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

/**
 * A phone number field; the icon opens the dialer with the number.
 */
public class CallBox extends IntentBox {

    public CallBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getActionIcon() {
        return android.R.drawable.sym_action_call;
    }

    @Override
    protected Intent buildIntent(String value) {
        // Uri.encode keeps characters such as '#' or spaces as part of the number. ACTION_DIAL
        // only opens the dialer, with nothing dialled.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(value)));
    }
}
