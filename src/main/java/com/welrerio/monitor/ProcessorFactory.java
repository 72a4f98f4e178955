package com.welrerio.monitor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.monitor.processor.DatabaseProcessor;
import com.welrerio.monitor.processor.GenericProcessor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Single shared instance. The maps are held by reference, so later changes to them are visible
 * here.
 */
public class ProcessorFactory {

	private Context mContext;
	private ConcurrentHashMap<String, String> mMimeMap;
	private ConcurrentHashMap<String, String> mClassNameMap;
	private ConcurrentHashMap<String, Integer> mPriorityMap;
	private static ProcessorFactory mFactory;
	public static final String PACKAGE_NAME = "com.welrerio.monitor.processor.";

	private ProcessorFactory(
			Context ctx,
			ConcurrentHashMap<String, String> mimeMap,
			ConcurrentHashMap<String, String> nameMap,
			ConcurrentHashMap<String, Integer> priorityMap) {
		this.mContext = ctx;
		this.mMimeMap = mimeMap;
		this.mClassNameMap = nameMap;
		this.mPriorityMap = priorityMap;
	}

	public static ProcessorFactory getInstance(
			Context ctx,
			ConcurrentHashMap<String, String> mimeMap,
			ConcurrentHashMap<String, String> nameMap,
			ConcurrentHashMap<String, Integer> priorityMap) {
		if (mFactory == null) {
			mFactory = new ProcessorFactory(ctx, mimeMap, nameMap, priorityMap);
		}
		return mFactory;
	}

	/**
	 * Returns null for an empty URI, for a URI missing from any of the three maps, for an empty
	 * class name, or when the class can't be loaded or instantiated.
	 */
	public GenericProcessor createProcessor(String uri) {

		GenericProcessor processor = null;
		if (!TextUtils.isEmpty(uri)) {
			boolean isValid = mClassNameMap.containsKey(uri)
					&& mMimeMap.containsKey(uri)
					&& mPriorityMap.containsKey(uri);
			if (isValid) {
				String className = mClassNameMap.get(uri);
				if (!TextUtils.isEmpty(className)) {
					try {
						// Class names are relative to PACKAGE_NAME, so "X" loads
						// com.welrerio.monitor.processor.X. The class needs an accessible no-argument
						// constructor.
						processor = (GenericProcessor) Class.forName(
								PACKAGE_NAME + className).newInstance();
					} catch (Exception e) {
						e.printStackTrace();
						return processor;
					}
					String mime = mMimeMap.get(uri);
					int priority = mPriorityMap.get(uri);
					processor.setContext(mContext);
					processor.setPriority(priority);
					processor.setMime(mime);
					processor.setUri(Uri.parse(uri));
				}
			}
		}

		return processor;
	}

	public GenericProcessor createCustomedProcessor(String uri,
			String montitorCols, String indexCols) {
		// The URI must map to a DatabaseProcessor class; any other result fails at the casts
		// below.
		GenericProcessor processor = createProcessor(uri);

		if (!TextUtils.isEmpty(uri)) {
			((DatabaseProcessor) processor).setMonitorColums(montitorCols);
			((DatabaseProcessor) processor).setIndexColums(indexCols);
		}

		return processor;
	}

}
