package com.welrerio.richmessage.util;

/**
 * Bytes as upper-case hex text and back, two digits a byte.
 */
public class HexDump {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] array) {
        if (array == null) {
            return null;
        }
        char[] buf = new char[array.length * 2];
        int i = 0;
        for (byte b : array) {
            buf[i++] = HEX_DIGITS[(b >>> 4) & 0x0F];
            buf[i++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * The bytes of an even-length hex string; a character that is no hex digit throws
     * IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int length = hexString.length();
        byte[] buffer = new byte[length / 2];
        for (int i = 0; i + 1 < length; i += 2) {
            buffer[i / 2] = (byte) ((toByte(hexString.charAt(i)) << 4) | toByte(hexString.charAt(i + 1)));
        }
        return buffer;
    }

    private static int toByte(char c) {
        int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new IllegalArgumentException("Invalid hex char '" + c + "'");
        }
        return digit;
    }
}
