/*
 * Opens the SQLite database servicenumbers.db at version 1. On first open it creates the
 * servicenumber table with an autoincrement _id and columns for name, number, type and frequency.
 * The public KEY_ and DATABASE_ constants give other code the table and column names. onUpgrade is
 * empty, so raising the version leaves an existing table as it is.
 */
package com.welrerio.richmessage.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrerio.richmessage.sn.LogConfig;

public class SpecialNumberDatabaseHelper extends SQLiteOpenHelper {

    public static final String KEY_ID = "_id";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FREQUENCY = "frequency";
    public static final String DATABASE_NAME = "servicenumbers.db";
    public static final String DATABASE_TABLE = "servicenumber";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, and
     * onUpgrade does nothing.
     */
    private static final int DATABAE_VERSION = 1;
    private static final String DATABASE_CREATE = "create table servicenumber (_id integer primary key autoincrement, name text,"
            + "number text,type integer,frequency integer);";
    private static String TAG = "ServiceNumberServer";

    SpecialNumberDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABAE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log("DatabaseHelper: oncreate");
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes debug logs only when LogConfig.DEBUG is set.
     */
    private static void log(String msg) {
        if (LogConfig.DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
