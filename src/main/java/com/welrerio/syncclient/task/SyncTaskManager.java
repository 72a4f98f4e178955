/*
 * Keeps one shared registry of tasks, hands out new task objects, and runs each started task on
 * its own thread. start() checks the task's hash against the registered tasks, adds the task, and
 * launches it only if its progress step is still 0. removeTask drops only idle or finished tasks,
 * and quit terminates every task and empties the list.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.account.SyncAccount;
import com.welrerio.syncclient.exception.TaskAlreadyRunningException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SyncTaskManager implements Iterable<AbstractTask>
{
	private static SyncTaskManager manager;
	
	private List<AbstractTask> taskList = new ArrayList<AbstractTask>();
	
	public static SyncTaskManager getInstance()
	{
		if(manager == null)
		{
			manager = new SyncTaskManager();
		}
		return manager;
	}
	
	private SyncTaskManager()
	{
		
	}
	
	public AbstractTask obtainSnapShotRestoreTaskV2(SyncAccount account, DataHandler dataHandler, ProgressListener
			listener, String targetUrl)
	{
		// The listener and handler arguments are passed in the constructor's order, which is the
		// reverse of this method's.
		return new SnapShotRestoreTaskV2(account, listener, dataHandler, targetUrl);
	}
	public AbstractTask obtainSnapShotBackupTaskV2(SyncAccount account, ProgressListener
			listener, DataHandler dataHandler, String targetUrl, String category)
	{
		return new SnapShotBackupTaskV2(account, listener, dataHandler, targetUrl);
	}

	public void start(final AbstractTask task) throws TaskAlreadyRunningException
	{
		if(task != null)
		{
			if(!isTaskAvaliableToRun(task.hash()))
			{
				throw new TaskAlreadyRunningException("the same task is running , start later");
			}
			this.taskList.add(task);
			// A task whose step is not 0 is still added to the list but is not started here.
			if(task.getProgressStatus() == 0)
			{
				// Runs the task's blocking start() off the caller's thread; no reference to the
				// thread is kept.
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						task.start();
					}

				}).start();
			}
		}
	}
	
	public AbstractTask obtainConfigurationBackupTaskV2(SyncAccount account, ConfigurationBackupTaskV2.ConfigurationBackupListener
			listener, String targetUrl, ConfigurationStream configurationStream)
	{
		return new ConfigurationBackupTaskV2(account, listener,targetUrl, configurationStream);
	}
	
	public AbstractTask obtainConfigurationRestoreTaskV2(SyncAccount account, ConfigurationRestoreTaskV2.ConfigurationRestoreListener
			listener, String targetUrl, String configPath, String color)
	{
		return new ConfigurationRestoreTaskV2(account, listener,targetUrl, configPath, color);
	}
	
	@Override
	public Iterator<AbstractTask> iterator()
	{
		return taskList.iterator();
	}
	
	public void removeTask(AbstractTask task)
	{
		// Running tasks stay registered, so their hash keeps blocking duplicates until they
		// finish.
		if(task != null && ((task.getStatus() == TaskStatus.IDLE) || (task.getStatus() == TaskStatus.FINISHED)))
		{
			if(taskList.contains(task))
			{
				taskList.remove(task);
			}
		}
	}

	/**
	 * Every listed task with an equal hash, ignoring case, is checked; any one that is neither IDLE
	 * nor FINISHED makes the hash unavailable.
	 */
	private boolean isTaskAvaliableToRun(String taskId)
	{
		boolean	avaliable = true;
		
		for(AbstractTask task : taskList)
		{
			if(task.hash().equalsIgnoreCase(taskId))
			{
				TaskStatus status = task.getStatus();
				
				if(status != TaskStatus.IDLE && status != TaskStatus.FINISHED)
				{
					avaliable = false;
					break;
				}
			}
		}
		
		return avaliable;
	}
	
	public void quit()
	{
		for(AbstractTask task : taskList)
		{
			task.terminate();
		}
		taskList.clear();
	}
}
