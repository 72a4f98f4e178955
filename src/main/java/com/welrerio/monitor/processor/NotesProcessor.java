/*
 * Notes processor whose change hash covers only the id and modified columns, e.g. "3,42", so rows
 * that differ only in other columns hash alike.
 */
package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;

public class NotesProcessor extends DatabaseProcessor {

    @Override
    public int getAppHashValue(Cursor cur, Uri appUri) {
        String temp = "";
        temp += cur.getString(cur.getColumnIndex("_id")) + ",";
        temp += cur.getInt(cur.getColumnIndex("modified"));
        return temp.hashCode();
    }
}
