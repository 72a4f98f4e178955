package com.welrerio.notification;

import android.os.Environment;

/**
 * Settings of the IM ("linx") server: XMPP host, port, domain and resource. The start command and
 * the tests point the host at this machine through the setters.
 */
public class LinxSettings {
    /** Folder where received IM files are downloaded to. */
    public static final String DEFAULT_DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/welrerio/im/download/";

    private static LinxSettings sInstance;

    private String mLinxServer = "linx.server.example";
    private int mPort = 5222;
    private String mDomain = "linx.server.example";
    private String mResource = "notification";
    /** Port of the server's HTTP plugins: capability updates and IM files. */
    private int mHttpPort = 9090;

    public static synchronized LinxSettings getInstance() {
        if (sInstance == null) {
            sInstance = new LinxSettings();
        }
        return sInstance;
    }

    public String getLinxServer() {
        return mLinxServer;
    }

    public void setLinxServer(String host) {
        mLinxServer = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public int getHttpPort() {
        return mHttpPort;
    }

    public void setHttpPort(int port) {
        mHttpPort = port;
    }

    public String getResource() {
        return mResource;
    }
}
