/*
 * Reads the provider's "lookup" table, which pairs raw contact ids with contact ids. One method
 * maps an array of raw contact ids to those pairs, and the other only checks whether any row
 * carries a given contact id. Both query through the context's content resolver and close the
 * cursor on every path that opens one.
 */
package com.welrerio.qsc.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.qsc.Constant;
import com.welrerio.qsc.provider.QProvider;

public final class LookupUtils {
    /**
     * Maps raw contact ids to contact ids through the "lookup" table. Returns null for a null
     * context or array, for a missing cursor, for zero rows, or when reading the rows fails.
     */
    public static Constant.TwinIDList getContactIdByRawContactId(Context context, Long[] raw_contact_id) {
        if (context == null || raw_contact_id == null) return null;
        Uri lookupUri = Uri.withAppendedPath(QProvider.Q_URI, "lookup");

        String[] projection = new String[]{
        "raw_contact_id", "contact_id"
        };

        // For one id this gives "raw_contact_id = n", for several "raw_contact_id IN (...)"; an
        // empty array gives a null selection.
        String selection = QUtils.appendIDS("raw_contact_id", raw_contact_id);
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, selection, null, null);
        Constant.TwinIDList results = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() == 0) {
                    // Returning from inside try still runs finally, so the cursor is closed on
                    // this path as well.
                    return null;
                }
                results = Constant.TwinIDList.obtain();
                if (cursor.moveToFirst()) {
                    do {
                        // Columns 0 and 1 follow the projection order: raw contact id, then
                        // contact id.
                        Long rcid = cursor.getLong(0);
                        Long pcid = cursor.getLong(1);
                        // Only the first row seen for each raw contact id is kept, so a raw id
                        // that appears with several contact ids maps to just one of them.
                        if (!results.containFirst(rcid)) {
                            results.add(new Constant.TwinID(rcid, pcid));
                        }
                    } while(cursor.moveToNext());
                }
            } catch (Exception e) {
                // If reading fails part way, no partial list is returned; null is returned after
                // the cursor is closed.
                e.printStackTrace();
                results = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return results;
    }

    public static boolean hasRecords(Context context, Long person_id) {
        // person_id is unboxed for the range check, so it must not be null; a negative id is
        // reported as having no records.
        if (context == null || person_id < 0) return false;
        Uri lookupUri = Uri.withAppendedPath(QProvider.Q_URI, "lookup");
        String[] projection = new String[] {
            "_id"
        };
        String selection = "contact_id = ?";
        String[] selectionArgs = new String[] { person_id.toString() };
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the row count is used; no column is read.
                if (cursor.getCount() == 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached when the query returns no cursor or when the count check throws.
        return false;
    }
}
