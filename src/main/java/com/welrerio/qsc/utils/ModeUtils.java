/*
 * Decodes an int mode bit field: the bits under MODE_MASK select which kinds of search run, while
 * other masks hold a number-match flag, a smart-order flag and a list count.
 */
package com.welrerio.qsc.utils;

import com.welrerio.qsc.Constant;

public final class ModeUtils {
    public static int getSearchMode(int mode) {
        // Every is...Need method masks with MODE_MASK first, so a kind bit outside that mask is
        // never reported.
        return mode & Constant.MODE_MASK;
    }

    public static boolean isPartialNameNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & Constant.PARTIAL_NAME_BIT) == Constant.PARTIAL_NAME_BIT);
    }

    public static boolean isFullNameNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & Constant.FULL_NAME_BIT) == Constant.FULL_NAME_BIT);
    }
    public static boolean isNumberNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & Constant.NUMBER_BIT) == Constant.NUMBER_BIT);
    }

    public static boolean isHanziNameNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & Constant.HANZI_NAME_BIT) == Constant.HANZI_NAME_BIT);
    }
    public static boolean isEmailNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & Constant.EMAIL_BIT) == Constant.EMAIL_BIT);
    }

    public static boolean isAnyNumberMatch (int mode) {
        // True when no NUMBER_MASK bit is set; any set bit there makes this false.
        return ((mode & Constant.NUMBER_MASK) == 0);
    }

    public static boolean isSmartOrderAvailible (int mode) {
        return ((mode & Constant.ORDER_MASK) == 0 );
    }

    public static int getListShowCount (int mode) {
        // The count sits at bit 16 and up: if LIST_MASK covers those bits, a mode of 0x00050000
        // gives 5.
        return (mode & Constant.LIST_MASK) >> 16;
    }
}
