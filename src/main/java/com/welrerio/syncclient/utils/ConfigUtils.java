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
    public static final int MAX_FILE_SIZE_PER_SENT = 50 * 1024; // bytes
    public static final int MAX_HTTP_RETRY_TIMES = 3;
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final boolean SSL = true;
    public static String PROTOCOL = HTTP;
    public static int PORT = 80;

    static {
        if (SSL) {
            PROTOCOL = HTTPS;
            PORT = 443;
        }
    }
    private static String SERVER_URL = PROTOCOL + "://sync-server.example:" + PORT
            + "/sync";
    public static boolean gzip = true;

    /**
     * The setting "syncclient.server.url" (a system property) points the client at another
     * server; without it the address above is used.
     */
    private static String serverUrl() {
        return System.getProperty("syncclient.server.url", SERVER_URL);
    }

    public static String getSnapshotVerifyURL() {

        String url = serverUrl() + "/snapshot/verify";
        return url;
    }

    public static String getSnapshotBackupURL() {

        String url = serverUrl() + "/snapshot/backup";
        return url;
    }

    public static String getSnapshotRestoreURL() {

        String url = serverUrl() + "/snapshot/restore";
        return url;
    }
    
    public static String getServerRequestURL() {
    	
    	String url = serverUrl() + "/snapshot/request";
    	return url;
    }

    public static String getStatusURL() {

        String url = serverUrl() + "/status";
        return url;
    }

    public static String getConfigurationBackupURL() {

        String url = serverUrl() + "/config/backup";
        return url;
    }

    public static String getConfigurationRestoreURL() {

        String url = serverUrl() + "/config/restore";
        return url;
    }

    public static String getUserAgent() {

        String ret = "Android SyncClient" + " ver:" + VERSION ;
        return ret;
    }

    public static void setGzip(boolean enable) {

        gzip = enable;
    }
}
