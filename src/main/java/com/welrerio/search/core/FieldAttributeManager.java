package com.welrerio.search.core;

import com.welrerio.search.adapt.FieldAttribute;
import com.welrerio.search.adapt.SearchDocument;

import java.util.HashMap;
import java.util.Map;

/**
 * The FieldAttribute of each field type. Searchable text is indexed and tokenized; identifiers
 * used in query clauses are indexed whole; any other type is only stored, so the search screen
 * gets it back.
 */
public class FieldAttributeManager {

    private static final FieldAttribute STORED = new FieldAttribute(false, true, false, false);

    private static final Map<String, FieldAttribute> ATTRIBUTES = new HashMap<String, FieldAttribute>();

    static {
        FieldAttribute text = new FieldAttribute(true, false, true, false);
        ATTRIBUTES.put(SearchDocument.CONTENT_FIELD, text);
        ATTRIBUTES.put(SearchDocument.WORD_CONTENT_FIELD, text);
        FieldAttribute storedText = new FieldAttribute(true, true, true, false);
        ATTRIBUTES.put(SearchDocument.NAME_FIELD, storedText);
        ATTRIBUTES.put("sender", storedText);
        ATTRIBUTES.put("receiver", storedText);
        FieldAttribute key = new FieldAttribute(true, true, false, false);
        ATTRIBUTES.put(SearchDocument.TITLE_FIELD, key);
        ATTRIBUTES.put("folder_id", key);
        ATTRIBUTES.put("sms_type", key);
        ATTRIBUTES.put("st", key);
        ATTRIBUTES.put("data_path", key);
        ATTRIBUTES.put(SearchDocument.LAST_MODIFIED_TIME_FIELD, new FieldAttribute(true, true, false, true));
    }

    private FieldAttributeManager() {
    }

    public static FieldAttribute getFieldAttribute(String fieldType) {
        FieldAttribute attribute = ATTRIBUTES.get(fieldType);
        return attribute == null ? STORED : attribute;
    }
}
