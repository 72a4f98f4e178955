package com.welrerio.json;

/**
 * A JSON object, parsed and written by the platform's org.json, with this package's types in its
 * signatures.
 */
public class JSONObject {
	final org.json.JSONObject mObject;

	public JSONObject() {
		mObject = new org.json.JSONObject();
	}

	public JSONObject(String json) throws JSONException {
		try {
			mObject = new org.json.JSONObject(json);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject object) {
		mObject = object;
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(mObject.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String name) throws JSONException {
		try {
			return mObject.getLong(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String getString(String name) throws JSONException {
		try {
			return mObject.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean has(String name) {
		return mObject.has(name);
	}

	public int length() {
		return mObject.length();
	}

	/**
	 * Null when the object has no names.
	 */
	public JSONArray names() {
		org.json.JSONArray names = mObject.names();
		return names == null ? null : new JSONArray(names);
	}

	public String optString(String name) {
		return mObject.optString(name);
	}

	public JSONObject put(String name, String value) throws JSONException {
		try {
			mObject.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	public Object remove(String name) {
		return mObject.remove(name);
	}

	@Override
	public String toString() {
		return mObject.toString();
	}
}
