/*
 * Lets the user set a path by browsing instead of typing. A click on the enabled box picks a start
 * folder, and showFolder lists that folder in a dialog, opening a new list for each folder the
 * user enters. The box text changes only when a file is tapped or, in folder mode, when OK is
 * pressed. Which entries appear depends on pickDirectory and filesMask, which the constructor
 * reads from the layout and setFilesMask can replace; defaultPath counts only when the box text
 * gives no usable folder.
 */
package com.beldetec.budget.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.beldetec.budget.AppAttrs;
import com.beldetec.budget.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;

/**
 * A path field with a browser of the device's folders. A tap opens a list of the current folder:
 * ".." goes up, a folder opens, a file whose name matches the files mask is chosen. With the
 * pickDirectory attribute a folder is chosen instead (the OK button takes the folder shown), and
 * the path then ends with the separator, so a file name can be appended to it.
 */
public class FileBox extends TextBox {

    /**
     * First item of every list whose folder has a parent; tapping it reopens the list one level
     * up.
     */
    private static final String PARENT = "..";

    private boolean pickDirectory = false;
    private String filesMask;
    private String defaultPath;

    public FileBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        init();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.qb);
        this.pickDirectory = a.getBoolean(6, false);
        this.filesMask = a.getString(7);
        a.recycle();
    }

    private void init() {
        // The box takes no focus, so the path is set through the browser rather than typed in.
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled()) {
                    showFolder(startFolder());
                }
            }
        });
    }

    /**
     * The folder the browser opens at when the box holds no path.
     */
    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    /**
     * Regular expression that the names of the listed files must match, e.g. ".*\\.bkp"; null
     * lists every file.
     */
    public void setFilesMask(String filesMask) {
        this.filesMask = filesMask;
    }

    private File startFolder() {
        // The box text is tried first and defaultPath second, each trimmed; null or blank values
        // are skipped.
        String[] candidates = {getTextValue(), defaultPath};
        for (String candidate : candidates) {
            if (candidate != null && !"".equals(candidate.trim())) {
                File file = new File(candidate.trim());
                // Example: "/sdcard/backups/x.bkp", which is not a directory, yields
                // /sdcard/backups if that folder exists. A path that is neither a folder nor
                // inside one falls through to the next candidate, and then to the external storage
                // root.
                if (file.isDirectory()) {
                    return file;
                }
                File parent = file.getParentFile();
                if (parent != null && parent.isDirectory()) {
                    return parent;
                }
            }
        }
        return Environment.getExternalStorageDirectory();
    }

    private void showFolder(final File folder) {
        final ArrayList<File> entries = new ArrayList<>();
        // listFiles gives null when the folder can't be read; the list then holds only "..", or
        // nothing at a root.
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File one, File two) {
                    // Folders first, then by name.
                    if (one.isDirectory() != two.isDirectory()) {
                        return one.isDirectory() ? -1 : 1;
                    }
                    return one.getName().compareToIgnoreCase(two.getName());
                }
            });
            // An empty mask counts as none. matches() needs the whole name to fit, so ".*\\.bkp"
            // takes "a.bkp" but not "a.bkp.old".
            Pattern mask = filesMask == null || "".equals(filesMask) ? null : Pattern.compile(filesMask);
            for (File child : children) {
                // Folders are always listed so the user can walk into them. Files are listed only
                // outside folder mode and only when the mask fits.
                if (child.isDirectory()) {
                    entries.add(child);
                } else if (!pickDirectory && (mask == null || mask.matcher(child.getName()).matches())) {
                    entries.add(child);
                }
            }
        }
        final File parent = folder.getParentFile();
        final ArrayList<String> labels = new ArrayList<>();
        if (parent != null) {
            labels.add(PARENT);
        }
        for (File entry : entries) {
            labels.add(entry.isDirectory() ? entry.getName() + File.separator : entry.getName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(folder.getAbsolutePath())
                .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ".." shifts positions by one against entries. Example: for labels "..",
                        // "docs/", "a.bkp", which 2 gives index 1 (a.bkp), and which 0 gives -1
                        // (the parent).
                        int index = parent != null ? which - 1 : which;
                        if (index < 0) {
                            showFolder(parent);
                        } else {
                            File chosen = entries.get(index);
                            if (chosen.isDirectory()) {
                                showFolder(chosen);
                            } else {
                                // Only a chosen file ends the walk and writes its absolute path
                                // into the box.
                                setText(chosen.getAbsolutePath());
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (pickDirectory) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String path = folder.getAbsolutePath();
                    // Example: "/sdcard/docs" becomes "/sdcard/docs/", while the root "/" stays as
                    // it is.
                    setText(path.endsWith(File.separator) ? path : path + File.separator);
                }
            });
        }
        // Empty only at a root with nothing listed; the message then stands in for the list.
        if (labels.isEmpty()) {
            builder.setMessage(R.string.folder_is_empty);
        }
        builder.show();
    }
}
