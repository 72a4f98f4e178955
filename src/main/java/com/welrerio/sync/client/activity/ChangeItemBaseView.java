/*
 * Base for views that let a user accept or reject one ChangeItem through a radio group inflated in
 * the constructor. isAccept reads only that group's checked button, not the item's own accept
 * flag, so the two can differ. getDescription turns the item's field id, item type prefix and
 * change type into a localized text, and subclasses build the whole view in getLayoutView.
 */
package com.welrerio.sync.client.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.welrerio.contacts_plus.R;

public abstract class ChangeItemBaseView {

    protected ChangeItem mChangeData;
    protected final LayoutInflater mInflater;
    protected RadioGroup mRadioGroup;
    protected Context mContext;

    ChangeItemBaseView(Context context, ChangeItem changeData) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContext = context;
        mChangeData = changeData;

        // Inflated with no parent, so the group is shown only once it is added to some layout.
        mRadioGroup = (RadioGroup) mInflater.inflate(R.layout.sync_radio_group_layout, null);
    }

    /**
     * @return True if accept this change, false if not.
     */
    protected boolean isAccept() {

        // False when no button is checked, since the checked id is then -1 and cannot match the
        // yes button.
        return mRadioGroup.getCheckedRadioButtonId() == R.id.radio_btn_yes;
    }

    /**
     * @return The view showing this change.
     */
    public abstract View getLayoutView();

    /**
     * @return What the change is, by its field and the account key it goes to.
     */
    protected String getDescription() {
        int field = mChangeData.getFieldId();
        // A null item type becomes an empty string so startsWith cannot fail; a phone with no key
        // then gets the other-phone texts.
        String key = mChangeData.getItemType() == null ? "" : mChangeData.getItemType();
        // Index 0 is the text for an added value and index 1 the text for a changed one.
        int[] texts; // added, changed
        // Prefix checks run in order: FIELD_PHONE with key "home_2" skips mobile and picks the
        // home phone texts, while FIELD_WEB with any key falls through to the default pair.
        if (field == ChangeItem.FIELD_PHONE && key.startsWith("mobile_")) {
            texts = new int[] { R.string.change_request_mobile_phone_add, R.string.change_request_mobile_phone_change };
        } else if (field == ChangeItem.FIELD_PHONE && key.startsWith("home_")) {
            texts = new int[] { R.string.change_request_home_phone_add, R.string.change_request_home_phone_change };
        } else if (field == ChangeItem.FIELD_PHONE && key.startsWith("work_")) {
            texts = new int[] { R.string.change_request_work_phone_add, R.string.change_request_work_phone_change };
        } else if (field == ChangeItem.FIELD_PHONE) {
            texts = new int[] { R.string.change_request_other_phone_add, R.string.change_request_other_phone_change };
        } else if (field == ChangeItem.FIELD_EMAIL) {
            texts = new int[] { R.string.change_request_mail_add, R.string.change_request_mail_change };
        } else if (field == ChangeItem.FIELD_NAME) {
            texts = new int[] { R.string.change_request_name_add, R.string.change_request_name_change };
        } else {
            texts = new int[] { R.string.change_request_default_add, R.string.change_request_default_change };
        }
        // ADD_CHANGE picks index 0; UPDATE_CHANGE or any other value picks index 1.
        return mContext.getString(texts[mChangeData.getChangeType() == ChangeItem.ADD_CHANGE ? 0 : 1]);
    }

}
