/*
 * Media processor whose change hash for a row combines its id, date added and date modified, e.g.
 * "7,1600,1650" hashed with String.hashCode, so a change to either date alters the value.
 */
package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaProcessor extends DatabaseProcessor {

    public static final Uri IMAGE_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri AUDIO_CONTENT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri VIDEO_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    @Override
    public int getAppHashValue(Cursor cur, Uri appUri) {
        String temp = "";
        temp += cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID))+",";
        temp += cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED))+",";
        temp += cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
        return temp.hashCode();
    }
}
