/*
 * Parses a JSON reply of result and data fields, keeping data base64-encoded until it is read.
 */
package com.welrerio.syncclient.protocol;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.exception.NetworkErrorException;
import com.welrerio.syncclient.utils.Base64Utils;
import com.welrerio.syncclient.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is use to retrieve data from response and 
 * with same bean to use
 */
public class ResponseRetriever {
	
	private int result;
	private String data;
	
	public ResponseRetriever(String jsonData)throws NetworkErrorException{
		try{
			QLog.log("ResponseRetriever", "JsonDATA : "+jsonData);
			JSONObject obj = new JSONObject(jsonData);
			// A missing or non-numeric result reads as -99, the same value as
			// RESULT_CODE_ERROR_UNKNOWN.
			this.result = obj.optInt("result", -99);
			this.data = obj.optString("data");
		}catch(JSONException e){
			e.printStackTrace();
			throw new NetworkErrorException("bad json format");
		}
	}
	
	public int getResult(){
		return this.result;
	}
	
	public String getData(){
		// Empty or absent data returns null instead of being decoded; otherwise the decoded bytes
		// become a String in the platform default charset.
		if(StringUtils.isEmpty(data)){
			return null;
		}
		byte[] bt = Base64Utils.decode(data);
		return new String(bt);
	}
	

}
