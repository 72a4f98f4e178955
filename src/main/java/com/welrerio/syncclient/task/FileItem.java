/*
 * A SyncableItem whose content comes from a file, a byte array or another SyncableItem, exposing a
 * name, path, content type, properties, an order and a content hash. The file and byte
 * constructors open two streams over the same content. stream() exposes one for reading, and
 * getFileHash consumes the other once to compute an MD5 snapshot lazily and caches the result.
 * close releases whichever streams are still held.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.utils.MD5Utils;
import com.welrerio.syncclient.utils.StreamUtils;
import com.welrerio.syncclient.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileItem implements Closeable, SyncableItem{
	/**
	 * properties() returns this map itself, so callers' changes alter the item.
	 */
	private Map<String,String> properties = new HashMap<String, String>();
	private String filepath ;
	private String filename;
	private InputStream stream;
	/**
	 * Second stream over the same content, read only by getFileHash and dropped afterwards.
	 */
	private InputStream backupStream;
	private String contentType = "application/octet-stream";
	/**
	 * Zero means unset; order() then substitutes the current time.
	 */
	private Long order = 0L;
	private String hash;
	private String description;
	private boolean overwrite;
	
	FileItem() {
		
	}
	
	/**
	 * Copies another item and opens no backup stream, so snapshot() returns info.snapshot(); if
	 * that is null, getFileHash falls back to the filename hash.
	 */
	public FileItem(SyncableItem info) {
		this.filename = info.name();
		this.filepath = "/"; // just a virtual path
		this.stream = info.stream();
		this.description = info.description();
		this.order = info.order();
		this.properties.putAll(info.properties());
		this.hash = info.snapshot();
		this.overwrite = info.overwrite();
	}
	
	public FileItem(String filname,File file,String filepath,String contentType) {
		
		this.filename = filname;
		this.filepath = filepath;
		
		// A missing file is only logged. FileInputStream then throws and the catch sets both
		// streams to empty payloads.
		if(!file.exists()){
			QLog.log("FileItem", "File Not Exist");
		}
		try {
			// Two separate streams, so hashing the backup copy does not consume the stream used
			// for reading.
			this.stream = new FileInputStream(file);
			this.backupStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			this.stream = new ByteArrayInputStream(new byte[0]);
			this.backupStream = new ByteArrayInputStream(new byte[0]);
		}

		// A null content type keeps the application/octet-stream default.
		if (contentType != null) {
			this.contentType = contentType;
		}
	}
	
	public FileItem(String filename, byte[] content, String filepath, String contentType){
		
		// Both streams wrap the same array but keep separate positions.
		this.stream = new ByteArrayInputStream(content);
		this.backupStream = new ByteArrayInputStream(content);
		this.filename = filename;
		this.filepath = filepath;
		
		if (contentType != null) {
			this.contentType = contentType;
		}
		this.overwrite = false;
	}
	
	public void setName(String name) {
		this.filename = name;
	}
	
	public void setPath(String path) {
		this.filepath = path;
	}
	
	public void setStream(InputStream stream) {
		this.stream = stream;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setOrder(Long order) {
		this.order = order;
	}
	
	public void setProperty(String name,String val) {
		this.properties.put(name, val);
	}
	
	@Override
	public Map<String,String> properties() {
		return properties;
	}
	
	public InputStream getFileStream() {
		// Marks before returning so a caller can reset and reread; ByteArrayInputStream supports
		// this, while FileInputStream inherits InputStream's no-op mark.
		stream.mark(Integer.MAX_VALUE);
		return stream;
	}
	
	public String getFileName() {
		return filename;
	}

	public void setFileName(String filename) {
		this.filename = filename;
	}

	public String getFilePath() {
		return filepath;
	}

	public void setFilePath(String filePath) {
		this.filepath = filePath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	protected String getFileHash() {
		// Computed once and cached. For example, a byte-array item's first call digests the backup
		// stream and clears it, and later calls return the stored value.
		if(hash == null) {
			if(backupStream != null) {
				hash = MD5Utils.digestFile(backupStream);
				backupStream = null;
			} else {
				// Without a backup stream, the hash is the decimal text of filename.hashCode().
				hash = String.valueOf(filename.hashCode());
			}
		}
		return hash;
	}
	
	/**
	 * A preset value is returned as-is by snapshot() and skips the digest.
	 */
	public void setSnapshot(String hash) {
		this.hash = hash;
	}


	@Override
	public void close() throws IOException {
		if(stream != null)
			StreamUtils.close(stream);
		if(backupStream != null)
			StreamUtils.close(backupStream);
	}

	@Override
	public String snapshot() {
		return getFileHash();
	}

	@Override
	public InputStream stream() {
		return stream;
	}

	@Override
	public String name() {
		return getFileName();
	}

	@Override
	public long order() {
		// A positive order is returned unchanged; otherwise each call returns the current time in
		// milliseconds, so an unset order differs between calls.
		return order > 0 ?  order : System.currentTimeMillis();
	}

	@Override
	public int category() {
		return 1;
	}

	public boolean valid() {
		boolean valid = false;
		try {
			// False for an empty name, for a stream with nothing available (such as the empty
			// payload used when a file is missing) or when available() throws.
			valid = (!StringUtils.isEmpty(name()) && stream.available() > 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return valid;
	}

	@Override
	public String description() {
		return description;
	}

	public void setProperties(Map<String, String> extra) {
		// A null argument clears every property instead of being ignored; a non-null map is
		// merged, replacing values under equal keys.
		if(extra != null) {
			this.properties.putAll(extra);
		} else {
			this.properties.clear();
		}
	}

	@Override
	public boolean overwrite() {
		return overwrite;
	}

}
