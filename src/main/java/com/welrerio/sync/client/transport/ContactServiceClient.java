package com.welrerio.sync.client.transport;

import android.content.Context;

import com.welrerio.common.account.AccountException;
import com.welrerio.common.transport.HttpRequestExecutor;

import java.io.IOException;

import org.apache.http.client.HttpClient;

/**
 * Client of the contact service: the pending profile suggestion of a user, the server contacts
 * of a user that have an account but no connection yet, dropping the suggestion, and the real
 * names of users.
 */
public class ContactServiceClient extends HttpRequestExecutor {
    private static final String SERVER = "http://api.service.example/contact/";

    public ContactServiceClient(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }

    @Override
    protected String getHostServer() {
        return System.getProperty("welrerio.contact.server", SERVER);
    }

    /**
     * {"changerequest_data":"..."}, or "" when there is none.
     */
    public String fetchChangeRequest(String uid) throws IOException {
        return asString(doRequest(new HttpRequestBuilder("GET", "changerequest")
                .parameter("uid", uid).create()));
    }

    /**
     * [{"contact_id":<server id of the raw contact>,"welrerio_id":"<uid>"}, ...]
     */
    public String getUnconnectedContacts(String uid) throws IOException {
        return asString(doRequest(new HttpRequestBuilder("GET", "unconnected")
                .parameter("uid", uid).create()));
    }

    public String ignoreSuggestion(String uid) throws IOException, AccountException {
        String result = asString(doRequest(new HttpRequestBuilder("POST", "ignore_suggestion")
                .parameter("uid", uid).create()));
        if (result.length() == 0) {
            throw new AccountException("suggestion not dropped");
        }
        return result;
    }

    /**
     * {"<uid>":"<real name>", ...} for the comma-separated uids.
     */
    public String queryRealNames(String uids) throws IOException, AccountException {
        String result = asString(doRequest(new HttpRequestBuilder("GET", "realnames")
                .parameter("uids", uids).create()));
        if (result.length() == 0) {
            throw new AccountException("no real names");
        }
        return result;
    }
}
