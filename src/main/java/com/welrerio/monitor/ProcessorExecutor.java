package com.welrerio.monitor;

import android.content.Context;
import android.util.Log;

import com.welrerio.monitor.processor.GenericProcessor;

/**
 * Single shared instance. Arguments passed after the first creation are ignored.
 */
public class ProcessorExecutor {

	private MonitorManager mManager;
	private static Thread mCheckChgThread;
	private static volatile boolean mThreadFlag = true;
	private static ProcessorExecutor mInstance;
	private static final String MONITOR_THREAD = "monitorThread";

	private ProcessorExecutor(Context ctx, MonitorManager manager) {
		this.mManager = manager;
	}

	public static ProcessorExecutor getInstance(Context ctx,
			MonitorManager manager) {
		if (mInstance == null) {
			mInstance = new ProcessorExecutor(ctx, manager);
		}
		return mInstance;
	}

	public void createCheckChgThread() {
		mCheckChgThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs until the static flag is cleared and keeps polling the manager for the next
				// processor.
				while (mThreadFlag) {
					try {

						GenericProcessor processor = mManager
								.getProcessorForExecutor();
						if (processor != null) {
							processor.execute();

							mManager.processorFinished(processor);
						}

					} catch (Exception e) {
						// An exception doesn't end the thread; the loop carries on after handling
						// it.
						handleChkException(e);
					}
				}
			}
		});
		mCheckChgThread.setName(MONITOR_THREAD);
		// Runs at the lowest thread priority.
		mCheckChgThread.setPriority(Thread.MIN_PRIORITY);
		mCheckChgThread.start();
	}

	/**
	 * Drops the current processor's monitored data and waits 10 seconds before the loop polls
	 * again.
	 */
	private void handleChkException(Exception e) {
		GenericProcessor processor = mManager.getProcessorForExecutor();
		Log.e("MonitorManager",
				e.toString() + " checkData: " + processor.getUri().toString());
		mManager.removeMonitorData(processor.getUri());
		try {
			Thread.sleep(10000L);
		} catch (InterruptedException interrupted) {
		}
		e.printStackTrace();
	}

	public void setCheckChgThreadFlag(boolean flag) {
		GenericProcessor processor = mManager.getProcessorForExecutor();

		// The flag is static, so it affects whichever check thread is running.
		mThreadFlag = flag;
		if (processor != null) {
			if (flag) {
				processor.resetFlag(1);
			} else {
				processor.setFlag(1);
			}
		}
	}

}
