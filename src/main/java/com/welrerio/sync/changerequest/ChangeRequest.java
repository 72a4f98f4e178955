package com.welrerio.sync.changerequest;

import com.welrerio.pim.jcontact.JContact;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend's request to change the user's account: {"added":<contact>,"updated":<contact>,
 * "original":<contact>}, each a contact in the servers' JSON (JContact), each optional. "added"
 * holds new values, "updated" the new values of changed ones and "original" what those were
 * before. Mode 1 asks for the added values, 2 for the updated ones; a part that is missing or
 * unreadable gives null.
 */
public class ChangeRequest {
    public static final int MODE_ADDED = 1;
    public static final int MODE_UPDATED = 2;

    private JContact mAdded;
    private JContact mUpdated;
    private JContact mOriginal;

    public static ChangeRequest parse(String data) {
        ChangeRequest request = new ChangeRequest();
        try {
            JSONObject object = new JSONObject(data);
            request.mAdded = readablePart(object, "added");
            request.mUpdated = readablePart(object, "updated");
            request.mOriginal = readablePart(object, "original");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private static JContact readablePart(JSONObject object, String name) {
        try {
            return part(object, name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JContact part(JSONObject object, String name) throws JSONException {
        JSONObject part = object.optJSONObject(name);
        return part == null ? null : JContact.fromJsonString(part.toString());
    }

    private JContact of(int mode) {
        return mode == MODE_ADDED ? mAdded : mode == MODE_UPDATED ? mUpdated : null;
    }

    public List<JContact.TypedEntity> getChangedPhone(int mode) {
        return of(mode) == null ? null : of(mode).getPhones();
    }

    public List<JContact.TypedEntity> getChangedEmail(int mode) {
        return of(mode) == null ? null : of(mode).getEmails();
    }

    public String getChangedName(int mode) {
        return of(mode) == null ? null : of(mode).getName();
    }

    private static String original(List<JContact.TypedEntity> entities, int type) {
        for (JContact.TypedEntity entity : entities) {
            if (entity.getType() == type) {
                return entity.getValue();
            }
        }
        return null;
    }

    /**
     * The value the updated phone of this type had; null when the request does not say.
     */
    public String getUpdatePhoneOriginalValue(int type) {
        return mOriginal == null ? null : original(mOriginal.getPhones(), type);
    }

    public String getUpdatedEmailOriginalValue(int type) {
        return mOriginal == null ? null : original(mOriginal.getEmails(), type);
    }

    public String getUpdateNameOriginalValue() {
        return mOriginal == null ? null : mOriginal.getName();
    }

    /**
     * The requested name: the updated one, else the added one.
     */
    private JContact named() {
        return mUpdated != null && mUpdated.getName().length() > 0 ? mUpdated : mAdded;
    }

    public String getContactFirstName() {
        return named() == null ? null : named().getFirstName();
    }

    public String getContactMiddleName() {
        return named() == null ? null : named().getMiddleName();
    }

    public String getContactLastName() {
        return named() == null ? null : named().getLastName();
    }
}
