/*
 * Holds one configuration payload as bytes, with its version and subtype. The backup task reads it
 * into a JSON request, and the restore task builds one from a decoded reply.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.utils.StreamUtils;

import java.io.InputStream;

public class ConfigurationStream {
	private String version;
	private String subType;
	private byte[] data;
	
	public ConfigurationStream(byte[] data, String subType, String version) {
		this.version = version;
		this.subType = subType;
		this.data = data;
	}
	
	public ConfigurationStream(String data, String subType, String version) {
		this.version = version;
		this.subType = subType;
		// The string is converted with the platform default charset.
		this.data = data.getBytes();
	}
	
	/**
	 * All fields stay null, so valid() is false until setStream supplies data.
	 */
	public ConfigurationStream() {
		
	}

	public byte[] getData() {
		return data;
	}

	public String getVersion() {
		return version;
	}

	public String getSubType() {
		return subType;
	}
	
	public void setVersion(String version){
		this.version = version;
	}
	
	public void setSubType(String subType){
		this.subType = subType;
	}
	
	public void setStream(InputStream inputStream){
		// Replaces data with the bytes read from the given stream.
		data = StreamUtils.readToBytes(inputStream);
	}
	
	public boolean valid() {
		// True only for a non-null, non-empty payload.
		return ((data != null) && (data.length > 0));
	}
	
	@Override
	public String toString(){
		// Data is decoded with the platform default charset.
		return "version:" + version + " subType:" + subType + " config:" + (data == null ? "null" : new String(data));
	}
}
