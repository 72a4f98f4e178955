package com.welrerio.search.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Boost added to a document's rank by its mime: messages first, then contacts-like data, media
 * last.
 */
public class BuiltinMimeBoostFactors {

    public static final Map<String, Float> MIME_BOOST_FACTORS = new HashMap<String, Float>();

    static {
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.APP.mime, 3f);
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.SMS.mime, 2f);
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.MMS.mime, 2f);
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.SIM_SMS.mime, 2f);
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.CALLLOG.mime, 1f);
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.EMAIL.mime, 1f);
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.CALENDAR.mime, 1f);
        MIME_BOOST_FACTORS.put(SearchBuiltinMimes.NOTES.mime, 1f);
    }

    private BuiltinMimeBoostFactors() {
    }
}
