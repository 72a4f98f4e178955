package com.welrerio.common.account;

import android.content.Context;

import com.welrerio.common.transport.HttpRequestExecutor;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.client.HttpClient;

/**
 * Client of the account server: profiles of accounts (as a JSON array of the columns asked for),
 * a user's friends, updates of the own account, and card exchange requests. The server answers an error with
 * {"error_code":..,"error_msg":".."}, which becomes an AccountException.
 */
public class AccountClient extends HttpRequestExecutor {
    private static final String SERVER = "http://api.service.example/account/";
    private static final String BASE_COLUMNS = "user_id,display_name,large_image_url,gender";
    private static final String LOGIN_CONTACT_COLUMNS = "contact_info,image_url,first_name,middle_name,last_name,"
            + "login_email1,login_email2,login_email3,login_phone1,login_phone2,login_phone3";
    private static final String DETAIL_COLUMNS = "user_id,first_name,middle_name,last_name,image_url,"
            + "large_image_url,contact_info";

    public AccountClient(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }

    @Override
    protected String getHostServer() {
        return System.getProperty("welrerio.account.server", SERVER);
    }

    private String checked(String body) throws AccountException {
        if (body.startsWith("{")) {
            try {
                JSONObject object = new JSONObject(body);
                if (object.has("error_code")) {
                    throw new AccountException(object.optString("error_msg"));
                }
            } catch (JSONException e) {
                // not an error reply
            }
        }
        return body;
    }

    private String profiles(String uids, String session, String columns) throws IOException {
        return asString(doRequest(new HttpRequestBuilder("GET", "profiles")
                .parameter("uids", uids)
                .parameter("session", session)
                .parameter("columns", columns)
                .create()));
    }

    public String getProfileInfo(String uids, String session, String columns) throws IOException {
        return profiles(uids, session, columns);
    }

    public String getBaseProfileInfo(String uids, String session) throws IOException, AccountException {
        return checked(profiles(uids, session, BASE_COLUMNS));
    }

    public String getProfileContactInfo(String uid, String session) throws IOException, AccountException {
        return checked(profiles(uid, session, "contact_info"));
    }

    public String getProfileLoginContactInfo(String uid, String session) throws IOException, AccountException {
        return checked(profiles(uid, session, LOGIN_CONTACT_COLUMNS));
    }

    /**
     * Null when the server has no such account.
     */
    public ProfileInfo getProfileDetailAsObject(String uid, String session) throws IOException, AccountException {
        try {
            JSONArray array = new JSONArray(checked(profiles(uid, session, DETAIL_COLUMNS)));
            return array.length() == 0 ? null : new ProfileInfo(array.getJSONObject(0));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The profiles of the user's friends, with the columns asked for.
     */
    public List<ProfileInfo> retrieveFriendList(String uid, String session, String columns)
            throws IOException, AccountException, org.json.JSONException {
        List<ProfileInfo> result = new ArrayList<ProfileInfo>();
        try {
            JSONArray friends = new JSONArray(checked(asString(doRequest(new HttpRequestBuilder("GET", "friends")
                    .parameter("uid", uid)
                    .parameter("session", session)
                    .parameter("columns", columns)
                    .create()))));
            for (int i = 0; i < friends.length(); i++) {
                result.add(new ProfileInfo(friends.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new org.json.JSONException(e.getMessage());
        }
        return result;
    }

    public String updateAccount(String session, Map<String, String> values) throws IOException, AccountException {
        HttpRequestBuilder builder = new HttpRequestBuilder("POST", "update").parameter("session", session);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.parameter(entry.getKey(), entry.getValue());
        }
        return checked(asString(doRequest(builder.create())));
    }

    /**
     * Asks the target to exchange cards; the callback gets true once the server took the request.
     */
    public void requestExchangeCard(final String session, final String targetUid, final String message,
            OnResultCallback<Boolean> callback) {
        runAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String body = checked(asString(doRequest(new HttpRequestBuilder("POST", "exchange_card")
                        .parameter("session", session)
                        .parameter("target", targetUid)
                        .parameter("message", message)
                        .create())));
                return "true".equals(new JSONObject(body).optString("result"));
            }
        }, callback);
    }
}
