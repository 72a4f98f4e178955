package com.welrerio.richmessage.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.richmessage.util.HexDump;

import java.io.FileNotFoundException;

public class SimSmsProvider extends ContentProvider {

    private static final String TAG = "SimSmsProvider";
    private static final boolean DEBUG = true;

    static final String SIM_SMS_TABLE_NAME = "simsms";

    private static final int SIM_SMS = 1;
    private static final int SIM_SMS_ID = 2;
    private static final int SIM_SYNC = 3;
    private static final int SIM_MSG = 4;
    private static final int SIM_MSG_ID = 5;
    private static final String VND_ANDROID_SIMSMS = "vnd.android.cursor.item/simsms";
    private static final String VND_ANDROID_DIR_SIMSMS = "vnd.android.cursor.dir/simsms";
    private static final String NO_UPDATES = "SimSmsProvider updates for this URI.";

    /**
     * Shared helper obtained in onCreate; it stays null if getInstance throws, and onCreate then
     * returns false.
     */
    private MmsSmsDatabaseHelper mDBHelper = null;

    private static final UriMatcher uriMatcher;

    static {
        // Authority simsms: the bare authority is the table, a numeric segment one row, sync the
        // path that writes the table without the SIM, messaging the reshaped view and messaging/#
        // one row of it.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("simsms", null, SIM_SMS);
        uriMatcher.addURI("simsms", "#", SIM_SMS_ID);
        uriMatcher.addURI("simsms", "sync", SIM_SYNC);
        uriMatcher.addURI("simsms", "messaging", SIM_MSG);
        uriMatcher.addURI("simsms", "messaging/#", SIM_MSG_ID);
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "SimSmsProvider.onCreate() ");

        try {
            mDBHelper = MmsSmsDatabaseHelper.getInstance(getContext());
            // clear any SIM messages left in the table
            Log.d(TAG, "check if there is sms in sim");
            // Every provider start deletes all rows unless this step throws, so the table holds
            // only rows inserted since; the query only checks whether any rows exist before
            // deleting.
            Cursor c = mDBHelper.getWritableDatabase().query(SIM_SMS_TABLE_NAME, null, null, null, null, null, null);
            if (null != c && c.getCount() > 0) {
                Log.d(TAG, "count is " + c.getCount() );
                mDBHelper.getWritableDatabase().delete(SIM_SMS_TABLE_NAME, null, null);
            } else {
                Log.d(TAG, "maybe cursor is null or no simsms");
            }
            if (null != c) {
                c.close();
            }
        } catch (Exception e) {
            // A failure here is only logged; onCreate still returns true when the helper was
            // obtained before the exception.
            Log.e(TAG, "", e);
        }

        if (null == mDBHelper)
            return false;
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tbl = SIM_SMS_TABLE_NAME;
        String where = "";

        int match = uriMatcher.match(uri);

        // Subquery that reshapes simsms rows into message-list columns: msg_t is the constant 2,
        // body is exposed as subject and content_type is an empty string, so SIM_MSG queries must
        // use these names rather than the table's own.
        String msgtbl = "( select "
                + " simsms._id as _id, " + 2 + " as msg_t, "

                + " simsms.date              as date, "
                + " simsms.date_sent          as date_sent, "
                + " simsms.address           as address, "
                + " simsms.body              as subject, "
                + " simsms.read              as read, "
                + " simsms.status            as status, "
                + " \"\"                  as content_type "
                + " from simsms"
                + " )";

        // URIs without a case here, including sync and unmatched ones, query the plain table with
        // only the caller's selection and sort order.
        switch (match) {
        case SIM_SMS:
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = " date DESC ";
            }
            break;
        case SIM_SMS_ID:
            where = " (_id = " + uri.getPathSegments().get(0) + ") "; 
            break;
            
