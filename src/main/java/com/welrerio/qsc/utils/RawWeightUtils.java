/*
 * Reads and writes rows of the provider's "raw_weight" table, which hold a weight for a person
 * with its type, contact count and last contact time. Rows are selected by person_id: raw contact
 * ids are first mapped to contact ids through LookupUtils, and a contact id is used unchanged as
 * the person id. getTotalWeight combines call, SMS and email weights into one score, and every
 * table access goes through the context's content resolver.
 */
package com.welrerio.qsc.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.qsc.Constant;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.service.WeightInfo;

import java.util.ArrayList;

public final class RawWeightUtils {
    /**
     * Column positions in the projection of getWeightInfoByPersonID; they must follow its order.
     */
    private static final int ID_INDEX = 0;
    private static final int PERSON_ID_INDEX = 1;
    private static final int NAME_INDEX = 2;
    private static final int WEIGHT_INDEX = 3;
    private static final int TYPE_INDEX = 4;
    private static final int CONTACT_TIMES_INDEX = 5;
    private static final int LAST_CONTACT_TIME_INDEX = 6;

    public static ArrayList<WeightInfo> getWeightInfoByPersonID(Context context, Long person_id) {
        // person_id is unboxed for the range check, so it must not be null.
        if (context == null || person_id < 0) return null;
        Uri rawWeightUri = Uri.withAppendedPath(QProvider.Q_URI, "raw_weight");
        String[] projection = new String[] {
            "_id", "person_id", "name", "weight", "type",
            "contact_times", "last_contacted_time"
        };
        String selection = "person_id = ?";
        String[] selectionArgs = new String[] { person_id.toString() };

        Cursor cursor = context.getContentResolver().query(rawWeightUri, projection, selection, selectionArgs, null);
        ArrayList<WeightInfo> results = null;
        if (cursor != null) {
            try {
                // No rows gives null rather than an empty list; finally still closes the cursor.
                if (cursor.getCount() == 0) {
                    return null;
                }
                results = new ArrayList<WeightInfo>();
                if (cursor.moveToFirst()) {
                    do {
                        Long id = cursor.getLong(ID_INDEX);
                        Long pid = cursor.getLong(PERSON_ID_INDEX);
                        String name = cursor.getString(NAME_INDEX);
                        int weight = cursor.getInt(WEIGHT_INDEX);
                        int weightType = cursor.getInt(TYPE_INDEX);
                        int contactTimes = cursor.getInt(CONTACT_TIMES_INDEX);
                        long lastContactTime = cursor.getLong(LAST_CONTACT_TIME_INDEX);
                        WeightInfo info = WeightInfo.obtain();
                        info.mID = id;
                        // The person_id column is stored in mData.
                        info.mData = pid;
                        info.mName = name;
                        info.mWeight = weight;
                        info.mWeightType = weightType;
                        info.mContactTimes = contactTimes;
                        info.mLastContactTime = lastContactTime;
                        // Every row read from this table gets source 0.
                        info.mSource = 0;
                        results.add(info);
                    } while(cursor.moveToNext());
                }
            } catch (Exception e) {
                // Unlike the lookup query, a failure part way keeps and returns the rows already
                // read.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return results;
    }
    public static void insertWeightValues(Context context, ContentValues values) {
        if (context == null || values == null) return;
        Uri rawWeightUri = Uri.withAppendedPath(QProvider.Q_URI, "raw_weight");
        context.getContentResolver().insert(rawWeightUri, values);
    }

    public static int getTotalWeight(int callWeight, int smsWeight, int emailWeight) {
        // A weighted root mean square: sqrt(0.5·call² + 0.3·sms² + 0.2·email²), truncated. All
        // three at 10 give 10; call 10 alone gives sqrt(50) ≈ 7.07, so 7.
        int total = (int)Math.sqrt(((0.5) * (callWeight * callWeight) + (0.3) * (smsWeight * smsWeight) + (0.2) * (emailWeight * emailWeight)));
        return total;
    }

    public static void removeItems(Context context, String selection, String[] selectionArgs) {
        if (context == null) return;
        Uri rawWeightUri = Uri.withAppendedPath(QProvider.Q_URI, "raw_weight");
        context.getContentResolver().delete(rawWeightUri, selection, selectionArgs);
    }

    public static void removeAll(Context context) {
        // Passes neither a selection nor arguments, so the delete has no filter.
        removeItems(context, null, null);
    }

    public static Constant.TwinIDList translatedPersonIdFromRawContactId(Context context, Long[] raw_contact_id) {
        return LookupUtils.getContactIdByRawContactId(context, raw_contact_id);
    }

    /**
     * Contact ids and person ids are the same value here.
     */
    public static Long translatedPersonIdFromContactId(Long contact_id) {
        return contact_id;
    }

    public static void removeItemsByRawContactId(Context context, Long[] raw_contact_id) {
        if (context == null) return;
        Uri rawWeightUri = Uri.withAppendedPath(QProvider.Q_URI, "raw_weight");
        Constant.TwinIDList array = translatedPersonIdFromRawContactId(context, raw_contact_id);
        // No mapping found for the raw ids means there are no rows to delete.
        if (array == null) return;
        int size = array.size();
        if (size == 0) return;
        // One slot for each mapped pair, in list order.
        Long[] person_ids = new Long[size];
        for (int i = 0; i < size; i ++) {
            Constant.TwinID tid = array.get(i);
            Long person_id = tid.cid;
            if (person_id >= 0) {
                person_ids[i] = person_id;
            }
        }
        String selection = QUtils.appendIDS("person_id", person_ids);
        // Deletes every weight row whose person id is among the contacts found.
        context.getContentResolver().delete(rawWeightUri, selection, null);
    }

    public static void updateRawWeightName(Context context, String name, Long contact_id) {
        if (context == null || contact_id < 0) return;

        Uri rawWeightUri = Uri.withAppendedPath(QProvider.Q_URI, "raw_weight");
        ContentValues values = new ContentValues();
        // An empty or null name is stored as NULL, not as an empty string.
        if (TextUtils.isEmpty(name)) {
            values.putNull("name");
        } else {
            values.put("name", name);
        }
        Long person_id = translatedPersonIdFromContactId(contact_id);
        // A negative id leaves the table unchanged.
        if (person_id >= 0) {
            context.getContentResolver().update(rawWeightUri, values, "person_id = ? ", new String[] {person_id.toString()});
        }
    }
}
