package com.welrerio.search.core;

import com.welrerio.search.util.StringUtil;

public class SearchDataUtil {

    private SearchDataUtil() {
    }

    /**
     * 0 when the field is missing or not a number.
     */
    public static long getValueAsLong(SearchData searchData, String name) {
        return StringUtil.parseLong(searchData.getFieldValue(name));
    }

    /**
     * Adds a time field (ms) that is indexed as the document's time, and not written back.
     */
    public static void addTimeInSearchData(SearchData searchData, String name, long ms) {
        searchData.addField(name, String.valueOf(ms), "time", true);
    }
}
