/*
 * Wraps each content layout in a shared frame that also holds a title bar container. Subclasses
 * call setContentView first and then setTitleView to fill the title bar.
 */
package com.welrerio.sync.client.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.welrerio.contacts_plus.R;

public class ExtendListActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup wholeLayout = (ViewGroup) inflater.inflate(R.layout.sync_activityframe, null);
		FrameLayout contentContainer = (FrameLayout) wholeLayout.findViewById(R.id.frame_content_container);
		// The layout is inflated against the container so it gets its layout params, without being
		// attached; it is then added by hand, and the whole frame becomes the real content view.
		View contentView = inflater.inflate(layoutResID, contentContainer, false);
		contentContainer.addView(contentView);
		super.setContentView(wholeLayout);
	}
	
	/**
	 * The title container is found inside the frame, so setContentView must run first. A non-null
	 * listener goes on each clickable direct child of a view group, or on the view itself
	 * otherwise.
	 */
	public void setTitleView(int titleViewId, OnClickListener clickListener){
		FrameLayout titleBar = (FrameLayout)findViewById(R.id.frame_titlebar_container);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleContentView = inflater.inflate(titleViewId, titleBar,false);
		titleBar.addView(titleContentView);
		if (clickListener!=null) {
			if (titleContentView instanceof ViewGroup) {
				ViewGroup titleGroup = (ViewGroup)titleContentView;
				for (int i=0;i<titleGroup.getChildCount();i++) {
					View clickChild = titleGroup.getChildAt(i);
					if (clickChild.isClickable()) {
						clickChild.setOnClickListener(clickListener);
					}
				}
			}else{
				titleContentView.setOnClickListener(clickListener);
			}
		}
	}
}
