package com.welrerio.qsc.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A content provider over one SQLite database whose writes each run in a transaction (a bulk
 * insert and a batch in one), and that tells its observers once a write transaction has ended.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	private SQLiteOpenHelper mOpenHelper;

	private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();

	/** Inside applyBatch the batch notifies once at its end instead. */
	private void notifyChangeOutsideBatch() {
		if (!Boolean.TRUE.equals(mApplyingBatch.get())) {
			notifyChange();
		}
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	public SQLiteOpenHelper getDatabaseHelper() {
		return mOpenHelper;
	}

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
			String[] selectionArgs);

	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

	/** Called after each write transaction that ended well. */
	protected abstract void notifyChange();

	protected void onBeginTransaction() {
	}

	protected void beforeTransactionCommit() {
	}

	private SQLiteDatabase begin() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		onBeginTransaction();
		return db;
	}

	private void commit(SQLiteDatabase db) {
		beforeTransactionCommit();
		db.setTransactionSuccessful();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = begin();
		Uri result;
		try {
			result = insertInTransaction(uri, values);
			commit(db);
		} finally {
			db.endTransaction();
		}
		notifyChangeOutsideBatch();
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = begin();
		try {
			for (ContentValues v : values) {
				insertInTransaction(uri, v);
			}
			commit(db);
		} finally {
			db.endTransaction();
		}
		notifyChange();
		return values.length;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = begin();
		int count;
		try {
			count = updateInTransaction(uri, values, selection, selectionArgs);
			commit(db);
		} finally {
			db.endTransaction();
		}
		notifyChangeOutsideBatch();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = begin();
		int count;
		try {
			count = deleteInTransaction(uri, selection, selectionArgs);
			commit(db);
		} finally {
			db.endTransaction();
		}
		notifyChangeOutsideBatch();
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = begin();
		ContentProviderResult[] results;
		try {
			mApplyingBatch.set(true);
			results = new ContentProviderResult[operations.size()];
			for (int i = 0; i < operations.size(); i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			commit(db);
		} finally {
			mApplyingBatch.set(false);
			db.endTransaction();
		}
		notifyChange();
		return results;
	}
}
