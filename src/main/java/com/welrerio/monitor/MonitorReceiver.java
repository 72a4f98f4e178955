package com.welrerio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.welrerio.monitor.processor.FileProcessor;
import com.welrerio.monitor.processor.InstalledAppsProcessor;
import com.welrerio.monitor.processor.MediaProcessor;
import com.welrerio.monitor.processor.MessageProcessor;
import com.welrerio.monitor.processor.SimMessageProcessor;

/**
 * Routes each broadcast to a handler by its action. Custom actions match ignoring case; package
 * and external-app actions match exactly.
 */
public class MonitorReceiver extends BroadcastReceiver {

	public static final String MIME = "mime";
	public static final String URI = "uri";
	public static final String FLAG = "flag";
	public static final String RAM = "ram";
	public static final String RECRAWL_INTENT = "com.welrerio.richmessage.intent.action.recrawl";
	public static final String ACTION_PRIORITY_CHG = "com.welrerio.search.priority_chg";
	public static final String SETTING_SD_INDEX = "isSDIndex";
	public static final String ACTION_SD_INDEX = "com.welrerio.search.sd_index";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equalsIgnoreCase(RECRAWL_INTENT)) {
			handlerRecrawlIntent(context, intent);
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)
				|| Intent.ACTION_PACKAGE_CHANGED.equals(action)
				|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
				|| Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE
						.equals(action)
				|| Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
			handlerAppIntent(context, intent, action);
		} else if (action.equalsIgnoreCase(ACTION_PRIORITY_CHG)) {
			handlePriorityChg(context, intent);
		} else if ("com.welrerio.richmessage.action.START_UP".equals(action)) {
			handleBootComplete(context, intent);
		} else if (action.equalsIgnoreCase(ACTION_SD_INDEX)) {
			handleSDIndex(context, intent);
		}

	}

	private void handlerRecrawlIntent(Context context, Intent intent) {
		String mime = intent.getStringExtra(MIME);
		String uri = intent.getStringExtra(URI);
		MonitorManager manager = MonitorManager.getInstance(context);
		// A mime starting with "message" re-crawls MMS, SMS and IM together. The flag extra
		// defaults to false and is stored before the crawls start. Pending change-log rows are
		// then dropped for MMS and SMS only.
		if (!TextUtils.isEmpty(mime) && mime.startsWith("message")) {
			boolean flag = intent.getBooleanExtra(FLAG, false);
			MessageProcessor.setRecrawlFlag(flag);
			manager.recrawlApplicationData(MessageProcessor.MMS_CONTENT_URI
					.toString());
			manager.recrawlApplicationData(MessageProcessor.SMS_CONTENT_URI
					.toString());
			manager.recrawlApplicationData(MessageProcessor.IM_CONTENT_URI
					.toString());
			MessageProcessor.deleteDataInChgLog(context,
					MessageProcessor.MMS_CONTENT_URI.toString());
			MessageProcessor.deleteDataInChgLog(context,
					MessageProcessor.SMS_CONTENT_URI.toString());
		} else {
			// Any other mime re-crawls only the URI carried in the intent.
			manager.recrawlApplicationData(uri);
		}
	}

	private void handlerAppIntent(Context context, Intent intent, String action) {
		// No un/install app effect in plugin mode
		if (!MonitorManager.isPluginMode()) {
			InstalledAppsProcessor.notifyAppsChg(context, intent, action);
		}
	}

	private void handlePriorityChg(Context context, Intent intent) {
		MonitorManager manager = MonitorManager.getInstance(context);
		manager.changeProcessorPriority(intent);
	}

	private void handleBootComplete(Context context, Intent intent) {
		MonitorManager manager = MonitorManager.getInstance(context);
		manager.recrawlApplicationData(SimMessageProcessor.SIMSMS_CONTENT_URI
				.toString());
	}

	private void handleSDIndex(Context context, Intent intent) {
		// Reads the setting at the moment the broadcast arrives, so the intent carries no value of
		// its own.
		int isSdIndex = Settings.System.getInt(context.getContentResolver(),
				SETTING_SD_INDEX, 1); /*
									 * 1 : enable sd index , default value is 1.
									 */
		MonitorManager manager = MonitorManager.getInstance(context);
		// Only 1 enables the SD card. Only 0 removes the media and file data. Any other value
		// still takes the re-crawl branch.
		manager.setSdcardEnable(isSdIndex == 1);
		if (isSdIndex == 0) {
			manager.removeMonitorData(MediaProcessor.IMAGE_CONTENT_URI);
			manager.removeMonitorData(MediaProcessor.AUDIO_CONTENT_URI);
			manager.removeMonitorData(MediaProcessor.VIDEO_CONTENT_URI);
			manager.removeMonitorData(FileProcessor.SDCARD_CONTENT_URI);
		} else {
			manager.recrawlApplicationData(MediaProcessor.IMAGE_CONTENT_URI
					.toString());
			manager.recrawlApplicationData(MediaProcessor.AUDIO_CONTENT_URI
					.toString());
			manager.recrawlApplicationData(MediaProcessor.VIDEO_CONTENT_URI
					.toString());
			manager.recrawlApplicationData(FileProcessor.SDCARD_CONTENT_URI
					.toString());
		}

	}
}
