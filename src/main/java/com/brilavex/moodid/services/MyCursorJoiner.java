package com.brilavex.moodid.services;

import android.database.Cursor;

/**
 * Walks two cursors that are both sorted ascending on their join columns and tells, row by row,
 * whether the current key is only in the left cursor, only in the right one, or in both. The
 * keys are compared as numbers, so 9 comes before 10. After next() the cursor(s) named by the
 * result sit on that row; a cursor that has run out stays after its last row.
 */
public class MyCursorJoiner {

	public enum Result {
		RIGHT,
		LEFT,
		BOTH
	}

	private Cursor mCursorLeft;
	private Cursor mCursorRight;
	private int[] mColumnsLeft;
	private int[] mColumnsRight;
	private Result mCompareResult;

	public MyCursorJoiner(Cursor cursorLeft, String[] columnNamesLeft, Cursor cursorRight, String[] columnNamesRight) {
		mCursorLeft = cursorLeft;
		mCursorRight = cursorRight;
		mColumnsLeft = columnIndexes(cursorLeft, columnNamesLeft);
		mColumnsRight = columnIndexes(cursorRight, columnNamesRight);
		// An empty cursor is after its last row at once, and hasNext() counts on that.
		mCursorLeft.moveToFirst();
		mCursorRight.moveToFirst();
	}

	private static int[] columnIndexes(Cursor cursor, String[] columnNames) {
		int[] columns = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columns[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
		}
		return columns;
	}

	public boolean hasNext() {
		// Before the first next(), rows remain if either cursor has any.
		if (mCompareResult == null) {
			return !mCursorLeft.isAfterLast() || !mCursorRight.isAfterLast();
		}
		switch (mCompareResult) {
			case BOTH:
				// After BOTH, both cursors move on, so a row remains unless each cursor is on its
				// last row.
				return !mCursorLeft.isLast() || !mCursorRight.isLast();
			case LEFT:
				// After LEFT, only the left cursor moves; the right cursor's current row is still
				// unreported unless it is already past the end.
				return !mCursorLeft.isLast() || !mCursorRight.isAfterLast();
			default:
				return !mCursorLeft.isAfterLast() || !mCursorRight.isLast();
		}
	}

	public Result next() {
		if (!hasNext()) {
			throw new IllegalStateException("next() called with no rows left");
		}
		// step past the row(s) the previous result was about
		if (mCompareResult == Result.LEFT || mCompareResult == Result.BOTH) {
			mCursorLeft.moveToNext();
		}
		if (mCompareResult == Result.RIGHT || mCompareResult == Result.BOTH) {
			mCursorRight.moveToNext();
		}

		// Once one cursor has run out, every remaining row belongs to the other.
		if (mCursorLeft.isAfterLast()) {
			mCompareResult = Result.RIGHT;
		} else if (mCursorRight.isAfterLast()) {
			mCompareResult = Result.LEFT;
		} else {
			int compare = 0;
			// Columns are compared in order, and the first unequal one decides. For example, left
			// (3, 7) against right (3, 9) gives LEFT.
			for (int i = 0; i < mColumnsLeft.length && compare == 0; i++) {
				compare = Long.compare(mCursorLeft.getLong(mColumnsLeft[i]), mCursorRight.getLong(mColumnsRight[i]));
			}
			mCompareResult = (compare < 0) ? Result.LEFT : ((compare > 0) ? Result.RIGHT : Result.BOTH);
		}
		return mCompareResult;
	}
}
