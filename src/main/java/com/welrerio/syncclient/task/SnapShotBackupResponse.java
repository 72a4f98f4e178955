/*
 * Parses a snapshot backup reply into Snapshot objects for iteration and maps its numeric code to
 * an EnumInitResponseCode.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.protocol.SnapshotResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapShotBackupResponse extends SnapshotResponse {

	private List<Snapshot> snapshots = new ArrayList<Snapshot>();
	public SnapShotBackupResponse(String response) {
		super(response);
		// filterData runs after super returns, by which time the snapshots list field has been
		// initialised.
		filterData();
	}

	@Override
	public void filterData() {

		try {
			JSONObject json = new JSONObject(this.data);
			this.code = json.optInt("code");
			JSONArray array = json.optJSONArray("data");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					String snapshot = obj.optString("snapshot");
					int category = obj.optInt("category");
					// Each entry keeps its snapshot and category, with null as the third argument.
					// Text that is not JSON leaves the list empty and the code unset here.
					snapshots.add(new Snapshot(category,snapshot,null));
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public Iterator<Snapshot> iterator() {
		
		return snapshots.iterator();
	}

	@Override
	public EnumInitResponseCode getResponseCode() {
		
		return EnumInitResponseCode.genFromCode(code);
	}

}
