package com.welrerio.qsc.utils.pinyin;

import java.util.ArrayList;

/**
 * Helpers for the pinyin keys of contact names.
 */
public class PinyinHelper {

	/** Phone keypad digit of each letter a to z. */
	private static final String KEYPAD = "22233344455566677778889999";

	/** One part of a name: a Hanzi with its readings, or a word of letters and digits as itself. */
	public static class TokensTracer {
		public char c;
		public String[] tokens;
		public int len;
		public boolean isHanzi;

		TokensTracer(char c, String[] tokens, boolean isHanzi) {
			this.c = c;
			this.tokens = tokens;
			this.len = tokens.length;
			this.isHanzi = isHanzi;
		}
	}

	/** Whether the character is a Chinese character (a Han ideograph). */
	public static boolean isHanzi(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
	}

	public static boolean isValidNumber(char c) {
		return c >= '0' && c <= '9';
	}

	public static boolean isPlus(char c) {
		return c == '+';
	}

	private static boolean isWordChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || isValidNumber(c);
	}

	/** The name cut into single Hanzi and words of letters and digits; other characters part them. */
	public static ArrayList<String> segmentNameStringByHanzi(String name) {
		ArrayList<String> segments = new ArrayList<String>();
		if (name == null) {
			return segments;
		}
		StringBuilder word = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (isWordChar(c)) {
				word.append(c);
				continue;
			}
			if (word.length() > 0) {
				segments.add(word.toString());
				word.setLength(0);
			}
			if (isHanzi(c)) {
				segments.add(String.valueOf(c));
			}
		}
		if (word.length() > 0) {
			segments.add(word.toString());
		}
		return segments;
	}

	/** Letters to the digits of their phone keys, e.g. "zhangsan" to "94264726"; other chars stay. */
	public static String encodingPinyinToQ(String pinyin) {
		if (pinyin == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(pinyin.length());
		for (char c : pinyin.toCharArray()) {
			char lower = Character.toLowerCase(c);
			sb.append(lower >= 'a' && lower <= 'z' ? KEYPAD.charAt(lower - 'a') : c);
		}
		return sb.toString();
	}

	/**
	 * One tracer per Hanzi, holding its one or two readings, and per word of letters and digits,
	 * holding the word under its first character; other characters are left out.
	 */
	public static ArrayList<TokensTracer> getHanyuPinyinTokensList(String name) {
		ArrayList<TokensTracer> list = new ArrayList<TokensTracer>();
		if (name == null) {
			return list;
		}
		for (String segment : segmentNameStringByHanzi(name)) {
			char c = segment.charAt(0);
			String[] readings = isHanzi(c) ? OmsPinyinLoader.getPinyinTokenArray(c) : null;
			if (readings != null) {
				list.add(new TokensTracer(c, readings, true));
			} else {
				list.add(new TokensTracer(c, new String[] { segment }, false));
			}
		}
		return list;
	}
}
