/*
 * Defines the content-provider URI and an int mode bitfield used to query the T9 search engine.
 * The low byte holds the search-kind bits, bit 8 the full-number flag, bit 12 the order flag and
 * bits 16 to 27 a result limit. Each set helper and addLimit clears its own field before writing
 * it, so chaining them leaves no stale bits in that field. The build methods compose a mode this
 * way and append it to the URI as a path segment.
 */
package com.welrerio.richmessage.ui.highlight;

import android.net.Uri;

/**
 * Common static information related to T9, mostly Uri paths and their parts.
 */
public final class T9Header {
    public static final String QSC_AUTHORITY = "com.welrerio.richmessage.qsc.provider";
    public static final Uri QSC_URI = Uri.parse("content://" + QSC_AUTHORITY);
    public static final String NAME_KEY = "namekey";
    public static final String NAME_KEY_ALL = "namekey_all";
    public static final String NUMBER_KEY = "numberkey";
    public static final String MODE = "mode";
    public static final int PARTIAL_NAME_BIT = 1;
    public static final int FULL_NAME_BIT = 1 << 1;
    public static final int HANZI_NAME_BIT = 1 << 3;
    public static final int NUMBER_BIT = 1 << 2;
    public static final int EMAIL_BIT = 1 << 4;
    public static final int FULL_VALUE = 0xfff;
    public static final int MODE_MASK = 0xff;
    public static final int NUMBER_MASK = 0x100;
    public static final int ORDER_MASK = 0x1000;
    public static final int LIST_MASK = 0xfff0000;
    public static final int TYPE_FULL_NAME = 200;
    public static final int TYPE_FULL_REVERSE_NAME = 500;
    public static final int TYPE_PARTIAL_NAME = 100;
    public static final int TYPE_PARTIAL_REVERSE_NAME = 400;
    public static final int TYPE_HANZI_NAME = 300;
    public static final int TYPE_NUMBER = 1000;
    public static final int TYPE_EMAIL = 2000;

    public static int addLimit(final int mode, final int limit) {
        // A limit of -1 fills all of LIST_MASK; other limits are shifted up 16 bits without
        // masking, so they stay inside the field only from 0 to 4095. buildNameAllUri without
        // email gives 0xfff0007, which is 268369927.
        return (mode & ~LIST_MASK) | (limit == -1 ? LIST_MASK : limit << 16);
    }

    public static int setNumberSearchMode(final int mode, final boolean useFull) {
        return (mode & ~NUMBER_MASK) | (useFull ? NUMBER_MASK : 0);
    }

    public static int setSmartOrderMode(final int mode, final boolean useSmart) {
        // Inverted logic: smart ordering clears ORDER_MASK, and non-smart ordering sets it.
        return (mode & ~ORDER_MASK) | (useSmart ? 0 : ORDER_MASK);
    }

    /**
     * @param name The key for names to be searched.
     * @return Uri to query t9-engine.
     */
    public static Uri buildNameSearchUri(final String name) {
        // Mode bits 0x1f with no number or order bit and a limit of 100 give 0x64001f, which is
        // 6553631.
        final int modeName = addLimit(setSmartOrderMode(
                setNumberSearchMode(PARTIAL_NAME_BIT | FULL_NAME_BIT | NUMBER_BIT
                        | HANZI_NAME_BIT | EMAIL_BIT, false), true),
                100);
        return Uri.withAppendedPath(QSC_URI, NAME_KEY + "/" + name + "/"
                + MODE + "/" + modeName + "/s/1");
    }

    /**
     * @param showEmail Whether email should be included
     * @return Uri to query t9-engine.
     */
    public static Uri buildNameAllUri(final boolean showEmail) {
        // Unlike buildNameSearchUri, HANZI_NAME_BIT is left out, and EMAIL_BIT is added only when
        // requested.
        int modeAll = PARTIAL_NAME_BIT | FULL_NAME_BIT | NUMBER_BIT;
        if (showEmail) {
            modeAll |= EMAIL_BIT;
        }
        final int modelAllKey = addLimit(
                setSmartOrderMode(
                        setNumberSearchMode(modeAll, false),
                        true), -1);
        return Uri.withAppendedPath(QSC_URI, NAME_KEY_ALL + "/" + MODE + "/"
                + modelAllKey + "/s/1");
    }
}
