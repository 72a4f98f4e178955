/*
 * Static, stateless helpers that normalize contact names, emails and phone numbers into comparable
 * keys and validate them, plus small conversions for bitmaps, SDK checks and id sets.
 */
package com.welrerio.contacts.manage.merge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Lowercases and removes spaces, so "Ann Lee" and "annlee" give the same key; a null name
	 * throws.
	 */
	public static String formatDisplayName(String name) {
		return name.toLowerCase().replaceAll(" ", "");
	}

	// Strips spaces and extracts the address from a "Name <address>" form
	public static String formatEmail(String email) {
		String tmp = email;
		tmp = tmp.replace(" ", "");
		int t1 = tmp.indexOf("<");
		int t2 = tmp.indexOf(">");
		if (-1 != t1 && -1 != t2 && t1 < (tmp.length() - 1) && t1 < t2) {
			tmp = tmp.substring(t1 + 1, t2);
		}
		tmp = tmp.replace("<", "");
		tmp = tmp.replace(">", "");
		return tmp;
	}

	public static String formatPhoneNumber(String number) {
		// Only dashes and spaces are removed; other characters such as "+" or parentheses stay.
		return number.replace("-", "").replace(" ", "");
	}

	public static String getSortValue(String value, int maxlen) {
		final int len = value.length();
		String sort = value;
		if (len >= maxlen) {
			sort = value.substring(len - maxlen);
		}
		return sort;
	}

	public static boolean isChineseName(String name) {
		boolean ischinese = false;
		if (!TextUtils.isEmpty(name)) {
			Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
			Matcher m = null;
			String strname = null;
			boolean tag = true;
			for (int i = 0; i < name.length(); i++) {
				strname = String.valueOf(name.charAt(i));
				m = p.matcher(strname);
				if (!m.find()) {
					tag = false;
					break;
				}
			}

			// True only when every character lies in the range tested above and the name has 2 to
			// 4 characters, so a one-character name is false.
			if (tag && name.length() >= 2 && name.length() <= 4) {
				ischinese = true;
			}

		}
		return ischinese;
	}

	public static boolean isEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		String regEx = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(email);
		boolean isEmail = m.matches();
		if (!isEmail) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isMobileNum(String mobiles) {
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9])|(147))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	public static boolean isSDKAvailable() {
		int sdk = 0;
		try {
			// If the SDK string does not parse, sdk stays 0 and the check reports false.
			sdk = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return sdk >= 14;
	}

	public static Bitmap loadImage(byte[] photo) {
		Bitmap bitmap = null;
		if (photo != null) {
			try {
				// Returns null for null input, when decoding fails, or when memory runs out.
				bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length, null);
			} catch (OutOfMemoryError e) {
				return null;
			}
		}
		return bitmap;
	}

	public static boolean stringEqual(String a, String b) {
		boolean eq = true;
		// Null and empty are treated alike, so stringEqual(null, "") is true.
		if (TextUtils.isEmpty(a) && TextUtils.isEmpty(b)) {
			eq = true;
		} else if ((!TextUtils.isEmpty(a) && TextUtils.isEmpty(b))
				|| (TextUtils.isEmpty(a) && !TextUtils.isEmpty(b))) {
			eq = false;
		} else {
			eq = a.equals(b);
		}
		return eq;
	}

	public static long[] toLongArray(HashSet<Long> input) {
		long[] output = new long[input.size()];
		Iterator<Long> iterator = input.iterator();
		// Array order follows the set's iteration order, which HashSet does not define.
		for (int i = 0; iterator.hasNext(); ++i) {
			output[i] = iterator.next().longValue();
		}
		return output;
	}
}
