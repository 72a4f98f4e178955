package com.welrerio.sync.client.profilesuggestion;

/**
 * A phone number or email address suggested for the own profile, with its type as the contacts
 * provider numbers it.
 */
public class IntegrationProfileItem {
    private final int mType;
    private final String mValue;

    public IntegrationProfileItem(int type, String value) {
        mType = type;
        mValue = value;
    }

    public int getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }
}
