package com.welrerio.search.core;

import java.util.Collection;

/**
 * One field of a SearchData: its value, the field types it goes to, and whether insertData
 * leaves it out.
 */
public class SearchDataFieldItem {

    public String fieldValue;

    public Collection<String> types;

    public boolean ignoreInsert;

    public SearchDataFieldItem(String fieldValue, Collection<String> types, boolean ignoreInsert) {
        this.fieldValue = fieldValue;
        this.types = types;
        this.ignoreInsert = ignoreInsert;
    }
}
