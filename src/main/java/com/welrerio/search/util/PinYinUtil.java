package com.welrerio.search.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;

public class PinYinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Full pinyin of name, first reading of each Chinese character; other characters stay.
     * "张三" gives "zhangsan".
     */
    public static String getPinyin(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                LoggerFactory.logger.error(PinYinUtil.class, e);
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Collects contact names; getPinyin gives their pinyin joined with commas.
     */
    public static class NameList {

        private final List<String> _names = new ArrayList<String>();

        public void add(String name) {
            _names.add(name);
        }

        public void cleanPinyin() {
            _names.clear();
        }

        public String getPinyin() {
            List<String> pinyins = new ArrayList<String>();
            for (String name : _names) {
                pinyins.add(PinYinUtil.getPinyin(name));
            }
            return StringUtil.joinString(",", pinyins);
        }
    }
}
