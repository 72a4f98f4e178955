/*
 * Contract for views that can be reset and report their size.
 */
package com.welrerio.richmessage.ui;

public interface ViewInterface {

	public void reset();

	public int getWidth();
	public int getHeight();
	
	
}
