package com.welrerio.qsc.utils;

/**
 * A mode int packs several fields. Bits 0-7 hold the search flags, bit 8 turns off any-number
 * matching, bits 12-15 turn off smart order, and bits 16-27 hold the list count.
 */
public final class ModeUtils {
    public static int getSearchMode(int mode) {
        return mode & 0xff;
    }

    public static boolean isPartialNameNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & 0x01) == 0x01);
    }

    public static boolean isFullNameNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & 0x02) == 0x02);
    }
    public static boolean isNumberNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & 0x04) == 0x04);
    }

    public static boolean isHanziNameNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & 0x08) == 0x08);
    }
    public static boolean isEmailNeed(int mode) {
        int search_mode = getSearchMode(mode);
        return ((search_mode & 0x10) == 0x10);
    }

    public static boolean isAnyNumberMatch (int mode) {
        // A clear bit 8 means any-number matching is on.
        return ((mode & 0x100) == 0);
    }

    public static boolean isSmartOrderAvailible (int mode) {
        // Available only when all of bits 12-15 are zero.
        return ((mode & 0x0000f000) == 0 );
    }

    public static int getListShowCount (int mode) {
        // Example: 0x00050000 gives 5. The largest count is 4095.
        return (mode & 0x0fff0000) >> 16;
    }
}
