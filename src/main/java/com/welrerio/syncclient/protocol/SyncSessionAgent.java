/*
 * Builds JSON request bodies for snapshot checks, item backup and restore, and wraps server reply
 * strings in the matching response beans. Snapshots passed to setSnapshots are kept in a map keyed
 * by hash, and that map feeds the snapshot request, iteration and lookup by hash, so setSnapshots
 * must run before buildSnapshotRequest. Backup and restore requests take their items from the
 * request objects passed in, not from the map. Every builder returns the JSON text as bytes in the
 * platform default charset.
 */
package com.welrerio.syncclient.protocol;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.exception.BadResponseFormatException;
import com.welrerio.syncclient.task.BackupRequest;
import com.welrerio.syncclient.task.BackupResponse;
import com.welrerio.syncclient.task.RestoreRequest;
import com.welrerio.syncclient.task.RestoreResponse;
import com.welrerio.syncclient.task.SnapShotBackupResponse;
import com.welrerio.syncclient.task.SnapShotRestoreResponse;
import com.welrerio.syncclient.task.Snapshot;
import com.welrerio.syncclient.task.SyncableItem;
import com.welrerio.syncclient.utils.Base64Utils;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General Data Protocol Agent, this class will help to build request and handle
 * response
 * 
 */
public class SyncSessionAgent implements Closeable, SessionAgent {
	/**
	 * Keyed by Snapshot.hash(), so two snapshots with the same hash keep only the later one.
	 */
	private Map<String, Snapshot> snapshotsMap = new HashMap<String, Snapshot>();
	private String targetURL = null;
	/**
	 * Starts true; only setNew changes it, and nothing else in this class reads it.
	 */
	private boolean newSession = true;
	public SyncSessionAgent(String targetURL){
		this.targetURL = targetURL;
	}
	public void setNew(boolean isNew){
		this.newSession = isNew;
	}
	public boolean isNew(){
		return this.newSession;
	}
	
	@Override
	public void setSnapshots(List<Snapshot> snapshots) {
		// The map is replaced, not merged, so a null list leaves the agent with no snapshots.
		this.snapshotsMap.clear();
		if(snapshots!=null)for(Snapshot snapshot : snapshots){
			this.snapshotsMap.put(snapshot.hash(), snapshot);
		}
	}

	@Override
	public byte[] buildSnapshotRequest(int action) {
		JSONObject root = new JSONObject();
		JSONArray array = new JSONArray();
		// An entry that hits a JSON error is logged and left out of the array instead of failing
		// the whole request. HashMap iteration makes the array order unspecified.
		for (Map.Entry<String, Snapshot> entry : snapshotsMap.entrySet()) {
			JSONObject json = new JSONObject();
			try {
				json.put("snapshot", entry.getValue().snapshot);
				json.put("category", entry.getValue().category);
				array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// Besides the action code and snapshot array, the body always carries protocol 1 and
			// the target URL.
			root.put("alert", action);
			root.put("protocol", 1);
			root.put("data", array);
			root.put("url", this.targetURL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString().getBytes();
	}

	@Override
	public SnapshotResponse handleSnapshotBackupResponse(String responseData) throws BadResponseFormatException {
		return new SnapShotBackupResponse(responseData);
	}

	@Override
	public SnapshotResponse handleSnapshotRestoreResponse(String responseData) throws BadResponseFormatException {
		return new SnapShotRestoreResponse(responseData);
	}

	@Override
	public BackupResponse handleDataBackupResponse(String responseData) {
		return new BackupResponse(responseData);
	}

	/**
	 * Does nothing, so the snapshot map stays until setSnapshots replaces it.
	 */
	@Override
	public void reset() {
	}

	@Override
	public byte[] buildTextBackupRequest(BackupRequest backupRequest) {
		Iterator<SyncableItem> iterator = backupRequest.iterator();
		JSONObject root = new JSONObject();
		JSONArray array = new JSONArray();
		try {
			while (iterator.hasNext()) {
				SyncableItem item = iterator.next();
				JSONObject json = new JSONObject();
				json.put("snapshot", item.snapshot());
				json.put("category", item.category());
				json.put("name", item.name());
				// Each item's stream is read fully into memory and base64-encoded into content, so
				// the body grows by about four thirds of the item bytes.
				byte[] bt = StreamUtils.readToBytes(item.stream());
				QLog.log("SyncSessionAgent", "bytes length :"+bt.length);
				json.put("content", Base64Utils.encodeToString(bt));
				json.put("description", item.description());
				json.put("order", item.order());
				// The properties object is left out entirely when the item has a null or empty
				// map.
				if(item.properties()!=null && item.properties().size()>0){
					JSONObject jprop = new JSONObject();
					for(Map.Entry<String, String> entry : item.properties().entrySet()){
						String key = entry.getKey();
						String value = entry.getValue();
						jprop.put(key, value);
					}
					json.put("properties", jprop);
				}
				array.put(json);
			}
			root.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root.toString().getBytes();
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public Iterator<Snapshot> iterator() {
		return this.snapshotsMap.values().iterator();
	}

	@Override
	public Snapshot getSnapshot(String hash) {
		return this.snapshotsMap.get(hash);
	}

	@Override
	public RestoreResponse handleTextDataRestoreResponse(String responseData) {
		// The status code is fixed at 0, and the reply text is passed through unparsed.
		return new RestoreResponse(0, responseData);
	}

	@Override
	public byte[] buildRestoreRequest(RestoreRequest request) {
		// Only each snapshot's category and snapshot string are sent; the hash map is not
		// consulted.
		Iterator<Snapshot> iterator = request.iterator();
		JSONObject root = new JSONObject();
		JSONArray array = new JSONArray();
		try{
			while(iterator.hasNext()){
				Snapshot snapshot = iterator.next();
				int category = snapshot.category;
				String snap = snapshot.snapshot;
				JSONObject json = new JSONObject();
				json.put("category", category);
				json.put("snapshot", snap);
				array.put(json);
			}
			root.put("data", array);
		}catch(JSONException e){
			
		}
		return root.toString().getBytes();
	}
	
}
