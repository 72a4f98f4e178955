package com.welrerio.richmessage.sn;

/**
 * One entry of the service number list: a name, its number and its type.
 */
public class ServiceNumber {
    private String mName;
    private String mNumber;
    private int mType;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
