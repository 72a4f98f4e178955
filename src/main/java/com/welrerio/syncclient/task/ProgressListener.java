/*
 * Receives progress, errors, completion and termination from sync tasks, whose step numbers are
 * the constants here. Each flow numbers its steps from 1: configuration backup and restore run
 * from 1 to 4, and snapshot backup and restore from 1 to 6. Equal values therefore occur across
 * flows, so a step can be read only together with the flow that reported it.
 */
package com.welrerio.syncclient.task;

public interface ProgressListener extends BaseListenerResult {
    public static final int PROGRESS_CONFIGURATION_BACKUP_START_PREPARE = 1;
    public static final int PROGRESS_CONFIGURATION_BACKUP_START_SEND_CONFIGURATION = 2;
    public static final int PROGRESS_CONFIGURATION_BACKUP_END_SEND_CONFIGURATION = 3;
    public static final int PROGRESS_CONFIGURATION_BACKUP_FINISH = 4;
    public static final int PROGRESS_CONFIGURATION_RESTORE_START_PREPARE = 1;
    public static final int PROGRESS_CONFIGURATION_RESTORE_START_SEND_REQUEST = 2;
    public static final int PROGRESS_CONFIGURATION_RESTORE_RECEIVING_CONFIGURATION = 3;
    public static final int PROGRESS_CONFIGURATION_RESTORE_FINISH = 4;
    /**
     * Snapshot flows have six steps, two more than the configuration flows.
     */
    public static final int PROGRESS_SNAPSHOT_BACKUP_START_PREPARE = 1;
    public static final int PROGRESS_SNAPSHOT_BACKUP_START_SEND_SNAPSHOT = 2;
    public static final int PROGRESS_SNAPSHOT_BACKUP_RECEIVE_SNAPSHOT_RESPONSE = 3;
    public static final int PROGRESS_SNAPSHOT_BACKUP_START_SEND_DATA = 4;
    public static final int PROGRESS_SNAPSHOT_BACKUP_SENDING_DATA = 5;
    public static final int PROGRESS_SNAPSHOT_BACKUP_SEND_DATA_FINISH = 6;
    public static final int PROGRESS_SNAPSHOT_RESTORE_START_PREPARE = 1;
    public static final int PROGRESS_SNAPSHOT_RESTORE_START_SEND_SNAPSHOT = 2;
    public static final int PROGRESS_SNAPSHOT_RESTORE_RECEIVE_SNAPSHOT_RESPONSE = 3;
    public static final int PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA = 4;
    public static final int PROGRESS_SNAPSHOT_RESTORE_DATA_RECEIVED = 5;
    public static final int PROGRESS_SNAPSHOT_RESTORE_FINISH = 6;

    public void onError(int code, String message);

    public void onFinish(Statistics statistics);

    /**
     * step takes one of the constants above for the flow that is running.
     */
    public void onProgress(int step, String description, int progress, Object stepResult);

    public void onTerminated();
}
