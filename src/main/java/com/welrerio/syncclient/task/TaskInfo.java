package com.welrerio.syncclient.task;

public class TaskInfo {

	public ProgressableTask task;// for show process

	/**
	 * true while the task is running
	 */
	public boolean isRuning;

	public int taskType;

	public int lastTaskType;

	public int operationType;

	public int progress;

	public int result = -1;
	public int flow;
	
	//real flow data receive or send
	public int realFlow;
	public boolean checked;
	
	public String message;
	
	//number of add files
	public int countOfAdd;
	//number of update files
	public int countOfUpdate;
	//number of delete files
	public int countOfDel;
	
	//number of merge files in local
	public int countOfLocalMerge;
	
	//number of merge files in cloud
	public int countOfCloudMerge;
	
	/**
	 * The sync item content title
	 */
	public int titleResource;

	public TaskInfo() {

	}

	public TaskInfo(int taskType) {
		this.taskType = taskType;
	}

	public TaskInfo(int taskType, int titleResource) {
		this.taskType = taskType;
		this.titleResource = titleResource;
	}

	/**
	 * Clear the data,relase the memory
	 */
	public void clear() {
		this.task = null;
		this.isRuning = false;
		this.progress = 0;// percent of progress
		this.result = -1;// result of task
		this.flow = 0;// completed flow of this task
		this.realFlow = 0;
		this.checked = false;
		this.message = "";
		this.countOfAdd = 0;
		this.countOfUpdate = 0;
		this.countOfDel = 0;
		this.countOfLocalMerge = 0;
		this.countOfCloudMerge = 0;
		this.lastTaskType = this.taskType;
		this.taskType = -1;
		this.operationType = 0;
	}

	public boolean isCanceled() {
		return result == BaseListenerResult.RESULT_CODE_USER_CANCEL;
	}

	public void reset() {
		clear();
		this.taskType = lastTaskType;
	}

	/**
	 * clone the object value
	 * 
	 * @return
	 */
	public TaskInfo snapshot() {
		TaskInfo tiTemp = new TaskInfo();
		tiTemp.task = this.task;
		tiTemp.isRuning = this.isRuning;
		tiTemp.progress = this.progress;
		tiTemp.result = this.result;
		tiTemp.flow = this.flow;
		tiTemp.realFlow = this.realFlow;
		tiTemp.checked = this.checked;
		tiTemp.message = this.message;
		tiTemp.countOfAdd = this.countOfAdd;
		tiTemp.countOfUpdate = this.countOfUpdate;
		tiTemp.countOfDel = this.countOfDel;
		tiTemp.countOfLocalMerge = this.countOfLocalMerge;
		tiTemp.countOfCloudMerge = this.countOfCloudMerge;
		tiTemp.taskType = this.taskType;
		tiTemp.operationType = this.operationType;
		tiTemp.lastTaskType = this.lastTaskType;
		tiTemp.titleResource = this.titleResource;
		return tiTemp;
	}
}
