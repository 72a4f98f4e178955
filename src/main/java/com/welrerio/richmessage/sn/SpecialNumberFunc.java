/*
 * Looks up one number in the service-number provider. query returns the name of the first matching
 * row or null, and existInwhileList reads that row's type and reports whether it is 1 or 5. Both
 * bind the number as a selection argument and close the cursor themselves.
 */
package com.welrerio.richmessage.sn;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SpecialNumberFunc {
    public static String query(Context context, String snNumber) {
        String name = null;
        String[] columns = new String[] { "name" };
        String selection = "number=?";
        String[] selectionArgs = new String[] {
                snNumber
        };
        Uri uri = Uri.parse("content://com.welrerio.richmessage.sn/sn");
        String sortOrder = null;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(uri, columns, selection, selectionArgs, sortOrder);

        // Only the first matching row is read, so with duplicate numbers the name of the first row
        // the provider returns wins.
        if (null != c && c.moveToNext()) {
            Log.d("SpecialNumberFunc", "cursor.getCount:" + c.getCount());
            name = c.getString(c.getColumnIndex("name"));
        } else {
            Log.d("SpecialNumberFunc", "query " + uri + " return no data.");
        }
        if (c != null) {
            c.close();
        }
        return name;
    }

    /**
     * The cursor is closed in finally, so it is released even if reading the type throws.
     */
    public static boolean existInwhileList(Context context, String snNumber) {
        int type = 0;
        String[] columns = new String[] { "type" };
        String selection = "number=?";
        String[] selectionArgs = new String[] {
                snNumber
        };
        Uri uri = Uri.parse("content://com.welrerio.richmessage.sn/sn");
        String sortOrder = null;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try{
             c = contentResolver.query(uri, columns, selection, selectionArgs, sortOrder);

            if (null != c && c.moveToNext()) {
                Log.d("SpecialNumberFunc", "existInwhileList, cursor.getCount:" + c.getCount());
                type = c.getInt(c.getColumnIndex("type"));
            } else {
                Log.d("SpecialNumberFunc", "existInwhileList " + uri + " return no data.");
            }
        }finally{
            if (c != null) {
                c.close();
            }
        }
        // type stays 0 when nothing matches, giving false; a row with type 5 gives true, and type
        // 2 gives false.
        return (type == 1 || type == 5) ? true : false ;

    }
}
