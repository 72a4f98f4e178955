package com.welrerio.search.util;

import java.io.UnsupportedEncodingException;

/**
 * Text of an MMS header: raw bytes in a charset given by its IANA MIBenum number.
 */
public class EncodedStringValue {

    private final int _charset;

    private final byte[] _data;

    public EncodedStringValue(int charset, byte[] data) {
        _charset = charset;
        _data = data;
    }

    /**
     * The decoded text; unknown charsets (and 0, "any") are read as UTF-8.
     */
    public String getString() {
        try {
            return new String(_data, charsetName(_charset));
        } catch (UnsupportedEncodingException e) {
            return new String(_data);
        }
    }

    private static String charsetName(int mib) {
        switch (mib) {
        case 3:
            return "US-ASCII";
        case 4:
            return "ISO-8859-1";
        case 17:
            return "Shift_JIS";
        case 113:
            return "GBK";
        case 1000:
            return "UTF-16";
        case 2025:
            return "GB2312";
        case 2026:
            return "Big5";
        default:
            return "UTF-8";
        }
    }
}
