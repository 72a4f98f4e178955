package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;

public class FileProcessor extends DatabaseProcessor {
    public static final Uri SDCARD_CONTENT_URI = Uri.parse("content://media/external/file");
    public static String COL_DATA = "_data";

    protected Cursor getData() {
        // Only rows with media_type 0 (MEDIA_TYPE_NONE) or no media_type are compared.
        String where = " (media_type = 0) or (media_type is null)";
        Cursor appCur = mCurrentContext.getContentResolver().query(mUri, null, where, null,
                "_id  DESC");
        return appCur;
    }

    public int getAppHashValue(Cursor cur, Uri appUri) {
        String temp = "";
        // The hash combines _id and path, so a rename or move counts as an update.
        temp += cur.getInt(cur.getColumnIndex("_id")) + ",";
        temp += cur.getString(cur.getColumnIndex(COL_DATA));
        return temp.hashCode();
    }
    
    // files inside hidden directories are skipped
    protected void handlerChkData(final Uri appUri, final Cursor appCur, final Cursor monitorCur, int op) {
        String filePath = null;
        if(appCur != null) {
            filePath = appCur.getString(appCur.getColumnIndex(COL_DATA));
        }
        // Paths containing "/." (a hidden file, or one under a hidden directory) are dropped
        // before anything is recorded. Rows with no path value still pass.
        if(filePath == null || -1 == filePath.indexOf("/.")){
            super.handlerChkData(appUri, appCur, monitorCur, op);
        }
    }

}
