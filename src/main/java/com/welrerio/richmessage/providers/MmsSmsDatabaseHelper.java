/*
 * Keeps one SQLite database file that holds instant-message, thread, message-summary, SIM SMS and
 * spam tables, and builds or rebuilds its schema. Triggers on message_summary derive each threads
 * row's date, snippet, counts and attachment flag from that thread's summary rows, so writers only
 * need to touch message_summary. Callers share one helper through getInstance. Creation and the
 * full-rebuild paths go through initDB, which runs a sync step once the tables exist.
 */
package com.welrerio.richmessage.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welrerio.richmessage.ui.MessageUtils;

public class MmsSmsDatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "MmsSmsDatabaseHelper";

	private static final String DATABASE_NAME = "mmssms.db";
	/**
	 * Raising or lowering this number makes the framework call onUpgrade or onDowngrade with the
	 * stored version; onUpgrade decides which old versions keep their data.
	 */
	private static final int DATABASE_VERSION = 6;
	private static MmsSmsDatabaseHelper mInstance = null;

	private final Context mContext;

	private MmsSmsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Only the first caller's context is kept, and later calls return the same helper whatever
	 * context they pass. Synchronization stops two threads from both seeing null and building two
	 * helpers over the same file.
	 */
	public synchronized static MmsSmsDatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new MmsSmsDatabaseHelper(context);
		}

		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		initDB(db);
	}

	// creates all tables, used by onCreate and onUpgrade
	private void initDB(SQLiteDatabase db) {
		// threads is created before message_summary, whose triggers write into threads.
		createIMTables(db);
		createMainThreadTables(db);
		
		createMessageSummaryTable(db);
		createSimSmsTable(db);
		createSpamTable(db);
		
		// Runs last so that the sync step finds every table in place, both on first creation and
		// on each full rebuild.
		MessageUtils.syncDbByDatamonitor(mContext);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade discards everything in the dropped tables and recreates the current schema.
		dropAll(db);
		onCreate(db);
	}

	private void createMessageSummaryTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message_summary ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "mid TEXT DEFAULT NULL,"
			+ "type INTEGER DEFAULT 0,"
			+ "date INTEGER DEFAULT 0,"
			+ "date_sent INTEGER DEFAULT 0,"
			+ "grp_date INTEGER DEFAULT 0,"
			+ "thread_id INTEGER DEFAULT 0,"
			+ "seen INTEGER DEFAULT 0,"
			+ "read INTEGER DEFAULT 0,"
			+ "sr_stat INTEGER DEFAULT 0,"
			+ "dr_stat INTEGER DEFAULT 0,"
			+ "rr_stat INTEGER DEFAULT 0,"
			+ "subject TEXT DEFAULT NULL,"
			+ "text_body TEXT DEFAULT NULL,"
			+ "address TEXT DEFAULT NULL,"
			+ "has_att INTEGER DEFAULT 0,"		//has attachment or not, 0 or 1
			+ "complex INTEGER DEFAULT 0,"
			+ "category INTEGER DEFAULT 0,"
			+ "msg_box INTEGER DEFAULT 0,"
			+ "file_uri TEXT DEFAULT NULL,"
			+ "grp_from TEXT DEFAULT NULL,"
			+ "mimetype TEXT DEFAULT NULL"
			+ ");");
		// Supports lookups that order summaries by date, as every trigger below does.
		db.execSQL("CREATE INDEX message_summary_date_index ON message_summary (date);");
		
    	// After each insert, recomputes the thread from all of its summary rows. date and snippet
    	// come from the newest row, with snippet being subject, else text_body, else an empty
    	// string. message_count skips rows with msg_box 3, read counts rows with read = 0, and
    	// has_attachment is 1 if any row has has_att = 1. Example: three rows, one in msg_box 3
    	// and two unread, give message_count 2 and read 2.
    	db.execSQL("CREATE TRIGGER summary_update_thread_on_insert "
    			 + "AFTER INSERT ON message_summary"
    			 + " BEGIN "
    			 + "UPDATE threads SET date = (SELECT date FROM message_summary WHERE thread_id = new.thread_id ORDER BY date DESC LIMIT 1), "
                 + "snippet = (SELECT coalesce(subject, text_body, '') FROM message_summary WHERE thread_id = new.thread_id ORDER BY date DESC LIMIT 1 ), "
                 + "snippet_cs = 0 "
                 + " WHERE threads._id = new.thread_id; "
                 + "UPDATE threads SET message_count = (SELECT COUNT(message_summary._id) FROM message_summary WHERE thread_id = new.thread_id AND message_summary.msg_box != 3) WHERE threads._id = new.thread_id; "
                 + "UPDATE threads SET read = (SELECT COUNT(*) FROM message_summary WHERE read = 0 AND thread_id = threads._id) WHERE threads._id = new.thread_id; "
                 + "UPDATE threads SET has_attachment =  CASE (SELECT COUNT(*) FROM message_summary WHERE has_att = 1 AND thread_id = threads._id) WHEN 0 THEN 0 ELSE 1 END WHERE threads._id = new.thread_id; "
    			 + "END;");
    	
    	// Fires only when date, subject, text_body or msg_box change. It recomputes date, snippet,
    	// message_count and read but leaves has_attachment alone, so a change to has_att by itself
    	// never reaches threads.
    	db.execSQL("CREATE TRIGGER summary_update_thread_date_subject_on_update "
	             + "AFTER "
	             + " UPDATE OF date, subject, text_body, msg_box "
	             + " ON message_summary"
	             + " BEGIN "
	             + " UPDATE threads SET date = (SELECT date FROM message_summary WHERE thread_id = new.thread_id ORDER BY date DESC LIMIT 1), "
	             + "snippet = (SELECT coalesce(subject, text_body, '') FROM message_summary WHERE thread_id = new.thread_id ORDER BY date DESC LIMIT 1 ), "
	             + "     snippet_cs = 0 "
	             + " WHERE threads._id = new.thread_id;    "
	             + "UPDATE threads SET message_count = (SELECT COUNT(message_summary._id) FROM message_summary WHERE thread_id = new.thread_id AND message_summary.msg_box != 3) WHERE threads._id = new.thread_id; "
	             + "UPDATE threads SET read = (SELECT COUNT(*) FROM message_summary WHERE read = 0 AND thread_id = threads._id) WHERE threads._id = new.thread_id; "
	             + "END;");

		// A change to read alone refreshes only the thread's unread count.
		db.execSQL("CREATE TRIGGER summary_update_thread_read_on_update "
				 + "AFTER " 
				 + " UPDATE OF read "
				 + " ON message_summary"
				 + " BEGIN "
				 + "  UPDATE threads SET read = (SELECT COUNT(*) FROM message_summary WHERE read = 0 AND thread_id = threads._id) WHERE threads._id = new.thread_id; "
				 + "END;");
		
    	// After a delete, recomputes the thread from the remaining rows and then removes the
    	// threads row once none are left. That last check counts every row, including msg_box 3
    	// ones, so a thread left with only such rows keeps its threads row with message_count 0.
    	db.execSQL("CREATE TRIGGER summary_update_thread_on_delete " 
   			     + "AFTER DELETE ON message_summary"
   			     + " BEGIN "
   			     + "  UPDATE threads SET date = (SELECT date FROM message_summary WHERE thread_id = old.thread_id ORDER BY date DESC LIMIT 1) "
   			     + " WHERE threads._id = old.thread_id;   "                 
   			     + " UPDATE threads SET message_count = (SELECT COUNT(message_summary._id) FROM message_summary WHERE thread_id = old.thread_id AND message_summary.msg_box != 3) WHERE threads._id = old.thread_id;  "
   			     + " UPDATE threads SET snippet = (SELECT coalesce(subject, text_body, '') from message_summary WHERE thread_id = old.thread_id ORDER BY date DESC LIMIT 1)  "
   			     + " WHERE threads._id = old.thread_id;"
				 + " UPDATE threads SET read = (SELECT COUNT(*) FROM message_summary WHERE read = 0 AND thread_id = threads._id) WHERE threads._id = old.thread_id;"
				 + " DELETE FROM threads WHERE threads._id = old.thread_id AND (SELECT COUNT(message_summary._id) FROM message_summary WHERE thread_id = old.thread_id) = 0; END;");
	}

	/**
	 * IF NOT EXISTS lets this run over an existing simsms table, and dropAll never drops simsms,
	 * so its rows survive full rebuilds.
	 */
	private synchronized void createSimSmsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
    			+ "simsms" + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "simsms_id INTEGER DEFAULT -1,"
                + "address   TEXT,"
                + "person    INTEGER,"
                + "date      INTEGER DEFAULT 0,"
                + "date_sent INTEGER DEFAULT 0,"
                + "read      INTEGER DEFAULT 0,"
                + "status    INTEGER DEFAULT -1,"
                + "type      INTEGER,"
                + "reply_path_present INTEGER,"
                + "subject   TEXT,"	
                + "body      TEXT,"
                + "service_center TEXT,"
                + "pdu       TEXT"
                + ");");
	}
	
	private void createIMTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE im ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "thread_id INTEGER,"
				+ "address TEXT,"	
				+ "person INTEGER,"
				+ "date INTEGER,"
				+ "date_sent INTEGER DEFAULT 0,"
				+ "protocol INTEGER,"
				+ "read INTEGER DEFAULT 0,"
				+ "status INTEGER DEFAULT -1,"
				+ "type INTEGER,"
				+ "reply_path_present INTEGER,"
				+ "subject TEXT,"
				+ "body TEXT,"
				+ "service_center TEXT,"
				+ "locked INTEGER DEFAULT 0,"
				+ "error_code INTEGER DEFAULT 0,"
				+ "seen INTEGER DEFAULT 0,"
				+ "file_uri TEXT,"
				+ "mimetype TEXT,"
				+ "grp_from TEXT,"
				+ "sr_stat INTEGER"
				+ ");");
	}
	
	private void createMainThreadTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE threads ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "tid INTEGER DEFAULT 0,"
				+ "date INTEGER DEFAULT 0," 		/* updated from message_summary.date */ 
				+ "message_count INTEGER DEFAULT 0,"
				+ "recipient_ids TEXT,"
				+ "snippet TEXT,"					// message_summary.subject or text_body
				+ "snippet_cs INTEGER DEFAULT 0,"
				+ "read INTEGER DEFAULT 0,"			/* count of unread messages in message_summary */
				+ "type INTEGER DEFAULT 0,"
				+ "error INTEGER DEFAULT 0,"
				+ "has_attachment INTEGER DEFAULT 0"
				+ ");");

		db.execSQL("CREATE TABLE canonical_addresses ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "address TEXT"
				+ ");");
	}
	
	/**
	 * Requires that spam not exist yet, because plain CREATE TABLE makes execSQL throw otherwise.
	 */
	private synchronized void createSpamTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE spam ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "thread_id INTEGER DEFAULT 0,"
				+ "address TEXT,"	
				+ "person INTEGER,"
				+ "date INTEGER,"
				+ "date_sent INTEGER DEFAULT 0,"
				+ "protocol INTEGER,"
				+ "read INTEGER DEFAULT 0,"
				+ "status INTEGER DEFAULT -1,"
				+ "type INTEGER,"
				+ "reply_path_present INTEGER,"
				+ "subject TEXT,"
				+ "body TEXT,"
				+ "service_center TEXT,"
				+ "locked INTEGER DEFAULT 0,"
				+ "error_code INTEGER DEFAULT 0,"
				+ "seen INTEGER DEFAULT 0"
				+ ");");
	}

	/**
	 * Drops every table that initDB creates except simsms. In SQLite, dropping message_summary
	 * also removes its index and triggers, so the IF EXISTS forms below still run without error
	 * afterwards.
	 */
	private void dropAll(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + "im");
		db.execSQL("DROP TABLE IF EXISTS " + "threads");
		db.execSQL("DROP TABLE IF EXISTS " + "canonical_addresses");
		db.execSQL("DROP TABLE IF EXISTS " + "message_summary");
		db.execSQL("DROP TABLE IF EXISTS " + "spam");
		
		db.execSQL("DROP INDEX IF EXISTS message_summary_date_index");
		db.execSQL("DROP TRIGGER IF EXISTS summary_update_thread_on_insert");
		db.execSQL("DROP TRIGGER IF EXISTS summary_update_thread_date_subject_on_update");
		db.execSQL("DROP TRIGGER IF EXISTS summary_update_thread_read_on_update");
		db.execSQL("DROP TRIGGER IF EXISTS summary_update_thread_on_delete");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "oldVersion:" + oldVersion);
		Log.d(TAG, "newVersion:" + newVersion);
		// Old versions 1 to 4, and any version not listed, are rebuilt and lose everything except
		// simsms. Version 5 keeps its data and only gains the spam table; for example, upgrading
		// from 5 to 6 runs createSpamTable alone.
		switch (oldVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
			dropAll(db);
			initDB(db);
			break;
		case 5:
			createSpamTable(db);
			break;
		default:
			Log.e(TAG, "Destroying all old data.");
			dropAll(db);
			initDB(db);
		}
		
	}
}
