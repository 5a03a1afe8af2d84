/*
 * Drives a document list: reloadDocuments runs the screen's query into SummaryRow entries, with
 * optional day separators, and bindAdapter shows them through a new CatalogListAdapter, so reload
 * must come first. A tap edits a document and a long press opens the entity picker. Dragging a row
 * onto the trash bin calls markDeleted, which flags or restores the document and then reloads and
 * rebinds. The deletableOnly flag decides both which documents are listed and what a drop does.
 */
package com.beldetec.budget.browse;

import android.content.ClipData;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldetec.budget.BaseBudgetFragment;
import com.beldetec.budget.HandyApplication;
import com.beldetec.budget.R;
import com.beldetec.budget.document.DocumentListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DocumentListController {
  /**
   * Reacts only when the view is the trash bin: it swaps the bin's icon as the drag enters and
   * leaves, and on drop or drag end it restores the list. It returns true for every event, because
   * a view that returns false on ACTION_DRAG_STARTED gets no further events of that drag.
   */
  public class TrashDragListener implements View.OnDragListener {
    @Override
    public boolean onDrag(View v, DragEvent event) {
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:

          if (v.getId() == R.id.trash_bin) {
            trashBin.setImageResource(getTrashBinIcon());
          }
          break;
        case DragEvent.ACTION_DRAG_ENTERED:
          if (v.getId() == R.id.trash_bin) {
            trashBin.setImageResource(getActiveTrashIcon());
          }
          break;
        case DragEvent.ACTION_DRAG_EXITED:
          if (v.getId() == R.id.trash_bin) {
            trashBin.setImageResource(getTrashBinIcon());
          }
          break;
        case DragEvent.ACTION_DROP:

          // The local state is the list row passed to startDrag, and its view id is taken as the
          // document id.
          View viewDrop = (View) event.getLocalState();
          if (v.getId() == R.id.trash_bin) {
            markDeleted(viewDrop.getId());
            // Both the drop and the later drag end call onDragEnded, and its trashHidden check
            // lets only the first one act.
            onDragEnded((View) event.getLocalState());
          }
          break;
        case DragEvent.ACTION_DRAG_ENDED:

          if (v.getId() == R.id.trash_bin) {
            onDragEnded((View) event.getLocalState());
          }
          break;
        default:
          break;
      }

      return true;
    }

  }

  /**
   * On a move, drags the whole list row with an empty clip, hides the row in place and shows the
   * trash bin. Returning true consumes every touch event on the view.
   */
  public final class DragStartListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View view, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
          ClipData data = ClipData.newPlainText("", "");
          // The touched view sits two levels below the list row that is dragged.
          final View listRow = (View) view.getParent().getParent();
          View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(listRow);
          listRow.startDrag(data, shadowBuilder, listRow, 0);
          listRow.setVisibility(View.INVISIBLE);
          showTrashBin();
          break;
        default:
          break;
      }
      return true;
    }

  }

  private final DocumentListFragment screen;
  private final String tableName;
  /**
   * False while the bin is shown; onDragEnded sets it so the hide step runs once per drag.
   */
  boolean trashHidden = false;

  private final DragStartListener dragStartListener;
  private final TrashDragListener trashDragListener;
  private CatalogListAdapter adapter;
  /**
   * Rebuilt by each reloadDocuments and null until the first one.
   */
  private ArrayList<SummaryRow> entries;

  private final ImageView trashBin;
  private final ListView itemList;
  private boolean deletableOnly = false;
  private final SimpleDateFormat dateFormat;
  private boolean showDayDelimiters = false;

  public DocumentListController(DocumentListFragment screen, String tableName, View root) {
    this.screen = screen;
    this.tableName = tableName;

    itemList = (ListView) root.findViewById(R.id.items);
    boolean reverseScroll = screen.isAscendingListOrder();

    // In ascending order the list is stacked from the bottom, so its last rows are the ones in
    // view.
    itemList.setStackFromBottom(reverseScroll);

    dragStartListener = new DragStartListener();
    trashDragListener = new TrashDragListener();

    trashBin = (ImageView) root.findViewById(R.id.trash_bin);

    trashBin.setOnDragListener(trashDragListener);

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(screen.getMainActivity());
    String dateFormatPattern = settings.getString("DEFAULT_DATE_FORMAT", "dd/MM/yyyy");
    dateFormat = new SimpleDateFormat(dateFormatPattern);
    showDayDelimiters = settings.getBoolean("ACTION_DAY_DELIMITER", true);

    itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
        screen.hapticOnLongClick(view);
        DocumentRowHolder h = (DocumentRowHolder) view.getTag();
        if (!h.isSeparator) {
          screen.editDocument(h.rowId);
        }
      }
    });
    itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long arg3) {
        DocumentRowHolder h = (DocumentRowHolder) view.getTag();
        if (!h.isSeparator) {
          screen.showEntityPicker(h.rowId, h.titleView.getText().toString());
        }
        // Returning true consumes the long press, so the click listener does not also fire.
        return true;
      }
    });

  }

  public void reloadDocuments() {
    entries = new ArrayList<SummaryRow>();

    // In the normal view NULL must be listed too, because in SQL the test NULL != '1' is not true.
    String additonal = deletableOnly ? "a.deletable == '1' " : " (a.deletable != '1' OR a.deletable is null ) ";

    String sqlQuery = screen.buildQuery(additonal);

    String last = null;
    SQLiteDatabase db = HandyApplication.getDatabase().getReadableDatabase();
    Cursor c = db.rawQuery(sqlQuery, new String[] {});

    try {
      if (c != null && c.getCount() > 0) {
        while (c.moveToNext()) {
          long dateValue = c.getLong(c.getColumnIndex("doc_date"));
          long id = c.getLong(c.getColumnIndex("id"));
          int posted = c.getInt(c.getColumnIndex("posted"));
          // Unposted documents (posted 0) get the temporary indicator, and posted ones ask the
          // screen for their icon.
          int iconDrawable = R.drawable.doc_list_indicator_temporary;
          if (posted != 0) {
            iconDrawable = screen.getRowIcon(c);
          }

          String text = dateFormat.format(new Date(dateValue));
          // A separator marks each change between consecutive rows, so days group only as far as
          // the query orders rows by date. Example: documents 7, 9 and 12, where 7 and 9 share a
          // day text and 12's differs, give rows 7000, 7, 9, 12000, 12.
          if (showDayDelimiters && !text.equals(last)) {
            // Day separator rows get an id derived from the first document of that day.
            entries.add(new SummaryRow(id * 1000, text));
            last = text;
          }
          entries.add(new SummaryRow(id, screen.getRowTitle(c), text, screen.getRowSubtitle(c), iconDrawable));

        }
      }
    } finally {
      if (c != null) {
        c.close();
      }

    }

  }

  public void bindAdapter(boolean withAnimation) {
    // Binding is skipped while the screen is detached or not running, and each call builds a new
    // adapter from the current entries.
    if (screen != null && screen.isAttachedAndRunning()) {
      adapter = new CatalogListAdapter(screen, R.layout.document_list_item, entries, dragStartListener,
          trashDragListener);
      adapter.setAnimate(withAnimation);
      itemList.setAdapter(adapter);

    }

  }

  private void showTrashBin() {
    if (screen.isAnimationEnabled()) {
      Animation animation = AnimationUtils.loadAnimation(screen.getMainActivity(), android.R.anim.fade_in);
      trashBin.setAnimation(animation);
    }
    trashBin.setVisibility(View.VISIBLE);
    trashHidden = false;
  }

  private void onDragEnded(View listRow) {
    if (!trashHidden) {
      // Double-checked so that the bin is hidden and the row shown only once, although both
      // ACTION_DROP and ACTION_DRAG_ENDED arrive here.
      synchronized (this) {
        if (!trashHidden) {
          trashHidden = true;
          hideTrashBin();
          listRow.setVisibility(View.VISIBLE);
        }
      }
    }

  }

  private void hideTrashBin() {
    if (screen.isAnimationEnabled()) {
      Animation animation = AnimationUtils.loadAnimation(screen.getMainActivity(), android.R.anim.fade_out);
      trashBin.setAnimation(animation);
    }
    trashBin.setVisibility(View.GONE);
  }

  private int getTrashBinIcon() {
    if (deletableOnly) {
    }
    return R.drawable.trash_bin;
  }

  private int getActiveTrashIcon() {
    // In the deleted-items view the hovered bin shows trash_back, since a drop there restores.
    return deletableOnly ? R.drawable.trash_back : R.drawable.trash_bin_active;
  }

  public void toggleDeletableOnly() {

    // Only flips the flag; the list and the drop action change once reloadDocuments and
    // bindAdapter run.
    deletableOnly = !deletableOnly;

  }

  public boolean isDeletableOnly() {

    return deletableOnly;
  }

  public void markDeleted(long rowId) {

    SQLiteDatabase db = HandyApplication.getDatabase().getWritableDatabase();

    db.beginTransaction();
    boolean shouldProceed = true;

    if (!deletableOnly) {
      // Before deleting, the screen unposts the document; if that fails and it returns
      // false no update happens.
      shouldProceed = screen.unpostDocumentBeforeDelete(rowId);
    }
    if (shouldProceed) {
      StringBuilder query = new StringBuilder();
      query.append("UPDATE ").append(tableName).append(" SET ");

      query.append("deletable").append(" =?, ");
      query.append("modified").append(" =? ");

      // These five tables also have their sms_id cleared when a document is flagged or restored.
      if ("loan".equals(tableName) || "purchase".equals(tableName)
          || "cash_transaction".equals(tableName) || "cash_transfer".equals(tableName)
          || "cash_exchange".equals(tableName)) {
        query.append(", ");
        query.append("sms_id").append(" = '' ");
      }

      query.append(" WHERE ").append("id").append(" = ? ");

      SQLiteStatement statement = db.compileStatement(query.toString());

      // In the deleted-items view the drop restores the document instead of deleting it.
      statement.bindLong(1, deletableOnly ? 0 : 1);
      statement.bindLong(2, BaseBudgetFragment.currentTimeMillis());
      statement.bindLong(3, rowId);

      statement.execute();
    }
    // The transaction is marked successful whether or not the update ran.
    db.setTransactionSuccessful();
    db.endTransaction();
    // Reloading and rebinding with animation makes the moved document leave the current view.
    reloadDocuments();
    bindAdapter(true);
  }

}
