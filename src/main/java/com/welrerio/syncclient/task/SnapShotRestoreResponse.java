/*
 * Parses a restore snapshot list from a JSON response body. The constructor runs filterData, which
 * reads the top-level code and each element of the data array into a Snapshot. iterator() and
 * getResponseCode() expose that list and code.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.protocol.SnapshotResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapShotRestoreResponse extends SnapshotResponse
{

	private List<Snapshot> snapshots = new ArrayList<Snapshot>();

	public SnapShotRestoreResponse(String response)
	{
		super(response);
		this.filterData();
	}

	@Override
	public void filterData()
	{
		JSONObject obj;
		try
		{
			// A missing code reads as 0 through optInt. A JSONException is only printed, keeping
			// the snapshots added before it.
			obj = new JSONObject(data);
			code = obj.optInt("code");
			JSONArray arr = obj.optJSONArray("data");
			if (arr != null)
			{
				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject optJSONObject = arr.optJSONObject(i);
					String snapshot = optJSONObject.optString("snapshot");
					int category = optJSONObject.optInt("category");

					snapshots.add(new Snapshot(category, snapshot, null));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public Iterator<Snapshot> iterator()
	{
		return snapshots.iterator();
	}

	@Override
	public EnumInitResponseCode getResponseCode()
	{
		return EnumInitResponseCode.genFromCode(code);
	}
}
