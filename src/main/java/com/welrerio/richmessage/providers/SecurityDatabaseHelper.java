package com.welrerio.richmessage.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens security.db, whose security_summary table holds the SMS and IM messages moved into the
 * security box.
 */
public class SecurityDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "security.db";
    private static final int DATABASE_VERSION = 1;

    public SecurityDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SecurityBoxProvider.TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "thread_id INTEGER,"
                + "address TEXT,"
                + "date INTEGER,"
                + "date_sent INTEGER DEFAULT 0,"
                + "read INTEGER DEFAULT 0,"
                + "reply_path_present INTEGER DEFAULT 0,"
                + "type INTEGER,"
                + "body TEXT,"
                + "subject TEXT,"
                + "status INTEGER DEFAULT -1,"
                + "service_center TEXT,"
                + "file_uri TEXT,"
                + "mimetype TEXT,"
                + "sr_stat INTEGER,"
                + "is_im INTEGER DEFAULT 0"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
