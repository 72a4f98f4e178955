package com.welrerio.syncclient.utils;

import android.util.Base64;

/**
 * Standard Base64 alphabet, without line breaks.
 */
public class Base64Utils {

	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	public static String encodeToString(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Returns null for null, empty or invalid text.
	 */
	public static byte[] decode(String data) {
		if (StringUtils.isEmpty(data)) {
			return null;
		}
		try {
			return Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
