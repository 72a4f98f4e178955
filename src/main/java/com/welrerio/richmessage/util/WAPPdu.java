/*
 * Parses a WAP push carrying a Service Indication or Service Loading document and exposes the
 * extracted text, link, action and timestamps through getters. parseUserData first runs
 * parseWspHeader over the WSP header bytes. That step picks the MIME type and rejects other
 * content types and pushes aimed at the DCD user agent. The chosen type then selects which nested
 * SI or SL token tables are handed to a new WBXMLParser. After parsing, the parser's attribute
 * list and inline text are copied into the fields, with BCD timestamps turned into epoch
 * milliseconds and UTC strings.
 */
package com.welrerio.richmessage.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * WAP Push Message Parser
 *
 */
public class WAPPdu {
    private static final String TAG = "WAPPdu";
    /**
     * WSP header codes
     */
    private static final int TYPE_PUSH = 0x06;
    private static final int X_WAP_APPLICATION_ID = 0xaf; // Push application ID
    /**
     * Header code whose single value byte parseWspHeader skips without reading it.
     */
    private static final int X_WAP_PUSH_FLAG = 0xb4;
    /**
     * Header code whose NUL-terminated value parseWspHeader skips.
     */
    private static final int X_WAP_INITIATOR_URI = 0xb1;
    private static final int SHORT_LENGTH_MAX = 30;
    private static final int LENGTH_QUOTE = 31;

    /**
     * Every inline string met at content level, already joined with newlines by the parser;
     * getBody puts it before the link.
     */
    private String mStringInline;
    private String mHref; // href attribute
    private String mAction;
    private String mCreateDatatime; // create attribute format
    /**
     * 'T' and 'Z' are quoted literals, so the formatter adds no offset of its own;
     * convertDateToUTC sets it to UTC so the trailing Z holds.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"; // used for converting Date to string
    /**
     * Milliseconds since the epoch taken from the BCD create value; stays 0 when no create
     * attribute arrives.
     */
    private long mCreate; // create attribute, milli representation
    private String mMimeType;
    private String mSiId;
    private long mSiExpires; //milli
    private String mSiExpiresDatatime;
    private String mClass;

    public WAPPdu() {
        super();
    }

    /**
     * Builds the display text from the inline text, then a newline and the link when one was
     * found. It returns an empty string when neither is set, and with only a link the result
     * starts with the newline.
     */
    public String getBody() {
        String body = "";

        if (mStringInline != null) {
            body += mStringInline;
        }

        if (mHref != null) {
            // body formatted
            body += "\n" + mHref;
        }
        return body;
    }

    public String getHref() {
        return mHref;
    }

    public long getCreate() {
        return mCreate;
    }

    public long getSiExpires() {
        return mSiExpires;
    }

    public String getCreateDatatime() {
        return mCreateDatatime;
    }

    public String getSiExpiresDatatime() {
        return mSiExpiresDatatime;
    }

    public String getAction() {
        return mAction;
    }

