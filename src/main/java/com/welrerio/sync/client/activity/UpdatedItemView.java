package com.welrerio.sync.client.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrerio.contacts_plus.R;

/**
 * A changed value of a change request, the old one beside the new, with the choice to take it.
 */
public class UpdatedItemView extends ChangeItemBaseView {

    UpdatedItemView(Context context, ChangeItem changeData) {
        super(context, changeData);
    }

    @Override
    public View getLayoutView() {
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.sync_update_action_layout, null);
        ((TextView) view.findViewById(R.id.change_type_info)).setText(getDescription());
        ((TextView) view.findViewById(R.id.old_data)).setText(String.valueOf(mChangeData.getOriginalItemValue()));
        ((TextView) view.findViewById(R.id.new_data)).setText(String.valueOf(mChangeData.getItemValue()));
        mRadioGroup.check(mChangeData.isAccept() ? R.id.radio_btn_yes : R.id.radio_btn_no);
        view.addView(mRadioGroup);
        view.setTag(this);
        return view;
    }
}
