/*
 * Backs up the app's SQLite database to a .bkp file, sends that file by email, or restores a
 * chosen .bkp file over the live database. Before copying, a backup writes both preference stores
 * into the configuration_data table: "C" rows for CONFIGURATION_VALUES and "D" rows for the
 * default store. A restore first saves the local dbs table as JSON in "DB3" and reads "DB1"/"DB2".
 * It then copies the file back, reloads both stores from configuration_data, re-applies the saved
 * dbs rows and puts back "DB1"/"DB2". When the backup came from another device name, the user may
 * relink party rows to local contacts before the activity restarts.
 */
package com.beldetec.budget;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.budget.database.DatabaseHelper;
import com.beldetec.budget.widget.FileBox;
import com.beldetec.budget.widget.TextBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static helpers need no view and use the activity only for logging, messages, the database
 * path or a restart. The instance methods read their inputs from this fragment's widgets, so they
 * need the view to exist.
 */
public class BackupFragment extends BaseBudgetFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The name field is prefilled with a freshly generated backup name, without the extension.
        // The directory field gets the last path saved by createBackupFile.
        View rootView = inflater.inflate(R.layout.fragment_backup, container, false);
        ((TextView) rootView.findViewById(R.id.file_name)).setText(buildBackupName(getMainActivity()));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        String backupPath = sharedPreferences.getString("DB_BACKUP_PATH", "");
        ((FileBox) rootView.findViewById(R.id.directory)).setText(backupPath);

        FileBox fileBox = (FileBox) rootView.findViewById(R.id.file_dump);
        // With no saved path, the file picker keeps its own default start directory.
        if (!"".equals(backupPath)) {
            fileBox.setDefaultPath(backupPath);
        }
        // The mask is in regular-expression form and matches names that end in .bkp, the extension
        // createBackupFile writes.
        fileBox.setFilesMask(".*\\.bkp");

        rootView.findViewById(R.id.buttonBackup).setOnClickListener(this);
        rootView.findViewById(R.id.buttonEmail).setOnClickListener(this);
        rootView.findViewById(R.id.buttonRestore).setOnClickListener(this);

        return rootView;
    }

    /**
     * Builds "<bkp_name>_<timestamp>". bkp_name comes from the dbs row whose id is "DB1", and the
     * timestamp comes from the user's date-time format made filename-friendly.
     */
    private static String buildBackupName(MainActivity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        String dateFormat = sharedPreferences.getString("DEFAULT_DATETIME_FORMAT", "dd/MM/yyyy HH:mm");
        // Shortens the year to two digits and drops an "EEE-" weekday prefix. The default
        // "dd/MM/yyyy HH:mm" becomes "dd/MM/yy HH:mm".
        dateFormat = dateFormat.replace("yyyy", "yy").replace("EEE-", "");
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        String currentDate = sdf.format(new Date());
        // Spaces become underscores and slashes and colons are removed. The format above therefore
        // yields digits shaped like ddMMyy_HHmm.
        currentDate = currentDate.replace(" ", "_").replace("/", "").replace(":", "");

        String dbName = "HandyBudget";
        // A "DB1" of 0 skips the lookup and keeps the default name.
        long selectedDbId = sharedPreferences.getLong("DB1", 0L);
        if (selectedDbId != 0) {
            Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("dbs", null,
                    "id = '" + selectedDbId + "'", null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    dbName = cursor.getString(cursor.getColumnIndex("bkp_name"));
                } else {
                    dbName = "HandyBudget";
                }
                cursor.close();
            }
        }


        return dbName + "_" + currentDate;
    }

    /**
     * Same name as shown in the field, plus the ".bkp" extension that createBackupFile also
     * appends.
     */
    public static String getBackupFileName(MainActivity activity) {
        return buildBackupName(activity) + ".bkp";
    }

    /**
     * Prepares the database for copying and returns an open stream over its file; the caller must
     * close it. Throws FileNotFoundException when the database file cannot be opened.
     */
    public static FileInputStream exportDatabase(MainActivity activity) throws FileNotFoundException {
        activity.logStatistic(EventSource.BACKUP, MenuAction.BACKUP, null);

        // Must run before storeDeviceConfiguration. It drops and recreates configuration_data,
        // which would erase any "D" rows written earlier.
        storeConfiguration(activity);

        storeDeviceConfiguration();

        try {
            String vaccumStm = "VACUUM";
            // VACUUM rebuilds and compacts the database file before it is copied. A failure is
            // only shown, and the stream is still opened on the uncompacted file.
            HandyApplication.getDatabase().getWritableDatabase().execSQL(vaccumStm);
        } catch (Exception e) {
            activity.showMessage("ERROR: " + e.getMessage());
        }

        File currentDB = activity.getDatabasePath(DatabaseHelper.getDbFileName(activity));
        FileInputStream fileInputStream = new FileInputStream(currentDB);
        return fileInputStream;
    }

    /**
     * Mails only when createBackupFile returned a Uri, which happens only when both fields
     * validated and the copy succeeded.
     */
    private void sendBackupByEmail() {

        Uri backupFileUri = createBackupFile();
        if (backupFileUri != null) {

            // ACTION_SENDTO with a mailto data Uri limits the chooser to email apps. The backup
            // file goes as EXTRA_STREAM.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.fromParts("mailto", "" /* email */, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "HandyBudget backup");
            intent.putExtra(Intent.EXTRA_TEXT, ".");
            intent.putExtra(Intent.EXTRA_STREAM, backupFileUri);
            startActivity(Intent.createChooser(intent, "Send backup to ..."));
        }
    }

    private Uri createBackupFile() {
        Uri backupUri = null;
        try {
            TextBox fileName = (TextBox) getView().findViewById(R.id.file_name);
            // Both validate calls run before the check, so each field is validated even when the
            // other fails.
            boolean validFileName = fileName.validate();

            FileBox directoryFileBox = (FileBox) getView().findViewById(R.id.directory);
            boolean validDirectory = directoryFileBox.validate();
            if (validDirectory && validFileName) {

                // The export runs before the path is saved, so an unopenable database file leaves
                // the saved path unchanged.
                FileInputStream fileInputStream = exportDatabase(getMainActivity());
                String directory = directoryFileBox.getTextValue();

                // save path
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
                // Saved before the copy, so the path is remembered even if writing the file fails.
                sharedPreferences.edit().putString("DB_BACKUP_PATH", directory).apply();

                // Backup to file
                String backupName = fileName.getTextValue() + ".bkp";
                // The directory text is joined directly to the file name, with no separator added.
                File backup = new File(directory + backupName);

                FileChannel src = fileInputStream.getChannel();
                FileChannel dst = new FileOutputStream(backup).getChannel();
                // Copies src.size() bytes starting at position 0 of the destination, which
                // FileOutputStream has just created or truncated.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                backupUri = Uri.fromFile(backup);
                showDialogMessage(getString(R.string.done_successfully));
            }
        } catch (FileNotFoundException e) {
            showDialogMessage(getString(R.string.access_denied));
        } catch (Exception e) {
            // Any other failure is shown and then rethrown unchecked, so it ends the click
            // handling.
            showDialogMessage("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        }

        return backupUri;
    }

    /**
     * Writes one configuration_data row per preference inside a single transaction. Each row holds
     * the value's toString, its runtime class name and the given delimiter. Null values are
     * skipped. The loaders restore only Boolean, Long, Integer, String and HashSet type names;
     * other types, such as Float, are stored but ignored on restore.
     */
    private static void saveConfigurationEntries(HashMap<String,Object> sharedPrefs, String delimiter) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        for(Map.Entry<String,Object> entry : sharedPrefs.entrySet()) {
            if (entry.getValue() != null) {
                ContentValues values = new ContentValues();
                values.put("key_data", entry.getKey());
                values.put("delimiter", delimiter);
                values.put("value_data", entry.getValue().toString());
                values.put("type", entry.getValue().getClass().getName());
                db.insert("configuration_data", null, values);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static void storeDeviceConfiguration() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        // commit is synchronous, so getAll below already contains the current device name that
        // loadDeviceConfiguration later compares.
        sharedPreferences.edit().putString("CURRENT_DEVICE_NAME", HandyApplication.getDeviceName()).commit();
        // Needs configuration_data to exist, which storeConfiguration guarantees when
        // exportDatabase calls it first.
        saveConfigurationEntries((HashMap<String,Object>) sharedPreferences.getAll(), "D");
    }

    public static void storeConfiguration(MainActivity activity) {

        // build table
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        // Dropping and recreating the table means each backup holds only the rows written during
        // that export.
        db.execSQL("DROP TABLE IF EXISTS configuration_data");
        HandyApplication.getDatabase().createConfigurationDataTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();

        SharedPreferences sharedPreferences = activity.getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        saveConfigurationEntries((HashMap<String,Object>) sharedPreferences.getAll(), "C");

    }

    /**
     * Restores the chosen file over the live database, then rebuilds preferences from it. Every
     * step runs on the calling thread, and any exception is shown and rethrown.
     */
    private void restoreBackup() {
        getMainActivity().logStatistic(EventSource.BACKUP, MenuAction.RESTORE, null);

        try {
            FileBox fileBox = (FileBox) getView().findViewById(R.id.file_dump);
            if (fileBox.validate()) {

                // The local dbs table is serialised into "DB3" before the file copy replaces it.
                saveDatabaseList(getMainActivity());

                String backupDBPath = fileBox.getTextValue();
                // The target is the live database file, the same path exportDatabase reads from.
                File newDB = getActivity().getDatabasePath(DatabaseHelper.getDbFileName(getMainActivity()));
                File backupDB = new File(backupDBPath);

                FileChannel src = new FileInputStream(backupDB).getChannel();
                FileChannel dst = new FileOutputStream(newDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());

                // These are read before loadDeviceConfiguration, which clears the default store
                // and refills it from the backup's "D" rows.
                String dbListStored = sharedPreferences.getString("DB3", null);
                Long userDB = sharedPreferences.getLong("DB1", 0);
                String accountDB = sharedPreferences.getString("DB2", null);

                // restore configuration
                loadConfiguration(getMainActivity());

                String deviceName = loadDeviceConfiguration(getMainActivity());

                // Re-applies the local dbs list captured before the copy onto the restored dbs
                // table.
                restoreDatabases(getMainActivity(), dbListStored);

                // Puts back the local selections that the backup's rows overwrote. With Android's
                // editor, putString with null removes "DB2".
                sharedPreferences.edit().putString("DB2", accountDB).putLong("DB1", userDB).commit();

                // A backup with no device-name row skips the prompt. A name that differs from this
                // device's name, ignoring surrounding spaces, asks whether to relink contacts.
                if (deviceName != null && !HandyApplication.getDeviceName().equals(deviceName.trim())) {
                    new AlertDialog.Builder(getMainActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("  " + getMainActivity().getString(R.string.confirm_msg))
                            .setMessage(getString(R.string.new_device_backup_restoring) + " " + deviceName)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    restoreContacts();

                                    finishRestore();
                                }

                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    finishRestore();
                                }

                            })
                            .show();
                } else {
                    finishRestore();
                }

            }
        } catch (Exception e) {
            showDialogMessage("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the ringtone with the system default notification sound and empties the calendar
     * account set. With READ_CONTACTS granted, it then relinks each party that has a non-blank
     * contact_uid to a contact found on this device.
     */
    private void restoreContacts() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString("NOTIFICATION_RINGTONE", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        prefsEditor.putStringSet("CALENDAR_SYS_ACCOUNTS", new HashSet<String>());
        prefsEditor.commit();

        if (hasPermission(Manifest.permission.READ_CONTACTS)) {
            Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("party", null,
                    null, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Only rows that already carry a contact_uid are relinked. When no contact
                    // matches, findContactId returns an empty string, which clears the link.
                    while (cursor.moveToNext()) {

                        String contactUid = cursor.getString(cursor.getColumnIndex("contact_uid"));
                        if (contactUid == null || "".equals(contactUid.trim())) {
                            continue;
                        }

                        long partyId = cursor.getLong(cursor.getColumnIndex("id"));
                        String contactId = findContactId(cursor);
                        updatePartyContactUid(partyId, contactId);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Looks up a contact id first by the party's email and then, only if that found nothing, by
     * its mobile number. Each lookup takes the first matching row of ContactsContract.Data, and
     * the method returns "" when neither matches.
     */
    private String findContactId(Cursor cursor) {
        String contactId = "";

        String email = cursor.getString(cursor.getColumnIndex("email"));
        if (email != null && !"".equals(email.trim())) {
            Cursor phones = getMainActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
                    ContactsContract.CommonDataKinds.Email.DATA + " = ?",
                    new String[] { email },
                    null);

            if (phones != null) {
                // A null id from the row is caught by the blank check below, which then tries the
                // phone.
                contactId = phones.moveToFirst() ? phones.getString(0) : "";
                phones.close();
            }
        }

        if (contactId == null || "".equals(contactId.trim())) {
            String phoneNbr = cursor.getString(cursor.getColumnIndex("mobile"));
            if (phoneNbr != null && !"".equals(phoneNbr.trim())) {
                // The number is only trimmed before an exact match on Phone.NUMBER, so differently
                // formatted stored numbers do not match.
                Cursor phones = getMainActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                        ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                        new String[] { phoneNbr.trim() },
                        null);

                if (phones != null) {
                    contactId = phones.moveToFirst() ? phones.getString(0) : contactId;
                    phones.close();
                }
            }
        }

        return contactId;
    }

    /**
     * Updates one party row inside its own transaction. endTransaction in finally rolls back
     * whenever setTransactionSuccessful was not reached, and the error is then shown and rethrown.
     */
    private void updatePartyContactUid(long partyId, String contactId) {
        SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("contact_uid", contactId);
            db.update("party", values, " id = ? " , new String[]{String.valueOf(partyId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            showDialogMessage("ERROR: " + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ends each completed restore path, whether it passes through the device prompt or not.
     */
    private void finishRestore() {
        showDialogMessage(getString(R.string.done_successfully));
        getMainActivity().restartActivity();
    }

    /**
     * Reloads the default preferences from the "D" rows and returns the stored device name, or
     * null when there is none. The store is cleared only when at least one "D" row exists, so a
     * backup without them leaves current preferences untouched.
     */
    public static String loadDeviceConfiguration(MainActivity activity) {
        String deviceName = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("configuration_data", null,
                "delimiter = 'D' " , null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                editor.clear();
                while (cursor.moveToNext()) {

                    String key = cursor.getString(cursor.getColumnIndex("key_data"));
                    String value = cursor.getString(cursor.getColumnIndex("value_data"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    int skip = cursor.getInt(cursor.getColumnIndex("skip"));
                    // The device name is returned rather than written back. Because the store was
                    // cleared, this key stays absent after the restore.
                    if ("CURRENT_DEVICE_NAME".equals(key)) {
                        deviceName = value;

                    } else if (skip != 1) {

                        if (Boolean.class.getName().equals(type)) {
                            editor.putBoolean(key, Boolean.valueOf(value));

                        }  else if (Long.class.getName().equals(type)) {
                            // A malformed number throws NumberFormatException, which reaches
                            // restoreBackup's handler before commit, so none of these edits are
                            // saved.
                            editor.putLong(key, Long.valueOf(value));

                        }  else if (Integer.class.getName().equals(type)) {
                            editor.putInt(key, Integer.valueOf(value));

                        }  else if (String.class.getName().equals(type)) {
                            editor.putString(key, value);

                        } else if (HashSet.class.getName().equals(type)) {

                            editor.putStringSet(key, parseStringSet(value));

                        }
                    }
                }
            }
            cursor.close();
        }
        editor.commit();

        return deviceName;
    }

    /**
     * Parses a set's toString form back into strings. For example, "[3, 17]" loses its brackets,
     * splits into "3" and " 17", and is trimmed to {"3","17"}. Items go through Long, so "007"
     * becomes "7" and a non-numeric item throws NumberFormatException. "[]" splits into a single
     * empty item, which is skipped, giving an empty set.
     */
    private static HashSet<String> parseStringSet(String value) {
        String[] values = value.replace("[", "").replace("]", "").split(",");
        HashSet<String> stringSet = new HashSet<>();
        for (String item : values) {
            if (item != null && !"".equals(item.trim())) {
                stringSet.add(Long.valueOf(item.trim()).toString());
            }
        }
        return stringSet;
    }

    /**
     * Same scheme as loadDeviceConfiguration, for the private CONFIGURATION_VALUES store. Rows
     * with a null or empty delimiter are also treated as belonging here.
     */
    public static void loadConfiguration(MainActivity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("CONFIGURATION_VALUES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Cursor cursor = HandyApplication.getDatabase().getReadableDatabase().query("configuration_data", null,
                        " (delimiter = 'C' OR delimiter IS NULL OR delimiter = '' )" , null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                editor.clear();
                while (cursor.moveToNext()) {

                    String key = cursor.getString(cursor.getColumnIndex("key_data"));
                    String value = cursor.getString(cursor.getColumnIndex("value_data"));
                    int skip = cursor.getInt(cursor.getColumnIndex("skip"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));

                    if (skip != 1) {

                        if (Boolean.class.getName().equals(type)) {
                            editor.putBoolean(key, Boolean.valueOf(value));

                        }  else if (Long.class.getName().equals(type)) {
                            editor.putLong(key, Long.valueOf(value));

                        }  else if (Integer.class.getName().equals(type)) {
                            editor.putInt(key, Integer.valueOf(value));

                        }  else if (String.class.getName().equals(type)) {
                            editor.putString(key, value);

                        } else if (HashSet.class.getName().equals(type)) {

                            editor.putStringSet(key, parseStringSet(value));

                        }
                    }
                }
            }
            cursor.close();
        }
        editor.commit();
    }

    /**
     * Applies the dbs rows saved in "DB3" to the restored dbs table. It updates the row with the
     * same id, or inserts a new row, which gets its own id because "id" is not put in the values.
     * Null or empty input does nothing.
     */
    public static void restoreDatabases(MainActivity activity, String dbsData) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());

        try {
            if (dbsData != null && dbsData.length() > 0) {

                JSONArray array = new JSONArray(dbsData);

                SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();

                for (int i = 0; i < array.length(); i++) {

                    JSONObject dbData = array.getJSONObject(i);
                    String dbId = String.valueOf(dbData.get("id"));
                    Cursor currentDbFromSystem = HandyApplication.getDatabase().getReadableDatabase().query("dbs", null,
                            "id = '" + dbId + "'", null, null, null, null);
                    long recordId = 0;
                    if (currentDbFromSystem != null) {
                        if (currentDbFromSystem.getCount() > 0) {
                            currentDbFromSystem.moveToFirst();
                            recordId = currentDbFromSystem.getLong(currentDbFromSystem.getColumnIndex("id"));
                        }

                        currentDbFromSystem.close();
                    }

                    db.beginTransaction();
                    try {

                        ContentValues values = new ContentValues();
                        values.put("name", dbData.has("name") ? dbData.getString("name") : "noname");
                        // For id "1", only name, deletable and modified are written, so its other
                        // columns keep whatever the restored file holds.
                        if (!"1".equals(dbId)) {
                            values.put("bkp_name", dbData.has("bkp_name") ? dbData.getString("bkp_name") : "noname");
                            values.put("db_file_name", dbData.has("db_file_name") ? dbData.getString("db_file_name") : "noname");
                            // saveDatabaseList stores every column as a string. JSONObject.getInt
                            // converts numeric strings such as "1".
                            values.put("active", dbData.has("active") ? dbData.getInt("active") : 1);
                        }
                        values.put("deletable", dbData.has("deletable") ? dbData.getInt("deletable") : 1);
                        values.put("modified", System.currentTimeMillis());

                        // recordId stays 0 when the id was not found in the restored table, which
                        // selects the insert branch.
                        if (recordId > 0) { // exists
                            db.update("dbs", values, " id = ? " , new String[]{String.valueOf(recordId)});

                        } else {
                            db.insert("dbs", null, values);
                        }


                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        // A failed row is rolled back and reported, and the loop continues with
                        // the next row.
                        BaseActivity.showCustomToast(activity.getApplicationContext(), "ERROR ON UPDATE DB: " + e.getMessage(), true);
                    }
                    finally {
                        db.endTransaction();
                    }
                }
            }
        } catch (Exception e) {
            // Unparseable JSON or a failed lookup resets the selection keys. It sets "DB1" and
            // "DB5" to 1, removes "DB2", "DB3" and "DB4", and restarts the activity.
            BaseActivity.showCustomToast(activity.getApplicationContext(), "ERROR: could not read DBs: " + e.getMessage(), true);
            sharedPreferences.edit().remove("DB2").putLong("DB1", 1L).putLong("DB5", 1L).remove("DB4").remove("DB3").commit();
            activity.restartActivity();
        }
    }

    /**
     * Serialises every dbs row into a JSON array in "DB3". Each column is read as a string and
     * null columns are omitted, for example {"id":"2","name":"x","active":"1"}.
     */
    public static void saveDatabaseList(MainActivity activity) {
        StringBuilder sqlBuffer = new StringBuilder("SELECT a.* ")
                .append(" FROM ").append("dbs").append(" a ");
        try {

            JSONArray array = new JSONArray();

            Cursor c = HandyApplication.getDatabase().getReadableDatabase().rawQuery(sqlBuffer.toString(), new String[0]);

            if (c != null) {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        JSONObject dbData = new JSONObject();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            if (c.getColumnName(i) != null && c.getString(i) != null) {
                                dbData.put(c.getColumnName(i), c.getString(i));
                            }
                        }
                        array.put(dbData);
                    }
                }
                c.close();
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HandyApplication.getAppContext());
            // commit writes synchronously, so the snapshot is stored before restoreBackup
            // overwrites the database file.
            sharedPreferences.edit().putString("DB3", array.toString()).commit();

        } catch (Exception e) {
            // On failure "DB3" keeps its earlier value, and restoreBackup carries on with it.
            BaseActivity.showCustomToast(activity.getApplicationContext(), "ERROR: Could not create DBs to copy", true);
        }
    }

    @Override
    public void onClick(View view) {
        // Feedback fires for every click, and an id other than the three buttons does nothing.
        hapticOnLongClick(view);

        int id = view.getId();
        if (id == R.id.buttonBackup) {
            createBackupFile();

        } else if (id == R.id.buttonEmail) {
            sendBackupByEmail();

        } else if (id == R.id.buttonRestore) {
            restoreBackup();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested in both lifecycle callbacks so the fragment takes part in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the drawer closed, the menu is emptied and this screen shows no action items. With
        // it open, the menu is left unchanged.
        if (!getMainActivity().isDrawerOpen()) {
            menu.clear();
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public String getAppName() {
        // The screen title is the backup string resource, looked up through the hosting activity.
        return getActivity().getString(R.string.backup);
    }

}
