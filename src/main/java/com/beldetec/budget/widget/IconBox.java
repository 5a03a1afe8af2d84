/*
 * Shows an icon chosen by a string code and lets the user pick a new code from a grid dialog. A
 * blank code falls back to a default from XML attributes; for the "account" icon type the code is
 * looked up in AccountPicture, which gives the drawable and whether to tint it with the theme's
 * icon color, while any other type or unknown code shows the coin untinted. Each click builds a
 * fresh dialog, hands its grid, this box and the items to IconSelectionController, and
 * onCodeSelected closes the dialog and redraws. The animation preference is cached in a static
 * field shared by all instances, and the code is kept across state saves.
 */
package com.beldetec.budget.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.budget.AppAttrs;
import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.browse.IconItem;
import com.beldetec.budget.browse.IconSelectionController;
import com.beldetec.budget.catalog.AccountPicture;

import java.util.ArrayList;

public class IconBox extends ImageView {

    /**
     * Set only by showSelectionDialog; onCodeSelected and the close button dismiss it, so they
     * rely on a dialog having been shown first.
     */
    private Dialog selectionDialog;
    /**
     * Read once from preferences and shared by every instance until clearAnimationCache sets it
     * back to null.
     */
    private static Boolean animationEnabled;
    private String code;
    private String defaultCode;
    private String iconType;

    public IconBox(Context context) {
        super(context);
        setupClickListener();
    }

    public IconBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        setupClickListener();
        // Draws at once; code is still null here, so the XML default decides the icon.
        refreshIcon();
    }

    public IconBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        setupClickListener();
        refreshIcon();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IconBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // This constructor does not read attributes, so defaultCode and iconType stay null and
        // refreshIcon shows the coin.
        setupClickListener();
        refreshIcon();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.qb);
        // Indices into the shared styleable array; the TypedArray must be recycled after reading.
        this.defaultCode = a.getString(0);
        this.iconType = a.getString(1);
        a.recycle();
    }

    private void setupClickListener() {
        // Each click builds a new dialog and replaces selectionDialog.
        setOnClickListener(v -> showSelectionDialog());
    }

    public void onCodeSelected(String code) {
        // Closes the current dialog first, then stores and draws the chosen code.
        this.selectionDialog.dismiss();
        this.code = code;
        refreshIcon();
    }

    private void refreshIcon() {
        String c = getCode();
        // Null, empty and whitespace-only codes all fall back to defaultCode, which may itself be
        // null.
        if (c == null || "".equals(c.trim())) {
            c = defaultCode;
        }

        // The coin stays when the type is not "account" or the code matches no AccountPicture.
        int pRes = R.drawable.coin;
        boolean monochrome = false;
        if ("account".equals(iconType)) {
            // Account icon
            AccountPicture accountPicture = AccountPicture.findByCode(c);
            if (accountPicture != null) {
                pRes = accountPicture.getPictureRes();
                monochrome = accountPicture.isMonochrome();
            }
        }
        setImageResource(pRes);
        // Monochrome pictures are tinted with the theme color through SRC_ATOP; otherwise the
        // filter is cleared so a tint from an earlier monochrome picture does not stay on a
        // colored one.
        if (monochrome) {
            setColorFilter(BaseBudgetFragment.resolveThemeColor(getContext().getTheme(), R.attr.handyIconColor),
                    PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }

    public String getCode() {
        return code;
    }

    public void setCodeAndRedraw(String code) {
        this.code = code;
        refreshIcon();
    }

    private void showSelectionDialog() {
        if (animationEnabled == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            animationEnabled = prefs.getBoolean("PERFORM_ANIMATION", true);
        }
        // The cast requires the view to be created with a FragmentActivity context.
        FragmentActivity context = (FragmentActivity) getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.icon_selection_dialog, (ViewGroup) findViewById(R.id.layout_root));

        TextView title = (TextView) dialogView.findViewById(R.id.selection_title);
        title.setText(HandyApplication.getAppContext().getString(R.string.icon_selection));

        GridView contactList = (GridView) dialogView.findViewById(R.id.item_list);
        // getData returns null for any type other than "account", so the controller then receives
        // no items.
        new IconSelectionController(context, this, contactList, getData());

        ImageView closeButton = (ImageView) dialogView.findViewById(R.id.close);
        // Closing this way leaves the current code unchanged.
        closeButton.setOnClickListener(v -> selectionDialog.dismiss());

        selectionDialog = new Dialog(context);
        selectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectionDialog.setContentView(dialogView);
        selectionDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        selectionDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (!animationEnabled) {
            // Zero turns off the window's open and close animations when the preference disables
            // animation.
            selectionDialog.getWindow().getAttributes().windowAnimations = 0;
        }
        selectionDialog.show();
    }

    public static void clearAnimationCache() {
        IconBox.animationEnabled = null;
    }

    private ArrayList<IconItem> getData() {
        if ("account".equals(iconType)) {
            return AccountPicture.toItems();
        }
        return null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        IconBoxSaveState state = new IconBoxSaveState(superState);
        state.code = code;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof IconBoxSaveState)) {
            super.onRestoreInstanceState(state);
        } else {
            IconBoxSaveState savedState = (IconBoxSaveState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // The parcel writes "" for a null code, so restore gives "" rather than null;
            // refreshIcon treats both as blank. The icon is redrawn after the code is restored.
            if (savedState.code != null) {
                this.code = savedState.code;
                refreshIcon();
            }
        }
    }

    private static class IconBoxSaveState extends BaseSavedState {
        private String code;

        public IconBoxSaveState(Parcel source) {
            super(source);

            if (source != null) {
                // Reads the one string that writeToParcel appends after the superclass fields, in
                // the same order.
                code = source.readString();
            }
        }

        public IconBoxSaveState(Parcelable parcelable) {
            super(parcelable);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            if (out != null) {
                out.writeString(code == null ? "" : code);
            }
        }

        /**
         * Used by the Parcelable machinery to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<IconBoxSaveState> CREATOR
                = new Parcelable.Creator<IconBoxSaveState>() {
            public IconBoxSaveState createFromParcel(Parcel in) {
                return new IconBoxSaveState(in);
            }

            public IconBoxSaveState[] newArray(int size) {
                return new IconBoxSaveState[size];
            }
        };
    }
}
