/*
 * Stores and reads per-name weight records in the weight table behind QProvider, keyed by a name
 * digest and a weight type. syncWeight is the upsert entry point: it tries updateWeight first and
 * falls back to insertWeight, then trims the table with removeExpiredEntries so at most
 * MAX_WEIGHT_ROW rows remain. Reads go through getWeightInfoByNameDigest, which
 * getWeightInfoByName reaches after digesting the plain name with DigestUtils.digestMD5. Every
 * method addresses the same weight URI through the context's ContentResolver.
 */
package com.welrerio.qsc.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.qsc.provider.QProvider;
import com.welrerio.qsc.service.WeightInfo;

import java.util.ArrayList;

public final class WeightUtils {

    /**
     * Row cap used by removeExpiredEntries, which deletes every row ranked past this count by
     * descending weight.
     */
    public static final Integer MAX_WEIGHT_ROW = 600;

    /**
     * Inserts a weight {@link WeightInfo}.
     */
    public static void insertWeight(final Context context, String name, String nameDigest, WeightInfo info) {
        Uri uri = Uri.withAppendedPath(QProvider.Q_URI, "weight");

        ContentValues values = new ContentValues();
        values.put("weight", info.mWeight);
        values.put("name", name);
        values.put("name_digest", nameDigest);
        values.put("type", info.mWeightType);
        values.put("contact_times", info.mContactTimes);
        values.put("last_contacted_time", info.mLastContactTime);

        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, values);
    }

    /**
     * Updates a weight {@link WeightInfo}
     */
    public static int updateWeight(Context context, String name, String nameDigest, WeightInfo info) {
        Uri uri = Uri.withAppendedPath(QProvider.Q_URI, "weight");
        ContentValues values = new ContentValues();
        values.put("weight", info.mWeight);
        values.put("name", name);
        values.put("name_digest", nameDigest);
        values.put("contact_times", info.mContactTimes);
        values.put("last_contacted_time", info.mLastContactTime);

        // Matches on both digest and type, so one name can hold a row per weight type; type is not
        // among the values, so an update never changes it.
        String where = "name_digest" + " = ? "
        + " AND " + "type" + " = ?";

        String [] selectionArgsUpdate = {nameDigest, Integer.toString(info.mWeightType)};
        ContentResolver resolver = context.getContentResolver();
       return resolver.update(uri, values, where, selectionArgsUpdate);
    }

    /**
     * Synchronizes data of weight
     */
    public static void syncWeight(final Context context, String name, String nameDigest, WeightInfo info) {
        // A count of zero means no row matched this digest and type, so a new row is inserted; the
        // trim runs only after an insert because an update never adds rows.
        int ret = updateWeight(context, name, nameDigest, info);
        if (ret <= 0) {
            insertWeight(context, name, nameDigest, info);
            removeExpiredEntries(context);
        }
    }

    /**
     * Renames the weight entries that match the given name digest.
     */
    public static void renameWeight(Context context, String nameDigest, String name, String nameDigestNew) {
        Uri uri = Uri.withAppendedPath(QProvider.Q_URI, "weight");

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("name_digest", nameDigestNew);

        // Matches on digest alone, so rows of every type under the old digest move to the new name
        // and digest.
        String where = "name_digest" + " = ? ";
        String [] selectionArgs = {nameDigest};
        ContentResolver resolver = context.getContentResolver();
        resolver.update(uri, values, where, selectionArgs);
    }

    /**
     * Removes the expired data in the database.
     */
    public static void removeExpiredEntries(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(QProvider.Q_URI, "weight");

        // Keeps only the MAX_WEIGHT_ROW entries with the highest weight
        String where = "_id" + " IN (SELECT " + "_id" + " FROM " + "weight"
        + " ORDER BY " + "weight" + " DESC LIMIT -1" + " OFFSET " + MAX_WEIGHT_ROW + ")";
        resolver.delete(uri, where, null);
    }

    public static ArrayList<WeightInfo> getWeightInfoByNameDigest(Context context, String nameDigest) {
        // Returns null for a null context or empty digest, and also when the query gives no cursor
        // or no rows, so callers see null rather than an empty list.
        if (context == null || TextUtils.isEmpty(nameDigest)) return null;
        Cursor cursor = null;
        ArrayList<WeightInfo> list = null;
        final String selection = "name_digest" + " = ? ";
        String[] selectionArgs = {nameDigest};
        String[] projection = {"contact_times", "last_contacted_time", "name", "name_digest", "type", "weight"};
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(QProvider.Q_URI, "weight");
        cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return list;
            }
            list = new ArrayList<WeightInfo>();
            if (cursor.moveToFirst()) {
                do {
                    // Column indexes follow the projection order: index 0 is contact_times and
                    // index 5 is weight.
                    int contactTimes = cursor.getInt(0);
                    Long lastContactedTime = cursor.getLong(1);
                    String name = cursor.getString(2);
                    String nameDig = cursor.getString(3);
                    Integer weightType = cursor.getInt(4);
                    Integer weight = cursor.getInt(5);
                    WeightInfo info = WeightInfo.obtain();
                    info.mContactTimes = contactTimes;
                    info.mLastContactTime = lastContactedTime;
                    // The digest is stored in mData, and mSource is set to 1 for every record read
                    // here.
                    info.mData = nameDig;
                    info.mName = name;
                    info.mSource = 1;
                    info.mWeight = weight;
                    info.mWeightType = weightType;
                    list.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public static ArrayList<WeightInfo> getWeightInfoByName(Context context, String name) {
        if (TextUtils.isEmpty(name)) return null;
        // Hashes the plain name so it can be matched against the stored name_digest column.
        String nameDigest = DigestUtils.digestMD5(name);
        return getWeightInfoByNameDigest(context, nameDigest);
    }	
}
