/*
 * Wraps the server's JSON reply to a size request; text that is not JSON is reported as a
 * NetworkErrorException.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.exception.NetworkErrorException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSizeResponse {
    JSONObject root = null;

    public RequestSizeResponse(String data) throws NetworkErrorException {

        try {
            QLog.log("RequestSizeResponse",data);
            this.root = new JSONObject(data);
        } catch (JSONException e1) {
            e1.printStackTrace();
            throw new NetworkErrorException("data is not in json ");
        }
    }

    /**
     * Returns "count", or 0 when it is absent or not a number.
     */
    public int getSize() {
        return this.root.optInt("count", 0);
    }

}
