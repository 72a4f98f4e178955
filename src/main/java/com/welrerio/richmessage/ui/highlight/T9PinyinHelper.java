package com.welrerio.richmessage.ui.highlight;

import com.welrerio.qsc.utils.pinyin.PinyinHelper;

import java.util.ArrayList;

/**
 * Name splitting and T9 encoding for the highlight of a T9 match. A name is cut the way the QSC
 * key builder cuts it: each Hanzi alone, and each run of letters and digits as one word; other
 * characters part them and belong to no fragment.
 */
public final class T9PinyinHelper {

    /** One part of a name: its place in the name, its text, and that text lower-cased. */
    public static class NameFragment {
        public int start;
        public int end;
        public boolean isHanzi;
        public String source;
        public String token;

        @Override
        public String toString() {
            return source + "[" + start + "," + end + ")" + (isHanzi ? " hanzi" : " " + token);
        }
    }

    private T9PinyinHelper() {
    }

    public static ArrayList<NameFragment> generateNameTokens(String name) {
        ArrayList<NameFragment> list = new ArrayList<NameFragment>();
        if (name == null) {
            return list;
        }
        int i = 0;
        int len = name.length();
        while (i < len) {
            char c = name.charAt(i);
            int end = i + 1;
            if (isValidLetter(c) || isValidNumber(c)) {
                while (end < len && (isValidLetter(name.charAt(end)) || isValidNumber(name.charAt(end)))) {
                    end++;
                }
            } else if (!PinyinHelper.isHanzi(c)) {
                i++;
                continue;
            }
            NameFragment f = new NameFragment();
            f.start = i;
            f.end = end;
            f.source = name.substring(i, end);
            f.isHanzi = PinyinHelper.isHanzi(c);
            f.token = f.source.toLowerCase();
            list.add(f);
            i = end;
        }
        return list;
    }

    /**
     * The readings of a Hanzi fragment; without allowPolyphone only its first one. Null when the
     * character has none.
     */
    public static String[] getHanyuPinyinTokens(NameFragment fragment, boolean allowPolyphone) {
        String[] tokens = T9ArtPinyinLoader.getPinyinTokenArray(fragment.source.charAt(0));
        if (tokens != null && tokens.length > 1 && !allowPolyphone) {
            return new String[] { tokens[0] };
        }
        return tokens;
    }

    public static String encodingPinyinToT9(String pinyin) {
        return PinyinHelper.encodingPinyinToQ(pinyin);
    }

    public static boolean isValidNumber(char c) {
        return PinyinHelper.isValidNumber(c);
    }

    public static boolean isPlus(char c) {
        return PinyinHelper.isPlus(c);
    }

    public static boolean isAt(char c) {
        return c == '@';
    }

    public static boolean isValidLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
