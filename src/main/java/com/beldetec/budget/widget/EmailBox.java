package com.beldetec.budget.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

/**
 * An e-mail address field; the icon opens a mail app to write to the address.
 */
public class EmailBox extends IntentBox {

    public EmailBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getActionIcon() {
        return android.R.drawable.sym_action_email;
    }

    @Override
    protected Intent buildIntent(String value) {
        // ACTION_SENDTO with a mailto URI offers only apps that send mail; the address is appended
        // exactly as typed.
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
    }
}
