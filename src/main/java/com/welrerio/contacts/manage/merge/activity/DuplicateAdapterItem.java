/*
 * Builds the list row for one group of duplicate contacts: a checkbox that marks the group for
 * merging, plus one MergeItemLayout per contact in the group. The constructor inflates the row
 * once and wires the checkbox to the DuplicatedContacts object. Checking the box writes the merge
 * choice back to that object and asks the hosting activity to refresh through flash().
 * instanceItemView fills the inner list and returns the same inflated layout.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrerio.contacts.manage.merge.Contact;
import com.welrerio.contacts.manage.merge.DuplicatedContacts;
import com.welrerio.contacts_plus.R;

public class DuplicateAdapterItem extends AdapterItem {
    private Activity mActivity;
    private LayoutInflater mInflater;
    private LinearLayout mMainLayout;
    private LinearLayout mDuplicateLayout;
    private CheckBox mCheckBox;
    private DuplicatedContacts mDuplicatedContacts;
    private FlashListViewListener mFlashListener;

    public DuplicateAdapterItem(Activity activity, DuplicatedContacts duplicate) {
        super(activity, duplicate);
        mActivity = activity;
        // The host activity must implement FlashListViewListener, or this cast throws
        // ClassCastException when the item is built.
        mFlashListener = (FlashListViewListener) mActivity;
        mInflater = LayoutInflater.from(mActivity);
        mDuplicatedContacts = duplicate;
        mMainLayout = (LinearLayout) mInflater.inflate(R.layout.contacts_merge_list_duplicate_view, null, false);
        mDuplicateLayout = (LinearLayout) mMainLayout.findViewById(R.id.contact_duplicated_item_list_layout);
        mCheckBox = (CheckBox) mMainLayout.findViewById(R.id.contact_merge_checkbox);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                // A group that is not selectable cannot be checked: the box is reset to unchecked,
                // a warning toast appears and the merge choice is left untouched.
                if (!mDuplicatedContacts.isSelect()){
                    mCheckBox.setChecked(false);
                    Toast.makeText(mActivity, R.string.contact_merge_count_warn_toast, Toast.LENGTH_SHORT).show();
                    return ;
                }
                mDuplicatedContacts.setChooseToMerge(isChecked);
                mFlashListener.flash();

            }
        });
        // This runs after the listener is attached. Restoring a checked state therefore goes
        // through the listener, which checks isSelect again and calls flash().
        mCheckBox.setChecked(duplicate.isChooseToMerge());
    }

    @Override
    public View instanceItemView() {
        init();
        // The minimum height grows with group size; a group of 3 contacts gives 40 * 3 = 120
        // pixels.
        mMainLayout.setMinimumHeight(40 * getNeedMergeCount());
        return mMainLayout;
    }

    private void init(){
        boolean isFirst = true;
        for (Contact contact : mDuplicatedContacts.getDuplicatedList()){
            MergeItemLayout layout = new MergeItemLayout(mActivity);
            // Only the first contact in the list is passed true.
            layout.setViewContent(contact, isFirst);
            mDuplicateLayout.addView(layout);
            isFirst = false;
        }
    }

    private int getNeedMergeCount(){
    	return mDuplicatedContacts.getDuplicateListSize();
    }
}