        case SIM_MSG:
            tbl = msgtbl;
            if (TextUtils.isEmpty(sortOrder)) {
                sortOrder = " date DESC ";
            }
            break;
        case SIM_MSG_ID:
            tbl = msgtbl;
            // the id follows the "messaging" segment
            where = " (_id = " + uri.getPathSegments().get(1) + ") ";
            break;
        }

        where = concatSelections(where, selection);

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.query(tbl, projection, where, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
        // Table-wide delete first collects the SIM indexes of the matching rows, e.g. rows holding
        // simsms_id 3 and 7 give "3;7", deletes SIM records 3 and 7, then falls through to the
        // table delete below with the same selection; with no matching row it returns 0 without
        // notifying.
        case SIM_SMS:
            String simSmsindex = getSimSmsIndex(selection, selectionArgs);
            if (TextUtils.isEmpty(simSmsindex)) {
                Log.i(TAG, "Delete selection is:" + selection + " but sim sms is null.");
                return 0;
            }
            String[] simIndexList = simSmsindex.split(";");
            for (int i = 0; i < simIndexList.length; i++) {
                int index = Integer.parseInt(simIndexList[i]);
                // The result of each SIM delete is not checked; the table rows are removed
                // afterwards either way.
                SimSmsUtil.deleteMessage(index);
            }
            break;
        case SIM_SMS_ID:
            id = uri.getPathSegments().get(0);
            Log.i(TAG, "Delete _id = " + id);

            // getSimSmsIndexById returns -1 for an unknown id; the table row is removed only when
            // the SIM delete reports success, otherwise count stays 0.
            if (SimSmsUtil.deleteMessage(getSimSmsIndexById(id))) {
                // Delete related sms records in simsms table
                selection = ((selection != null) ? (selection + " AND ") : "") + " _id=" + id;
                count = db.delete(SIM_SMS_TABLE_NAME, selection, selectionArgs);
            }
        
            Log.i(TAG, "SQL    :" + selection);
            Log.i(TAG, "Delete " + count + " message from SIM Card.");
            // This branch notifies even when count is 0.
            notifyChange(uri);
            return count;
        // sync deletes table rows by the caller's selection only and leaves the SIM unchanged.
        case SIM_SYNC:
            break;
        default:
            // Unmatched URIs delete nothing but still send notifications.
            notifyChange(uri);
            return 0;
        }

        count = db.delete(SIM_SMS_TABLE_NAME, selection, selectionArgs);
        Log.i(TAG, "SQL    :" + selection);
        Log.i(TAG, "Delete " + count + " message from SIM Card.");
        notifyChange(uri);

        return count;
    }

    @Override
    public Uri insert(Uri url, ContentValues values) {
        Uri ret = null;
        int match = uriMatcher.match(url);
        Log.d(TAG, "insert url=" + url + ", match=" + match);

        switch (match) {
        case SIM_SMS:
            // The PDU is built and written to the SIM before any row exists, because the row
            // stores the SIM index that this write returns.
            SimSmsUtil.SimSmsPdu pdu = createPduFromContentValues(values);
            if (pdu != null) {
                /*
                 * Insert message into SIM card
                 */
                int indexOnsim = SimSmsUtil.insertMessage(pdu.encodedScAddress, pdu.encodedMessage, pdu.status);
                
                Log.i(TAG, "SimSmsUtil.insertMessage() indexOnsim = " + indexOnsim);
                
                // Only a positive index counts as success; 0 or a negative index writes nothing to
                // the table and leaves ret null.
                if( indexOnsim > 0) {    
                    /*
                     * Write message into database DB.simsms
                     */
                    values.put("simsms_id", indexOnsim);
                    values.put("pdu", HexDump.toHexString(pdu.getPDU()));

                    long rowId = mDBHelper.getWritableDatabase().insert(SIM_SMS_TABLE_NAME, null, values);

                    if ( rowId > 0) {
                        notifyChange(url);
                        ret = Uri.withAppendedPath(url, Long.toString(rowId));
                    } else {
                        // If the table insert fails, the SIM record just written is deleted again
                        // so the SIM holds no record without a row.
                        SimSmsUtil.deleteMessage(indexOnsim);
                    }
                } else {
                    Log.e(TAG, "SimSmsUtil.insertMessage() failed! Return invalid index on SIM card");
                }
            } else {
                Log.e(TAG, "SimSmsProvider.insert: failed! " + values);
            }
            break;

        case SIM_SYNC:
        {
            // The values are stored as given, with no PDU built and no SIM write; the row has
            // simsms_id and pdu only if values includes them, and row-id updates and deletes read
            // those columns.
            long rowId = mDBHelper.getWritableDatabase().insert(SIM_SMS_TABLE_NAME, null, values);

            if (rowId > 0) {
                notifyChange(url);
                ret = Uri.withAppendedPath(url, Long.toString(rowId));
            }

            break;
        }

        default:
            Log.e(TAG, "Insert unsupported for URI: " + url);
            throw new UnsupportedOperationException("Insert unsupported for this URI");
        }
        return ret;
    }

    /**
     * Joins two filters with AND and no parentheses; when selection1 is empty selection2 is
     * returned unchanged, which may be null, and when only selection2 is empty selection1 is
     * returned.
     */
    private static String concatSelections(String selection1, String selection2) {
        if (TextUtils.isEmpty(selection1)) {
            return selection2;
        } else if (TextUtils.isEmpty(selection2)) {
            return selection1;
        } else {
            return selection1 + " AND " + selection2;
        }
    }

    /**
     * Returns null when values is null or empty or lacks body or type; a missing service_center or
     * address is passed on as null, and date_sent, read and reply_path_present default to 0, 0 and
     * false.
     */
    private SimSmsUtil.SimSmsPdu createPduFromContentValues(ContentValues values) {
        SimSmsUtil.SimSmsPdu pdu = null;

        if (null != values && values.size() > 0) {
            // service center
            if (!values.containsKey("service_center")) {
                Log.i(TAG, "service center is null!");
            }
            String sc = values.getAsString("service_center");

            // message address
            if (!values.containsKey("address")) {
                Log.w(TAG, "message address is null!");
            }
            String address = values.getAsString("address");

            // message body; without it no PDU is built
            if (!values.containsKey("body")) {
                Log.e(TAG, "message body is null!");
            } else {
                String body = values.getAsString("body");

                // date sent
                long date_sent = 0;
                if (!values.containsKey("date_sent")) {
                    Log.i(TAG, "message body is null!");
                } else {
                    date_sent = values.getAsLong("date_sent");
                }

                // status is only read, it does not affect the PDU
                if (!values.containsKey("status")) {
                    Log.e(TAG, "message status is null!");
                } else {
                    values.getAsInteger("status").intValue();
                }

                // message read
                int read = 0;
                if (!values.containsKey("read")) {
                    Log.e(TAG, "message read is null!");
                } else {
                    read = values.getAsInteger("read");
                }

                if (!values.containsKey("type")) {
                    Log.e(TAG, "message type is null!");
                } else {
                    int type = values.getAsInteger("type");

                    boolean replyPathPresent = false;
                    if (!values.containsKey("reply_path_present")) {
                        Log.e(TAG, "reply_path_present is null!");
                    } else {
                        replyPathPresent = values.getAsBoolean("reply_path_present");
                    }

                    // status of the message record on the SIM
                    int smsType;
                    // Record status passed to SimSmsUtil: type 1 gives 3 when read is 0 and 1
                    // otherwise, type 2 gives 5, and any other type 7; e.g. type 1 with read 0
                    // yields 3.
                    switch (type) {
                    case 1:
                        smsType = read == 0 ? 3 : 1;
                        break;
                    case 2:
                        smsType = 5;
                        break;
                    default:
                        smsType = 7;
                        break;
                    }

                    // Type 1 builds a deliver PDU carrying date_sent and the reply-path flag;
                    // every other type builds a submit PDU with no status report requested and no
                    // date.
                    if (type == 1) {
                        pdu = SimSmsUtil.createDeliverPdu(sc, address, date_sent, replyPathPresent, body, smsType);
                    } else {
                        boolean statusReportRequested = false;

                        pdu = SimSmsUtil.createSubmitPdu(sc, address, body, statusReportRequested, smsType);
                    }
                }
            }

        }
        return pdu;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        int match = uriMatcher.match(url);
        switch (match) {
        case SIM_SMS_ID:
            // The row is chosen by the id in segment 0 alone; where and whereArgs are not used.
            count = mDBHelper.getWritableDatabase().update( SIM_SMS_TABLE_NAME, values, "_id=" + url.getPathSegments().get(0), null);
            // The row is read back after the update so the SIM record is rewritten from the
            // table's current read, type, simsms_id and pdu values.
            Cursor c = mDBHelper.getReadableDatabase().query(SIM_SMS_TABLE_NAME,
                    new String[] { "read", "type", "simsms_id", "pdu" }, "_id=" + url.getPathSegments().get(0), null, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    long read = c.getLong(c.getColumnIndexOrThrow("read"));
                    int type = c.getInt(c.getColumnIndexOrThrow("type"));
                    int _status;
                    // Type 1 with read 1 gives status 1 and type 1 with any other read gives 3;
                    // type 2 gives 5 and any other type 7.
                    if (type == 1) {
                        _status = read == 1 ? 1 : 3;
                    } else if (type == 2) {
                        _status = 5;
                    } else {
                        _status = 7;
                    }

                    int index = c.getInt(c.getColumnIndexOrThrow("simsms_id"));
                    String strPdu = c.getString(c.getColumnIndexOrThrow("pdu"));

                    // The stored hex PDU is decoded back to bytes and written with the new status
                    // to the SIM record at index simsms_id.
                    SimSmsUtil.updateMessage(index, _status, HexDump.hexStringToByteArray(strPdu));
                } else {
                    Log.e(TAG, "Can NOT read SMS from DB: " + SIM_SMS_TABLE_NAME);
                }
            } catch (Exception e) {
                Log.e(TAG, "e:" + e.getMessage());
            } finally {
                if (c != null)
                    c.close();
            }
            break;
        default:
            throw new UnsupportedOperationException(NO_UPDATES);
        }
        if (count > 0) {
            notifyChange(url);
        }
        return count;
    }

    @Override
    public String getType(Uri url) {
        String ret;
        // The MIME type depends only on the number of path segments: none, or one non-numeric
        // segment such as sync, gives the directory type; one numeric segment gives the item type;
        // two or more, such as messaging/4, give null.
        switch (url.getPathSegments().size()) {
        case 0:
            ret = VND_ANDROID_DIR_SIMSMS;
            break;
        case 1:
            ret = VND_ANDROID_DIR_SIMSMS;
            try {
                Integer.parseInt(url.getPathSegments().get(0));
                ret = VND_ANDROID_SIMSMS;
            } catch (NumberFormatException ex) {
                // not a numeric id, keep the directory type
            }
            break;
        default:
            ret = null;
        }

        return ret;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // openFileHelper looks up the _data column of the URI through this provider's query and
        // opens the file path stored there.
        return openFileHelper(uri, mode);
    }

    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        // Every notification also goes to the authority root, so observers of the whole authority
        // hear about each change.
        cr.notifyChange(Uri.parse("content://simsms/"), null);
    }

    private int getSimSmsIndexById(String id) {
        int index = -1;
        // Returns the simsms_id stored for the row, or -1 when no row matches; delete then hands
        // that -1 to SimSmsUtil.deleteMessage.
        Cursor c = mDBHelper.getReadableDatabase().rawQuery("SELECT simsms_id FROM " + SIM_SMS_TABLE_NAME + " WHERE " + "_id" + "=" + id, new String[] {});
        if (c != null) {
            if (c.moveToFirst()) {
                index = c.getInt(0);
            }
            c.close();
        }
        return index;
    }

    private String getSimSmsIndex(String selection, String[] selectionArgs) {
        String index = "";
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(SIM_SMS_TABLE_NAME);
        // Strict mode makes the builder check the caller's selection for syntax that would break
        // out of its WHERE clause.
        queryBuilder.setStrict(true);
        Cursor c = queryBuilder.query(mDBHelper.getReadableDatabase(), new String[] { "simsms_id" },
                selection, selectionArgs, null, null, null);
        if (c != null) {
            // Indexes are joined with ";" in cursor order, giving an empty string when nothing
            // matches, which delete treats as nothing to remove.
            while (c.moveToNext()) {
                if (TextUtils.isEmpty(index)) {
                    index += c.getString(0);
                } else {
                    index += ";" + c.getString(0);
                }
            }
            c.close();
        }
        Log.i(TAG, "Delete simsms " + index);
        return index;
    }

}
