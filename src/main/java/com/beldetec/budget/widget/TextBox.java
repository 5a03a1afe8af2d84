package com.beldetec.budget.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.beldetec.budget.R;

/**
 * A text field that can validate that it is not blank.
 */
public class TextBox extends EditText implements View.OnClickListener,
    View.OnLongClickListener {

	private boolean errorShown = false;
	private Drawable originalBackground;

	private static class TextBoxSaveState extends BaseSavedState {
		public static final Parcelable.Creator<TextBoxSaveState> CREATOR = new Parcelable.Creator<TextBoxSaveState>() {

			@Override
			public TextBoxSaveState createFromParcel(Parcel p) {
				return new TextBoxSaveState(p);
			}

			@Override
			public TextBoxSaveState[] newArray(int size) {
				return new TextBoxSaveState[size];
			}
		};

		// fields that need to be saved
		private String text;

		public TextBoxSaveState(Parcel p) {
			super(p);

			// parcel is any index based like a big array, you'll need to
			// write/read in the same order otherwise you'll get exceptions
			if (p != null) {
				text = p.readString();
			}
		}

		public TextBoxSaveState(Parcelable pl) {
			super(pl);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			// after super.writeToParcel(), you write the data from the subclass

			if (dest != null) {
				// A null text is written as an empty string, so restored text is never null.
				dest.writeString(text == null ? "" : text);
			}
		}

	}

	private final Context context;

	public TextBox(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyAttributes(attrs);
		init();
	}

	public TextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyAttributes(attrs);
		init();
	}

	// Shake the view.
	private void shake() {
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		startAnimation(shake);
	}

	/**
	 * Return <code>true</code> if the text is not blank; otherwise show the
	 * error background, shake and return <code>false</code>.
	 */
	public boolean validate() {
		boolean valid = true;
		// Text with only whitespace counts as blank.
		if (getText().toString().trim().length() == 0) {
			showErrorBackground();
			shake();
			// Marks the error so the next text change restores the original background.
			errorShown = true;
			valid = false;
		}

		return valid;
	}

	// Show error background.
	private void showErrorBackground() {
		setBackgroundResource(R.drawable.qb_edit_text_holo_light);
	}

	// Show original background.
	private void restoreBackground() {
		setBackground(originalBackground);
	}

	public String getTextValue() {
		return getText().toString();
	}

	private void applyAttributes(AttributeSet attrs) {
	}

	private void init() {
		setOnLongClickListener(this);

		addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
			    int count) {
				// Do nothing.
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
			    int after) {
				// Do nothing.
			}

			public void afterTextChanged(Editable s) {
				// Reset field from error if shown.
				if (errorShown) {
					// The error background is cleared on the first edit after a failed validation,
					// not when the text becomes valid.
					restoreBackground();
					errorShown = false;
				}
			}
		});

		// Captures the background set up by the superclass constructor before validation can
		// replace it. restoreBackground puts it back.
		originalBackground = originalBackground == null ? getBackground()
		    : originalBackground;
	}

	public void onClick(View v) {
	}

	// Long click clears the text.
	public boolean onLongClick(View v) {
		// Clearing fires the text watcher, which also resets any error background. Returning true
		// consumes the long click.
		setText("");
		return true;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		TextBoxSaveState ss = new TextBoxSaveState(superState);
		// The text is saved separately from the superclass state, and restore applies it after the
		// superclass state.
		ss.text = getTextValue();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof TextBoxSaveState)) {
			super.onRestoreInstanceState(state);
		} else {
			TextBoxSaveState ss = (TextBoxSaveState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			// setText runs the text watcher. That has no effect here, because a newly restored box
			// has errorShown false.
			setText(ss.text);
		}
	}
}
