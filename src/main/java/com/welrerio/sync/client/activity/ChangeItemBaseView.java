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

        // Inflated with no parent, so the root's layout parameters are ignored until a subclass
        // adds it to a container.
        mRadioGroup = (RadioGroup) mInflater.inflate(R.layout.sync_radio_group_layout, null);
    }

    /**
     * @return True if accept this change, false if not.
     */
    protected boolean isAccept() {

        // With no button checked the id is -1, so an untouched group counts as rejected.
        return mRadioGroup.getCheckedRadioButtonId() == R.id.radio_btn_yes;
    }

    /**
     * @return The view showing this change.
     */
    public abstract View getLayoutView();

}
