package com.beldetec.budget.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.R;

import java.util.ArrayList;

/**
 * A spinner control.
 */
public class SpinnerBox extends Spinner implements AdapterView.OnItemSelectedListener {

	// Callback function for any item selections.
	public interface ItemSelectionCallback {
		public void onItemChosen(long key, String entityKey, String text,
				String extra);
	}

	/** Simple data class to represent an item in the spinner. */
	public static class Data implements Parcelable {
		public static final Parcelable.Creator<Data> CREATOR = new Parcelable.Creator<Data>() {

			public Data createFromParcel(Parcel p) {
				return new Data(p);
			}

			public Data[] newArray(int size) {
				return new Data[size];
			}
		};
		private String key;
		private String text;
		private String extra;

		private Data(Parcel p) {
			key = p.readString();
			text = p.readString();
			extra = p.readString();

		}

		public Data(String key, String text) {
			this(key, text, null);
		}

		public Data(String key, String text, String extra) {
			super();
			this.key = key;
			this.text = text;
			this.extra = extra;
		}

		public String getExtra() {
			return extra;
		}

		public String getKey() {
			return key;
		}

		public String getText() {
			return text;
		}

		/**
		 * ArrayAdapter's default rendering uses toString, so the display text stands for the item.
		 */
		public String toString() {
			return text;
		}

		@Override
		public int describeContents() {
			// nothing special about this class's content
			return 0;
		}

		@Override
		public void writeToParcel(Parcel p, int flags) {
			// Field order must match the Parcel constructor: key, text, extra.
			p.writeString(key);
			p.writeString(text);
			p.writeString(extra);
		}

	}

	/** For storing and retrieving an instance state of a spinner */
	private static class SpinnerBoxSaveState extends BaseSavedState {
		public static final Parcelable.Creator<SpinnerBoxSaveState> CREATOR = new Parcelable.Creator<SpinnerBoxSaveState>() {

			// specify how to create the object from parcel
			@Override
			public SpinnerBoxSaveState createFromParcel(Parcel p) {
				return new SpinnerBoxSaveState(p);
			}

			@Override
			public SpinnerBoxSaveState[] newArray(int size) {
				return new SpinnerBoxSaveState[size];
			}
		};

		private String entityKey;
		// text items for the spinner
		private final ArrayList<Data> items;

		public SpinnerBoxSaveState(Parcel p) {
			super(p);
			items = new ArrayList<Data>();

			// parcel is any index based like a big array, you'll need to
			// write/read in the same order otherwise you'll get exceptions
			if (p != null) {
				// Reads must follow the order writeToParcel uses: entityKey first, then the item
				// list.
				entityKey = p.readString();
				p.readTypedList(items, Data.CREATOR);
			}
		}

		public SpinnerBoxSaveState(Parcelable pl) {
			super(pl);
			items = new ArrayList<Data>();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			// after super.writeToParcel(), you write the data from the subclass

			if (dest != null) {
				// Written in the order the Parcel constructor reads them back; change both
				// together.
				dest.writeString(entityKey);
				dest.writeTypedList(items);
			}
		}

	}

	/**
	 * Handles rendering of data in the spinner, using the themed spinner text
	 * size.
	 */
	public class DataAdapter extends ArrayAdapter<Data> {
		final Context context;

		ArrayList<Data> items = null;
		private int textSize = 14;

		public DataAdapter(Context context, int textViewResourceId,
				ArrayList<Data> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
			// The themed size replaces the default of 14 for both the closed and dropdown views.
			this.textSize = BaseBudgetFragment.resolveThemeValue(
					context.getTheme(),
					R.attr.handySpinnerTextSize);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						android.R.layout.simple_spinner_dropdown_item, parent,
						false);
			}

			TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			// items is the same list the adapter was built with, so positions line up with the
			// spinner.
			textView.setText(items.get(position).getText());
			textView.setTextSize(textSize);

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}

			TextView textView = (TextView) convertView
					.findViewById(android.R.id.text1);
			textView.setText(items.get(position).getText());
			textView.setTextSize(textSize);

			return convertView;
		}
	}

	private ArrayList<Data> data;
	private ItemSelectionCallback callbackListener;
	private final Context context;

	private String entityKey;

	public SpinnerBox(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public SpinnerBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		applyAttributes(attrs);
		init();
	}

	public SpinnerBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		applyAttributes(attrs);
		init();
	}

	private void applyAttributes(AttributeSet attrs) {
	}

	private void init() {
	}

	/**
	 * Returns the live list passed in, not a copy.
	 */
	public ArrayList<Data> getData() {
		return data;
	}

	// Shake the view.
	private void shake() {
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
		startAnimation(shake);
	}

	public boolean validate() {
		boolean valid = true;
		// A missing or empty list fails validation; any selection in a non-empty list passes.
		if (data == null || data.size() == 0) {
			shake();
			valid = false;
		}

		return valid;
	}

	public void setData(ArrayList<Data> data) {
		this.data = data;
	}

	public void populate(ArrayList<Data> data, String preselectedEntityKey) {
		setData(data);
		// connect to array adapter
		ArrayAdapter<Data> adapter = new DataAdapter(context,
				android.R.layout.simple_spinner_dropdown_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);
		this.setOnItemSelectedListener(this);

		// Only preselect item if there is one provided.
		if (preselectedEntityKey != null
				&& preselectedEntityKey.trim().length() != 0) {

			// The entity key changes only if some item matches; with no match the previous key
			// stays.
			selectKey(preselectedEntityKey);
		} else if (data.size() > 0) {
			// pre-insert next entity key
			setEntityKey(data.get(0).getKey());
		}

	}

	private void selectKey(String entityKey) {

		if (data != null) {
			// search for the entityKey, if found, then select it
			for (int i = 0; i < data.size(); i++) {
				Data candidate = data.get(i);

				// The requested key must not be null when data is set, while an item's key may be
				// null.
				if (entityKey.equals(candidate.getKey())) {
					setEntityKey(candidate.getKey());
					setSelection(i);
					break;
				}
			}
		}
	}

	public String getCurrentExtra() {
		// Requires a current selection: with no selection the position is -1 and the lookup
		// throws.
		return data.get(this.getSelectedItemPosition()).getExtra();
	}

	public void onItemSelected(AdapterView parent, View view, int position,
			long id) {
		// The adapter was built on this same list, so the adapter position indexes data directly.
		Data selectedItem = data.get(position);
		setEntityKey(selectedItem.getKey());

		if (callbackListener != null) {
			// The view id is passed as the key, so one callback can tell several spinners apart.
			callbackListener.onItemChosen(getId(), getEntityKey(),
					selectedItem.getText(), selectedItem.getExtra());
		}
	}

	public void onNothingSelected(AdapterView parent) {
		// The entity key is cleared so it never names an item that is no longer selected.
		setEntityKey(null);
	}

	/**
	 * The current working entity key.
	 */
	public String getEntityKey() {
		return entityKey;
	}

	/**
	 * Set the working key to be associated with the currently selected value.
	 */
	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	/**
	 * Set the working key and select the item that has this key.
	 */
	public void setEntityKeyAndSelection(String entityKey) {
		// The key is stored even when no item matches it, so it can differ from the visible
		// selection.
		this.entityKey = entityKey;
		selectKey(entityKey);
	}

	/** Sets the listener notified of item selections. */
	public void setCallbackListener(ItemSelectionCallback callbackListener) {
		this.callbackListener = callbackListener;
	}

	// save/restore instance state

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SpinnerBoxSaveState ss = new SpinnerBoxSaveState(superState);
		if (data != null) {
			// The key and items are only saved when data exists, so restoring state that never had
			// data repopulates with an empty list and a null key.
			ss.entityKey = this.getEntityKey();

			ss.items.addAll(data);
		}

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SpinnerBoxSaveState)) {
			super.onRestoreInstanceState(state);
		} else {
			SpinnerBoxSaveState ss = (SpinnerBoxSaveState) state;
			super.onRestoreInstanceState(ss.getSuperState());

			// Restoring rebuilds the adapter from the saved items. A null or blank saved key falls
			// back to the first item's key, or to none if the list is empty.
			populate(ss.items, ss.entityKey);

		}
	}

}
