/*
 * Prints tagged debug lines to standard output, but only while the marker log file exists.
 */
package com.welrerio.syncclient;

import java.io.File;

public class QLog {

	public static boolean checkLogFile() {
		File file = new File("/sdcard/sync.client.log");
		return file.exists();
	}

	public static void log(String tag, String m) {
		if (checkLogFile()) {
			System.out.println("SyncClient(DEBUG) [" + tag + "] " + m);
		}
	}

}
