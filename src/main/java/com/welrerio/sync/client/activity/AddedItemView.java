package com.welrerio.sync.client.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrerio.contacts_plus.R;

/**
 * A new value of a change request, with the choice to take it.
 */
public class AddedItemView extends ChangeItemBaseView {

    AddedItemView(Context context, ChangeItem changeData) {
        super(context, changeData);
    }

    @Override
    public View getLayoutView() {
        ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.sync_add_action_layout, null);
        ((TextView) view.findViewById(R.id.add_information_text_show)).setText(getDescription() + ": "
                + mChangeData.getItemValue());
        mRadioGroup.check(mChangeData.isAccept() ? R.id.radio_btn_yes : R.id.radio_btn_no);
        view.addView(mRadioGroup);
        view.setTag(this);
        return view;
    }
}
