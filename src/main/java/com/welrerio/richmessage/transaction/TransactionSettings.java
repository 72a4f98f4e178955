/*
 * Resolves the MMS service center URL and the optional proxy host and port, reading them once in
 * the constructor and exposing them through getters. On a pure Android phone it scans the current
 * carrier APN rows, optionally narrowed to one APN name, until an mms-capable row gives a
 * non-empty MMSC. If none does, it falls back to DummyApnSettings and shows a toast when no
 * mms-capable APN was seen at all. Otherwise it takes the first APN row matching the SIM operator
 * numeric and the given APN name; on that path the fields stay null and the port stays -1 when no
 * row matches or the query returns null.
 */
package com.welrerio.richmessage.transaction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.util.DummyApnSettings;

public class TransactionSettings {

    private String mServiceCenter;
    private String mProxyAddress;
    /**
     * -1 means no port was read; the fallback below uses mProxyPort < 0 to decide whether to take
     * the dummy port.
     */
    private int mProxyPort = -1;

    private static final String TAG = "TransactionSettings";

    /**
     * The column order must match the COLUMN_* indexes below, which the constructor passes to
     * positional getString calls.
     */
    private static final String[] APN_PROJECTION = { 
        "type",     // 0
        "mmsc",     // 1
        "mmsproxy", // 2
        "mmsport"   // 3
    };
    private static final int COLUMN_TYPE        = 0;
    private static final int COLUMN_MMSC        = 1;
    private static final int COLUMN_MMSPROXY    = 2;
    private static final int COLUMN_MMSPORT     = 3;

    /**
     * Wildcard APN type that matches any requested type in isValidApnType.
     */
    static final String APN_TYPE_ALL = "*";

    private static final boolean LOCAL_LOGV = true;

