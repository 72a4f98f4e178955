/*
 * Adds a data_path field holding the lowercased folder of the file named in _data, so
 * /sdcard/DCIM/a.jpg gives /sdcard/dcim/. This happens only when the path is non-empty, contains a
 * slash and the file exists.
 */
package com.welrerio.search.core.extractors;

import android.text.TextUtils;

import com.welrerio.search.adapt.GenericExtractor;
import com.welrerio.search.core.SearchData;

import java.io.File;

public class MediaExtractor extends GenericExtractor {

    public MediaExtractor(int schemaID) {
        super(schemaID);
    }

    @Override
    protected void onEnd(SearchData searchData) {
        String imagePath = searchData.getFieldValue("_data");
        
        if(!TextUtils.isEmpty(imagePath)){
            File imageFile = new File(imagePath);
            int lastpos = imagePath.lastIndexOf("/");
            if (imageFile.exists() && -1 != lastpos) {
                String imageFolder = imagePath.substring(0, lastpos + 1);
                searchData.addField("data_path", imageFolder.toLowerCase(), "data_path");
            }
        }
    }

}
