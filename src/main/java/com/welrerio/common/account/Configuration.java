package com.welrerio.common.account;

import android.content.Context;

/**
 * Addresses of the account-side servers that have no client class of their own.
 */
public class Configuration {
	private static final String WEB_AGENT_SERVER = "http://sync.service.example";

	/**
	 * The web agent, which tells what the sync server holds for this device (no trailing slash).
	 */
	public static String getWebAgentServerHost(Context context) {
		return System.getProperty("welrerio.webagent.server", WEB_AGENT_SERVER);
	}
}
