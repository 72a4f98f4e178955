package com.welrerio.qsc.utils.pinyin;

/**
 * Helpers for the pinyin keys of contact names.
 */
public class PinyinHelper {

	/** Whether the character is a Chinese character (a Han ideograph). */
	public static boolean isHanzi(char c) {
		return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}
}
