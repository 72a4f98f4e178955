package com.welrerio.richmessage.mms.pdu;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Writes a PDU in the binary MMS encapsulation: message type, transaction id and version first,
 * the other header fields after them, and for a message that carries content the Content-Type
 * and the WSP multipart body last. Part data held as a Uri is read through the ContentResolver.
 */
public class PduComposer {
    private static final String TAG = "PduComposer";

    private static final int QUOTE = 0x7F;
    private static final int QUOTED_STRING = 0x22;
    private static final int LENGTH_QUOTE = 0x1F;
    private static final int TOKEN_ADDRESS_PRESENT = 0x80;
    private static final int TOKEN_INSERT_ADDRESS = 0x81;
    private static final int TOKEN_ABSOLUTE = 0x80;
    private static final String SMIL_TYPE = "application/smil";

    private final GenericPdu mPdu;
    private final ContentResolver mResolver;

    public PduComposer(Context context, GenericPdu pdu) {
        mPdu = pdu;
        mResolver = context.getContentResolver();
    }

    /** The encoded PDU, or null when the PDU is of no type this composer writes. */
    public byte[] make() {
        if (mPdu == null) {
            return null;
        }
        int type = mPdu.getMessageType();
        switch (type) {
        case PduHeaders.MESSAGE_TYPE_SEND_REQ:
        case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
        case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
        case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
        case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
        case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
            break;
        default:
            Log.w(TAG, "cannot compose message type " + type);
            return null;
        }
        PduHeaders headers = mPdu.getPduHeaders();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PduHeaders.MESSAGE_TYPE);
        out.write(type);
        if (headers.has(PduHeaders.TRANSACTION_ID)) {
            appendField(out, headers, PduHeaders.TRANSACTION_ID);
        }
        out.write(PduHeaders.MMS_VERSION);
        out.write((headers.has(PduHeaders.MMS_VERSION) ? headers.getOctet(PduHeaders.MMS_VERSION)
                : PduHeaders.CURRENT_MMS_VERSION) | 0x80);
        Integer[] fields = headers.getFields();
        Arrays.sort(fields);
        for (int field : fields) {
            if (field != PduHeaders.MESSAGE_TYPE && field != PduHeaders.TRANSACTION_ID
                    && field != PduHeaders.MMS_VERSION && field != PduHeaders.CONTENT_TYPE) {
                appendField(out, headers, field);
            }
        }
        if (mPdu instanceof MultimediaMessagePdu && headers.has(PduHeaders.CONTENT_TYPE)) {
            try {
                appendBody(out, headers.getTextString(PduHeaders.CONTENT_TYPE),
                        ((MultimediaMessagePdu) mPdu).getBody());
            } catch (IOException e) {
                Log.e(TAG, "cannot read part data", e);
                return null;
            }
        }
        return out.toByteArray();
    }

    private static void appendField(ByteArrayOutputStream out, PduHeaders headers, int field) {
        switch (PduHeaders.kindOf(field)) {
        case PduHeaders.KIND_OCTET:
            out.write(field);
            out.write(headers.getOctet(field));
            break;
        case PduHeaders.KIND_LONG:
            out.write(field);
            appendLongInteger(out, headers.getLongInteger(field));
            break;
        case PduHeaders.KIND_INTEGER:
            out.write(field);
            appendIntegerValue(out, headers.getLongInteger(field));
            break;
        case PduHeaders.KIND_TEXT:
            out.write(field);
            appendTextString(out, headers.getTextString(field));
            break;
        case PduHeaders.KIND_ENCODED:
            out.write(field);
            appendEncodedString(out, headers.getEncodedStringValue(field));
            break;
        case PduHeaders.KIND_ADDRESS:
            for (EncodedStringValue v : headers.getEncodedStringValues(field)) {
                out.write(field);
                appendEncodedString(out, v);
            }
            break;
        case PduHeaders.KIND_FROM: {
            out.write(field);
            EncodedStringValue from = headers.getEncodedStringValue(field);
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            if (PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.equals(from.getString())) {
                value.write(TOKEN_INSERT_ADDRESS);
            } else {
                value.write(TOKEN_ADDRESS_PRESENT);
                appendEncodedString(value, from);
            }
            appendWithLength(out, value);
            break;
        }
        case PduHeaders.KIND_TIME: {
            out.write(field);
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.write(TOKEN_ABSOLUTE);
            appendLongInteger(value, headers.getLongInteger(field));
            appendWithLength(out, value);
            break;
        }
        case PduHeaders.KIND_CLASS: {
            out.write(field);
            String c = new String(headers.getTextString(field));
            int index = Arrays.asList(PduHeaders.MESSAGE_CLASSES).indexOf(c);
            if (index >= 0) {
                out.write(0x80 + index);
            } else {
                appendTextString(out, c.getBytes());
            }
            break;
        }
        default:
            // Fields of no known value form are not written.
        }
    }

    private void appendBody(ByteArrayOutputStream out, byte[] contentType, PduBody body)
            throws IOException {
        String type = new String(contentType);
        out.write(PduHeaders.CONTENT_TYPE);
        if (body == null || body.getPartsNum() == 0) {
            appendMediaType(out, type);
            return;
        }
        if (!type.startsWith("application/vnd.wap.multipart.")) {
            appendMediaType(out, type);
            out.write(partData(body.getPart(0)));
            return;
        }
        // A related body names its SMIL part as the start.
        byte[] start = null;
        if (PduParser.MULTIPART_RELATED.equals(type)) {
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                if (SMIL_TYPE.equals(new String(part.getContentType()))) {
                    start = part.getContentId();
                    break;
                }
            }
        }
        if (start == null) {
            appendMediaType(out, type);
        } else {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            appendMediaType(value, type);
            value.write(PduPart.P_DEP_START);
            appendTextString(value, start);
            value.write(PduPart.P_CT_MR_TYPE);
            appendTextString(value, SMIL_TYPE.getBytes());
            appendWithLength(out, value);
        }

        appendUintvar(out, body.getPartsNum());
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            ByteArrayOutputStream partHeaders = new ByteArrayOutputStream();
            appendPartContentType(partHeaders, part);
            byte[] location = part.getContentLocation();
            if (location != null) {
                partHeaders.write(PduPart.P_CONTENT_LOCATION);
                appendTextString(partHeaders, location);
            }
            byte[] cid = part.getContentId();
            if (cid != null) {
                partHeaders.write(PduPart.P_CONTENT_ID);
                partHeaders.write(QUOTED_STRING);
                partHeaders.write(cid);
                partHeaders.write(0);
            }
            byte[] disposition = part.getContentDisposition();
            if (disposition != null) {
                partHeaders.write(PduPart.P_DEP_CONTENT_DISPOSITION);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                int d = indexOf(PduPart.DISPOSITIONS, disposition);
                if (d >= 0) {
                    value.write(PduPart.P_DISPOSITION_FROM_DATA + d);
                } else {
                    appendTextString(value, disposition);
                }
                appendWithLength(partHeaders, value);
            }
            byte[] data = partData(part);
            appendUintvar(out, partHeaders.size());
            appendUintvar(out, data.length);
            partHeaders.writeTo(out);
            out.write(data);
        }
    }

    /** A part's content type, with its charset, name and file name when it has them. */
    private static void appendPartContentType(ByteArrayOutputStream out, PduPart part)
            throws IOException {
        String type = new String(part.getContentType());
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        if (part.getCharset() != 0) {
            params.write(PduPart.P_CHARSET);
            appendIntegerValue(params, part.getCharset());
        }
        if (part.getName() != null) {
            params.write(PduPart.P_DEP_NAME);
            appendTextString(params, part.getName());
        }
        if (part.getFilename() != null) {
            params.write(PduPart.P_DEP_FILENAME);
            appendTextString(params, part.getFilename());
        }
        if (params.size() == 0) {
            appendMediaType(out, type);
        } else {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            appendMediaType(value, type);
            params.writeTo(value);
            appendWithLength(out, value);
        }
    }

    private byte[] partData(PduPart part) throws IOException {
        return readData(mResolver, part);
    }

    /** A part's bytes, or the data its Uri holds, or nothing. */
    static byte[] readData(ContentResolver resolver, PduPart part) throws IOException {
        byte[] data = part.getData();
        if (data != null) {
            return data;
        }
        if (part.getDataUri() == null) {
            return new byte[0];
        }
        InputStream in = resolver.openInputStream(part.getDataUri());
        if (in == null) {
            throw new IOException("no data at " + part.getDataUri());
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int indexOf(byte[][] values, byte[] value) {
        for (int i = 0; i < values.length; i++) {
            if (Arrays.equals(values[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /* The basic value forms. */

    /** A well-known media type as its short-integer, any other as its text. */
    private static void appendMediaType(ByteArrayOutputStream out, String type) {
        int index = Arrays.asList(PduParser.CONTENT_TYPES).indexOf(type);
        if (index >= 0) {
            out.write(0x80 | index);
        } else {
            appendTextString(out, type.getBytes());
        }
    }

    private static void appendUintvar(ByteArrayOutputStream out, long value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((int) ((value >>> shift) & 0x7F) | 0x80);
        }
        out.write((int) (value & 0x7F));
    }

    private static void appendWithLength(ByteArrayOutputStream out, ByteArrayOutputStream value) {
        int length = value.size();
        if (length < LENGTH_QUOTE) {
            out.write(length);
        } else {
            out.write(LENGTH_QUOTE);
            appendUintvar(out, length);
        }
        byte[] bytes = value.toByteArray();
        out.write(bytes, 0, bytes.length);
    }

    private static void appendLongInteger(ByteArrayOutputStream out, long value) {
        int size = 1;
        while (size < 8 && (value >>> (size * 8)) != 0) {
            size++;
        }
        out.write(size);
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) (value >>> (i * 8)) & 0xFF);
        }
    }

    private static void appendIntegerValue(ByteArrayOutputStream out, long value) {
        if (value >= 0 && value < 0x80) {
            out.write((int) value | 0x80);
        } else {
            appendLongInteger(out, value);
        }
    }

    /** Text-string: a quote before a first octet of 128 or more, the octets, then 0. */
    private static void appendTextString(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0x80) != 0) {
            out.write(QUOTE);
        }
        out.write(text, 0, text.length);
        out.write(0);
    }

    /** Encoded-string-value: plain text when no charset is given, else length, charset, text. */
    private static void appendEncodedString(ByteArrayOutputStream out, EncodedStringValue v) {
        if (v.getCharacterSet() == CharacterSets.ANY_CHARSET) {
            appendTextString(out, v.getTextString());
            return;
        }
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        appendIntegerValue(value, v.getCharacterSet());
        appendTextString(value, v.getTextString());
        appendWithLength(out, value);
    }
}
