/*
 * Queries a remote HTTP service for the profile ids linked to one profile through one of two
 * relation paths. Each public method builds a GET request whose path ends with the profile id and
 * ".json" and sends it through the inherited executor. The JSON reply is then reduced to one
 * string field from each entry of its docs array. Parse failures yield an empty list, while
 * IOException from the transport reaches the caller.
 */
package com.welrerio.sync.client.transport;

import android.content.Context;

import com.welrerio.common.transport.HttpRequestExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDataMiningService extends HttpRequestExecutor {
    public ContactDataMiningService(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }

    @Override
    protected String getHostServer() {
        // A value set in the system property replaces the default base address.
        return System.getProperty("welrerio.dm.server", "http://api.service.example/dm/");
    }

    private String generateQueryKey(String path, String profileId) {
        // For example, path "contacts/relations/incircle" with id "42" gives
        // "contacts/relations/incircle/42.json".
        return path + '/' + profileId + ".json";
    }

    private List<String> parseStringList(String json, String key){
        List<String> profileIds = new ArrayList<String>();
        try {
            // Expects {"response":{"docs":[{key: value}, ...]}}; a missing level, or a doc without
            // the key, throws JSONException.
            JSONArray docs = new JSONObject(json).getJSONObject("response").getJSONArray("docs");
            for (int i = 0; i < docs.length(); i++) {
                profileIds.add(docs.getJSONObject(i).getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Ids already collected are dropped, so callers cannot tell a malformed reply from an
            // empty result.
            return Collections.emptyList();
        }

        return profileIds;
    }

    public List<String> findProfileIdIKnow(String myProfileId) throws IOException {
        // fl limits each doc to the borqsid field and rows caps the reply at 10000 docs.
        return parseStringList(asString(doRequest(new HttpRequestBuilder("GET",
                generateQueryKey(Servlet.COMMAND_FETCH_CONTACT_I_HAVE, myProfileId))
                .parameter("fl", "borqsid")
                .parameter("rows", "10000")
                .create())), "borqsid");
    }

    public List<String> findProfileIdKnowAbout(String myProfileId) throws IOException {
        // Uses the other relation path and reads the userid field instead.
        return parseStringList(asString(doRequest(new HttpRequestBuilder("GET",
                generateQueryKey(Servlet.COMMAND_FETCH_CONTACT_HAVE_ME, myProfileId))
                .parameter("fl", "userid")
                .parameter("rows", "10000")
                .create())), "userid");
    }

    private static final class Servlet {
      private static final String
          COMMAND_FETCH_CONTACT_HAVE_ME = "contacts/relations/haveme",
          COMMAND_FETCH_CONTACT_I_HAVE = "contacts/relations/incircle";
    }
}
