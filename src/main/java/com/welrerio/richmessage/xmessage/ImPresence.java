/*
 * Looks up the online presence status of contacts through two content providers: a presence
 * provider whose Uri comes from the Launcher instance, and an account provider that maps a contact
 * ID to an account ID. Callers share one instance from getInstance, and the first context passed
 * decides the presence Uri. A phone number is resolved to contact IDs with PhoneLookup, then to
 * the first contact that has an account ID, then to that ID's status row. The device's own number
 * is answered from the stored self ID instead.
 */
package com.welrerio.richmessage.xmessage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.notification.Launcher;
import com.welrerio.richmessage.ui.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ImPresence {

    private static final String TAG = "ImPresence";

    /**
     * Set once by the constructor; if Launcher throws, it stays null for every later query.
     */
    private static Uri PRESENCE_URI;

    private static final Uri CONTENT_ACCOUNT_URI = Uri.parse("content://com.welrerio.account_service/account/");

    private static final String OP_GET_WELRERIO_ID_BY_CONTACT = "op_get_welrerio_id_by_contact";

    private static final String ARGUMENT = "arg";

    private static Context mContext;

    private static ImPresence mImPresence = null;

    private String mSelfWelrerioID = null;

    /**
     * Cleared and refilled by each queryAllUserStatus call, and returned as the same object, so a
     * later call changes the map an earlier caller still holds.
     */
    private HashMap<String, Integer> mAllUserStatus = new HashMap<String, Integer>();

    private ImPresence(Context context) {
        try {
            mContext = context;
            PRESENCE_URI = Uri.parse(Launcher.getInstance(mContext).getContentUriString());
            Log.i(TAG, "PRESENCE_URI is:" + PRESENCE_URI);
        } catch (Exception ex) {
            Log.e(TAG, "Exception:" + ex.toString());
        }
    }

    /**
     * Creates the instance only on the first call; later calls ignore their context argument.
     */
    public static ImPresence getInstance(Context context) {
        if (mImPresence == null) {
            mImPresence = new ImPresence(context);
        }
        return mImPresence;
    }

    public void setSelfWelrerioID(String welrerioID) {
        mSelfWelrerioID = welrerioID;
    }

    /**
     * Maps each ID to its status; a null cursor or no rows gives an empty map.
     */
    public HashMap<String, Integer> queryAllUserStatus(Context context) {
        mAllUserStatus.clear();
        String[] PROJECTION = new String[] { "welrerio_id", "status" };

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(PRESENCE_URI, PROJECTION, null, null, null);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return mAllUserStatus;
            }
            while (cursor.moveToNext()) {
                String borqsid = cursor.getString(cursor.getColumnIndex("welrerio_id"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                mAllUserStatus.put(borqsid, status);
                Log.d("TAG", "queryAllUserStatus: welrerio_id:" + borqsid + " status:" + status);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mAllUserStatus;
    }

    /**
     * Returns -1 for a null cursor or no matching rows; otherwise the status from the last
     * matching row.
     */
    public int queryOneUserStatus(Context context, String userID) {
        int status = 0;
        String[] PROJECTION = new String[] { "status" };
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(PRESENCE_URI, PROJECTION, "welrerio_id=?",
                new String[] { userID }, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 0) {
                    return -1;
                }
                while (cursor.moveToNext()) {
                    status = cursor.getInt(cursor.getColumnIndex("status"));
                    Log.i("TAG", "queryOneUserStatus: welrerio_id:" + userID + " status:" + status);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return status;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }
    }

    public int queryOneUserStatusByPhone(Context context, String phone) {
        if (MessageUtils.isLocalNumber(context, phone)) {
            // The local number is answered without a query: 1 if a self ID has been set, otherwise
            // 0.
            return (mSelfWelrerioID != null) ? 1 : 0;
        }
        String welrerioID = queryWelrerioIdByPhone(context, phone);
        // welrerioID is null when no contact maps to an ID.
        return queryOneUserStatus(context, welrerioID);
    }

    /**
     * Tries the matching contacts in lookup order and returns the first account ID found; for the
     * local number it returns the stored self ID, which may be null.
     */
    public String queryWelrerioIdByPhone(Context context, String phone) {
        String id = null;
        if (MessageUtils.isLocalNumber(context, phone)) {
            id = mSelfWelrerioID;
        } else {
            ArrayList<Long> contactId = queryContactIdByNumber(context, phone);
            for (long cId : contactId) {
                id = getWelrerioIdByContact(context, cId);
                if (id != null) {
                    return id;
                }
            }
        }
        return id;
    }

    private String getWelrerioIdByContact(Context context, long contactId) {
        // Builds .../account/op_get_welrerio_id_by_contact?arg=<contactId> and reads column 0 of the
        // first row.
        Uri uri = CONTENT_ACCOUNT_URI.buildUpon().appendPath(OP_GET_WELRERIO_ID_BY_CONTACT)
                .appendQueryParameter(ARGUMENT, String.valueOf(contactId)).build();
        // Stays null when the provider returns no cursor or no rows.
        String borqsid = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                borqsid = cursor.getString(0);
            }
            cursor.close();
        }
        return borqsid;
    }

    /**
     * An empty number gives an empty list. When the lookup finds nothing, a local number gets a
     * single contact ID of 0 and any other number gets an empty list with a warning logged.
     */
    private ArrayList<Long> queryContactIdByNumber(Context context, String number) {
        ArrayList<Long> contactId = new ArrayList<Long>();
        if (!TextUtils.isEmpty(number)) {
            Cursor cursor = context
                    .getContentResolver()
                    .query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                            new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);

            if ((null == cursor) || (0 == cursor.getCount())) {
                if (MessageUtils.isLocalNumber(context, number)) {
                    contactId.add(0L);
                } else {
                    Log.w(TAG, "queryContactInfoByNumber(" + number + ") returned NULL cursor! contact uri used "
                            + ContactsContract.PhoneLookup.CONTENT_FILTER_URI);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                try {
                    while (cursor.moveToNext()) {
                        contactId.add(cursor.getLong(0));
                        Log.d(TAG, "queryContactIdByNumber: number=" + number + ", contact id=" + cursor.getLong(0));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return contactId;
    }

    public Uri getPresenceUri() {
        return PRESENCE_URI;
    }
}
