/*
 * Lets a TextView react to taps on ClickableSpan text while keeping arrow-key movement. On touch
 * down or up it maps the touch point to a text offset; if a span covers that offset, it selects
 * the span on down and calls its onClick on up. Other touches, and touches outside any span, go to
 * ArrowKeyMovementMethod.
 */
package com.beldetec.budget.browse;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends ArrowKeyMovementMethod {
    private static ClickableMovementMethod sharedInstance;

    /**
     * Created on the first call and reused on every later call.
     */
    public static MovementMethod getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ClickableMovementMethod();
        }

        return sharedInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch point into layout coordinates by removing the padding and adding the
            // scroll. Example: x 50 with left padding 10 and scroll 0 gives 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            // Only the first span at that offset acts, and returning true keeps the base class
            // from handling the touch.
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
