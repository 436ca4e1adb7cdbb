/*
 * Defines the call history table's name, its column names and its creation SQL, and lets Android's
 * SQLiteOpenHelper create or upgrade the database file. onCreate runs when the file is first
 * opened, and onUpgrade runs when the stored version is lower than DATABASE_VERSION.
 */
package com.evvitix.i91phone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallHistoryHelper extends SQLiteOpenHelper {

    public static final String TABLE_CALL_HISTORY = "callhistory";
    /**
     * The _id name is the column name Android's list adapters and cursors conventionally expect as
     * the row id.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_DURATION = "duration";

    private static final String DATABASE_NAME = "callhistory.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have an
     * older database file.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CALL_HISTORY + "(" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_TYPE
            + " text not null, " + COLUMN_NUMBER
            + " text not null, " + COLUMN_NAME
            + " text, " + COLUMN_TIMESTAMP
            + " integer, " + COLUMN_DURATION
            + " integer " + ");";

    /**
     * Allows a different file name, cursor factory or version from the defaults used by the
     * one-argument constructor.
     */
    public CallHistoryHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public CallHistoryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // Upgrading drops the table and recreates it empty, so every stored call record is lost on
        // a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CALL_HISTORY);
        onCreate(db);
    }
} // End extends SQLiteOpenHelper
