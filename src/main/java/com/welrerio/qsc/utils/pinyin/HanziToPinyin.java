package com.welrerio.qsc.utils.pinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.LinkedHashSet;

/**
 * Reads the pinyin of a Hanzi character from pinyin4j's table: lower case, no tones, "v" for "u:".
 */
public class HanziToPinyin {

	private static HanziToPinyin sInstance;

	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	/** One character and its readings: target holds the first reading and the second or null. */
	public static class Token {
		public String source;
		public String[] target;
		private final boolean mHanzi;

		Token(String source, String[] target, boolean hanzi) {
			this.source = source;
			this.target = target;
			mHanzi = hanzi;
		}

		public boolean isHanzi() {
			return mHanzi;
		}
	}

	private HanziToPinyin() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized HanziToPinyin getInstance() {
		if (sInstance == null) {
			sInstance = new HanziToPinyin();
		}
		return sInstance;
	}

	/** A Hanzi with a reading gives its first two distinct readings; any other char itself. */
	public Token getToken(char c) {
		String[] readings = null;
		if (PinyinHelper.isHanzi(c)) {
			try {
				readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				readings = null;
			}
		}
		String source = String.valueOf(c);
		if (readings == null || readings.length == 0) {
			return new Token(source, new String[] { source, null }, false);
		}
		LinkedHashSet<String> distinct = new LinkedHashSet<String>();
		for (String r : readings) {
			distinct.add(r);
		}
		String[] two = distinct.toArray(new String[distinct.size()]);
		return new Token(source, new String[] { two[0], two.length > 1 ? two[1] : null }, true);
	}
}
