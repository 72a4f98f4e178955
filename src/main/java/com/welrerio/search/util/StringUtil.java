package com.welrerio.search.util;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String joinString(String sep, List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * 0 for a null or unparsable value.
     */
    public static long parseLong(String value) {
        if (isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Left-pads value with '0' to len characters, so that numbers sort as strings.
     */
    public static String valueOfString(String value, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(value).toString();
    }

    public static byte[] getBytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }
}
