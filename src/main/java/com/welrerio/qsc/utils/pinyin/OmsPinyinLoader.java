package com.welrerio.qsc.utils.pinyin;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Looks up the pinyin spellings of Hanzi characters.
 */
public final class OmsPinyinLoader {

    /**
     * Returns the pinyin spellings of the given character.
     *
     * @param c the character to look up
     * @return null if the character isn't a valid Hanzi token or has no two
     *         targets, otherwise one or two pinyin strings
     */
    static String[] getPinyinTokenArray(final char c) {
        // Only a target of exactly two entries gives a result; any other length returns null. An
        // empty second spelling shrinks the result to the first spelling alone.
        String [] pinyinToken = null;
        WeakReference<HanziToPinyin.Token> ref = getPinyinRawDataFromChar(c);
        // A null reference means the token was missing or not Hanzi.
        if (ref != null) {
            HanziToPinyin.Token token = ref.get();
            if (token != null) {
                pinyinToken = null;
                if (token.target != null) {
                    final String[] targetPinyin = token.target;
                    if (targetPinyin.length == 2) {
                        if (!TextUtils.isEmpty(targetPinyin[1])){
                        	 pinyinToken = new String[] {
                        		 targetPinyin[0], targetPinyin[1]
                        	 };
                        }else {
                        	pinyinToken = new String[] {
                        		targetPinyin[0]
                        	};
						}
                      
                    }
                }
            }
        }
        return pinyinToken;
    }

    private static WeakReference<HanziToPinyin.Token> getPinyinRawDataFromChar(final char c) {
        HanziToPinyin.Token token = HanziToPinyin.getInstance().getToken(c);
        if (isValidToken(token)) {
        	return new WeakReference<HanziToPinyin.Token>(token);
        }
        
        return null;
    }
    
    /**
     * A null token counts as invalid.
     */
    private static boolean isValidToken(HanziToPinyin.Token token) {
    	return token == null ? false : token.isHanzi();
    }

}
