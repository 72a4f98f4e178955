package com.welrerio.richmessage.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.ui.QuickMmsListActivity;

import java.util.ArrayList;

/**
 * A contact's picture that opens the contact (or offers to save the address) when tapped. For a
 * message to several recipients, setContactGroupAddresses makes a tap list their names instead.
 */
public class AvatarView extends QuickContactBadge {
    private String mGroupAddresses;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Addresses separated by ',' or ';' whose names a tap lists. */
    public void setContactGroupAddresses(String addresses) {
        mGroupAddresses = addresses;
    }

    @Override
    public void assignContactUri(android.net.Uri contactUri) {
        mGroupAddresses = null;
        super.assignContactUri(contactUri);
    }

    @Override
    public void assignContactFromEmail(String emailAddress, boolean lazyLookup) {
        mGroupAddresses = null;
        super.assignContactFromEmail(emailAddress, lazyLookup);
    }

    @Override
    public void assignContactFromPhone(String phoneNumber, boolean lazyLookup) {
        mGroupAddresses = null;
        super.assignContactFromPhone(phoneNumber, lazyLookup);
    }

    @Override
    public void onClick(View v) {
        if (TextUtils.isEmpty(mGroupAddresses)) {
            super.onClick(v);
            return;
        }
        ContactList list = ContactList.getByNumbers(mGroupAddresses, true, true, -1);
        ArrayList<String> names = new ArrayList<String>(list.size());
        for (int i = 0; i < list.size(); i++) {
            names.add(list.get(i).getName());
        }
        Intent intent = new Intent(QuickMmsListActivity.ACTION_SHOW_CONTACT_INFO);
        intent.putExtra(QuickMmsListActivity.CONTACT_DATA, names);
        getContext().startActivity(intent);
    }
}
