package com.welrerio.richmessage.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.util.PduCache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Stores PDUs in the device's MMS store (content://mms: a row of header columns, its parts under
 * /#/part with their data in the part's file or text column, its addresses under /#/addr) and
 * loads them back. Text columns hold the header bytes as ISO-8859-1 strings (toIsoString).
 */
public class PduPersister {
    private static final String TAG = "PduPersister";

    private static final Uri MMS = Uri.parse("content://mms");
    /** The msg_box of each folder: 1 inbox, 2 sent, 3 drafts, 4 outbox. */
    private static final List<String> BOXES = Arrays.asList("", "inbox", "sent", "drafts",
            "outbox");

    private static final int[] OCTET_FIELDS = { PduHeaders.MESSAGE_TYPE, PduHeaders.MMS_VERSION,
            PduHeaders.PRIORITY, PduHeaders.READ_REPORT, PduHeaders.DELIVERY_REPORT,
            PduHeaders.RETRIEVE_STATUS, PduHeaders.STATUS, PduHeaders.READ_STATUS,
            PduHeaders.RESPONSE_STATUS, PduHeaders.REPORT_ALLOWED, PduHeaders.CONTENT_CLASS };
    private static final String[] OCTET_COLUMNS = { "m_type", "v", "pri", "rr", "d_rpt",
            "retr_st", "st", "read_status", "resp_st", "rpt_a", "ct_cls" };
    private static final int[] TEXT_FIELDS = { PduHeaders.TRANSACTION_ID, PduHeaders.MESSAGE_ID,
            PduHeaders.CONTENT_TYPE, PduHeaders.CONTENT_LOCATION, PduHeaders.MESSAGE_CLASS };
    private static final String[] TEXT_COLUMNS = { "tr_id", "m_id", "ct_t", "ct_l", "m_cls" };
    private static final int[] ENCODED_FIELDS = { PduHeaders.SUBJECT, PduHeaders.RETRIEVE_TEXT };
    private static final String[] ENCODED_COLUMNS = { "sub", "retr_txt" };
    private static final int[] LONG_FIELDS = { PduHeaders.DATE, PduHeaders.MESSAGE_SIZE,
            PduHeaders.EXPIRY, PduHeaders.DELIVERY_TIME };
    private static final String[] LONG_COLUMNS = { "date", "m_size", "exp", "d_tm" };
    private static final int[] ADDRESS_FIELDS = { PduHeaders.FROM, PduHeaders.TO, PduHeaders.CC,
            PduHeaders.BCC };

    private static PduPersister sPersister;

    private final Context mContext;
    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public static synchronized PduPersister getPduPersister(Context context) {
        Context app = context.getApplicationContext();
        if (sPersister == null || sPersister.mContext != app) {
            // Another application (a fresh start) has another store: nothing cached stands.
            PduCache.getInstance().purgeAll();
            sPersister = new PduPersister(app);
        }
        return sPersister;
    }

    /** Drops what loading has kept: the cached PDUs and their part data. */
    public static synchronized void releaseResource() {
        PduCache.getInstance().purgeAll();
    }

