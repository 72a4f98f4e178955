/*
 * Builds a SearchData for a plugin resource whose mime was set through setPluginInfo, which must
 * be called before extractData. The mime's comma-separated list of columns to index comes from the
 * plugin monitor provider and is cached per mime when non-empty. A mime with no monitor row, or a
 * resource URI with no rows, yields null. From the resource's first row, the first listed column
 * becomes the title and the rest become content. getInstance hands out one shared instance.
 */
package com.welrerio.search.core.extractors;

import android.database.Cursor;
import android.net.Uri;

import com.welrerio.search.core.SearchData;
import com.welrerio.search.util.BaseSearchException;
import com.welrerio.search.util.LoggerFactory;
import com.welrerio.search.util.StringUtil;

import java.util.HashMap;

/**
 * Data extractor for plugin
 * 
 */
public class PluginDataExtractor extends AbstractExtractor {
    public static final String INDEX_COLS_COLUMN = "indexCols";
    public static final String MIME_COLUMN = "mime";
    public static final String MIME_PLUGIN  = "plugin/android";
    public static final Uri MONITOR_PLUGIN_URI = Uri.parse("content://monitorData_msg/plugin");

    private static PluginDataExtractor mInstance = null;

    private String mMime;
    private String mIndexCols;
    /**
     * Caches indexCols per mime so the monitor provider is queried once per mime; empty lists are
     * not cached and are fetched again on each call.
     */
    private HashMap<String, String> mIndexColsMap = new HashMap<String, String>();

    public static PluginDataExtractor getInstance() {
        if (mInstance == null) {
            mInstance = new PluginDataExtractor();
        }
        return mInstance;
    }

    @Override
    public SearchData extractData(String resourceID) throws BaseSearchException {
        // create the field instance and set the mimetype.
        SearchData searchData = new SearchData();
        searchData.setResourceID(resourceID);
        searchData.setMime(mMime);
        Cursor cur;
        String where;
        String[] wherepar;
        if (mIndexColsMap.containsKey(mMime)) {
            mIndexCols = mIndexColsMap.get(mMime);
        } else {
            where = MIME_COLUMN + " = ?";
            wherepar = new String[] { mMime };
            cur = Extractors.currentResolver.query(MONITOR_PLUGIN_URI, null, where, wherepar, null);
            if (cur != null && cur.moveToFirst()) {
                int fieldIndex = cur.getColumnIndex(INDEX_COLS_COLUMN);
                mIndexCols = cur.getString(fieldIndex);
                cur.close();
                if(StringUtil.isNotEmpty(mIndexCols)){
                    mIndexColsMap.put(mMime, mIndexCols);
                }
            } else {
                if (cur != null) {
                    cur.close();
                }
                return null;
            }
        } 
        Uri uri = Uri.parse(resourceID);
        boolean isClosed;
        cur = Extractors.currentResolver.query(uri, null, null, null, null);
        if (cur != null && cur.moveToFirst()) {
            isClosed = false;
        } else {
            isClosed = true;
        } 
        if (isClosed) {
            if (cur != null) {
                cur.close();
            }
            return null;
        }
        try {
            // use indexCols to index
            if(StringUtil.isNotEmpty(mIndexCols)){
                // Columns are split on commas and trimmed, so "name, note" indexes name as title
                // and note as content,word_content,highlight.
                String[] indexColArray = mIndexCols.split(",");
                for (int i = 0; i < indexColArray.length; i++) {
                    String indexCol = indexColArray[i].trim();
                    int fieldIndex = cur.getColumnIndex(indexCol);
                    String fieldValue = cur.getString(fieldIndex);
                    if(i == 0){
                        // first field is title
                        searchData.addField(indexCol, fieldValue, "title");
                    } else {
                        searchData.addField(indexCol, fieldValue,
                                "content,word_content,highlight");
                    } 
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerFactory.logger.error(getClass(), "PluginDataExtractor extract data fail: ", resourceID);
        } finally {
            cur.close();
        }
        
        return searchData;
    }

    public void setPluginInfo(String mime) {
        mMime = mime;
    }

    /**
     * Returns null without storing anything.
     */
    @Override
    public String insertData(SearchData document) {
        return null;
    }
    
}
