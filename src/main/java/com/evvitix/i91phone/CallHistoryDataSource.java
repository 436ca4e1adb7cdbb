/*
 * Stores and reads call history rows in a SQLite table through CallHistoryHelper, turning each row
 * into a CallHistoryEntry. open() must run before createEntry, deleteEntry or getAllEntries,
 * because they all use the database handle it sets; close() releases it through the helper. Each
 * query asks for allColumns, and cursorToEntry reads them back by position, so the two must stay
 * in the same order.
 */
package com.evvitix.i91phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryDataSource {
    private static final String TAG = ".CallHistoryDataSource";

    // Database fields
    private SQLiteDatabase database;
    private CallHistoryHelper dbHelper;
    /**
     * Order matters: cursorToEntry reads index 0 as the id, 1 as the type and so on up to 5 as the
     * duration, so reordering or inserting a column here means changing those indexes too.
     */
    private String[] allColumns = { CallHistoryHelper.COLUMN_ID,
            CallHistoryHelper.COLUMN_TYPE,
            CallHistoryHelper.COLUMN_NUMBER,
            CallHistoryHelper.COLUMN_NAME,
            CallHistoryHelper.COLUMN_TIMESTAMP,
            CallHistoryHelper.COLUMN_DURATION
    };

    public CallHistoryDataSource(Context context) {
        dbHelper = new CallHistoryHelper(context);
    }

    /**
     * Until this runs, database is null and every read or write method fails with a
     * NullPointerException.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public CallHistoryEntry createEntry(String type, String number, String name, long timestamp, long duration) {

        Log.v(TAG, "saving call history record");

        ContentValues values = new ContentValues();
        values.put(CallHistoryHelper.COLUMN_TYPE, type);
        values.put(CallHistoryHelper.COLUMN_NUMBER, number);
        values.put(CallHistoryHelper.COLUMN_NAME, name);
        values.put(CallHistoryHelper.COLUMN_TIMESTAMP, timestamp);
        values.put(CallHistoryHelper.COLUMN_DURATION, duration);

        // insert returns the new row's generated _id; the query below reads that row back, so the
        // returned entry carries the id the database assigned rather than only the values passed
        // in.
        long insertId = database.insert(CallHistoryHelper.TABLE_CALL_HISTORY, null, values);

        Cursor cursor = database.query(CallHistoryHelper.TABLE_CALL_HISTORY, allColumns, CallHistoryHelper.COLUMN_ID + " = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        CallHistoryEntry newEntry = cursorToEntry(cursor);
        cursor.close();

        return newEntry;
    }

    /**
     * Only the entry's id is used to find the row; its other fields are ignored.
     */
    public void deleteEntry(CallHistoryEntry entry) {
        long id = entry.getId();
        database.delete(CallHistoryHelper.TABLE_CALL_HISTORY, CallHistoryHelper.COLUMN_ID + " = " + id, null);
    }

    public List<CallHistoryEntry> getAllEntries() {
        List<CallHistoryEntry> entries = new ArrayList<CallHistoryEntry>();

        // Sorting on timestamp descending puts the most recent call first in the returned list.
        Cursor cursor = database.query(CallHistoryHelper.TABLE_CALL_HISTORY, allColumns, null, null, null, null, CallHistoryHelper.COLUMN_TIMESTAMP + " DESC");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CallHistoryEntry entry = cursorToEntry(cursor);
            entries.add(entry);
            cursor.moveToNext();
        }

        // make sure to close the cursor
        cursor.close();
        return entries;
    }

    /**
     * Columns are read by position, not by name, which works only because every query here selects
     * allColumns in its declared order.
     */
    private CallHistoryEntry cursorToEntry(Cursor cursor) {
        CallHistoryEntry entry = new CallHistoryEntry();
        entry.setId(cursor.getLong(0));
        entry.setType(cursor.getString(1));
        entry.setNumber(cursor.getString(2));
        entry.setName(cursor.getString(3));
        entry.setTimestamp(cursor.getLong(4));
        entry.setDuration(cursor.getLong(5));

        return entry;
    }
}
