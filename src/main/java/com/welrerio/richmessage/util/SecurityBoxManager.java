/*
 * Moves SMS and IM messages between the message provider and the security box provider.
 * multiMoveSec resolves selected summary rows into SMS and IM ids, copies each message through
 * moveToSecurityBox, then deletes the originals in bulk. getMsgContent builds the row to insert,
 * and its mode decides how IM attachment columns are carried. moveSingleIm also deletes its source
 * row in BACK_MODE.
 */
package com.welrerio.richmessage.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.SecurityBoxProvider;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageUtils;

import java.util.ArrayList;

public class SecurityBoxManager {
    /**
     * INSERT_MODE takes the IM attachment columns from any source that has a file_uri column and
     * marks the copy with is_im. BACK_MODE takes them only from rows whose is_im is 1.
     */
    public static final int INSERT_MODE = 0;
    public static final int BACK_MODE = 1;

    /**
     * SMS ids map to summary type 0 and IM ids to type 3 when building each source URI. The two
     * kinds use separate helpers because only the IM helper deletes its source in BACK_MODE.
     */
    public static void moveToSecurityBox(Context mContext, Uri tUri, long[] smsId, long[] imId, int backInsert) {
        for (long id : smsId) {
            Uri uri = TelephonyConstant.MessageSummary.getMessageUri(0, id);
            moveSingleSms(mContext, uri, tUri, backInsert);
        }
        for (long id : imId) {
            Uri uri = TelephonyConstant.MessageSummary.getMessageUri(3, id);
            moveSingleIm(mContext, uri, tUri, backInsert);
        }
    }

    public static void multiMoveSec(Context context, long[] checkedItemIds, int backInsert) {
        String[] a_project = new String[] { "type", "mid", "text_body" };
        // Builds a SQL IN list from the ids. For example, {5, 9} gives "_id in (5,9)" once the
        // trailing comma is removed.
        StringBuilder a_where = new StringBuilder("_id in (");
        for (long mid : checkedItemIds) {
            a_where.append(mid);
            a_where.append(",");
        }
        a_where.deleteCharAt(a_where.length() - 1);
        a_where.append(")");
        Cursor cursor = context.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, a_project,
                a_where.toString(), null, null);
        ArrayList<String> array_sms = new ArrayList<String>();
        ArrayList<String> array_im = new ArrayList<String>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // type 0 is SMS, type 3 is IM
                if (cursor.getInt(0) == 0) {
                    // The mid column holds the row id in the SMS or IM table as text and is parsed
                    // below, where a non-numeric value would throw NumberFormatException. Rows of
                    // any other type are left out.
                    array_sms.add(cursor.getString(1));

                } else if (cursor.getInt(0) == 3) {
                    array_im.add(cursor.getString(1));
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        long[] smsId = new long[array_sms.size()];
        long[] imId = new long[array_im.size()];
        for (int i = 0; i < array_sms.size(); i++) {
            smsId[i] = Long.parseLong((array_sms.get(i)));
        }
        for (int i = 0; i < array_im.size(); i++) {
            imId[i] = Long.parseLong((array_im.get(i)));
        }
        // All copies happen before any deletion, so each message is written into the target before
        // its original is removed.
        SecurityBoxManager.moveToSecurityBox(context, SecurityBoxProvider.CONTENT_URI, smsId, imId, backInsert);

        if (smsId.length > 0 || imId.length > 0) {
            if (smsId.length > 0) {
                // IM originals are deleted through the IM URI with "sec" appended, while SMS
                // originals use the plain SMS URI.
                MessageUtils.deleteMultiMessages(context, TelephonyConstant.Sms.CONTENT_URI, smsId);
            }
            if (imId.length > 0) {
                MessageUtils.deleteMultiMessages(context, Uri.withAppendedPath(TelephonyConstant.IM.CONTENT_URI, "sec"),
                        imId);
            }
        } else {
            // When none of the selected rows is SMS or IM, nothing is copied or deleted and only
            // the toast is shown.
            Toast.makeText(context, R.string.can_not_move_mms, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the first row at uri into new values. With no row it returns an empty ContentValues
     * rather than null.
     */
    private static ContentValues getMsgContent(Context mContext, Uri uri, int cMode) {
        Cursor mCursor = mContext.getContentResolver().query(uri, null, null, null, null);
        ContentValues cv = new ContentValues();
        if (mCursor != null && mCursor.moveToNext()) {
            String service_center = mCursor.getString(mCursor.getColumnIndex("service_center"));
            String address = mCursor.getString(mCursor.getColumnIndex("address"));
            String body = mCursor.getString(mCursor.getColumnIndex("body"));
            long date = mCursor.getLong(mCursor.getColumnIndex("date"));
            long date_sent = mCursor.getLong(mCursor.getColumnIndex("date_sent"));
            int type = mCursor.getInt(mCursor.getColumnIndex("type"));
            int read = mCursor.getInt(mCursor.getColumnIndex("read"));
            int threadId = mCursor.getInt(mCursor.getColumnIndex("thread_id"));
            String[] columnNames = mCursor.getColumnNames();
            // In INSERT_MODE the attachment columns are copied once, when the file_uri column is
            // reached. In BACK_MODE the is_im check runs for every column name, and
            // getColumnIndexOrThrow throws IllegalArgumentException if the source has no is_im
            // column.
            for (String columnName : columnNames) {
                if (cMode == INSERT_MODE && columnName.equals("file_uri")) {
                    cv.put("file_uri", mCursor.getString(mCursor.getColumnIndex("file_uri")));
                    cv.put("mimetype", mCursor.getString(mCursor.getColumnIndex("mimetype")));
                    cv.put("sr_stat", mCursor.getString(mCursor.getColumnIndex("sr_stat")));
                    cv.put("is_im", 1);
                } else if (cMode == BACK_MODE && mCursor.getInt(mCursor.getColumnIndexOrThrow("is_im")) == 1) {
                    cv.put("file_uri", mCursor.getString(mCursor.getColumnIndex("file_uri")));
                    cv.put("mimetype", mCursor.getString(mCursor.getColumnIndex("mimetype")));
                    cv.put("sr_stat", mCursor.getString(mCursor.getColumnIndex("sr_stat")));
                }
            }
            // The common columns are written in both modes. is_im itself is only set in
            // INSERT_MODE and is never copied back.
            cv.put("thread_id", threadId);
            cv.put("date", date);
            cv.put("date_sent", date_sent);

            cv.put("read", read);
            cv.put("type", type);
            cv.put("body", body);
            cv.put("service_center", service_center);
            cv.put("address", address);
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return cv;
    }

    /**
     * Only inserts the copy and never deletes the SMS source, so multiMoveSec removes the
     * originals afterwards.
     */
    private static void moveSingleSms(Context mContext, Uri fromUri, Uri toUri, int cMode) {
        ContentValues cv = getMsgContent(mContext, fromUri, cMode);
        if (cv != null) {
            mContext.getContentResolver().insert(toUri, cv);
        }
    }

    /**
     * Returns the URI from the insert call. In BACK_MODE the source row is deleted after the
     * insert, which turns the copy into a move.
     */
    public static Uri moveSingleIm(Context mContext, Uri fromUri, Uri toUri, int cMode) {
        Uri uri = null;
        ContentValues cv = getMsgContent(mContext, fromUri, cMode);
        if (cv != null) {
            uri = mContext.getContentResolver().insert(toUri, cv);
            if(cMode==BACK_MODE){
                mContext.getContentResolver().delete(fromUri, null,null);
            }
        }
        return uri;
    }

}
