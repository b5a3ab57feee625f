/*
 * Walks an Android Cursor row by row as a LogicIterator, exposing each row as read-only LogicData
 * keyed by column name.
 */
package com.landicorp.android.finance.transaction.xmlparser.logic;

import android.database.Cursor;

class SqlIterator implements LogicIterator {

	Cursor cursor;
	
	public SqlIterator(Cursor cursor) {
		this.cursor = cursor;
	}
	
	@Override
	public LogicData next() {
		// The returned data reads the shared cursor when asked, so it shows whatever row the
		// cursor is on at that moment; unknown columns give null.
		return cursor.moveToNext() ? new LogicData() {
				@Override
				public String getValue(String key) {
					int colIndex = cursor.getColumnIndex(key);
					return colIndex == -1 ? null : cursor.getString(colIndex);
				}

				@Override
				public void setValue(String key, String value) {
				}
			}
			: null;
	}
	
	@Override
	public boolean moveTo(int position) {
		return cursor.moveToPosition(position);
	}

	@Override
	public boolean hasNext() {
		return cursor.getCount() != 0 && !cursor.isLast();
	}
}
