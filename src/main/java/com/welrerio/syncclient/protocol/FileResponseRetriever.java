/*
 * Parses a JSON reply holding code, format and data fields, then turns the data into text
 * according to the format. The two base64 formats are decoded, plain text is returned as is, and
 * any other format yields null. Malformed JSON becomes a NetworkErrorException when the object is
 * built.
 */
package com.welrerio.syncclient.protocol;

import com.welrerio.syncclient.exception.NetworkErrorException;
import com.welrerio.syncclient.utils.Base64Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileResponseRetriever {
	private int code;
	private String format;
	private String data;
	public FileResponseRetriever(String jsonData)throws NetworkErrorException {
		try {
			JSONObject obj = new JSONObject(jsonData);
			// A missing or non-numeric code reads as -1, while an absent format or data reads as
			// an empty string, not null.
			this.code = obj.optInt("code", -1);
			this.format = obj.optString("format");
			this.data = obj.optString("data");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new NetworkErrorException("bad json format");
		}
	}
	public int getCode() {
		return code;
	}
	public String getFormat() {
		return format;
	}
	public String getData() {
		return data;
	}
	public String getDecodeData(){
		if(data==null || data.length()<=0){
			return null;
		}
		// Format matching ignores case, so "B64" and "b64" both decode.
		if(isBase64SyncML() || isBase64()){
			return new String(Base64Utils.decode(data));
		}else if(isText()){
			return new String(data);
		}
		return null;
	}
	public boolean isBase64SyncML(){
		return "b64.syncml".equalsIgnoreCase(this.format);
	}
	public boolean isText(){
		return "txt".equalsIgnoreCase(this.format);
	}
	public boolean isBase64(){
		return "b64".equalsIgnoreCase(this.format);
	}
}
