/*
 * Uses the modified column as the note's time. When it parses to a positive long, it is stored as
 * startTime and formatted without the year into display_date; zero or negative values add neither
 * field.
 */
package com.welrerio.search.core.extractors;

import com.welrerio.search.adapt.GenericExtractor;
import com.welrerio.search.core.SearchData;
import com.welrerio.search.core.SearchDataUtil;
import com.welrerio.search.util.DateUtil;
import com.welrerio.search.util.StringUtil;

public class NotesExtractor extends GenericExtractor {

    public NotesExtractor(int schemaID) {
        super(schemaID);
    }

    @Override
    protected void onEnd(SearchData searchData) {
        String begin = searchData.getFieldValue("modified");
        long startTime = StringUtil.parseLong(begin);
        if (startTime > 0) {
            SearchDataUtil.addTimeInSearchData(searchData, "startTime", startTime);
            String dateNow = DateUtil.getStandardTimeNoYear(startTime);
            searchData.addField("display_date", dateNow, "display_date", true);
        }
    }

}
