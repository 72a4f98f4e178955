/*
 * Serves the servicenumber table through a content provider under the authority
 * com.welrerio.richmessage.sn. URIs under sn address the whole table, one row by numeric id, or
 * the rows whose type column equals a path segment. query handles the table and type URIs, update
 * handles only single rows, while insert and delete act on the table for any URI. Each method
 * fetches its database from the helper created in onCreate, and applyBatch runs a batch inside one
 * transaction.
 */
package com.welrerio.richmessage.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.sn.LogConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceNumberProvider extends ContentProvider {

    public static final String AUTHORITY = "com.welrerio.richmessage.sn";
    private static final int ServiceNumber = 1;
    private static final int ServiceNumber_ID = 2;
    private static final int ServiceNumber_TYPE = 4;
    private static final int ServiceNumber_NUMBER = 3;
    private static final UriMatcher sURIMatcher;
    private SpecialNumberDatabaseHelper mDbHelper;
    private SQLiteDatabase db;
    private SQLiteDatabase mCacheDB;

    static {
        sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sURIMatcher.addURI(AUTHORITY, "sn", ServiceNumber);
        sURIMatcher.addURI(AUTHORITY, "sn/number", ServiceNumber_NUMBER);
        sURIMatcher.addURI(AUTHORITY, "sn/#", ServiceNumber_ID);
        sURIMatcher.addURI(AUTHORITY, "sn/type/*", ServiceNumber_TYPE);
    }
    
    /**
     * Identity projection map for the five known columns; query copies it per request so the
     * type-filtered URI can drop one entry without changing this shared map.
     */
    private static final HashMap<String, String> serviceNumberMap;
    
    static {
        serviceNumberMap = new HashMap<String, String>();
        serviceNumberMap.put("_id", "_id");
        serviceNumberMap.put("name", "name");
        serviceNumberMap.put("number", "number");
        serviceNumberMap.put("type", "type");
        serviceNumberMap.put("frequency", "frequency");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Only sn/# narrows the delete, taking _id from path segment 1: sn/7 with selection
        // "name=?" becomes "(_id=7) AND (name=?)"; every other URI, matched or not, deletes by the
        // caller's selection alone, and a null selection empties the table.
        if (sURIMatcher.match(uri) == ServiceNumber_ID) {
            selection = DatabaseUtils.concatenateWhere("_id=" + uri.getPathSegments().get(1), selection);
        }
        int c = db.delete("servicenumber", selection, selectionArgs);
        // Observers are notified only when at least one row was removed.
        if (c > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;
        long rowId;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Insert ignores the URI pattern; db.insert returns -1 on failure, leaving the result
        // null, while a row 3 inserted via .../sn returns .../sn/3.
        rowId = db.insert("servicenumber", null, values);
        if(rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            resultUri = ContentUris.withAppendedId(uri, rowId);
        }
        return resultUri;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new SpecialNumberDatabaseHelper(getContext());
        db = mDbHelper.getWritableDatabase();
        mCacheDB = db;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Only the table and type URIs are queryable; sn/#, sn/number and unmatched URIs reach the
        // default branch and throw.
        switch (sURIMatcher.match(uri)) {
        case ServiceNumber:
            queryBuilder.setTables("servicenumber");
            break;
        case ServiceNumber_TYPE:
            queryBuilder.setTables("servicenumber");
            // appendWhereEscapeString quotes the segment as an SQL string literal, so sn/type/bank
            // gives type='bank', and the builder ANDs the caller's selection onto that clause.
            queryBuilder.appendWhere("type=");
            queryBuilder.appendWhereEscapeString(uri.getPathSegments().get(2));
            // The copy without type means a null projection returns only _id, name, number and
            // frequency, and a projection naming type is rejected by the builder with an exception
            // that the catch below turns into a null cursor.
            HashMap<String, String> typeMap = new HashMap<String, String>(serviceNumberMap);
            typeMap.remove("type");
            queryBuilder.setProjectionMap(typeMap);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;
        try{
        // Query failures are logged and swallowed, so callers see null instead of an exception.
        c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
        if(c != null){
            // The cursor watches the authority root for descendants too, so notifications on sn or
            // sn/7 from the write methods reach it.
            c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + AUTHORITY));
        }
        }catch(Exception e) {
            if(LogConfig.DEBUG){
                Log.i("ServiceNumberProvider", "Exception happens");
            }
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        final int updateMatch = sURIMatcher.match(uri);
        switch (updateMatch) {
        case ServiceNumber_ID: {
            // Row updates take the id from segment 1 and AND it with the caller's selection, as
            // delete does; an unknown id gives a count of 0 and no notification.
            String where = DatabaseUtils.concatenateWhere("_id=" + uri.getPathSegments().get(1), selection);
            int updateCount = db.update("servicenumber", values, where,
                    selectionArgs);
            if (updateCount > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return updateCount;
        }
        default: {
            throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }
        }
    }
    
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentProviderResult[] result = null;
        // Operations in the batch call back into this provider's methods; any exception skips
        // setTransactionSuccessful, so endTransaction rolls the whole batch back and the exception
        // propagates.
        db.beginTransaction();
        try {
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;

    }

}
