/*
 * Builds one backup item from the current row of a message cursor. The row's type selects SMS, IM
 * or MMS handling. From the row it derives a display description, an MD5 snapshot key, a map of
 * copied columns and an input stream holding the message content. Only init fills these fields, so
 * before it runs the accessors return null or 0.
 */
package com.welrerio.richmessage.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.PduComposer;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.syncclient.task.SyncableItem;
import com.welrerio.syncclient.utils.MD5Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MessageSyncableItem implements SyncableItem {
    public static final String SMS = "sms";

    public static final String IM = "im";

    public static final String MMS = "mms";

    private String mName;

    private String mDescription;

    private Map<String, String> mProperties;

    private InputStream mStream;

    private String mSnapshot;

    private int mCategory;

    private long mOrder;

    public String description() {
        return mDescription;
    }

    public long order() {
        return mOrder;
    }

    public String snapshot() {
        return mSnapshot;
    }

    public InputStream stream() {
        return mStream;
    }

    public String name() {
        return mName;
    }

    public Map<String, String> properties() {
        return mProperties;
    }

    public int category() {
        return mCategory;
    }

    public boolean overwrite() {
        return false;
    }

    public void init(Context context, Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        String text = cursor.getString(cursor.getColumnIndexOrThrow("text_body"));

        // The message date also serves as the item's sort order.
        mOrder = date;
        mCategory = 0;
        StringBuilder description = new StringBuilder();
        // type: 0 = sms, 3 = im, 1 = mms
        if (type == 0) {
            mName = SMS;
            description.append("(Sms)_");
        } else if (type == 3) {
            mName = IM;
            description.append("(Im)_");
        } else if (type == 1) {
            mName = MMS;
            description.append("(Mms)_");
        }
        // The address is cut to 50 characters and the text to 100 characters plus "...". For
        // address "555" and a 150-character text, the description is "(Sms)_555_" followed by the
        // first 100 characters and "...". A null address is appended as "null". A type other than
        // 0, 3 or 1 gets no prefix and leaves mName null.
        if (address != null && address.length() > 50) {
            description.append(address.substring(0, 50)).append("_");
        } else {
            description.append(address).append("_");
        }
        if (text != null) {
            if (text.length() > 100) {
                description.append(text.substring(0, 100)).append("...");
            } else {
                description.append(text);
            }
        }

        mDescription = description.toString();

        // The key is the MD5 digest of address, date and, when present, text, joined by
        // underscores, for example "555_1000_hi". Rows that agree on all three get the same key.
        StringBuilder snapshot = new StringBuilder();
        snapshot.append(address).append("_");
        snapshot.append(date);
        if (text != null) {
            snapshot.append("_").append(text);
        }
        mSnapshot = MD5Utils.digest(snapshot.toString());
        mProperties = new HashMap<String, String>();

        // Copies projection columns 1 through 7 as strings into the properties. The cursor must
        // contain every one of these columns, or getColumnIndexOrThrow throws.
        for (int i = 1; i <= 7; i++) {
            String columnName = SyncProxy.QUERY_PROJECTION[i];
            mProperties.put(columnName , cursor.getString(cursor.getColumnIndexOrThrow(columnName)));
        }
        if (type == 0) {
            // The text becomes the stream, encoded with the platform default charset. Null text
            // yields an empty stream.
            mStream = new ByteArrayInputStream(text != null ? text.getBytes() : new byte[0]);
            mProperties.put(SyncProxy.QUERY_PROJECTION[9] , address);
        } else if (type == 3) {
            String path = cursor.getString(cursor.getColumnIndexOrThrow("file_uri"));
            // An IM row with no file path is stored like an SMS. An IM row with a path streams the
            // file through the content resolver, records the path and mime type, and sets category
            // 1.
            if (TextUtils.isEmpty(path)) {
                mStream = new ByteArrayInputStream(text != null ? text.getBytes() : new byte[0]);
                mProperties.put(SyncProxy.QUERY_PROJECTION[9] , address);
            } else {
                try {
                    mStream = context.getContentResolver().openInputStream(Uri.parse(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                mProperties.put(SyncProxy.QUERY_PROJECTION[9] , address);
                mProperties.put(SyncProxy.QUERY_PROJECTION[11], path);
                mProperties.put(SyncProxy.QUERY_PROJECTION[12], cursor.getString(cursor.getColumnIndexOrThrow("mimetype")));
                mCategory = 1;
            }
        } else if (type == 1) {
            String id = cursor.getString(cursor.getColumnIndexOrThrow("mid"));
            Uri uri = Uri.parse(TelephonyConstant.Mms.CONTENT_URI + "/" + id);
            // The MMS is loaded by id as a PDU and encoded back to bytes for the stream. An
            // MmsException leaves the stream unset.
            PduPersister persister = PduPersister.getPduPersister(context);
            try {
                PduComposer composer = new PduComposer(context, persister.load(uri));
                byte[] body = composer.make();
                mStream = new ByteArrayInputStream(body);
            } catch (MmsException e) {
                e.printStackTrace();
            }
            // The stored message size is read separately and saved under "mms_size" only if the
            // query finds the row. The finally block closes the cursor on every path.
            Cursor c = context.getContentResolver().query(TelephonyConstant.Mms.CONTENT_URI_ANDROID,
                    new String[] {"m_size"}, "_id = ? ", new String[] {id}, null);
            try {
                if (c != null && c.moveToFirst()) {
                    mProperties.put("mms_size", String.valueOf(c.getLong(0)));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
