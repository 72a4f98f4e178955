package com.welrerio.search.core;

import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One extracted resource: attributes (the schema's root attributes, the resource id), named
 * fields with their field types, and child data from sub-collections.
 */
public class SearchData {

    private static final String MIME = "mime";

    private static final String URI = "uri";

    private final Map<String, String> _attributes = new HashMap<String, String>();

    private final Map<String, SearchDataFieldItem> _values = new LinkedHashMap<String, SearchDataFieldItem>();

    private final List<SearchData> _children = new ArrayList<SearchData>();

    public String getResourceID() {
        return _attributes.get(SearchDocument.RESOURCE_ID_FIELD);
    }

    public void setResourceID(String resourceID) {
        setAttribute(SearchDocument.RESOURCE_ID_FIELD, resourceID);
    }

    public String getMime() {
        return _attributes.get(MIME);
    }

    public void setMime(String mime) {
        setAttribute(MIME, mime);
    }

    /**
     * The uri attribute: for a child, the sub-collection it was read from.
     */
    public String getUri() {
        return _attributes.get(URI);
    }

    public void setAttribute(String name, String value) {
        _attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return _attributes.get(name);
    }

    public void addField(String name, String value, String typesCsv) {
        addField(name, value, typesCsv, false);
    }

    /**
     * Adds or replaces the field name. typesCsv lists its field types, e.g. "content,title".
     */
    public void addField(String name, String value, String typesCsv, boolean ignoreInsert) {
        _values.put(name, new SearchDataFieldItem(value, splitTypes(typesCsv), ignoreInsert));
    }

    private static Collection<String> splitTypes(String typesCsv) {
        if (StringUtil.isEmpty(typesCsv)) {
            return Collections.emptyList();
        }
        List<String> types = new ArrayList<String>();
        for (String type : Arrays.asList(typesCsv.split(","))) {
            if (type.trim().length() > 0) {
                types.add(type.trim());
            }
        }
        return types;
    }

    public String getFieldValue(String name) {
        SearchDataFieldItem item = _values.get(name);
        return item == null ? null : item.fieldValue;
    }

    public Collection<String> getFieldType(String name) {
        SearchDataFieldItem item = _values.get(name);
        return item == null ? Collections.<String> emptyList() : item.types;
    }

    public Map<String, SearchDataFieldItem> values() {
        return _values;
    }

    public List<SearchData> children() {
        return _children;
    }

    public SearchData newChild() {
        SearchData child = new SearchData();
        _children.add(child);
        return child;
    }

    public void traverse(SearchDataTraverser traverser) {
        traverser.onStart(this);
        traverseFields(traverser);
        traverser.onEnd(this);
    }

    private void traverseFields(SearchDataTraverser traverser) {
        for (Map.Entry<String, SearchDataFieldItem> e : _values.entrySet()) {
            traverser.onField(this, e.getKey(), e.getValue());
        }
        for (SearchData child : _children) {
            child.traverseFields(traverser);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(_attributes.toString());
        for (Map.Entry<String, SearchDataFieldItem> e : _values.entrySet()) {
            sb.append('\n').append(e.getKey()).append(" = ").append(e.getValue().fieldValue);
        }
        for (SearchData child : _children) {
            sb.append("\n[").append(child.toString()).append(']');
        }
        return sb.toString();
    }
}
