/*
 * Parses a JSON list response into BriefToken objects. The constructor parses the whole text up
 * front, and getDataList reads its "data" array, decoding each entry's Base64 brief and pairing it
 * with the entry's guid.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.utils.Base64Utils;
import com.welrerio.syncclient.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestListResponse {
    JSONObject root = null;
    private List<BriefToken> dataList;

    public RequestListResponse(String data) throws JSONException {
        this.root = new JSONObject(data);
        this.dataList = new ArrayList<BriefToken>();
    }

    /**
     * Null when "data" is missing or is not an array.
     */
    public JSONArray getDataArray() throws JSONException {
        return this.root.optJSONArray("data");
    }

    /**
     * Refills the same list on each call, so a list returned earlier changes too. Each array
     * element is read as a string and parsed again as an object, and entries lacking a brief or
     * guid are skipped. A parse failure ends the loop, keeping the tokens gathered so far.
     */
    public List<BriefToken> getDataList() {
        String item;
        this.dataList.clear();
        try {
            JSONArray jsonArray = this.getDataArray();
            if (jsonArray == null) {
                return this.dataList;
            }
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                item = jsonArray.optString(i, null);
                if (item == null) {
                    continue;
                }
                JSONObject obj = new JSONObject(item);
                BriefToken token = new BriefToken();
                String base64Brief = obj.optString("brief");
                String guid = obj.optString("guid");
                if (StringUtils.isEmpty(base64Brief) || StringUtils.isEmpty(guid)) {
                    continue;
                }
                // The decoded bytes become text in the platform default charset, and the guid is
                // stored as the token's snapshot.
                token.brief = new String(Base64Utils.decode(base64Brief));
                token.snapshot = guid;
                this.dataList.add(token);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return this.dataList;
    }
}
