/*
 * Holds one proposed contact change: the new value, the value it replaces, a key string, whether
 * it adds or updates, and which kind of field it touches, plus an accept flag that starts true.
 * ChangeItemBaseView reads the field id, item type and change type to pick the text that describes
 * the change.
 */
package com.welrerio.sync.client.activity;

/**
 * Holding different information for updating.
 *
 */
public class ChangeItem {
    /**
     * changeType takes UPDATE_CHANGE or ADD_CHANGE, though ChangeItemBaseView treats any value
     * other than ADD_CHANGE as a change.
     */
    public static final int UPDATE_CHANGE = 1;
    public static final int ADD_CHANGE = 2;
    private int changeType;

    /**
     * fieldId takes one of these values; FIELD_WEB has no description of its own in
     * ChangeItemBaseView and gets the default text, like FIELD_ORHER.
     */
    public static final int FIELD_PHONE = 1;
    public static final int FIELD_EMAIL = 2;
    public static final int FIELD_WEB = 3;
    public static final int FIELD_NAME = 4;
    public static final int FIELD_ORHER = 0;
    private int fieldId;

    private String itemType;
    private Object itemValue;
    /**
     * The value being replaced; the constructor takes it as given, null included.
     */
    private Object originalItemValue;

    private boolean isAccept;

    public ChangeItem(Object itemValue, Object originalItemValue, String itemType, int changeType,
            int fieldId) {
        this.itemValue = itemValue;
        this.originalItemValue = originalItemValue;
        this.itemType = itemType;
        this.changeType = changeType;
        this.fieldId = fieldId;
        // Every new item starts accepted until setAccept(false) is called.
        isAccept = true;
    }

    public int getChangeType() {
        return changeType;
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getItemType() {
        return itemType;
    }

    public Object getItemValue() {
        return itemValue;
    }

    public Object getOriginalItemValue() {
        return originalItemValue;
    }

    public boolean isAccept() {
        return isAccept;
    }

    public void setAccept(boolean isAccept) {
        this.isAccept = isAccept;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setItemValue(Object itemValue) {
        this.itemValue = itemValue;
    }

    public void setOriginalItemValue(Object originalItemValue) {
        this.originalItemValue = originalItemValue;
    }

}
