package com.welrerio.json;

/**
 * Thrown when JSON text cannot be parsed or a required value is missing or of another type.
 */
public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}

	JSONException(org.json.JSONException cause) {
		super(cause.getMessage(), cause);
	}
}
