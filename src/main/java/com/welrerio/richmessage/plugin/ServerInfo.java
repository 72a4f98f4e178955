/*
 * Abstract base that holds the metadata of one downloadable server item, such as name, remote
 * path, version and size, plus local row and status state. Its fields are package-private, so
 * subclasses in this package fill them directly while parsing XML or reading a database row.
 * Outside code reads them through getters and can change only the two status values.
 */
package com.welrerio.richmessage.plugin;

public abstract class ServerInfo {

    /**
     * XML attribute names that subclasses read when they parse a server item.
     */
    static final String ATTR_SERVER_ID = "server_id";
    static final String ATTR_NAME = "name";
    static final String ATTR_SIZE = "size";
    static final String ATTR_VERSION = "version";
    static final String ATTR_PATH = "path";

    String mName;
    String mFileName;
    int mVersion;
    String mPath;
    long mSize;
    int mServerId;
    /**
     * Local database row id, filled in when an existing row for this item is found.
     */
    int _id;
    int mStatus;
    int mDownloadStatus;

    ServerInfo() {
    }

    public int getServerId() {
        return mServerId;
    }

    public String getName() {
        return mName;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getPath() {
        return mPath;
    }

    public int getVersion() {
        return mVersion;
    }

    public long getSize() {
        return mSize;
    }

    public void setStatus(int stateus) {
        mStatus = stateus;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(int status) {
        mDownloadStatus = status;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("ServerInfo: ");
        buffer.append("mServerId: ").append(mServerId).append("mName: ").append(mName)
                .append(", mFullName: ").append(mFileName).append(", mPath: ").append(mPath)
                .append(", mVersion: ").append(mVersion).append(", mStatus: ").append(mStatus)
                .append(", mSzie: ").append(mSize).append(", mDownloadStatus: ")
                .append(mDownloadStatus);
        return buffer.toString();
    }
}
