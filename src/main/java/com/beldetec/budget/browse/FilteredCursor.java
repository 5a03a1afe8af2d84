/*
 * Wraps a cursor and shows only the rows whose text column holds the filter's letters and digits
 * in order. It maps each filtered position to an underlying row through the positions array, which
 * is built once in the constructor. Every move method goes through moveToPosition, which checks
 * the filtered range before moving the wrapped cursor.
 */
package com.beldetec.budget.browse;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilteredCursor extends CursorWrapper {

  private final String filterPattern;
  private int count = 0;
  private final int[] positions;
  private int position = 0;
  private final int textColumn;

  public FilteredCursor(Cursor cursor, String filter, int textColumn) {
    super(cursor);

    // Matches rows containing the filter's letters and digits in the same order.
    String[] pieces = filter.toUpperCase().split("");
    // Example: filter "ab 1" becomes the pattern .*A.*B.*1.*, which matches "XAYB21" but not
    // "BA1".
    StringBuilder builder = new StringBuilder();
    builder.append(".*");
    for (String piece : pieces) {
      // Only letters and digits are kept, so no regex metacharacter reaches the pattern, and a
      // filter made only of punctuation yields .* and lists every row.
      if (!" ".equals(piece) && !"".equals(piece) && Character.isLetterOrDigit(piece.charAt(0))) {
        builder.append(piece).append(".*");
      }
    }

    filterPattern = builder.toString();

    this.textColumn = textColumn;
    if (!"".equals(filterPattern)) {
      Pattern pattern = Pattern.compile(filterPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

      this.count = super.getCount();
      this.positions = new int[this.count];
      for (int i = 0; i < count; i++) {
        super.moveToPosition(i);
        String textValue = this.getString(this.textColumn).toUpperCase();

        Matcher matcher = pattern.matcher(textValue);
        if (matcher.find()) {
          positions[position++] = i;
        }

      }
      // count becomes the number of matches, while the array keeps its full size with unused slots
      // at the end.
      this.count = position;
      // -1 means before the first row, so the first moveToNext lands on filtered row 0.
      this.position = -1;
      super.moveToFirst();
    } else {
      this.count = super.getCount();
      this.positions = new int[this.count];
      for (int i = 0; i < count; i++) {
        positions[i] = i;
      }
      this.position = -1;

    }

  }

  @Override
  public boolean move(int offset) {

    return moveToPosition(position + offset);
  }

  @Override
  public boolean moveToNext() {
    return moveToPosition(position + 1);
  }

  @Override
  public boolean moveToPrevious() {

    return moveToPosition(position - 1);
  }

  @Override
  public boolean moveToFirst() {

    return moveToPosition(0);
  }

  @Override
  public boolean moveToLast() {

    return moveToPosition(count - 1);
  }

  @Override
  public boolean moveToPosition(int position) {
    // A position out of range returns false and leaves both this position and the wrapped cursor
    // as they were.
    if (position < count && position >= 0) {
      this.position = position;
      return super.moveToPosition(this.positions[position]);
    }
    return false;

  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public int getPosition() {
    return position;
  }
}
