package com.welrerio.qsc.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages a queue of ComBean items
 * */
public class CommonCommunicateMgr {
	/**
	 * Structure
	 * */
	final static class ComBean {
		
		/**
		 * types
		 * */
		public static final int TYPE_NUM = 0;
		public static final int TYPE_EMAIL = TYPE_NUM + 1;
		
		/**
		 * value
		 * */
		String mSource;
		int mType;
		
		/**
		 * Constructor
		 * */
		ComBean(final String source, final int type) {
			mSource = source;
			mType = type;
		}
	}
	
	/**
	 * Created on the first getInstance() call; every later call returns this same instance.
	 */
	private static CommonCommunicateMgr sMe;
	
	public List<ComBean> mBeanList = new ArrayList<ComBean>();
	
	public static CommonCommunicateMgr getInstance() {
		if (sMe == null) {
			sMe = new CommonCommunicateMgr();
		}
		return sMe;
	}
	
	/**
	 * reset it
	 * */
	public void reset() {
		mBeanList.clear();
	}
	
	/**
	 * add bean
	 * */
	public void add(final ComBean object) {
		mBeanList.add(object);
	}
	
	/**
	 * take the first bean, or null if there is none
	 * */
	public ComBean get() {
		// Items come out in the order add() put them in. An empty queue gives null.
		ComBean ret = null;
		
		if (mBeanList.size() > 0) {
			ret = mBeanList.get(0);
			/**
			 * the LOGIC :
			 *  one remove then return the node.
			 * */
			mBeanList.remove(0);
		}
		return ret;
	}
}