    /** Header bytes as the string that the store's text columns keep. */
    public static String toIsoString(byte[] bytes) {
        try {
            return bytes == null ? "" : new String(bytes, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /** The header bytes back from a text column's string. */
    public static byte[] getBytes(String data) {
        try {
            return data == null ? new byte[0] : data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }

    /**
     * Stores the PDU in the folder that uri names (inbox, sent, drafts or outbox), with its
     * thread, addresses and parts. Parts that carried bytes point at their stored data after.
     *
     * @return the stored message, content://mms/<id>
     */
    public Uri persist(GenericPdu pdu, Uri uri) throws MmsException {
        if (pdu == null || uri == null) {
            throw new MmsException("persist: the PDU and the Uri may not be null.");
        }
        int box = boxOf(uri);
        if (box < 1) {
            throw new MmsException("Bad destination, must be an inbox, sent, drafts or outbox"
                    + " folder of the MMS store: " + uri);
        }
        PduHeaders headers = pdu.getPduHeaders();
        ContentValues values = new ContentValues();
        for (int i = 0; i < OCTET_FIELDS.length; i++) {
            if (headers.has(OCTET_FIELDS[i])) {
                values.put(OCTET_COLUMNS[i], headers.getOctet(OCTET_FIELDS[i]));
            }
        }
        for (int i = 0; i < TEXT_FIELDS.length; i++) {
            byte[] text = headers.getTextString(TEXT_FIELDS[i]);
            if (text != null) {
                values.put(TEXT_COLUMNS[i], toIsoString(text));
            }
        }
        for (int i = 0; i < ENCODED_FIELDS.length; i++) {
            EncodedStringValue v = headers.getEncodedStringValue(ENCODED_FIELDS[i]);
            if (v != null) {
                values.put(ENCODED_COLUMNS[i], toIsoString(v.getTextString()));
                values.put(ENCODED_COLUMNS[i] + "_cs", v.getCharacterSet());
            }
        }
        for (int i = 0; i < LONG_FIELDS.length; i++) {
            if (headers.has(LONG_FIELDS[i])) {
                values.put(LONG_COLUMNS[i], headers.getLongInteger(LONG_FIELDS[i]));
            }
        }
        HashSet<String> recipients = recipients(pdu);
        if (!recipients.isEmpty()) {
            values.put("thread_id", Telephony.Threads.getOrCreateThreadId(mContext, recipients));
        }
        values.put("msg_box", box);
        values.put("read", box == 1 ? 0 : 1);
        values.put("seen", box == 1 ? 0 : 1);

        Uri row = mResolver.insert(Uri.withAppendedPath(MMS, BOXES.get(box)), values);
        if (row == null) {
            throw new MmsException("persist: the MMS store took no row for " + uri);
        }
        long msgId = ContentUris.parseId(row);
        Uri msgUri = ContentUris.withAppendedId(MMS, msgId);
        PduCache.getInstance().purge(msgUri);

        Uri addrUri = Uri.withAppendedPath(msgUri, "addr");
        for (int field : ADDRESS_FIELDS) {
            EncodedStringValue[] list = field == PduHeaders.FROM
                    ? (headers.getEncodedStringValue(field) == null ? null
                            : new EncodedStringValue[] { headers.getEncodedStringValue(field) })
                    : headers.getEncodedStringValues(field);
            if (list == null) {
                continue;
            }
            for (EncodedStringValue v : list) {
                ContentValues addr = new ContentValues(3);
                addr.put("address", toIsoString(v.getTextString()));
                addr.put("charset", v.getCharacterSet());
                addr.put("type", field);
                mResolver.insert(addrUri, addr);
            }
        }

        if (pdu instanceof MultimediaMessagePdu) {
            PduBody body = ((MultimediaMessagePdu) pdu).getBody();
            if (body != null) {
                for (int i = 0; i < body.getPartsNum(); i++) {
                    persistPart(body.getPart(i), msgUri, i);
                }
            }
        }
        return msgUri;
    }

    private void persistPart(PduPart part, Uri msgUri, int seq) throws MmsException {
        if (part.getContentType() == null) {
            throw new MmsException("MIME type of the part must be set.");
        }
        String type = new String(part.getContentType());
        ContentValues values = new ContentValues();
        values.put("seq", seq);
        values.put("ct", type);
        if (part.getCharset() != 0) {
            values.put("chset", part.getCharset());
        }
        putIso(values, "cid", part.getContentId());
        putIso(values, "cl", part.getContentLocation());
        putIso(values, "name", part.getName());
        putIso(values, "fn", part.getFilename());
        putIso(values, "cd", part.getContentDisposition());
        byte[] data = readData(part);
        boolean text = isText(type);
        if (text) {
            int charset = part.getCharset() == 0 ? CharacterSets.UTF_8 : part.getCharset();
            values.put("text", new EncodedStringValue(charset, data).getString());
        }
        Uri partUri = mResolver.insert(Uri.withAppendedPath(msgUri, "part"), values);
        if (partUri == null) {
            throw new MmsException("persist: the MMS store took no part for " + msgUri);
        }
        if (!text) {
            try {
                OutputStream out = mResolver.openOutputStream(partUri);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new MmsException("persist: cannot write the data of " + partUri, e);
            }
        }
        part.setDataUri(partUri);
    }

    /**
     * Loads the message at uri (any Uri whose last segment is the message id in the MMS store).
     *
     * @throws MmsException when no such message is stored, or it is of no known type
     */
    public GenericPdu load(Uri uri) throws MmsException {
        long msgId;
        try {
            msgId = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            throw new MmsException("Bad uri: " + uri, e);
        }
        Uri msgUri = ContentUris.withAppendedId(MMS, msgId);
        GenericPdu cached = PduCache.getInstance().get(msgUri);
        if (cached != null) {
            return cached;
        }
        PduHeaders headers = new PduHeaders();
        Cursor c = mResolver.query(msgUri, null, null, null, null);
        try {
            if (c == null || !c.moveToFirst()) {
                throw new MmsException("No message at " + uri);
            }
            for (int i = 0; i < OCTET_FIELDS.length; i++) {
                int col = c.getColumnIndex(OCTET_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    headers.setOctet(c.getInt(col), OCTET_FIELDS[i]);
                }
            }
            for (int i = 0; i < TEXT_FIELDS.length; i++) {
                int col = c.getColumnIndex(TEXT_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    headers.setTextString(getBytes(c.getString(col)), TEXT_FIELDS[i]);
                }
            }
            for (int i = 0; i < ENCODED_FIELDS.length; i++) {
                int col = c.getColumnIndex(ENCODED_COLUMNS[i]);
                int cs = c.getColumnIndex(ENCODED_COLUMNS[i] + "_cs");
                if (col >= 0 && !c.isNull(col)) {
                    headers.setEncodedStringValue(new EncodedStringValue(cs < 0 ? 0 : c.getInt(cs),
                            getBytes(c.getString(col))), ENCODED_FIELDS[i]);
                }
            }
            for (int i = 0; i < LONG_FIELDS.length; i++) {
                int col = c.getColumnIndex(LONG_COLUMNS[i]);
                if (col >= 0 && !c.isNull(col)) {
                    headers.setLongInteger(c.getLong(col), LONG_FIELDS[i]);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        loadAddresses(Uri.withAppendedPath(msgUri, "addr"), headers);

        GenericPdu pdu;
        int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        switch (type) {
        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
            pdu = new SendReq(headers, loadParts(Uri.withAppendedPath(msgUri, "part")));
            break;
        case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
            pdu = new RetrieveConf(headers, loadParts(Uri.withAppendedPath(msgUri, "part")));
            break;
        case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
            pdu = new NotificationInd(headers);
            break;
        case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
            pdu = new DeliveryInd(headers);
            break;
        case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
            pdu = new ReadRecInd(headers);
            break;
        case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
            pdu = new ReadOrigInd(headers);
            break;
        default:
            throw new MmsException("Unrecognized PDU type " + type + " at " + uri);
        }
        PduCache.getInstance().put(msgUri, pdu);
        return pdu;
    }

    private void loadAddresses(Uri addrUri, PduHeaders headers) {
        Cursor c = mResolver.query(addrUri, new String[] { "address", "charset", "type" }, null,
                null, "_id");
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                EncodedStringValue v = new EncodedStringValue(c.getInt(1),
                        getBytes(c.getString(0)));
                int field = c.getInt(2);
                if (field == PduHeaders.FROM) {
                    headers.setEncodedStringValue(v, field);
                } else {
                    headers.appendEncodedStringValue(v, field);
                }
            }
        } finally {
            c.close();
        }
    }

    /** The parts in order; text parts come with their bytes, every part with its data Uri. */
    private PduBody loadParts(Uri partsUri) throws MmsException {
        PduBody body = new PduBody();
        Cursor c = mResolver.query(partsUri, null, null, null, "seq, _id");
        if (c == null) {
            return body;
        }
        try {
            while (c.moveToNext()) {
                PduPart part = new PduPart();
                String type = c.getString(c.getColumnIndexOrThrow("ct"));
                part.setContentType(type.getBytes());
                int chset = c.getColumnIndexOrThrow("chset");
                if (!c.isNull(chset)) {
                    part.setCharset(c.getInt(chset));
                }
                String cid = c.getString(c.getColumnIndexOrThrow("cid"));
                if (cid != null) {
                    part.setContentId(getBytes(cid));
                }
                String[] columns = { "cl", "name", "fn", "cd" };
                int[] keys = { PduPart.P_CONTENT_LOCATION, PduPart.P_NAME, PduPart.P_FILENAME,
                        PduPart.P_DEP_CONTENT_DISPOSITION };
                for (int i = 0; i < columns.length; i++) {
                    String value = c.getString(c.getColumnIndexOrThrow(columns[i]));
                    if (value != null) {
                        part.setBytes(keys[i], getBytes(value));
                    }
                }
                Uri partUri = Uri.parse("content://mms/part/"
                        + c.getLong(c.getColumnIndexOrThrow("_id")));
                part.setDataUri(partUri);
                if (isText(type)) {
                    String text = c.getString(c.getColumnIndexOrThrow("text"));
                    int charset = part.getCharset() == 0 ? CharacterSets.UTF_8 : part.getCharset();
                    try {
                        part.setData(text == null ? new byte[0]
                                : text.getBytes(CharacterSets.getMimeName(charset)));
                    } catch (UnsupportedEncodingException e) {
                        part.setData(text.getBytes());
                    }
                }
                body.addPart(part);
            }
        } finally {
            c.close();
        }
        return body;
    }

    /**
     * Moves a stored message to the folder that to names (inbox, sent, drafts or outbox).
     *
     * @return the message, content://mms/<id>
     */
    public Uri move(Uri from, Uri to) throws MmsException {
        long msgId = ContentUris.parseId(from);
        int box = boxOf(to);
        if (box < 1) {
            throw new MmsException("Bad destination: " + to);
        }
        Uri msgUri = ContentUris.withAppendedId(MMS, msgId);
        ContentValues values = new ContentValues(1);
        values.put("msg_box", box);
        if (mResolver.update(msgUri, values, null, null) != 1) {
            throw new MmsException("No message to move at " + from);
        }
        return msgUri;
    }

    /** The msg_box that a folder Uri names, or -1. */
    private static int boxOf(Uri uri) {
        for (String segment : uri.getPathSegments()) {
            int box = BOXES.indexOf(segment);
            if (box > 0) {
                return box;
            }
        }
        return -1;
    }

    /** A thread goes with the sender of a received message, or the recipients of a sent one. */
    private static HashSet<String> recipients(GenericPdu pdu) {
        HashSet<String> set = new HashSet<String>();
        PduHeaders headers = pdu.getPduHeaders();
        int type = pdu.getMessageType();
        if (type == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF
                || type == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            EncodedStringValue from = headers.getEncodedStringValue(PduHeaders.FROM);
            if (from != null) {
                set.add(from.getString());
            }
            return set;
        }
        for (int field : new int[] { PduHeaders.TO, PduHeaders.CC, PduHeaders.BCC }) {
            EncodedStringValue[] list = headers.getEncodedStringValues(field);
            if (list != null) {
                for (EncodedStringValue v : list) {
                    set.add(v.getString());
                }
            }
        }
        return set;
    }

    private static boolean isText(String type) {
        return type.equals("text/plain") || type.equals("application/smil")
                || type.equals("text/html");
    }

    private static void putIso(ContentValues values, String column, byte[] value) {
        if (value != null) {
            values.put(column, toIsoString(value));
        }
    }

    private byte[] readData(PduPart part) throws MmsException {
        try {
            return PduComposer.readData(mResolver, part);
        } catch (IOException e) {
            throw new MmsException("cannot read the data of " + part.getDataUri(), e);
        }
    }
}
