package com.welrerio.qsc.utils.pinyin;

/**
 * Helpers for the pinyin keys of contact names.
 */
public class PinyinHelper {

	/** Whether the character is a Chinese character (a Han ideograph). */
	public static boolean isHanzi(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
	}
}
