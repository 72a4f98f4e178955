package com.welrerio.syncclient.task;

import com.welrerio.syncclient.utils.MD5Utils;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract of single text
 */
public class TextItem implements Closeable , SyncableItem {

	private String name;

	private InputStream stream;

	private String hash;

	private String description;

	private Long order = 0L;

	private Map<String, String> properties = new HashMap<String, String>();

	private byte[] data;

	private boolean overwrite;

	/**
	 * To create text item.
	 * 
	 * @param name
	 *            the name of the text item.
	 * @param data
	 *            the data of the text item.
	 */
	public TextItem(String name, byte[] data) {
		this.data = data;
		this.stream = new ByteArrayInputStream(data);
		this.name = name;
		overwrite = false;
		hash();
	}
	
	protected void hash() {
		this.hash = MD5Utils.digest(MD5Utils.digest(data) + name);
	}

	/**
	 * To create text item.
	 * 
	 * @param name
	 *            the name of the text item.
	 * @param data
	 *            the data of the text item.
	 */
	public TextItem(String name, String data) {
		this(name, data.getBytes());
	}

	/**
	 * Set the description.
	 * 
	 * @param description
	 *            the description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Set the order.
	 * 
	 * @param order
	 *            the order.
	 */
	public void setOrder(Long order) {
		this.order = order;
	}

	/**
	 * Set the property.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void setProperty(String key, String value) {
		this.properties.put(key, value);
	}

	/**
	 * Get all the properties.
	 * 
	 * @return a map of all the properties.
	 */
	@Override
	public Map<String, String> properties() {
		return this.properties;
	}

	/**
	 * Marks and returns the input stream of the text data.
	 * 
	 * @return InputStream.
	 */
	public InputStream getFileStream() {
		this.stream.mark(Integer.MAX_VALUE);
		return this.stream;
	}

	/**
	 * Closes the input stream of the text data.
	 * 
	 * @throws IOException
	 *             the I/O error has occured.
	 */
	@Override
	public void close() throws IOException {
		if (stream != null) {
			StreamUtils.close(this.stream);
		}
	}

	/**
	 * Returns the hash of the text.
	 * 
	 * @return the hash of the text.
	 */
	@Override
	public String snapshot() {
		return this.hash;
	}

	/**
	 * Returns the input stream of the text data.
	 * 
	 * @return InputStream.
	 */
	@Override
	public InputStream stream() {
		return this.stream;
	}

	/**
	 * Gets the name of the text item.
	 * 
	 * @return the name of the text item.
	 */
	@Override
	public String name() {
		return this.name;
	}

	/**
	 * Gets the order of the text item.
	 * 
	 * @return the order of the text item.
	 */
	@Override
	public long order() {
		return this.order > 0 ? this.order : System.currentTimeMillis();
	}

	/**
	 * Returns the category of the text item.
	 * 
	 * @return the constant CATEGORY_TEXT
	 */
	@Override
	public int category() {
		return SyncableItem.CATEGORY_TEXT;
	}

	/**
	 * Returns the description of the text item.
	 * 
	 * @return the description of the text item.
	 */
	@Override
	public String description() {
		return this.description;
	}

	/**
	 * Judges whether the text item should be overwrite.
	 * 
	 * @return true if the text item should be overwrite eitherwise false.
	 */
	@Override
	public boolean overwrite() {
		return this.overwrite;
	}

}
