package com.welrerio.syncclient.task;

import java.util.List;

/**
 * Callbacks that turn local rows into snapshots and SyncableItems for a sync run, and receive
 * items back after transfer.
 */
public interface DataHandler {
	/**
	 * 每个ROWID转换到快照，必须唯一的,以便系统进行同步
	 */
	List<Snapshot> onPrepareSnapshot();

	/**
	 * 返回的列表序号对应每个 SyncableItem
	 * @param snapshots the snapshots
	 */
	List<SyncableItem> onPrepareData(List<Snapshot> snapshots) ;

	/**
	 * 当服务端作为结果集返回后
	 * <p>
	 * 上传后、下载后callback
	 * 
	 * @param items
	 */
	boolean onTransfer(SyncableItem[] items);
	
}
