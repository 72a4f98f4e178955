package com.welrerio.common.account;

import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;

import java.util.ArrayList;

/**
 * The phones and emails of an account's "contact_info", whose keys are like
 * "mobile_telephone_number" and "email_2_address".
 */
public class ProfileContactInfo {
	private final ArrayList<String> mPhones = new ArrayList<String>();
	private final ArrayList<String> mEmails = new ArrayList<String>();

	public ProfileContactInfo(JSONObject contactInfo) throws JSONException {
		JSONArray names = contactInfo.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			String key = names.getString(i);
			String value = contactInfo.optString(key);
			if (value.length() == 0) {
				continue;
			}
			if (key.endsWith("telephone_number")) {
				mPhones.add(value);
			} else if (key.startsWith("email")) {
				mEmails.add(value);
			}
		}
	}

	public ArrayList<String> getPhones() {
		return mPhones;
	}

	public ArrayList<String> getEmails() {
		return mEmails;
	}
}
