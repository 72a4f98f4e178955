package com.welrerio.json;

/**
 * A JSON array, parsed and written by the platform's org.json, with this package's types in its
 * signatures.
 */
public class JSONArray {
	final org.json.JSONArray mArray;

	public JSONArray() {
		mArray = new org.json.JSONArray();
	}

	public JSONArray(String json) throws JSONException {
		try {
			mArray = new org.json.JSONArray(json);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONArray(org.json.JSONArray array) {
		mArray = array;
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(mArray.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(int index) throws JSONException {
		try {
			return mArray.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int length() {
		return mArray.length();
	}

	public JSONArray put(JSONObject value) {
		mArray.put(value.mObject);
		return this;
	}

	@Override
	public String toString() {
		return mArray.toString();
	}
}
