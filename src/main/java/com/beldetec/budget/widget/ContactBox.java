/*
 * Offers phone contacts as completions for a name and reports the one picked. Each user edit, but
 * not text set through setTextSilently or written by the completion, queries the contacts provider
 * for names containing the text. It then installs a fresh adapter of up to ten Suggestion items,
 * and performFiltering keeps all of them. A pick records the contact id, writes the name silently,
 * reads the phones, the first e-mail and the first postal address, and passes everything to the
 * callback. The contact id is the only link kept; a long press reports it and resets it to 0.
 * validate puts on an error background, and the next edit puts the default one back.
 */
package com.beldetec.budget.widget;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.beldetec.budget.R;

import java.util.ArrayList;

/**
 * Name field of a party that suggests the phone's contacts while the user types (when the app may
 * read contacts). Picking a suggestion hands the contact's phones, e-mail and address to the
 * ContactCallback; a long press clears the name and the link to the contact.
 */
public class ContactBox extends AutoCompleteTextView {

    /**
     * Told about a contact picked from the suggestions and about a cleared link.
     */
    public interface ContactCallback {
        void onContactSelected(long contactId, String lookupKey, String displayName, String mobile,
                               String phone, String workPhone, String email, String address);

        void onContactCleared(long contactId);
    }

    /**
     * Gives the feedback of a long press on the box.
     */
    public interface ContactLongClickListener {
        void hapticOnLongClick(View view);
    }

    /**
     * At most this many contacts are suggested.
     */
    private static final int MAX_SUGGESTIONS = 10;

    /**
     * Both listeners may stay null; every call to them is guarded.
     */
    private ContactCallback callback;
    private ContactLongClickListener longClickListener;
    /**
     * True only during setTextSilently; the finally block there resets it even if setText throws.
     */
    private boolean suppressSearch = false;
    /**
     * 0 means no linked contact. Editing the text by hand leaves this id unchanged; only a pick or
     * a long press changes it.
     */
    private long contactId = 0;
    /**
     * Captured in init before any error background is set; restoreBackground compares against it
     * by identity.
     */
    private Drawable defaultBackground;

    public ContactBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A threshold of 1 lets the drop-down open after the first character.
        setThreshold(1);
        defaultBackground = getBackground();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set by the code, or written by the completion itself, runs no search.
                if (suppressSearch || isPerformingCompletion()) {
                    return;
                }
                // Blank text or a missing contacts permission yields an empty list, which leaves
                // the drop-down with no entries.
                setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line,
                        findContacts(s.toString())));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit undoes the error background of a failed validation.
                restoreBackground();
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Suggestion) {
                    onSuggestionPicked((Suggestion) item);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener != null) {
                    longClickListener.hapticOnLongClick(v);
                }
                // The old id is saved so the callback learns which link was dropped; it is 0 if
                // none was.
                long cleared = contactId;
                contactId = 0;
                // afterTextChanged still runs here, so a long press also removes the error
                // background.
                setTextSilently("");
                if (callback != null) {
                    callback.onContactCleared(cleared);
                }
                // Returning true consumes the long press, so no further long-press handling
                // follows.
                return true;
            }
        });
    }

    public void setCallback(ContactCallback callback) {
        this.callback = callback;
    }

    public void setLongClickListener(ContactLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Sets the text without searching the contacts.
     */
    public void setTextSilently(String text) {
        suppressSearch = true;
        try {
            setText(text);
        } finally {
            suppressSearch = false;
        }
    }

    /**
     * True when the name is not blank; otherwise shows the error background, shakes and returns
     * false.
     */
    public boolean validate() {
        // Text made only of whitespace counts as blank.
        if (getText().toString().trim().length() == 0) {
            setBackgroundResource(R.drawable.qb_edit_text_holo_light);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
            return false;
        }
        return true;
    }

    private void restoreBackground() {
        // Resetting only when the background differs avoids replacing it on every keystroke.
        if (getBackground() != defaultBackground) {
            setBackground(defaultBackground);
        }
    }

    /**
     * An empty constraint makes the ArrayAdapter filter keep every item, so the drop-down shows
     * exactly what findContacts returned.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The contacts query already matched the text anywhere in the name; the adapter's own
        // filter, which matches word starts only, would drop some of them.
        super.performFiltering("", 0);
    }

    private boolean canReadContacts() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private ArrayList<Suggestion> findContacts(String text) {
        ArrayList<Suggestion> result = new ArrayList<>();
        // No query is made in these cases.
        if (text.trim().length() == 0 || !canReadContacts()) {
            return result;
        }
        ContentResolver resolver = getContext().getContentResolver();
        Cursor c = null;
        try {
            // The pattern matches the trimmed text anywhere in the name, so "ann" also finds
            // "Joanna". Results come sorted by display name.
            c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?", new String[]{"%" + text.trim() + "%"},
                    ContactsContract.Contacts.DISPLAY_NAME);
            // With 15 matches, only the first 10 in name order are kept. Columns are read by their
            // position in the projection.
            while (c != null && c.moveToNext() && result.size() < MAX_SUGGESTIONS) {
                result.add(new Suggestion(c.getLong(0), c.getString(1), c.getString(2)));
            }
        } catch (RuntimeException e) {
            // No contacts provider or no access: no suggestions.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    private void onSuggestionPicked(Suggestion suggestion) {
        // The id is stored first, and the name is written silently so that it starts no new
        // search. The cursor then goes to the end of the name.
        contactId = suggestion.id;
        setTextSilently(suggestion.name);
        setSelection(getText().length());
        String mobile = null;
        String phone = null;
        String workPhone = null;
        String email = null;
        String address = null;
        ContentResolver resolver = getContext().getContentResolver();
        // The same contact id argument serves all three detail queries.
        String[] args = new String[]{String.valueOf(suggestion.id)};
        Cursor c = null;
        try {
            c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", args, null);
            while (c != null && c.moveToNext()) {
                String number = c.getString(0);
                int type = c.getInt(1);
                // The first mobile goes to mobile and the first work number to workPhone. Any
                // other row fills phone while it is empty, including a second mobile. For example,
                // rows mobile A, mobile B, home C give mobile A and phone B, and C is ignored.
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && mobile == null) {
                    mobile = number;
                } else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK && workPhone == null) {
                    workPhone = number;
                } else if (phone == null) {
                    phone = number;
                }
            }
            // Each cursor is closed before c is reassigned; the finally block closes only the one
            // c holds last.
            if (c != null) {
                c.close();
            }
            c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", args, null);
            // Only the first row is used, and it is the provider's first because no sort order is
            // given.
            if (c != null && c.moveToFirst()) {
                email = c.getString(0);
            }
            if (c != null) {
                c.close();
            }
            c = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS},
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", args, null);
            if (c != null && c.moveToFirst()) {
                address = c.getString(0);
            }
        } catch (RuntimeException e) {
            // Details that cannot be read stay empty.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // This runs even after a failed query, with the details read before the failure and null
        // for the rest.
        if (callback != null) {
            callback.onContactSelected(suggestion.id, suggestion.lookupKey, suggestion.name, mobile, phone,
                    workPhone, email, address);
        }
    }

    /**
     * A contact offered in the drop-down; the adapter shows its name.
     */
    private static class Suggestion {
        final long id;
        final String lookupKey;
        final String name;

        Suggestion(long id, String lookupKey, String name) {
            this.id = id;
            this.lookupKey = lookupKey;
            this.name = name;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows non-text items through toString, and the completion writes the
            // same string into the box.
            return name;
        }
    }
}
