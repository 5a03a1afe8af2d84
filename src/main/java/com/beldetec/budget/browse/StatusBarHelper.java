package com.beldetec.budget.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Closes the notification shade, so that a screen opened from a notification button is seen at
 * once. Needs the EXPAND_STATUS_BAR permission.
 */
public final class StatusBarHelper {

    private StatusBarHelper() {
    }

    public static void collapseStatusBar(Context context) {
        try {
            // The status bar service has no public API; its collapse method is named collapse
            // before API 17 and collapsePanels from then on.
            Object service = context.getSystemService("statusbar");
            if (service != null) {
                Method collapse = service.getClass().getMethod(Build.VERSION.SDK_INT >= 17 ? "collapsePanels" : "collapse");
                collapse.invoke(service);
                // Once the reflective collapse succeeds, the broadcast fallback is skipped.
                return;
            }
        } catch (Exception e) {
            // falls back to the system dialogs broadcast below
        }
        // From API 31 the system restricts this broadcast for apps, so it is only sent below that
        // level.
        if (Build.VERSION.SDK_INT < 31) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
