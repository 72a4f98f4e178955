package com.welrerio.richmessage.mms.pdu;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

/**
 * Reads the binary MMS encapsulation: the header fields, each a field code and its value, then
 * for a message that carries content (m-send-req, m-retrieve-conf) the WSP multipart body after
 * the Content-Type header.
 */
public class PduParser {
    private static final String TAG = "PduParser";

    /** The well-known media types of WSP, by their assigned number. */
    static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
        "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
        "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
        "multipart/byteranges", "multipart/alternative", "application/*",
        "application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
        "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
        "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
        "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
        "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
        "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
        "application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
        "application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
        "application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
        "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
        "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
        "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
        "text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
        "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
        "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
        "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
        "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
        "text/css", "application/vnd.wap.mms-message",
    };

    static final String MULTIPART_RELATED = "application/vnd.wap.multipart.related";
    private static final String MULTIPART_PREFIX = "application/vnd.wap.multipart.";

    private static final int QUOTE = 0x7F;
    private static final int QUOTED_STRING = 0x22;
    private static final int LENGTH_QUOTE = 0x1F;
    private static final int TOKEN_ADDRESS_PRESENT = 0x80;
    private static final int TOKEN_RELATIVE = 0x81;

    /** The fields each message type must carry, beside its type and version. */
    private static final int[][] MANDATORY = {
        { PduHeaders.MESSAGE_TYPE_SEND_REQ, PduHeaders.TRANSACTION_ID, PduHeaders.CONTENT_TYPE },
        { PduHeaders.MESSAGE_TYPE_SEND_CONF, PduHeaders.TRANSACTION_ID, PduHeaders.RESPONSE_STATUS },
        { PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND, PduHeaders.TRANSACTION_ID,
            PduHeaders.MESSAGE_CLASS, PduHeaders.MESSAGE_SIZE, PduHeaders.EXPIRY,
            PduHeaders.CONTENT_LOCATION },
        { PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF, PduHeaders.DATE, PduHeaders.CONTENT_TYPE },
        { PduHeaders.MESSAGE_TYPE_DELIVERY_IND, PduHeaders.MESSAGE_ID, PduHeaders.TO,
            PduHeaders.DATE, PduHeaders.STATUS },
        { PduHeaders.MESSAGE_TYPE_READ_REC_IND, PduHeaders.MESSAGE_ID, PduHeaders.TO,
            PduHeaders.FROM, PduHeaders.READ_STATUS },
        { PduHeaders.MESSAGE_TYPE_READ_ORIG_IND, PduHeaders.MESSAGE_ID, PduHeaders.TO,
            PduHeaders.FROM, PduHeaders.DATE, PduHeaders.READ_STATUS },
    };

    /** Data that ends early or breaks the format. */
    private static class FormatException extends RuntimeException {
        FormatException(String message) {
            super(message);
        }
    }

    private final byte[] mData;
    private int mPos;
    private final HashMap<Integer, Object> mTypeParams = new HashMap<Integer, Object>();

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream;
    }

    /**
     * The PDU the data holds, or null when the data is not a PDU of a known type with the
     * fields that type must carry.
     */
    public GenericPdu parse() {
        if (mData == null) {
            return null;
        }
        mPos = 0;
        try {
            PduHeaders headers = parseHeaders();
            int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
            if (!hasMandatoryFields(headers, type)) {
                Log.w(TAG, "not a known PDU, or fields missing: type " + type);
                return null;
            }
            switch (type) {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return new SendReq(headers, parseBody(headers));
            case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                return new SendConf(headers);
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return new RetrieveConf(headers, parseBody(headers));
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return new NotificationInd(headers);
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                return new DeliveryInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                return new ReadRecInd(headers);
            default:
                return new ReadOrigInd(headers);
            }
        } catch (FormatException | IllegalArgumentException e) {
            // an early end, a broken value, an empty content id or bad base64 data
            Log.w(TAG, "bad PDU: " + e.getMessage());
            return null;
        }
    }

    private static boolean hasMandatoryFields(PduHeaders headers, int type) {
        if (!headers.has(PduHeaders.MMS_VERSION)) {
            return false;
        }
        for (int[] row : MANDATORY) {
            if (row[0] == type) {
                for (int i = 1; i < row.length; i++) {
                    if (!headers.has(row[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Reads fields up to the end of the data, or up to and with the Content-Type. */
    private PduHeaders parseHeaders() {
        PduHeaders headers = new PduHeaders();
        while (mPos < mData.length) {
            int b = peek();
            if (b < 0x80) {
                // Application-header: a token name and a text value, neither kept.
                parseTextString();
                parseTextString();
                continue;
            }
            int field = read();
            switch (PduHeaders.kindOf(field)) {
            case PduHeaders.KIND_OCTET:
                headers.setOctet(read(), field);
                break;
            case PduHeaders.KIND_SHORT:
                headers.setOctet(read() & 0x7F, field);
                break;
            case PduHeaders.KIND_LONG:
            case PduHeaders.KIND_INTEGER:
                headers.setLongInteger(parseIntegerValue(), field);
                break;
            case PduHeaders.KIND_TEXT:
                headers.setTextString(parseTextString(), field);
                break;
            case PduHeaders.KIND_ENCODED:
                headers.setEncodedStringValue(parseEncodedString(), field);
                break;
            case PduHeaders.KIND_ADDRESS:
                headers.appendEncodedStringValue(parseEncodedString(), field);
                break;
            case PduHeaders.KIND_FROM: {
                int end = parseValueLength() + mPos;
                EncodedStringValue from = read() == TOKEN_ADDRESS_PRESENT
                        ? parseEncodedString()
                        : new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes());
                headers.setEncodedStringValue(from, field);
                mPos = end;
                break;
            }
            case PduHeaders.KIND_TIME: {
                int end = parseValueLength() + mPos;
                boolean relative = read() == TOKEN_RELATIVE;
                long value = parseIntegerValue();
                headers.setLongInteger(relative ? System.currentTimeMillis() / 1000L + value
                        : value, field);
                mPos = end;
                break;
            }
            case PduHeaders.KIND_CLASS:
                if (peek() >= 0x80) {
                    int c = read() - 0x80;
                    headers.setTextString(c < PduHeaders.MESSAGE_CLASSES.length
                            ? PduHeaders.MESSAGE_CLASSES[c].getBytes() : new byte[0], field);
                } else {
                    headers.setTextString(parseTextString(), field);
                }
                break;
            case PduHeaders.KIND_TYPE:
                headers.setTextString(parseContentType(mTypeParams), field);
                // The body follows the Content-Type, the last header field.
                return headers;
            default:
                skipValue();
            }
        }
        return headers;
    }

    private PduBody parseBody(PduHeaders headers) {
        PduBody body = new PduBody();
        String type = new String(headers.getTextString(PduHeaders.CONTENT_TYPE));
        if (!type.startsWith(MULTIPART_PREFIX)) {
            // A single entity: the rest of the data is the one part.
            PduPart part = new PduPart();
            part.setContentType(type.getBytes());
            part.setData(Arrays.copyOfRange(mData, mPos, mData.length));
            body.addPart(part);
            return body;
        }
        int count = (int) parseUintvar();
        for (int i = 0; i < count; i++) {
            int headersLength = (int) parseUintvar();
            int dataLength = (int) parseUintvar();
            int headersEnd = mPos + headersLength;
            PduPart part = new PduPart();
            HashMap<Integer, Object> params = new HashMap<Integer, Object>();
            part.setContentType(parseContentType(params));
            if (params.containsKey(PduPart.P_CHARSET)) {
                part.setCharset((Integer) params.get(PduPart.P_CHARSET));
            }
            if (params.containsKey(PduPart.P_NAME)) {
                part.setName((byte[]) params.get(PduPart.P_NAME));
            }
            if (params.containsKey(PduPart.P_FILENAME)) {
                part.setFilename((byte[]) params.get(PduPart.P_FILENAME));
            }
            parsePartHeaders(part, headersEnd);
            mPos = headersEnd;
            if (mPos + dataLength > mData.length) {
                throw new FormatException("part data runs past the end");
            }
            byte[] data = Arrays.copyOfRange(mData, mPos, mPos + dataLength);
            mPos += dataLength;
            byte[] encoding = part.getContentTransferEncoding();
            if (encoding != null && "base64".equalsIgnoreCase(new String(encoding))) {
                data = Base64.getMimeDecoder().decode(data);
            }
            part.setData(data);
            // The start parameter names the root part (the SMIL of a related body): it goes first.
            byte[] start = (byte[]) mTypeParams.get(PduPart.P_START);
            if (start != null && Arrays.equals(start, part.getContentId())) {
                body.addPart(0, part);
            } else {
                body.addPart(part);
            }
        }
        return body;
    }

    private void parsePartHeaders(PduPart part, int end) {
        while (mPos < end) {
            int b = peek();
            if (b < 0x80) {
                String name = new String(parseTextString());
                byte[] value = parseTextString();
                if (PduPart.CONTENT_TRANSFER_ENCODING.equalsIgnoreCase(name)) {
                    part.setContentTransferEncoding(value);
                }
                continue;
            }
            int field = read();
            switch (field) {
            case PduPart.P_CONTENT_LOCATION:
                part.setContentLocation(parseTextString());
                break;
            case PduPart.P_CONTENT_ID:
                part.setContentId(parseTextString());
                break;
            case PduPart.P_DEP_CONTENT_DISPOSITION:
            case PduPart.P_CONTENT_DISPOSITION: {
                int valueEnd = parseValueLength() + mPos;
                if (peek() >= 0x80) {
                    int d = read() - PduPart.P_DISPOSITION_FROM_DATA;
                    if (d < PduPart.DISPOSITIONS.length) {
                        part.setContentDisposition(PduPart.DISPOSITIONS[d]);
                    }
                } else {
                    part.setContentDisposition(parseTextString());
                }
                HashMap<Integer, Object> params = new HashMap<Integer, Object>();
                parseParameters(valueEnd, params);
                if (params.containsKey(PduPart.P_FILENAME) && part.getFilename() == null) {
                    part.setFilename((byte[]) params.get(PduPart.P_FILENAME));
                }
                mPos = valueEnd;
                break;
            }
            default:
                skipValue();
            }
        }
    }

    /**
     * Content-type-value: a well-known number or a media type text, or a value-length with
     * either and its parameters, which go into params when it is given.
     */
    private byte[] parseContentType(HashMap<Integer, Object> params) {
        int b = peek();
        if (b >= 0x20 && b < 0x80) {
            return parseTextString();
        }
        if (b >= 0x80) {
            return wellKnownType(read() & 0x7F);
        }
        int end = parseValueLength() + mPos;
        int m = peek();
        byte[] type = m >= 0x20 && m < 0x80 ? parseTextString()
                : wellKnownType((int) parseIntegerValue());
        parseParameters(end, params == null ? new HashMap<Integer, Object>() : params);
        mPos = end;
        return type;
    }

    private static byte[] wellKnownType(int index) {
        return (index >= 0 && index < CONTENT_TYPES.length ? CONTENT_TYPES[index]
                : "application/octet-stream").getBytes();
    }

    private void parseParameters(int end, HashMap<Integer, Object> params) {
        while (mPos < end) {
            int b = peek();
            int token;
            if (b >= 0x20 && b < 0x80) {
                // Untyped-parameter: a name as text.
                String name = new String(parseTextString()).toLowerCase();
                token = name.equals("charset") ? PduPart.P_CHARSET
                        : name.equals("type") ? PduPart.P_CT_MR_TYPE
                        : name.equals("start") ? PduPart.P_START
                        : name.equals("name") ? PduPart.P_NAME
                        : name.equals("filename") ? PduPart.P_FILENAME : -1;
            } else {
                token = (int) parseIntegerValue() | 0x80;
            }
            switch (token) {
            case PduPart.P_CHARSET: {
                int c = peek();
                if (c >= 0x20 && c < 0x80) {
                    String charset = new String(parseTextString());
                    try {
                        params.put(PduPart.P_CHARSET, CharacterSets.getMibEnumValue(charset));
                    } catch (UnsupportedEncodingException e) {
                        params.put(PduPart.P_CHARSET, CharacterSets.ANY_CHARSET);
                    }
                } else {
                    params.put(PduPart.P_CHARSET, (int) parseIntegerValue());
                }
                break;
            }
            case PduPart.P_CT_MR_TYPE:
                params.put(PduPart.P_CT_MR_TYPE, parseContentType(null));
                break;
            case PduPart.P_START:
            case PduPart.P_DEP_START:
                params.put(PduPart.P_START, parseTextString());
                break;
            case PduPart.P_NAME:
            case PduPart.P_DEP_NAME:
                params.put(PduPart.P_NAME, parseTextString());
                break;
            case PduPart.P_FILENAME:
            case PduPart.P_DEP_FILENAME:
                params.put(PduPart.P_FILENAME, parseTextString());
                break;
            default:
                skipValue();
            }
        }
    }

    /* The basic value forms. */

    private int peek() {
        if (mPos >= mData.length) {
            throw new FormatException("data ends early");
        }
        return mData[mPos] & 0xFF;
    }

    private int read() {
        int b = peek();
        mPos++;
        return b;
    }

    /** Uintvar: 7 bits an octet, high bit set on all but the last. */
    private long parseUintvar() {
        long value = 0;
        int b;
        int n = 0;
        do {
            if (++n > 5) {
                throw new FormatException("uintvar too long");
            }
            b = read();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Value-length: a short length (0-30), or the length quote and a uintvar. */
    private int parseValueLength() {
        int b = read();
        if (b < LENGTH_QUOTE) {
            return b;
        }
        if (b == LENGTH_QUOTE) {
            return (int) parseUintvar();
        }
        throw new FormatException("not a value length: " + b);
    }

    /** Integer-value: a short-integer (high bit set) or a long-integer (length, octets). */
    private long parseIntegerValue() {
        int b = read();
        if (b >= 0x80) {
            return b & 0x7F;
        }
        if (b > 8) {
            throw new FormatException("long integer of " + b + " octets");
        }
        long value = 0;
        for (int i = 0; i < b; i++) {
            value = (value << 8) | read();
        }
        return value;
    }

    /** Text-string, token text or quoted string: octets up to a 0, less a leading quote. */
    private byte[] parseTextString() {
        int b = peek();
        if (b == QUOTE || b == QUOTED_STRING) {
            mPos++;
        }
        int start = mPos;
        while (read() != 0) {
            // scan to the terminating 0
        }
        return Arrays.copyOfRange(mData, start, mPos - 1);
    }

    /** Encoded-string-value: a text-string, or a value-length, a charset and a text-string. */
    private EncodedStringValue parseEncodedString() {
        if (peek() >= 0x20) {
            return new EncodedStringValue(CharacterSets.ANY_CHARSET, parseTextString());
        }
        int end = parseValueLength() + mPos;
        int charset = (int) parseIntegerValue();
        EncodedStringValue value = new EncodedStringValue(charset, parseTextString());
        mPos = end;
        return value;
    }

    /** Skips a value of a field or parameter that is not kept. */
    private void skipValue() {
        int b = peek();
        if (b <= LENGTH_QUOTE) {
            mPos = parseValueLength() + mPos;
        } else if (b >= 0x80) {
            mPos++;
        } else {
            parseTextString();
        }
    }
}
