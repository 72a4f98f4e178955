/*
 * Reads the pinyin readings of one character from HanziToPinyin for T9 matching. Copies of the
 * readings come back as a one- or two-element array only when the token is a Hanzi token with
 * exactly two target slots; otherwise the result is null.
 */
package com.welrerio.richmessage.ui.highlight;

import android.text.TextUtils;

import com.welrerio.qsc.utils.pinyin.HanziToPinyin;

import java.lang.ref.WeakReference;

final class T9ArtPinyinLoader {

    static String[] getPinyinTokenArray(final char charChar) {
        final WeakReference<HanziToPinyin.Token> ref = getPinyinRawDataFromChar(charChar);
        final HanziToPinyin.Token token;
        // The token comes back through a WeakReference, so get() may return null; that case also
        // returns null.
        if (ref != null && (token = ref.get()) != null) {
            String[] tokenArray = null;
            // A second slot that is null or empty is dropped, leaving a one-element array.
            if (token.target != null && token.target.length == 2) {
                if(!TextUtils.isEmpty(token.target[1])){
                    tokenArray = new String[]{new String(token.target[0]),new String(token.target[1])};
                }else{
                    tokenArray = new String[]{new String(token.target[0])};
                }
            }
            return tokenArray;
        }
        return null;
    }

    private static WeakReference<HanziToPinyin.Token> getPinyinRawDataFromChar(final char c) {
        final HanziToPinyin.Token token = HanziToPinyin.getInstance().getToken(c);
        if (isValidToken(token)) {
            return new WeakReference<HanziToPinyin.Token>(token);
        }
        return null;
    }
    private static boolean isValidToken(HanziToPinyin.Token token) {
        return token == null ? false : token.isHanzi();
    }
}
