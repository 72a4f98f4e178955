package com.welrerio.sync.client.profilesuggestion;

import java.util.List;

/**
 * Suggested values the user dropped: type 1 phones, 2 emails.
 */
public class IgnoreItem {
    private int mType;
    private List<String> mValues;

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public void setValues(List<String> values) {
        mValues = values;
    }

    public List<String> getValues() {
        return mValues;
    }
}
