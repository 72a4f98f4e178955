/*
 * Feeds a sync task from a fixed list of message items, in batches of at most 200. Each snapshot
 * pass takes the next batch and describes it as snapshots. Each data pass returns the batch items
 * whose snapshot strings the task asked for. The batch list is shared state between the two
 * passes, so a snapshot pass must run before any data pass.
 */
package com.welrerio.richmessage.backup;

import android.util.Log;

import com.welrerio.syncclient.task.DataHandler;
import com.welrerio.syncclient.task.Snapshot;
import com.welrerio.syncclient.task.SyncableItem;

import java.util.ArrayList;
import java.util.List;

class BackupSyncDataHandler implements DataHandler {

    private List<Snapshot> mSnapshots;

    private List<SyncableItem> mDatas;

    private List<SyncableItem> mAllSyncableItems;

    private List<SyncableItem> mBackupItems;

    private int mTimes = 0;

    protected BackupSyncDataHandler(List<SyncableItem> syncableItems) {
        this.mAllSyncableItems = syncableItems;
    }

    @Override
    public List<SyncableItem> onPrepareData(List<Snapshot> snapshots) {
        Log.v("Backup_Restore", " on prepare data");
        if (mDatas == null) {
            mDatas = new ArrayList<SyncableItem>();
        } else {
            mDatas.clear();
        }
        for (Snapshot item : snapshots) {
            for (SyncableItem data : mBackupItems) {
                // Items are matched by snapshot string. The break stops after the first batch item
                // that matches each requested snapshot, so a request list with repeated snapshots
                // adds that item once per repeat.
                if (item.snapshot.equals(data.snapshot())) {
                    mDatas.add(data);
                    break;
                }
            }
        }

        // When nothing matches, the result is null rather than an empty list.
        return mDatas.isEmpty() ? null : mDatas;
    }

    @Override
    public List<Snapshot> onPrepareSnapshot() {
        Log.v("Backup_Restore", " onPrepareSnapshot mTimes=" + mTimes);
        if (mSnapshots == null) {
            mSnapshots = new ArrayList<Snapshot>();
        } else {
            mSnapshots.clear();
        }

        if (mAllSyncableItems != null) {
            if (mBackupItems != null) {
                // Clearing the previous subList view removes that batch from mAllSyncableItems
                // when the list allows it. Because start stays 0, each call then takes the next
                // batch: 450 items give batches of 200, 200, 50 and then 0.
                mBackupItems.clear();
            }

            int start = 0;
            int end = Math.min(mAllSyncableItems.size(), 200);

            Log.v("Backup_Restore", " start =" + start + " end =" + end
                    + " mSyncableItems size=" + mAllSyncableItems.size());

            mBackupItems = mAllSyncableItems.subList(start, end);

            for (SyncableItem item : mBackupItems) {
                // Items that carry a "file_uri" property get snapshot type 1, and all others get
                // type 0.
                if (item.properties().containsKey("file_uri")) {
                    mSnapshots.add(new Snapshot(1, item.snapshot(), item));
                } else {
                    mSnapshots.add(new Snapshot(0, item.snapshot(), item));
                }
            }
            mTimes++;

        } else {
            return mSnapshots;
        }

        return mSnapshots;
    }

    @Override
    public boolean onTransfer(SyncableItem[] items) {
        return true;
    }
}
