package com.welrerio.pim.jcontact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact as the servers write it in JSON: {"first_name","middle_name","last_name",
 * "phones":[{"type","value"}],"emails":[{"type","value"}]}, every part optional; the types are
 * those of the contacts provider's phone and email rows.
 */
public class JContact {

    /**
     * A value with its type, such as a mobile number.
     */
    public static class TypedEntity {
        private final int mType;
        private final String mValue;

        public TypedEntity(int type, String value) {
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

    private String mFirstName;
    private String mMiddleName;
    private String mLastName;
    private final List<TypedEntity> mPhones = new ArrayList<TypedEntity>();
    private final List<TypedEntity> mEmails = new ArrayList<TypedEntity>();

    public static JContact fromJsonString(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        JContact contact = new JContact();
        contact.mFirstName = object.optString("first_name", null);
        contact.mMiddleName = object.optString("middle_name", null);
        contact.mLastName = object.optString("last_name", null);
        readEntities(object.optJSONArray("phones"), contact.mPhones);
        readEntities(object.optJSONArray("emails"), contact.mEmails);
        return contact;
    }

    private static void readEntities(JSONArray array, List<TypedEntity> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entity = array.getJSONObject(i);
            into.add(new TypedEntity(entity.optInt("type"), entity.getString("value")));
        }
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * First, middle and last name joined by spaces; "" when there is none.
     */
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] { mFirstName, mMiddleName, mLastName }) {
            if (part != null && part.length() > 0) {
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        return name.toString();
    }

    public List<TypedEntity> getPhones() {
        return mPhones;
    }

    public List<TypedEntity> getEmails() {
        return mEmails;
    }
}
