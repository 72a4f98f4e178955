/*
 * Holds one per-item backup outcome: a snapshot without an object, a success flag and a reason.
 * hash() reuses the snapshot key, or null.
 */
package com.welrerio.syncclient.task;

public class SnapshotItemResponse
{
	SnapshotItemResponse(int category, String snapshot, boolean success, String reason)
	{
		this.snapshot = new Snapshot(category, snapshot, null);
		this.success = success;
		this.reason = reason;
	}

	public Snapshot snapshot;
	public boolean success;
	public String reason;

	public String hash()
	{
		return snapshot != null ? snapshot.hash() : null;
	}
}
