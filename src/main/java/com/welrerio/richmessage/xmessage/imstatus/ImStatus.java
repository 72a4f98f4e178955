/*
 * Holds the content type, status and time of an IM status notice as strings. StatusHandler fills
 * it from XML whose element names match the lowercase tag constants here, and the object
 * serialises itself as a single tagged line.
 */
package com.welrerio.richmessage.xmessage.imstatus;

public class ImStatus {
	private String mMime;
	private String mStatus;
	private String mTime;
	static final String IMTAG = "smessage";
	static final String MIME = "contenttype";
	static final String STATUS = "status";
	static final String TIME = "time";
	public static final String TYPE = "im/attach";
	public static final String TEXT = "text";
	public static final String IMAGE = "image";
	public static final String AUDIO = "audio";
	public static final String GRAFFITI = "graffiti";
	public static final String ACTIVE = "active";
	public static final String IDLE = "idle";
	
	public static final String IM_INFORM_TAG = "#@@$IM_INFORM$@@#";
	public static final int TIMEOUT = 5000;
	
	/**
	 * Starts every field as an empty string because StatusHandler appends text chunks to the
	 * current value.
	 */
	public ImStatus() {
		mMime = "";
		mStatus = "";
		mTime = "";
	}
	
	public ImStatus(String mime, String status, String time) {
		mMime = mime;
		mStatus = status;
		mTime = time;
	}

	public String getMime() {
		return mMime;
	}
	public void setMime(String mMime) {
		this.mMime = mMime;
	}
	public String getStatus() {
		return mStatus;
	}
	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}
	public String getTime() {
		return mTime;
	}
	public void setTime(String mTime) {
		this.mTime = mTime;
	}
	
	@Override
	public String toString() {
		// For mime "image", status "active" and time "12" this returns
		// "#@@$IM_INFORM$@@#:image;active;12".
		return IM_INFORM_TAG + ":" + mMime + ";" + mStatus + ";" + mTime;
	}
	
}
