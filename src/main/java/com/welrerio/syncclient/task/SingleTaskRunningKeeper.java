/*
 * Tracks the one sync task the user may run at a time: its operation and task type, its step and
 * its TaskInfo. taskStart records a task and moves to the running step. cancel moves a running
 * task to cancelling and terminates it off the caller's thread. reset clears everything for the
 * next task.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;

/**
 * user can only run one task in the same time
 */
class SingleTaskRunningKeeper {
    public static final int OP_TYPE_NA = 0;
    public static final int OP_TYPE_BACKUP = 1;
    public static final int OP_TYPE_RESTORE = 2;
    public static final int STEP_INIT = 0;
    public static final int STEP_RUNNING = 1;
    public static final int STEP_CANCELLING = 2;
    public static final int STEP_FINISH = 3;
    public static final int TASK_TYPE_NA = -1;

    public static final int TASK_TYPE_CONTACT = 0;
    public static final int TASK_TYPE_SMS = 1;
    public static final int TASK_TYPE_CALLS = 2;
    public static final int TASK_TYPE_APP = 3;
    public static final int TASK_TYPE_PHOTO = 4;
    public static final int TASK_TYPE_BROWSER = 6;
    public static final int TASK_TYPE_SETTING = 7;
    public int operationType = OP_TYPE_NA;
    /**
     * Starts at 0, the same value as TASK_TYPE_CONTACT, until reset sets TASK_TYPE_NA; taskStart
     * copies it into taskInfo.
     */
    public int taskType;
    public int step = STEP_INIT;
    public TaskInfo taskInfo = new TaskInfo();

    public SingleTaskRunningKeeper() {
        this.taskInfo.checked = true;
    }

    /**
     * Steps other than running are left as they are. terminate runs on a new thread, so the caller
     * does not block. The task is captured first, so a later reset cannot change which task is
     * stopped.
     */
    public int cancel() {
        if (this.step == STEP_RUNNING) {
            this.step = STEP_CANCELLING;
        }
        final ProgressableTask task = taskInfo.task;
        Thread canceller = new Thread("taskRunningKeeper.cancel") {

            @Override
            public void run() {

                if (task != null) {

                    task.terminate();
                }
            }

        };
        canceller.start();
        return this.step;
    }

    public int getStep() {
        return this.step;
    }

    public boolean hasRuningTask() {
        return this.taskInfo.isRuning;
    }

    public boolean isInitStatus() {
        return taskInfo.task == null;
    }

    public boolean isTaskChecked(int taskType) {
        return this.taskInfo.checked;
    }

    public void reset() {
        this.taskInfo.clear();
        this.taskInfo.checked = true;
        this.operationType = OP_TYPE_NA;
        this.taskType = TASK_TYPE_NA;
        this.step = STEP_INIT;

    }

    public void setTaskProgress(int progress, String des) {
        QLog.log("single-task", "progress: " + progress);
        this.taskInfo.progress = progress;
    }

    public void taskStart(ProgressableTask task) {
        taskInfo.task = task;
        if (taskInfo.task != null) {
            this.taskInfo.isRuning = true;
            this.taskInfo.taskType = taskType;
            this.taskInfo.operationType = operationType;
            this.step = STEP_RUNNING;
        }
    }
}
