/*
 * A popup that lets the user pick one of several candidate names, birthdays or photos of a
 * duplicate group for the merged contact. The constructor requires the MergeAdapterItem to also
 * implement PopupItemOnClickListener. It then builds one EditItemLayout cell per candidate, marks
 * the cell matching the item's current merged value, and shows the window below the anchor view.
 * Tapping a cell reports the candidate and its type back to the item through onPopupItemClick.
 * With fewer than two candidates, no window is created and mPopWindow stays null.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welrerio.contacts.manage.merge.DuplicatedContacts;
import com.welrerio.contacts_plus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EditPopupWindow{
	private Context mContext;
	private DuplicatedContacts mDuplicate;
	// 0 = name, 1 = photo, 2 = birthday
	private int mType;
	public PopupWindow mPopWindow;
	private MergeAdapterItem mDuplicateItem;
	private PopupItemOnClickListener mListener;

    public interface PopupItemOnClickListener{
    	void onPopupItemClick(Object object,int type);
    }

	public EditPopupWindow(Context context, View view, DuplicatedContacts duplicate,
			int type, MergeAdapterItem dupItem) {
		mContext = context;
		mDuplicate = duplicate;
		mType = type;
		mDuplicateItem = dupItem;
		// A missing interface becomes a ClassCastException with a readable message before any view
		// is inflated.
		if (!(mDuplicateItem instanceof PopupItemOnClickListener)){
            throw new ClassCastException(dupItem.toString() + " must implement PopupItemOnClickListener");
		}
		mListener = (PopupItemOnClickListener)dupItem;
		init(view);
	}

    private void init(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View lookUpView = layoutInflater.inflate(R.layout.contacts_merge_pop_dialog, null);
        LinearLayout popWindowLayout = (LinearLayout) lookUpView.findViewById(R.id.pop_grid_view);
        // With a single candidate there is nothing to choose, so the window is neither created nor
        // shown.
        if(getDataList(mType).size() >= 2){
        	initWindowContent(popWindowLayout);
        	mPopWindow = new PopupWindow(lookUpView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        	mPopWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.contact_left_tip_bottom_background));
        	// Being focusable, together with the background drawable set above, lets a touch
        	// outside the window or the back key dismiss it.
        	mPopWindow.setFocusable(true);
        	mPopWindow.showAsDropDown(view);
        }
    }

    /**
     * A type that matches no case returns null.
     */
    private List getDataList(int type){
        List list = null;
        switch(type){
        case MergeAdapterItem.TYPE_BIRTHDAY:
            list = mDuplicate.getBirthdayList();
            break;
        case MergeAdapterItem.TYPE_NAME:
            list = mDuplicate.getNameList();
            break;
        case MergeAdapterItem.TYPE_PHOTO:
            list = mDuplicate.getPhotoList();
            break;
        }
        return list;
    }

    private void initWindowContent(LinearLayout windowLayout){
        for(final Object obj : getDataList(mType)){
            EditItemLayout editLayout = new EditItemLayout(mContext);
            // Names and birthdays arrive as String and photos as byte[]. Text is compared with
            // equals, while photo bytes use Arrays.equals because equals on arrays compares
            // references.
            if (obj instanceof String) {
                editLayout.addTextView(String.valueOf(obj));
                if(mType == MergeAdapterItem.TYPE_NAME){
                    if (String.valueOf(obj).equals(mDuplicateItem.getMergeName())) {
                        editLayout.showSelectMarkImage();
                    }
                }else if(mType == MergeAdapterItem.TYPE_BIRTHDAY) {
                    if (String.valueOf(obj).equals(mDuplicateItem.getMergeBirthday())) {
                        editLayout.showSelectMarkImage();
                    }
                }
            } else if (obj instanceof byte[]) {
                editLayout.addImageView((byte[]) obj);
                if(Arrays.equals((byte[]) obj, mDuplicateItem.getMergePhoto())){
                    editLayout.showSelectMarkImage();
                }
            }
            editLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
			editLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// obj is final, so each listener keeps its own candidate. The popup is not
					// dismissed here.
					mListener.onPopupItemClick(obj, mType);
				}
				
			});
			
            windowLayout.addView(editLayout);
        }
    }
	
	/**
	 * Does nothing when no window was created or it is already hidden.
	 */
	public void dissmiss(){
		if(mPopWindow != null && mPopWindow.isShowing()){
			mPopWindow.dismiss();
		}
	}
	
    /**
     * Builds the same cells as initWindowContent, but as an adapter, reading mType and
     * mDuplicateItem from the enclosing popup.
     */
    class GridViewAdapter extends BaseAdapter{
    	private Context mContext;
    	private List mDataList;
        public GridViewAdapter(Context context,List data){
        	mContext = context;
        	mDataList = new ArrayList();
            mDataList = data;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	EditItemLayout itemView = new EditItemLayout(mContext);
            Object obj = getItem(position);
            if (obj instanceof String) {
                itemView.addTextView(String.valueOf(obj));
                if(mType == MergeAdapterItem.TYPE_NAME){
                	if (String.valueOf(obj).equals(mDuplicateItem.getMergeName())) {
                        itemView.showSelectMarkImage();
                    }
                }else if(mType == MergeAdapterItem.TYPE_BIRTHDAY){
                    if (String.valueOf(obj).equals(mDuplicateItem.getMergeBirthday())) {
                        itemView.showSelectMarkImage();
                    }
                }
            } else if (obj instanceof byte[]) {
            	itemView.addImageView((byte[]) obj);
            	if(Arrays.equals((byte[]) obj, mDuplicateItem.getMergePhoto())){
                    itemView.showSelectMarkImage();
                }
            } 
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
            return itemView;
        }
    }

	
}
