/*
 * Builds a request that lists snapshots by category and snapshot string for the server to check.
 * Snapshots are kept in a map keyed by hash, so duplicates collapse, and the same map backs
 * iteration and lookup by hash. reset clears both the map and the JSON root before the object is
 * reused.
 */
package com.welrerio.syncclient.task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this is request is used to check if data is existed
 *
 */
class CheckSumRequest implements IProtocol ,Iterable<Map.Entry<String, Snapshot>>{

	JSONObject root = null;
	private Map<String, Snapshot> snapshotMap = new HashMap<String, Snapshot>();

	public CheckSumRequest() {
		root = new JSONObject();
	}

	@Override
	public byte[] toBytes() {
		JSONArray arr = new JSONArray();
		
		// An entry that hits a JSON error is logged and skipped, and the others are still sent.
		for (Map.Entry<String, Snapshot> entry : snapshotMap.entrySet()) {
			JSONObject json = new JSONObject();
			try {
				json.put("snapshot", entry.getValue().snapshot);
				json.put("category", entry.getValue().category);
				arr.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// toBytes writes into the shared root, so calling it again replaces only the data
			// field.
			root.put("data", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString().getBytes();
	}

	public void reset(){
		this.root = new JSONObject();
		this.snapshotMap.clear();
	}

	@Override
	public Iterator<Map.Entry<String, Snapshot>> iterator() {
		return snapshotMap.entrySet().iterator();
	}
	
	public void setSnapshots(List<Snapshot> snapshots){
		// Unlike the session agent, this adds to the existing map instead of replacing it; a null
		// or empty list changes nothing.
		if(snapshots!=null&&snapshots.size()>0){
			for(Snapshot snapshot : snapshots){
				this.snapshotMap.put(snapshot.hash(), snapshot);
			}
		}else{
			return;
		}
	}
	
	public Snapshot getSnapshot(String hash){
		return this.snapshotMap.get(hash);
	}
	
	public int size(){
		return this.snapshotMap.size();
	}
}
