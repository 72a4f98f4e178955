/*
 * Holds client-wide constants and builds the server endpoint URLs. The static initializer runs
 * before SERVER_URL is built, so with SSL true the base uses HTTPS and port 443. Each getter
 * appends a fixed path to serverUrl(), which lets a system property replace the whole base.
 */
package com.welrerio.syncclient.utils;

/**
 * Configurations are here
 * 
 */
public class ConfigUtils {

    public static final boolean DEVELOP = false;

    public static final boolean RELEASE = true;

    /**
     * Control all LOG for debug or release
     */
    public static final boolean LOG_DEBUG = true;
    public static final boolean BORING_DEBUG = true;
    public static final String VERSION = "0.2.1";
    /**
     * 50 * 1024 gives 51200 bytes.
     */
    public static final int MAX_FILE_SIZE_PER_SENT = 50 * 1024; // bytes
    public static final int MAX_HTTP_RETRY_TIMES = 3;
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final boolean SSL = true;
    /**
     * Not final because the static block below overwrites it; it must stay above that block and
     * SERVER_URL, since static fields initialize in textual order.
     */
    public static String PROTOCOL = HTTP;
    public static int PORT = 80;

    static {
        if (SSL) {
            PROTOCOL = HTTPS;
            PORT = 443;
        }
    }
    /**
     * Computed once at class load from PROTOCOL and PORT after the static block, so later changes
     * to those fields do not alter it.
     */
    private static String SERVER_URL = PROTOCOL + "://sync-server.example:" + PORT
            + "/sync";
    public static boolean gzip = true;

    /**
     * The setting "syncclient.server.url" (a system property) points the client at another
     * server; without it the address above is used.
     */
    private static String serverUrl() {
        // Read on every call, so setting the property at run time affects the next URL built; its
        // value replaces scheme, host, port and the /sync path together.
        return System.getProperty("syncclient.server.url", SERVER_URL);
    }

    public static String getSnapshotVerifyURL() {

        return serverUrl() + "/snapshot/verify";
    }

    public static String getSnapshotBackupURL() {

        return serverUrl() + "/snapshot/backup";
    }

    public static String getSnapshotRestoreURL() {

        return serverUrl() + "/snapshot/restore";
    }
    
    public static String getServerRequestURL() {
    	
    	return serverUrl() + "/snapshot/request";
    }

    public static String getStatusURL() {

        return serverUrl() + "/status";
    }

    public static String getConfigurationBackupURL() {

        return serverUrl() + "/config/backup";
    }

    public static String getConfigurationRestoreURL() {

        return serverUrl() + "/config/restore";
    }

    public static String getUserAgent() {

        return "Android SyncClient" + " ver:" + VERSION ;
    }

    public static void setGzip(boolean enable) {

        gzip = enable;
    }
}
