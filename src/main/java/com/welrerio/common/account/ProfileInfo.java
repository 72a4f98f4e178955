package com.welrerio.common.account;

import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One account profile as the account server gives it.
 */
public class ProfileInfo {
	private final JSONObject mData;
	private ProfileContactInfo mContactInfo;

	public ProfileInfo(JSONObject data) throws JSONException {
		mData = data;
		if (data.has("contact_info")) {
			mContactInfo = new ProfileContactInfo(new JSONObject(data.optString("contact_info")));
		}
	}

	/**
	 * Null when the profile came without contact info.
	 */
	public ProfileContactInfo getAccountContactInfo() {
		return mContactInfo;
	}

	public String get_user_id() {
		return mData.optString("user_id");
	}

	public String get_first_name() {
		return mData.optString("first_name");
	}

	public String get_middle_name() {
		return mData.optString("middle_name");
	}

	public String get_last_name() {
		return mData.optString("last_name");
	}

	public String get_image_url() {
		return mData.optString("image_url");
	}

	public String get_large_image_url() {
		return mData.optString("large_image_url");
	}

	public String get_birthday() {
		return mData.optString("birthday");
	}

	public String get_company() {
		return mData.optString("company");
	}

	/**
	 * Each address as its 7 parts (pobox, extended, street, locality, region, postcode, country);
	 * null when there is none.
	 */
	public List<List<String>> get_address() {
		if (!mData.has("address")) {
			return null;
		}
		List<List<String>> result = new ArrayList<List<String>>();
		try {
			JSONArray addresses = new JSONArray(mData.optString("address"));
			for (int i = 0; i < addresses.length(); i++) {
				JSONArray parts = new JSONArray(addresses.getString(i));
				List<String> address = new ArrayList<String>();
				for (int j = 0; j < parts.length(); j++) {
					address.add(parts.getString(j));
				}
				result.add(address);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
