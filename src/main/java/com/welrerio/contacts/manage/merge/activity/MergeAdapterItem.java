/*
 * Builds one list row for a group of duplicated contacts: a checkbox plus an EditMergeLayout that
 * shows the merged name, photo and birthday. Taps on those three fields go to the hosting activity
 * as typed requests. The activity later feeds the user's pick back through onPopupItemClick, which
 * writes it both into the view and into the DuplicatedContacts. The activity must implement both
 * AdapterItemOnClickListener and FlashListViewListener. It is asked to redraw the list whenever
 * the merge checkbox really changes the data.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.welrerio.contacts.manage.merge.DuplicatedContacts;
import com.welrerio.contacts_plus.R;

public class MergeAdapterItem extends AdapterItem implements EditPopupWindow.PopupItemOnClickListener {
    private Activity mActivity;
    private MergeAdapterItem mItem;
    private LayoutInflater mInflater;
    private LinearLayout mMainLayout;
    private CheckBox mCheckBox;
    private EditMergeLayout mMergedLayout;
    private DuplicatedContacts mDuplicatedContacts;
    private AdapterItemOnClickListener mListener;
    private AdapterItem.FlashListViewListener mFlashListener;
    private static final String TAG = "MergeAdapterItem";
    public static final int TYPE_NAME = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_BIRTHDAY = 2;
    
    public interface AdapterItemOnClickListener {
        void onItemClick(int type, EditMergeLayout view, DuplicatedContacts data, MergeAdapterItem adapterItem);
        
        void onPopItemSelected();
    }
    
    public MergeAdapterItem(Activity activity, DuplicatedContacts data) {
        super(activity, data);
        if (!(activity instanceof AdapterItemOnClickListener)) {
            throw new ClassCastException(activity.toString() + " must implement AdapterItemOnClickListener");
        }
        mListener = (AdapterItemOnClickListener) activity;
        // The activity must also implement FlashListViewListener. Only the first interface is
        // checked above, so this cast throws ClassCastException otherwise.
        mFlashListener = (AdapterItem.FlashListViewListener) activity;
        // The anonymous listeners below refer to this row through mItem, because inside them
        // "this" is the listener object.
        mItem = this;
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mMainLayout = (LinearLayout) mInflater.inflate(R.layout.contacts_merge_list_merge_view, null,
                false);
        mMergedLayout = (EditMergeLayout) mMainLayout.findViewById(R.id.merge_edit_layout);
        mCheckBox = (CheckBox) mMainLayout.findViewById(R.id.contact_merge_checkbox);
        setListeners();
        // The data is assigned before the checkbox is set. If isChooseToMerge is true, setChecked
        // fires the change listener, which reads mDuplicatedContacts.
        mDuplicatedContacts = data;
        mCheckBox.setChecked(mDuplicatedContacts.isChooseToMerge());
    }

    @Override
    public View instanceItemView() {
        init();
        // Reserves 40 pixels per duplicate in the group; for example, 3 duplicates give a minimum
        // height of 120.
        mMainLayout.setMinimumHeight(getNeedMergeCount() * 40);
        return mMainLayout;
    }

    /**
     * Runs on every instanceItemView call, so the content is rebound and the click listeners are
     * replaced each time the row view is handed out.
     */
    private void init() {
        mMergedLayout.setViewContent(mDuplicatedContacts);
        mMergedLayout.getNameView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onItemClick(TYPE_NAME, mMergedLayout, mDuplicatedContacts, mItem);
            }
        });
        mMergedLayout.getPhotoView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onItemClick(TYPE_PHOTO, mMergedLayout, mDuplicatedContacts, mItem);
            }
        });
        mMergedLayout.getBirthdayView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onItemClick(TYPE_BIRTHDAY, mMergedLayout, mDuplicatedContacts, mItem);
            }
        });
    }

    public DuplicatedContacts getData() {
        return mDuplicatedContacts;
    }

    private void setListeners() {
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While the group is not selected, any check is undone at once. The re-fired
                // callback for false lands in this same branch and does nothing further.
                if (!mDuplicatedContacts.isSelect()) {
                    mCheckBox.setChecked(false);
                } else {
                    // Stores the choice, refreshes which fields are editable and the merge
                    // suggestion, then has the activity redraw the list.
                    mDuplicatedContacts.setChooseToMerge(mCheckBox.isChecked());
                    mMergedLayout.editableSet(mDuplicatedContacts);
                    mMergedLayout.suggestMergeSet(mDuplicatedContacts);
                    mFlashListener.flash();
                }
            }
        });
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public int getNeedMergeCount() {
        return mDuplicatedContacts.getDuplicateListSize();
    }

    public LinearLayout getView() {
        return mMainLayout;
    }

    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void onPopupItemClick(Object obj, int type) {

        if (obj instanceof String) {
            if (type == TYPE_NAME) {
                mMergedLayout.getNameView().setText(String.valueOf(obj));
                mDuplicatedContacts.setMergeContactName(String.valueOf(obj));
            } else if (type == TYPE_BIRTHDAY) {
                mMergedLayout.getBirthdayView().setText(String.valueOf(obj));
                mDuplicatedContacts.setMergeContactBirthday(String.valueOf(obj));
            }
        } else if (obj instanceof byte[]) {
            mMergedLayout.setPhoto((byte[]) obj);
            mDuplicatedContacts.setMergeContactPhoto((byte[]) obj);
        }
        mListener.onPopItemSelected();
    }

    /**
     * Reads the name shown in the view, which holds the latest popup choice, rather than the
     * stored data.
     */
    public String getMergeName() {
        return String.valueOf(mMergedLayout.getNameView().getText());
    }

    public byte[] getMergePhoto() {
        return mMergedLayout.getPhotoBytes();
    }

    public String getMergeBirthday() {
        return String.valueOf(mMergedLayout.getBirthdayView().getText());
    }

}