    public TransactionSettings(Context context, String APNName) {
        if (MessageUtils.isPureAndroidPhone()) {
            // A null or empty APN name means no filter, so every row under the current carriers
            // URI is scanned.
            String selection = TextUtils.isEmpty(APNName) ? null : "apn=?";
            String[] selectionArgs = TextUtils.isEmpty(APNName) ? null : new String[] {APNName.trim()};
            Cursor apnCursor = null;
            // Query failures are only logged; apnCursor stays null, and the dummy fallback below
            // still runs.
            try {
                apnCursor = SqliteWrapper.query(context, context.getContentResolver(),
                        Uri.withAppendedPath(TelephonyConstant.Carriers.CONTENT_URI, "current"), APN_PROJECTION,
                        selection, selectionArgs, null);
            } catch (SecurityException e) {
                Log.e(TAG, "No permission to write APN settings");
            } catch (Exception e) {
                Log.e(TAG, "Throws exception when query apn database! " + e.getMessage());
            }
            if (null == apnCursor) {
                Log.e(TAG, "Apn is not found in Database!");
            }

            boolean sawValidApn = false;
            if (null != apnCursor) {
                try {
                    // The loop ends at the first mms-capable row with a non-empty MMSC; an mms row
                    // with an empty MMSC still overwrites the proxy fields before the next row is
                    // tried.
                    while (apnCursor.moveToNext()
                            && TextUtils.isEmpty(mServiceCenter)) {
                        String type = apnCursor.getString(COLUMN_TYPE);
                        if (!isValidApnType(type, "mms")) {
                            continue;
                        }
                        sawValidApn = true;
                        // Get MMSC Url
                        mServiceCenter = apnCursor.getString(COLUMN_MMSC);
                        if (!TextUtils.isEmpty(mServiceCenter)) {
                            mServiceCenter = mServiceCenter.trim();
                        }

                        // Get MMS Proxy
                        mProxyAddress = apnCursor.getString(COLUMN_MMSPROXY);
                        // Read MMS proxy setting
                        if (isProxySet()) {
                            // A null or non-numeric port leaves mProxyPort unchanged: "80" gives
                            // 80, while "" only logs a warning.
                            String portString = apnCursor.getString(COLUMN_MMSPORT);
                            try {
                                mProxyPort = Integer.parseInt(portString);
                            } catch (NumberFormatException e) {
                                if (TextUtils.isEmpty(portString)) {
                                    Log.w(TAG, "mms port not set!");
                                } else {
                                    Log.e(TAG, "Bad port number format: "
                                            + portString, e);
                                }
                            }
                        }
                    }
                } finally {
                    apnCursor.close();
                }
            }
            if (TextUtils.isEmpty(mServiceCenter)) {
                Log.e(TAG, "mServiceCenter is empty, we will get it from DummyApnSettings");
                // Not found the mms address, use the dummy address.
                mServiceCenter = DummyApnSettings.getServiceCenter(context);
                // The proxy address and port are topped up from DummyApnSettings only when the
                // MMSC is missing, and each only if still unset, so a proxy read from the APN
                // survives.
                if (TextUtils.isEmpty(mProxyAddress)) {
                    Log.e(TAG, "mProxyAddress is empty, we will get it from DummyApnSettings");
                    mProxyAddress = DummyApnSettings.getProxyAddress(context);
                }
                if (mProxyPort < 0) {
                    Log.e(TAG, "mProxyPort < 0, we will get it from DummyApnSettings");
                    mProxyPort = DummyApnSettings.getProxyPort(context);
                }
            }

            // Still no MMSC: a toast asks the user to configure the APN only when no mms-capable
            // row was seen; an mms row with an empty MMSC is only logged.
            if (TextUtils.isEmpty(mServiceCenter)) {
                if (sawValidApn) {
                    Log.e(TAG, "Invalid APN setting: MMSC is empty");
                } else {
                    Toast.makeText(
                            context,
                            context.getString(R.string.toast_remind_user_apn_configuration),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Selects rows by the operator numeric system property, which has a fixed default when
            // unset, and by the exact APN name; String.valueOf turns a null name into the text
            // "null".
            String where = "( numeric = ? ) AND ( apn = ? )";
            String[] whereArgs = {
                    String.valueOf(MessageUtils.getSystemProperties("gsm.sim.operator.numeric", "46002")),
                    String.valueOf(APNName)};
            String order = "_id ASC";
            String[] projection = {"mmsc", "mmsproxy", "mmsport"};
            Cursor cursor = context.getContentResolver().query(
                    TelephonyConstant.Carriers.CONTENT_URI, projection, where, whereArgs, order);
            if (cursor == null) {
                return;
            }
            try {
                // Only the first row by ascending _id is used. A null or non-numeric port throws
                // inside the try, which leaves the MMSC and proxy already assigned and the port at
                // -1.
                if (cursor.moveToNext()) {
                    mServiceCenter = cursor.getString(0);
                    mProxyAddress = cursor.getString(1);
                    mProxyPort = Integer.parseInt(cursor.getString(2));
                    Log.d(TAG, "profile:" + mServiceCenter + ":" + mProxyAddress + ":"
                            + mProxyPort);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

    public String getMmscUrl() {
        return mServiceCenter;
    }

    public String getProxyAddress(){
        return mProxyAddress;
    }
    
    public int getProxyPort(){
        return mProxyPort;
    }

    /**
     * True for any non-blank proxy address; the constructor checks it during the scan to decide
     * whether to parse the port.
     */
    public boolean isProxySet() {
        return (mProxyAddress != null) && (mProxyAddress.trim().length() != 0);
    }

    /**
     * Checks a comma-separated type list: "default,mms" or "*" match "mms", "default,supl" does
     * not, and a null or empty list matches anything. Entries are compared exactly, so a space
     * after a comma prevents a match.
     */
    private static boolean isValidApnType(String types, String requestType) {
        // If APN type is unspecified, assume APN_TYPE_ALL.
        if (TextUtils.isEmpty(types)) {
            return true;
        }

        for (String t : types.split(",")) {
            if (t.equals(requestType) || t.equals(APN_TYPE_ALL)) {
                return true;
            }
        }
        return false;
    }
}
