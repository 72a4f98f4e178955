package com.welrerio.sync.client.profilesuggestion;

/**
 * A name offered for the own profile: the current one or one suggested by the server.
 */
public class IntegrationProfileName {
    private String mFirstName;
    private String mMiddleName;
    private String mLastName;

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String middleName) {
        mMiddleName = middleName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { mFirstName, mMiddleName, mLastName }) {
            if (part != null && part.length() > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(part);
            }
        }
        return sb.toString();
    }
}
