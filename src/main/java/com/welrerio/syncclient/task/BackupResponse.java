/*
 * Parses a backup reply into a result code and a list of per-item results, all at once in the
 * constructor.
 */
package com.welrerio.syncclient.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this is text data backup response to parse 
 */
public class BackupResponse implements Iterable<SnapshotItemResponse>{
	
	/**
	 * the result code of response
	 */
	public int code;
	
	public JSONObject root;
	
	private List<SnapshotItemResponse> items = new ArrayList<SnapshotItemResponse>();
	
	public String data;
	public BackupResponse(String data){
		this.data = data;
		parseResponse();
	}
	
	private void parseResponse(){
		try {
			root = new JSONObject(data);
			// optInt gives 0 when code is missing.
			code = root.optInt("code");
			// each item of "data" holds category, status, snapshot and reason
			JSONArray array = root.optJSONArray("data");
			// Without a data array the item list stays empty, and only the code is kept.
			if(array==null){
				return;
			}
			for(int i=0;i<array.length();i++){
				JSONObject obj = array.getJSONObject(i);
				int category = obj.optInt("category");
				int status = obj.optInt("status");
				String snapshot = obj.optString("snapshot");
				String reason = obj.optString("reason");
				// Only status 1 counts as success; any other status, or a missing one (read as 0),
				// is a failure.
				SnapshotItemResponse response = new SnapshotItemResponse(category, snapshot, status==1, reason);
				items.add(response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Iterator<SnapshotItemResponse> iterator() {
		return items.iterator();
	}
	
}
