/*
 * Presents one string as a Cursor with exactly one row and one column, so code that reads query
 * results can take the value through the standard Cursor calls. Position runs from -1 (before the
 * row) to 0 (on it), and moveToNext can also reach 1 to mark the end. Typed getters other than
 * getString and getBlob return zero or null, and observer, extras and notification calls do
 * nothing.
 */
package com.peldatix.devid;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class DeviceIDCursor implements Cursor {
	public static final String COLUMN_NAME = "devid";
	private String devidString;
	private boolean closed;
	/**
	 * Row position. The move methods keep it between -1 and 0, except moveToNext, which can leave
	 * it at 1 so that isAfterLast reports true.
	 */
	private int pos;
	
	public String getDeviceID() {
		return devidString;
	}
	
	public DeviceIDCursor(String devid) {
		devidString = devid;
		pos = -1;
		closed = false;
	}
	
	@Override
	public void close() {
		closed = true;

	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buf) {
		
	}

	@Override
	@Deprecated
	public void deactivate() {
		
	}

	@Override
	public byte[] getBlob(int index) {
		// A null or empty id yields null; any other id is turned into bytes with the platform
		// default charset.
		if (TextUtils.isEmpty(devidString)) {
			return null;
		} else {
			return devidString.getBytes();
		}
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// A null columnName throws NullPointerException, because equals is called on the argument.
		if (columnName.equals(COLUMN_NAME)) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		if (columnName.equals(COLUMN_NAME)) {
			return 0;
		} else {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (columnIndex == 0) {
			return COLUMN_NAME;
		} else {
			return null;
		}
	}

	@Override
	public String[] getColumnNames() {
		return new String[] { COLUMN_NAME };
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public double getDouble(int columnIndex) {
		return 0.0;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public float getFloat(int columnIndex) {
		return 0;
	}

	@Override
	public int getInt(int columnIndex) {
		return 0;
	}

	@Override
	public long getLong(int columnIndex) {
		return 0;
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public short getShort(int columnIndex) {
		return 0;
	}

	@Override
	public String getString(int columnIndex) {
		// Returns the id for every column index and at every position, even before the row.
		return devidString;
	}

	@Override
	public int getType(int columnIndex) {
		return Cursor.FIELD_TYPE_STRING;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return true;
	}

	@Override
	public boolean isAfterLast() {
		return pos > 0;
	}

	@Override
	public boolean isBeforeFirst() {
		return pos < 0;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public boolean isFirst() {
		return pos == 0;
	}

	@Override
	public boolean isLast() {
		return pos == 0;
	}

	@Override
	public boolean isNull(int columnIndex) {
		return columnIndex != 0;
	}

	@Override
	public boolean move(int offset) {
		// Example: from -1, move(2) reaches 1, is clamped to 0 and returns false; from 0, move(-1)
		// reaches -1 and returns true.
		pos = pos + offset;
		boolean retval = true;
		if (pos < -1) {
			retval = false;
			pos = -1;
		} else if (pos > 0) {
			retval = false;
			pos = 0;
		}
		return retval;
	}

	@Override
	public boolean moveToFirst() {
		pos = 0;
		return true;
	}

	@Override
	public boolean moveToLast() {
		pos = 0;
		return true;
	}

	@Override
	public boolean moveToNext() {
		// Nothing is clamped here. From -1 this lands on 0 and returns true; from 0 it goes to 1
		// and returns false, so a moveToNext loop reads the row once.
		pos++;
		return pos == 0;
	}

	@Override
	public boolean moveToPosition(int position) {
		if (position < -1) {
			pos = -1;
		} else if (position > 0) {
			pos = 0;
		} else {
			pos = position;
		}
		// The result tells whether the requested position was 0, not where pos ended up:
		// moveToPosition(5) sets pos to 0 yet returns false.
		return position == 0;
	}

	@Override
	public boolean moveToPrevious() {
		boolean retval = true;
		// From 1 this returns to the row with true. From -1 it drops to -2, so false is returned
		// and pos is reset to -1.
		pos--;
		if (pos < -1) {
			retval = false;
		}
		if (pos < -1) {
			pos = -1;
		} else if (pos > 0) {
			pos = 0;
		}
		return retval;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		
	}

	@Override
	@Deprecated
	public boolean requery() {
		return false;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	@Override
	public void setExtras(Bundle extras) {
		
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {
		
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}
}
