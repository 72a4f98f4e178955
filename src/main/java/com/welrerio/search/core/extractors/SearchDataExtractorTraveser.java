/*
 * Collects a SearchData's fields into a SearchDocument, keyed by field type rather than by field
 * name. Each onField call appends the value to one buffer per type the field has. onEnd then turns
 * every buffer into a document field with its type's attribute, and sets mime, resource ID,
 * location and launch URI. The finished document is read from the public document field after
 * onEnd.
 */
package com.welrerio.search.core.extractors;

import com.welrerio.search.adapt.FieldAttribute;
import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.core.FieldAttributeManager;
import com.welrerio.search.core.SearchData;
import com.welrerio.search.core.SearchDataFieldItem;
import com.welrerio.search.core.SearchDataTraverser;
import com.welrerio.search.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple SearchDataTraveser to extractor Data field and build SearchDocument
 * from SearchData.
 * 
 */
public class SearchDataExtractorTraveser implements SearchDataTraverser {
    
    public SearchDocument document;
    
    /**
     * One buffer per field type; it is never cleared, so an instance keeps accumulating over every
     * SearchData it traverses.
     */
    private Map<String, StringBuilder> _fieldValueMap = new HashMap<String, StringBuilder>();

    @Override
    public void onStart(SearchData searchData) {
        //Nothing
    }
    
    @Override
    public void onField(SearchData searchData, String fieldName, SearchDataFieldItem fieldItem) {
        String fieldValue = fieldItem.fieldValue;
        Collection<String> fieldTypes = searchData.getFieldType(fieldName);
        processField(fieldValue, fieldTypes, _fieldValueMap);
    }

    /**
     * Each type listed for the field gets the value plus a newline, so a value hi with types
     * content and highlight adds hi and a newline to both buffers. Empty values and values of
     * 100000 or more characters are skipped, but the type's buffer is still created, so that type
     * becomes an empty document field.
     */
    private void processField(String fieldValue, Collection<String> fieldTypes, Map<String, StringBuilder> resutl) {
        for (String type : fieldTypes) {
            StringBuilder value = resutl.get(type);
            if (value == null) {
                value = new StringBuilder();
                resutl.put(type, value);
            }
            if (StringUtil.isNotEmpty(fieldValue) && fieldValue.length() < 100000) {
                value.append(fieldValue);
                value.append("\n");
            }
        }
    }

    @Override
    public void onEnd(SearchData data) {
        document = buildDocument(_fieldValueMap);
        document.setMime(data.getMime());
        String resourceID = data.getResourceID();
        document.setResourceID(resourceID);
        // data_path is the folder that MediaExtractor stores for file-backed media.
        String location = data.getFieldValue("data_path");
        if(StringUtil.isNotEmpty(location)){
            document.setLocation(location);
        }
        // Falls back to the resource ID when no launch URI was set.
        if(StringUtil.isEmpty(document.getLaunchURI())){
            document.setLaunchURI(resourceID);
        }
    }
    
    private SearchDocument buildDocument(Map<String, StringBuilder> fieldValueMap){
        SearchDocument document = new SearchDocument();
        Set<Map.Entry<String, StringBuilder>> fieldSet = fieldValueMap.entrySet();
        for(Map.Entry<String, StringBuilder> fieldNameValuePair : fieldSet){
            String fieldName = fieldNameValuePair.getKey();
            String fieldValue = fieldNameValuePair.getValue().toString();
            FieldAttribute attribute = FieldAttributeManager.getFieldAttribute(fieldName);
            document.setField(fieldName, fieldValue, attribute);
        }
        return document;
    }

}
