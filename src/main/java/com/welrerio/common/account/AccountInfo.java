package com.welrerio.common.account;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The keys of an account's "contact_info": a phone is "<type>_telephone_number" or
 * "<type>_<n>_telephone_number" (n from 2, type as PHONE_MATCHER names it), an email
 * "email_address" or "email_<n>_address". The account JSON the helpers take is that contact_info.
 */
public class AccountInfo {
	/** Contacts provider phone type -> account phone type. */
	public static final Map<Integer, String> PHONE_MATCHER;
	/** Contacts provider email type -> account email type. */
	public static final Map<Integer, String> EMAIL_MATCHER;
	/** Other fields of a change, by their item type -> account key; the change requests carry none. */
	public static final Map<String, String> OTHER_MATCHER = Collections.emptyMap();

	static {
		Map<Integer, String> phones = new HashMap<Integer, String>();
		phones.put(Phone.TYPE_MOBILE, "mobile");
		phones.put(Phone.TYPE_HOME, "home");
		phones.put(Phone.TYPE_WORK, "work");
		PHONE_MATCHER = Collections.unmodifiableMap(phones);
		Map<Integer, String> emails = new HashMap<Integer, String>();
		for (int type : new int[] { Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_MOBILE }) {
			emails.put(type, "email");
		}
		EMAIL_MATCHER = Collections.unmodifiableMap(emails);
	}

	/**
	 * The signed-in account's contact_info as the account server holds it.
	 */
	public static String getAccountInfo(Context context) throws IOException, AccountException, JSONException {
		String detail = new AccountClient(context, SimpleHttpClient.get()).getProfileContactInfo(
				AccountAdapter.getUserID(context), AccountAdapter.getSessionId(context));
		return new JSONArray(detail).getJSONObject(0).getJSONObject("contact_info").toString();
	}

	public static boolean isInContactInfo(String key) {
		return key != null && (key.endsWith("telephone_number") || key.startsWith("email_") && key.endsWith("address"));
	}

	public static String getAccuntPhoneTypePrefix(String phoneType) {
		return phoneType == null ? "" : phoneType + "_";
	}

	/** The indexes a key can carry, in the order they are taken: none (0), then 2 on. */
	private static final int[] INDEXES = { 0, 2, 3, 4, 5, 6, 7, 8, 9 };

	private static String phoneKey(String phoneType, int index) {
		return getAccuntPhoneTypePrefix(phoneType) + (index == 0 ? "" : index + "_") + "telephone_number";
	}

	private static String emailKey(String emailType, int index) {
		return (emailType == null ? "email" : emailType) + "_" + (index == 0 ? "" : index + "_") + "address";
	}

	private static JSONObject contactInfo(String accountJson) {
		try {
			return new JSONObject(accountJson);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * The first index whose phone key of the type holds nothing.
	 */
	public static int generateAvailableAccountPhoneTypeIndex(String phoneType, String accountJson, Context context) {
		JSONObject info = contactInfo(accountJson);
		for (int index : INDEXES) {
			if (info.optString(phoneKey(phoneType, index)).length() == 0) {
				return index;
			}
		}
		return INDEXES[INDEXES.length - 1] + 1;
	}

	public static int generateAvailableAccountEmailTypeIndex(Context context, String accountJson) {
		JSONObject info = contactInfo(accountJson);
		for (int index : INDEXES) {
			if (info.optString(emailKey(null, index)).length() == 0) {
				return index;
			}
		}
		return INDEXES[INDEXES.length - 1] + 1;
	}

	/**
	 * The phone key of the type holding the value; a free one of the type when none holds it.
	 */
	public static String getAccountPhoneTypeByValue(String phoneType, String value, String accountJson,
			Context context) {
		JSONObject info = contactInfo(accountJson);
		for (int index : INDEXES) {
			if (info.optString(phoneKey(phoneType, index)).equals(value)) {
				return phoneKey(phoneType, index);
			}
		}
		return phoneKey(phoneType, generateAvailableAccountPhoneTypeIndex(phoneType, accountJson, context));
	}

	/**
	 * The email key holding the value; a free one when none holds it.
	 */
	public static String getAccountEmailTypeByValue(String emailType, String value, String accountJson,
			Context context) {
		JSONObject info = contactInfo(accountJson);
		for (int index : INDEXES) {
			if (info.optString(emailKey(emailType, index)).equals(value)) {
				return emailKey(emailType, index);
			}
		}
		return emailKey(emailType, generateAvailableAccountEmailTypeIndex(context, accountJson));
	}
}
