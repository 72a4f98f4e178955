/*
 * Builds a fresh header map for each HTTP request: a keep-alive connection, the sync content type,
 * a gzip Content-Encoding when the global config enables it, and the configured user agent.
 */
package com.welrerio.syncclient.protocol;

import com.welrerio.syncclient.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {
	/**
	 * default headers
	 * @param moreParams extra headers added on top of the defaults, may be null
	 * @return
	 */
	public static Map<String, String> getDefaultHeaders(Map<String, String> moreParams){
		Map<String, String> headers = new HashMap<String, String>();
		if(!headers.containsKey("Connection")){
			headers.put("Connection", "Keep-Alive");
		}
		if(!headers.containsKey("Content-Type")){
			headers.put("Content-Type", "application/welrerio-sync");
		}
		if(ConfigUtils.gzip){
			headers.put("Content-Encoding", "gzip");
		}
		headers.put("User-Agent", ConfigUtils.getUserAgent());
		// Caller entries are applied last, so they override any default with the same name; a null
		// map leaves only the defaults.
		if(moreParams!=null)for(Map.Entry<String, String> entry : moreParams.entrySet()){
			headers.put(entry.getKey(), entry.getValue());
		}
		return headers;
	}
}
