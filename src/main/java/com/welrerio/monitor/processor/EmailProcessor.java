package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class EmailProcessor extends DatabaseProcessor {
	public final static Uri EMAIL_CONTENT_URI = Uri.parse("content://com.android.email.provider/message");
	public final static Uri EMAIL_CONTENT_URI_O = Uri.parse("content://com.android.email.provider");

	/**
	 * Messages with a server id hash only _id and subject. All others also hash the address lists,
	 * messageId, account, timestamp, mailbox and body text. A change to any of these marks an
	 * update.
	 */
	public int getAppHashValue(Cursor cur, Uri appUri) {
		String temp = "";
	    Cursor cursor = null;
	    String TEXT_CONTENT = "textContent";
	    StringBuilder content = new StringBuilder();
	    String ServerId = cur.getString(cur.getColumnIndex("syncServerId"));
	    if (!TextUtils.isEmpty(ServerId)) {
	        temp += cur.getInt(cur.getColumnIndex("_id"))+",";
	        temp += cur.getString(cur.getColumnIndex("subject"));
        } else {
            Uri URI_BODY = Uri.withAppendedPath(EMAIL_CONTENT_URI_O, "body");
            temp += cur.getString(cur.getColumnIndex("fromList"))+",";
            temp += cur.getString(cur.getColumnIndex("toList"))+",";
            temp += cur.getString(cur.getColumnIndex("ccList"))+",";
            temp += cur.getString(cur.getColumnIndex("bccList"))+",";
            temp += cur.getString(cur.getColumnIndex("replyToList"))+",";
            temp += cur.getString(cur.getColumnIndex("subject"))+",";
            temp += cur.getString(cur.getColumnIndex("messageId"));
            temp += cur.getInt(cur.getColumnIndex("_id"))+",";
            temp += cur.getInt(cur.getColumnIndex("accountKey"))+",";
            temp += cur.getInt(cur.getColumnIndex("timeStamp"))+",";
            temp += cur.getInt(cur.getColumnIndex("mailboxKey"))+",";
            //获取内容
            try{
                // Body rows are matched where messageKey equals this row's messageId column. Every
                // textContent found is appended with ',' in the order returned.
                cursor = mCurrentContext.getContentResolver().query(URI_BODY,
                        new String[]{TEXT_CONTENT},
                        "messageKey=?",
                        new String[]{String.valueOf(cur.getString(cur.getColumnIndex("messageId")))},null);
                while(cursor.moveToNext())
                {
                    String text = cursor.getString(cursor.getColumnIndex(TEXT_CONTENT));
                    content.append(text+",");
                }
            }finally {
               // A failed close, including one on a null cursor, is only logged.
               try {
                cursor.close();
            } catch (Exception e) {
                Log.e("CalculateHash",e.getLocalizedMessage());
            }
        }
        temp += content.toString(); 
        }
		return temp.hashCode();
	}

}
