/*
 * Imports budget records from a semicolon-separated text file and offers a bundled example file to
 * view. A click on the restore button reads the chosen file line by line, splits each row and
 * picks a save method by the row's column count; each save method builds one row for its table in
 * a database transaction, resolving names to ids through findOrCreateId, and then posts the new
 * record through a document fragment of the matching kind. The download button copies the example
 * asset into app storage and hands it to a viewer. Each save method shows its own save and post
 * errors, so a bad row does not stop later rows.
 */
package com.beldetec.budget;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldetec.budget.document.DocumentListFragment2;
import com.beldetec.budget.document.DocumentType;
import com.beldetec.budget.document.ExchangeDocumentFragment;
import com.beldetec.budget.document.TransactionFragment;
import com.beldetec.budget.document.TransferFragment;
import com.beldetec.budget.widget.FileBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CsvImportFragment extends BaseBudgetFragment implements View.OnClickListener {
	
	/**
	 * Parses date-only cells, day first; parseDate uses it when the cell has no colon.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Parses cells that also carry hours and minutes; parseDate picks it whenever the cell
	 * contains a colon.
	 */
	private DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both buttons of the layout report to this fragment's onClick, which routes them by view
		// id.
		View v = inflater.inflate(R.layout.fragment_import, container, false);
		v.findViewById(R.id.buttonRestore).setOnClickListener(this);
		v.findViewById(R.id.buttonDownload).setOnClickListener(this);
		String example;
		try {
			// The same asset that openExampleCsv copies out is shown inline as sample text.
			InputStream is = getMainActivity().getAssets().open("handy_csv_example.csv");
			// The buffer is sized from available() and filled by a single read call, so the text
			// shown is whatever that one read returned.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			example = new String(buffer);
			((TextView)v.findViewById(R.id.example_txt)).setText(example);
		} catch (IOException e) {
			// Failing to read the asset aborts view creation instead of showing an empty sample.
			throw new RuntimeException(e);
		}
		return v;
	}

	/**
	 * Returns the id column of the first row whose field equals name; when nothing matches, the id
	 * comes from insertItem with the table and name. Every save method uses it, so unknown
	 * accounts, currencies, parties, categories and life events are looked up first and created
	 * second.
	 */
	private Long findOrCreateId(String name, String field, String tableName) {
		Long v = null;
		SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
		String where = field + " = ?";
		Cursor c = database.query(tableName, null, where, new String[] { name }, null, null, null);
		if(c != null) {
			if(c.getCount() > 0) {
				c.moveToFirst();
				v = c.getLong(c.getColumnIndex("id"));
			}
			c.close();
		}
		if(v == null) {
			v = HandyApplication.getDatabase().insertItem(tableName, name);
		}
		return v;
	}
	
	/**
	 * Column layout shared by the save methods: 0 account, 1 date, 2 signed amount, 3 currency
	 * code, 4 party, 5 category, 6 life event, 7 comment; optional columns are set only when the
	 * row is long enough to hold them.
	 */
	private void saveLoan(String[] data) {
		SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
		database.beginTransaction();
		long loanId = 0L;
		try {
			BigDecimal amount = parseAmountOrZero(data[2]);
			ContentValues insertValues = new ContentValues();
			insertValues.put("doc_date", parseDate(data[1]));
			insertValues.put("return_date", System.currentTimeMillis());
			insertValues.put("posted", 0);
			insertValues.put("modified", System.currentTimeMillis());
			if(data.length > 7) {
				insertValues.put("comment", data[7]);
			}
			insertValues.put("currency_id", findOrCreateId(data[3], "literal_code", "currency"));
			insertValues.put("account_id", findOrCreateId(data[0], "name", "account"));
			if(data.length > 5) {
				insertValues.put("category_id", findOrCreateId(data[5], "name", "category"));
			}
			insertValues.put("borrower_id", findOrCreateId(data[4], "name", "party"));
			// The sign picks the loan direction and only the magnitude is stored: "-100" becomes
			// I_LEND with amount 100, while "100" or an amount parsed as zero becomes I_BORROW.
			if(amount.compareTo(BigDecimal.ZERO) < 0) {
				insertValues.put("direction", DocumentType.I_LEND.getCode());
				amount = amount.negate();
			} else {
				insertValues.put("direction", DocumentType.I_BORROW.getCode());
			}
			insertValues.put("amount", formatBigDecimal(amount));
			if(data.length > 6) {
				insertValues.put("life_event_id", findOrCreateId(data[6], "name", "life_event"));
			}
			// The insert and all name lookups share one transaction, which commits only if
			// setTransactionSuccessful is reached without an exception.
			loanId = database.insert("loan", null, insertValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			showDialogMessage("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			database.endTransaction();
		}
		// Posting happens after the transaction has ended, through a list fragment given the
		// activity and the loan table name.
		DocumentListFragment2 document = new DocumentListFragment2();
		document.setContext(getMainActivity());
		document.setActivity(getMainActivity());
		document.setTableName("loan");
		try {
			document.postDocument(loanId, false);
		} catch (Exception e) {
			showDialogMessage("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	private void saveCashTransaction(String[] data) {
		SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
		database.beginTransaction();
		long docId = 0;
		try {
			BigDecimal amount = parseAmountOrZero(data[2]);
			ContentValues insertValues = new ContentValues();
			insertValues.put("doc_date", parseDate(data[1]));
			insertValues.put("posted", 0);
			insertValues.put("modified", System.currentTimeMillis());
			if(data.length > 7) {
				insertValues.put("comment", data[7]);
			}
			insertValues.put("currency_id", findOrCreateId(data[3], "literal_code", "currency"));
			insertValues.put("account_id", findOrCreateId(data[0], "name", "account"));
			if(data.length > 5) {
				insertValues.put("category_id", findOrCreateId(data[5], "name", "category"));
			}
			insertValues.put("party_id", findOrCreateId(data[4], "name", "party"));
			// A negative amount such as "-25.50" is saved as EXPENDITURE with amount 25.50; zero
			// or positive amounts are saved as INCOME.
			if(amount.compareTo(BigDecimal.ZERO) < 0) {
				insertValues.put("direction", DocumentType.EXPENDITURE.getCode());
				amount = amount.negate();
			} else {
				insertValues.put("direction", DocumentType.INCOME.getCode());
			}
			insertValues.put("amount", formatBigDecimal(amount));
			if(data.length > 6) {
				insertValues.put("life_event_id", findOrCreateId(data[6], "name", "life_event"));
			}
			docId = database.insert("cash_transaction", null, insertValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			showDialogMessage("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			database.endTransaction();
		}
		TransactionFragment document = new TransactionFragment();
		document.setContext(getMainActivity());
		document.setActivity(getMainActivity());
		document.setTableName("cash_transaction");
		try {
			document.postDocument(docId, false);
		} catch (Exception e) {
			showDialogMessage("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * Adds to the common columns the target side: 8 target account, 9 target amount, 10 target
	 * currency code; both amounts are stored without sign.
	 */
	private void saveCashExchange(String[] data) {
		SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
		database.beginTransaction();
		long exchangeId = 0;
		try {
			BigDecimal amount = parseAmountOrZero(data[2]);
			ContentValues insertValues = new ContentValues();
			insertValues.put("doc_date", parseDate(data[1]));
			insertValues.put("posted", 0);
			insertValues.put("modified", System.currentTimeMillis());
			if(data.length > 7) {
				insertValues.put("comment", data[7]);
			}
			if(data.length > 5) {
				insertValues.put("category_id", findOrCreateId(data[5], "name", "category"));
			}
			insertValues.put("currency_id", findOrCreateId(data[3], "literal_code", "currency"));
			insertValues.put("account_id", findOrCreateId(data[0], "name", "account"));
			// Only the magnitude is kept, so "-40" and "40" store the same amount.
			insertValues.put("amount", formatBigDecimal(amount.compareTo(BigDecimal.ZERO) < 0 ? amount.negate() : amount));
			BigDecimal exchangeAmount = parseAmountOrZero(data[9]);
			insertValues.put("currency_to_id", findOrCreateId(data[10], "literal_code", "currency"));
			insertValues.put("account_to_id", findOrCreateId(data[8], "name", "account"));
			insertValues.put("amount_to", formatBigDecimal(exchangeAmount.compareTo(BigDecimal.ZERO) < 0 ? exchangeAmount.negate() : exchangeAmount));
			exchangeId = database.insert("cash_exchange", null, insertValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			showDialogMessage("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			database.endTransaction();
		}
		ExchangeDocumentFragment document = new ExchangeDocumentFragment();
		document.setContext(getMainActivity());
		document.setActivity(getMainActivity());
		document.setTableName("cash_exchange");
		try {
			document.postDocument(exchangeId, false);
		} catch (Exception e) {
			showDialogMessage("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * Uses column 8 as the target account; a transfer has no target currency or target amount, so
	 * the source amount and currency describe both sides.
	 */
	private void saveCashTransfer(String[] data) {
		SQLiteDatabase database = HandyApplication.getDatabase().getWritableDatabase();
		database.beginTransaction();
		long transferId = 0;
		try {
			BigDecimal amount = parseAmountOrZero(data[2]);
			ContentValues insertValues = new ContentValues();
			insertValues.put("doc_date", parseDate(data[1]));
			insertValues.put("posted", 0);
			insertValues.put("modified", System.currentTimeMillis());
			if(data.length > 7) {
				insertValues.put("comment", data[7]);
			}
			if(data.length > 5) {
				insertValues.put("category_id", findOrCreateId(data[5], "name", "category"));
			}
			insertValues.put("currency_id", findOrCreateId(data[3], "literal_code", "currency"));
			insertValues.put("account_id", findOrCreateId(data[0], "name", "account"));
			insertValues.put("amount", formatBigDecimal(amount.compareTo(BigDecimal.ZERO) < 0 ? amount.negate() : amount));
			insertValues.put("account_to_id", findOrCreateId(data[8], "name", "account"));
			transferId = database.insert("cash_transfer", null, insertValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			showDialogMessage("SAVE ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		} finally {
			database.endTransaction();
		}
		TransferFragment document = new TransferFragment();
		document.setContext(getMainActivity());
		document.setActivity(getMainActivity());
		document.setTableName("cash_transfer");
		try {
			document.postDocument(transferId, false);
		} catch (Exception e) {
			showDialogMessage("POST ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/**
	 * Returns epoch milliseconds as a string, choosing the pattern by whether the cell contains a
	 * colon; a cell that fits neither pattern throws ParseException, which the calling save method
	 * reports.
	 */
	private String parseDate(String dateString) throws ParseException {
		long date;
		if(dateString.indexOf(':') >= 0) {
			// The parsed time is shifted by 8 milliseconds before it is stored.
			date = dateTimeFormat.parse(dateString).getTime() + 8;
		} else {
			date = dateFormat.parse(dateString).getTime() + 8;
		}
		return String.valueOf(date);
	}
	
	// The number of columns in a row decides which document it becomes
	private void importRow(String[] data) {
		// String.split drops trailing empty fields, so a row ending in empty cells counts fewer
		// columns than it was written with and may fall to a different document kind.
		if(data.length == 12) {
			saveLoan(data);
		} else if(data.length == 11) {
			saveCashExchange(data);
		} else if(data.length == 9) {
			saveCashTransfer(data);
		} else {
			saveCashTransaction(data);
		}
	}
	
	/**
	 * Runs only when the file box validates, and reports the outcome in a dialog.
	 */
	private void importCsvFile() {
		FileBox file = (FileBox)getView().findViewById(R.id.file_dump);
		if(file.validate()) {
			String path = file.getTextValue();
			BufferedReader br = null;
			try{
			   br = new BufferedReader(new FileReader(path));
			   // skip the header line
			   br.readLine();
			   String row;
			   while ((row = br.readLine()) != null) {
			      // Rows are split on semicolons with no quote handling, so a semicolon inside a
			      // comment shifts the later columns.
			      importRow(row.split(";"));
			   }
			   // Shown after the loop whenever reading finishes, even if some rows showed save or
			   // post errors along the way.
			   showDialogMessage(getString(R.string.done_successfully));
			}
			catch(FileNotFoundException e){
				showDialogMessage("ERROR 1: " + e.getMessage());
			}
			catch(IOException e){
				showDialogMessage("ERROR 2: " + e.getMessage());
			}
			catch(Exception e){
				showDialogMessage("ERROR 3: " + e.getMessage());
			}
			finally {
				// The reader is closed on every path, including after the error dialogs.
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void openExampleCsv() {
		// Without the write storage permission, only a message is shown and nothing is copied.
		if(! hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
			showDialogMessage(getString(R.string.write_storage_permission_required));
			return;
		}
		File file = new File(getMainActivity().getFilesDir(), "handy_csv_example.csv");
		try {
			InputStream is = getMainActivity().getAssets().open("handy_csv_example.csv");
			// World-readable files are refused from Android 7 on, so a private file is written there.
			int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE;
			OutputStream out = getMainActivity().openFileOutput(file.getName(), mode);
			// A failed copy is only printed, and the viewer intent below is still sent for the
			// same file.
			copyStream(is, out);
			is.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file is shared through a content URI from the FileProvider authority, and the read
		// grant flag lets the receiving app open it as plain text.
		intent.setDataAndType(FileProvider.getUriForFile(getMainActivity(), "com.beldetec.budget.files", file), "text/plain");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller owns both.
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];  
	    int read;  
	    while((read = in.read(buffer)) != -1){  
	      out.write(buffer, 0, read);  
	    }  
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.buttonRestore) {
			importCsvFile();
		} else if(v.getId() == R.id.buttonDownload) {
			openExampleCsv();
		}
	}

}
