/*
 * Forces a TextView to be square by passing its width spec as the height spec when measuring.
 */
package com.beldetec.budget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView {

  public SquareTextView(final Context context) {
    super(context);
  }

  public SquareTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  public SquareTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  // The width spec is used for both dimensions to keep the view square.
  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, final int h, final int oldw, final int oldh) {
    // The superclass handler receives the width in place of the height, so code reacting to the
    // size change sees equal sides.
    super.onSizeChanged(w, w, oldw, oldh);
  }
}
