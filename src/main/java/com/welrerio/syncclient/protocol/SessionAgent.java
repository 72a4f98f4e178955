package com.welrerio.syncclient.protocol;

import com.welrerio.syncclient.exception.BadResponseFormatException;
import com.welrerio.syncclient.task.BackupRequest;
import com.welrerio.syncclient.task.BackupResponse;
import com.welrerio.syncclient.task.RestoreRequest;
import com.welrerio.syncclient.task.RestoreResponse;
import com.welrerio.syncclient.task.Snapshot;

import java.util.List;

/**
 * this is Session Agent which is used to create request 
 *
 */
public interface SessionAgent extends Iterable<Snapshot>{
	/**
	 * set snapshots to agent
	 * @param snapshots
	 */
	public void setSnapshots(List<Snapshot> snapshots);
	/**
	 * build snapshot request data
	 * @param reason
	 * @return
	 */
	public byte[] buildSnapshotRequest(int reason);
	/**
	 * build text data request
	 * @param request
	 * @return
	 */
	public byte[] buildTextBackupRequest(BackupRequest request);
	/**
	 * build restore text request
	 * @param request
	 * @return
	 */
	public byte[] buildRestoreRequest(RestoreRequest request);
	/**
	 * get text backup response from server
	 * @param responseData
	 * @return
	 */
	public BackupResponse handleDataBackupResponse(String responseData);
	/**
	 * get snapshot backup response from server
	 * @param responseData
	 * @return
	 * @throws BadResponseFormatException
	 */
	public SnapshotResponse handleSnapshotBackupResponse(String responseData)throws BadResponseFormatException;
	/**
	 * get snapshot restore response from server
	 * @param responseData
	 * @return
	 * @throws BadResponseFormatException
	 */
	public SnapshotResponse handleSnapshotRestoreResponse(String responseData)throws BadResponseFormatException;
	/**
	 * get text restore response from server
	 * @param responseData
	 * @return
	 */
	public RestoreResponse handleTextDataRestoreResponse(String responseData);
	/**
	 *get snapshot by hash 
	 * @param hash : the snapshot hash string value 
	 * @return
	 */
	public Snapshot getSnapshot(String hash);
	/**
	 * reset the agent status
	 */
	public void reset();
}
