package com.welrerio.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;
import com.welrerio.profile.model.ContactProfileStruct;
import com.welrerio.profile.model.ContactsProfileOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The own profile contact of the signed-in account, in the form the account server's update takes
 * (first_name, middle_name, last_name, contact_info), and whether it differs from what was last
 * uploaded.
 */
public class AccountProfileInfo {
    private static final String PREFS = "account_profile";
    private static final String KEY_UPLOADED = "uploaded_profile";
    private static final String[] PHONE_KEYS = { "mobile_telephone_number",
            "mobile_2_telephone_number", "mobile_3_telephone_number" };
    private static final String[] EMAIL_KEYS = { "email_address", "email_2_address", "email_3_address" };

    private final Context mContext;

    private AccountProfileInfo(Context context) {
        mContext = context;
    }

    public static AccountProfileInfo create(Context context) {
        return new AccountProfileInfo(context);
    }

    /**
     * Null when no account is signed in or it has no profile contact.
     */
    public Map<String, String> getUpdateParams() {
        String login = AccountAdapter.getLoginID(mContext);
        if (TextUtils.isEmpty(login)) {
            return null;
        }
        ContactsProfileOperator operator = new ContactsProfileOperator(mContext);
        long[] ids = operator.getCurrentItems(login, AccountAdapter.ACCOUNT_TYPE);
        ContactProfileStruct profile = ids.length == 0 ? null : (ContactProfileStruct) operator.load(ids[0]);
        if (profile == null) {
            return null;
        }
        Map<String, String> params = new TreeMap<String, String>();
        params.put("first_name", nonNull(profile.getGivenName()));
        params.put("middle_name", nonNull(profile.getMiddleName()));
        params.put("last_name", nonNull(profile.getFamilyName()));
        JSONObject contactInfo = new JSONObject();
        try {
            List<ContactStruct.PhoneData> phones = profile.getPhoneList();
            for (int i = 0; i < phones.size() && i < PHONE_KEYS.length; i++) {
                contactInfo.put(PHONE_KEYS[i], phones.get(i).data);
            }
            List<ContactStruct.EmailData> emails = profile.getEmailList();
            for (int i = 0; i < emails.size() && i < EMAIL_KEYS.length; i++) {
                contactInfo.put(EMAIL_KEYS[i], emails.get(i).data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("contact_info", contactInfo.toString());
        return params;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public boolean isProfileChanged() {
        Map<String, String> params = getUpdateParams();
        return params != null && !params.toString().equals(prefs().getString(KEY_UPLOADED, null));
    }

    /**
     * Records what the account server now holds.
     */
    public void setUploaded(Map<String, String> params) {
        prefs().edit().putString(KEY_UPLOADED, new TreeMap<String, String>(params).toString()).commit();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