    public String getStringInline() {
        return mStringInline;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Service Indication and Service Loading push characteristic parser
     * @param pushHeader push package WSP header
     * @param pushData push package content, encoded as WBXML
     * @return successfully parsed WBXML or not
     */
    public boolean parseUserData(byte[] pushHeader, byte[] pushData) {
        // Both arrays are required, and the header must be accepted before body parsing, because
        // it sets mMimeType, which selects the token tables.
        if (pushData != null && pushHeader != null) {
            if (!parseWspHeader(pushHeader)) {
                return false;
            }
        } else {
            Log.e(TAG, "Parameter is null.");
            return false;
        }

        WBXMLParser parser = new WBXMLParser();
        try {
            // parseWspHeader returns true only after setting one of these two types, so one table
            // set is always installed before parse runs.
            if (SI.MIME_TYPE.equals(mMimeType)) {
                parser.setTagTable(SI.TAG_TABLE);
                parser.setAttrStartTable(SI.ATTR_START_TABLE);
                parser.setAttrNameTable(SI.ATTR_NAME_TABLE);
                parser.setAttrValueTable(SI.ATTR_VALUE_TABLE);
            } else if (SL.MIME_TYPE.equals(mMimeType)) {
                parser.setTagTable(SL.TAG_TABLE);
                parser.setAttrStartTable(SL.ATTR_START_TABLE);
                parser.setAttrNameTable(SL.ATTR_NAME_TABLE);
                parser.setAttrValueTable(SL.ATTR_VALUE_TABLE);
            }
            // Any SAX or IO failure from the WBXML stream, including truncated input, rejects the
            // whole push with false.
            parser.parse(new ByteArrayInputStream(pushData));
        } catch (SAXException e) {
            Log.e(TAG, "Catch SAXException: " + e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Catch IOException: " + e);
            return false;
        }

        AttributeList attrs = parser.getAttributeList();
        String name, type, value;
        for (int i = 0; i < attrs.getLength(); i++) {
            name = attrs.getName(i);
            type = attrs.getType(i);
            value = attrs.getValue(i);

            if ("href".equals(type)) {
                mHref = name + value;
            } else if ("action".equals(type)) {
                mAction = name + value;
            } else if ("create".equals(type)) {
                // create and si-expires values arrive as opaque data, which the parser hands over
                // as a hex string; convertBCDDate turns it back into bytes.
                Date date = convertBCDDate(value);
                mCreate = date.getTime();
                mCreateDatatime = convertDateToUTC(date);
            } else if ("si-expires".equals(type)) {
                Date date = convertBCDDate(value);
                mSiExpires = date.getTime();
                mSiExpiresDatatime = convertDateToUTC(date);
            } else if ("si-id".equals(type)) {
                mSiId = name + value;
            } else if ("class".equals(type)) {
                mClass = name + value;
            }
        }

        mStringInline = parser.getStringInline();
        return true;
    }

    /**
     * Reads one byte as two decimal digits, high nibble first: 0x59 gives 5 * 10 + 9 = 59. Nibbles
     * above 9 are not checked.
     */
    private int BCDToInt(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /**
     * convert BCD time format (CCYYMMDDHHMMSS) string to Date format
     * @param date BCD date representation
     * @return Date object for describe that time
     */
    private Date convertBCDDate(String date) {
        // Returned for null or empty input; it is built from zero fields with the local-time
        // constructor.
        Date retval = new Date(0, 0, 0, 0, 0, 0);
        if (date == null) {
            return retval;
        }

        // The hex text from the opaque bytes is decoded back to raw bytes, each holding two BCD
        // digits.
        byte[] bs = HexDump.hexStringToByteArray(date);
        byte[] dateTime = new byte[7]; // YYYYMMDDHHMMSS
        int maxLen = 7;
        // Shorter values are accepted with the missing trailing fields left at zero; longer ones
        // are cut to the first seven bytes.
        if (bs.length < 7) {
            if (bs.length <= 0 || bs.length > 7) {
                return retval;
            }
            maxLen = bs.length;
        }
        System.arraycopy(bs, 0, dateTime, 0, maxLen);
        // The century and year bytes combine into a full year, so 0x12 and 0x34 give 12 * 100 + 34
        // = 1234. Then 1900 is subtracted because Date.UTC counts years from 1900 and months from
        // 0.
        int year = BCDToInt(dateTime[0]) * 100 +
                BCDToInt(dateTime[1]) - 1900;
        int month = BCDToInt(dateTime[2]) - 1;
        int day = BCDToInt(dateTime[3]);
        int hour = BCDToInt(dateTime[4]);
        int minute = BCDToInt(dateTime[5]);
        int second = BCDToInt(dateTime[6]);

        // Date.UTC reads the fields as UTC rather than local time, and it normalises out-of-range
        // values such as a zero day instead of failing.
        retval = new Date(Date.UTC(year, month, day, hour, minute, second));

        return retval;
    }

    /**
     * Convert Date format to standard UTC format
     * @param d Date object
     * @return date format of UTC representation
     */
    private String convertDateToUTC(Date d) {
        // Formats the instant in UTC regardless of the device time zone.
        SimpleDateFormat fmt = new SimpleDateFormat(DATE_FORMAT);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(d);
    }

    /**
     * parse WAP Push Pdu package header, extract necessary information
     * @param data WSP header bytes
     * @return false if the push is not SI/SL or is addressed to the DCD agent
     */
    private boolean parseWspHeader(byte[] data) {
        int cur = 0;
        int mimeIndex = 0;
        if (data.length == 0) {
            Log.e(TAG, "Empty WSP header.");
            return false;
        }
        // the content type follows a leading 0x03 byte if present
        if (data.length > 1 && data[cur] == 3) {
            mimeIndex = cur + 1;
        }

        // The content-type byte must equal one of the MIME_PORT codes; anything else returns false
        // before the remaining headers are read.
        switch (data[mimeIndex]) {
            case SI.MIME_PORT:
                mMimeType = SI.MIME_TYPE;
                break;
            case SL.MIME_PORT:
                mMimeType = SL.MIME_TYPE;
                break;
            default:
                Log.e(TAG, "Received non-SI/SL.");
                return false;
        }

        cur = mimeIndex + 1;
        while (cur < data.length) {
            // Masking to 0..255 lets the signed byte match header codes above 0x7f.
            switch (data[cur] & 0xff) {
                case X_WAP_APPLICATION_ID:
                    StringBuilder sb = new StringBuilder();
                    // Copies the bytes after the code until the byte just appended is NUL or the
                    // array ends, so the text includes its terminating NUL. cur stops on that NUL,
                    // and the increment below steps past it.
                    while (data[cur] != 0 && cur + 1 < data.length) {
                        sb.append((char) (data[cur + 1]));
                        cur += 1;
                    }
                    if (sb != null && sb.toString().toLowerCase().
                            startsWith("application/x-oma-dcd:dcd.ua")) { // ignore pushes for the OMA DCD user agent
                        return false;
                    }
                    cur += 1;
                    break;

                // Skips the code and its text up to and including the NUL.
                case X_WAP_INITIATOR_URI:
                    while (cur < data.length && data[cur++] != 0);
                    break;

                case X_WAP_PUSH_FLAG:
                    // Skips the code byte and one value byte.
                    cur += 2;
                    break;

                // Unknown headers are skipped up to and past the next NUL byte, which treats every
                // such value as NUL-terminated.
                default:
                    while (cur != data.length && data[cur++] != 0);
            }
        }

        return true;
    }


    /**
     * Service Indication push parser constant template
     */
    public static class SI {
        /**
         * Token tables used when the header names the SI content type; WBXMLParser indexes each
         * table with the token minus 5.
         */
        public static final String MIME_TYPE = "application/vnd.wap.sic";
        /**
         * Compared with the content-type byte in the WSP header.
         */
        public static final byte MIME_PORT = (byte) 0xae;
        /**
         * Element tokens are masked to six bits first, so 0x45 (si with content) maps to index 0.
         */
        public static final String[] TAG_TABLE = {
            "si", "indication", "info", "item"
        };
        public static final String[] ATTR_START_TABLE = {
            "signal-none", "signal-low",
            "signal-medium", "signal-high",
            "delete", "", "", "http://",
            "http://www.", "https://", "https://www.", "", "", ""
        };
        public static final String[] ATTR_NAME_TABLE = {
            "action", "action", "action", "action", "action", "create",
            "href", "href", "href", "href", "href", "si-expires",
            "si-id", "class",
        };
        /**
         * Value tokens have the high bit set: 0x85 maps to index 0 (".com/") and 0x88 to index 3
         * (".org/").
         */
        public static final String[] ATTR_VALUE_TABLE = {
            ".com/",
            ".edu/",
            ".net/",
            ".org/",
        };
    }


    /**
     * Service Loading Parser constant template
     */
    public static class SL {
        public static final String MIME_TYPE = "application/vnd.wap.slc";
        public static final byte MIME_PORT = (byte) 0xb0;
        public static final String[] TAG_TABLE = {
            "sl"
        };
        public static final String[] ATTR_START_TABLE = {
            "execute-low", "execute-high", "cache", "", "http://",
            "http://www.", "https://", "https://www."
        };
        public static final String[] ATTR_NAME_TABLE = {
            "action", "action", "action", "href", "href", "href",
            "href", "href"
        };
        public static final String[] ATTR_VALUE_TABLE = {
            ".com/",
            ".edu/",
            ".net/",
            ".org/"
        };
    }
}
