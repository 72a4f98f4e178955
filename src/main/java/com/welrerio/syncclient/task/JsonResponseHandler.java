/*
 * Turns a parsed JSON response plus a caller-supplied argument into a typed result.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.exception.NetworkErrorException;

import org.json.JSONObject;

public interface JsonResponseHandler<T> {
	public T getResponse(JSONObject jsonResponse,Object arg) throws NetworkErrorException, DataHandlerException;
}
