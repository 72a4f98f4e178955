package com.welrerio.sync.client.profilesuggestion;

import android.text.TextUtils;

import com.welrerio.common.util.BLog;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the contact service's profile suggestion:
 * {"names":[{"first_name","middle_name","last_name"}],"phones":[{"type","value"}],
 * "emails":[{"type","value"}]}, every part optional. Null or unreadable data is no suggestion.
 */
public class ProfileSuggestionParser {
    private final List<IntegrationProfileName> mNames = new ArrayList<IntegrationProfileName>();
    private final List<IntegrationProfileItem> mPhones = new ArrayList<IntegrationProfileItem>();
    private final List<IntegrationProfileItem> mEmails = new ArrayList<IntegrationProfileItem>();

    private ProfileSuggestionParser() {
    }

    public static ProfileSuggestionParser parse(String data) {
        ProfileSuggestionParser parser = new ProfileSuggestionParser();
        if (TextUtils.isEmpty(data)) {
            return parser;
        }
        try {
            JSONObject object = new JSONObject(data);
            if (object.has("names")) {
                JSONArray names = new JSONArray(object.optString("names"));
                for (int i = 0; i < names.length(); i++) {
                    JSONObject n = names.getJSONObject(i);
                    IntegrationProfileName name = new IntegrationProfileName();
                    name.setFirstName(n.optString("first_name"));
                    name.setMiddleName(n.optString("middle_name"));
                    name.setLastName(n.optString("last_name"));
                    parser.mNames.add(name);
                }
            }
            readItems(object, "phones", parser.mPhones);
            readItems(object, "emails", parser.mEmails);
        } catch (JSONException e) {
            BLog.d("ProfileSuggestionParser", "bad suggestion: " + data);
            return new ProfileSuggestionParser();
        }
        return parser;
    }

    private static void readItems(JSONObject object, String key, List<IntegrationProfileItem> into)
            throws JSONException {
        if (!object.has(key)) {
            return;
        }
        JSONArray items = new JSONArray(object.optString(key));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int type = TextUtils.isEmpty(item.optString("type")) ? 0 : (int) item.getLong("type");
            into.add(new IntegrationProfileItem(type, item.getString("value")));
        }
    }

    public boolean hasChange() {
        return !mNames.isEmpty() || !mPhones.isEmpty() || !mEmails.isEmpty();
    }

    public List<IntegrationProfileName> getNewNames() {
        return mNames;
    }

    public List<IntegrationProfileItem> getNewPhones() {
        return mPhones;
    }

    public List<IntegrationProfileItem> getNewEmails() {
        return mEmails;
    }
}
