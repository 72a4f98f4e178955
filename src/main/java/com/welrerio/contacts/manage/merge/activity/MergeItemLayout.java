/*
 * Shows one contact as a row with name, photo and a phone and email summary. A tap on the row
 * toggles a selection mark and copies that state into the bound Contact's selected flag. The
 * Contact is bound by setViewContent; taps before that flip only the mark.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.contacts.manage.merge.Contact;
import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.contacts_plus.R;

public class MergeItemLayout extends LinearLayout {

    private Context mContext;
    private TextView mName;
    private ImageView mPhoto;
    private TextView mInformation;
    private ImageView mSelectMarkImage;
    private Contact mContact;

    public MergeItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MergeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MergeItemLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.contacts_duplicate_item_view, this);
        mPhoto = (ImageView) findViewById(R.id.contact_photo);
        mName = (TextView) findViewById(R.id.contact_display_name);
        mInformation = (TextView) findViewById(R.id.contact_duplicate_informations);
        mSelectMarkImage = (ImageView) findViewById(R.id.selected_mark_image);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggle the selection mark between visible and gone; any other state is kept
                int new_visibility = mSelectMarkImage.getVisibility();
                if (VISIBLE == new_visibility)
                    new_visibility = GONE;
                else if (GONE == mSelectMarkImage.getVisibility()) {
                    new_visibility = VISIBLE;
                }
                mSelectMarkImage.setVisibility(new_visibility);
                // Before setViewContent has bound a contact, only the visual mark changes.
                if (null != mContact)
                    mContact.setSelected(new_visibility == VISIBLE);
            }
        });
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void setContactDetail(String detail) {
        mInformation.setText(detail);
    }

    public void setViewContent(Contact con, boolean hideDivider) {
        mContact = con;
        mName.setText(mContact.getDisplayName());
        // The photo is replaced only when decoding gives a bitmap. Otherwise the ImageView keeps
        // whatever image it already had.
        Bitmap photo = Utils.loadImage(con.getPhotoByte());
        if (null != photo) {
            mPhoto.setImageBitmap(photo);
        }
        // The phone and email summaries are joined directly. Only when both are empty is the
        // placeholder text shown.
        String information = con.getPhoneInformation() + con.getEmailInformation();
        if ("".equals(information)) {
            information = mContext.getString(R.string.contact_no_other_information);
        }
        mInformation.setText(information);
        // The divider is only ever hidden here. Passing false does not make a hidden divider
        // visible again.
        if (hideDivider) {
            findViewById(R.id.divider_image).setVisibility(View.GONE);
        }
        // The mark is set from the model so the view matches the contact's stored selection when
        // it is bound.
        if (mContact.isSelected()) {
            mSelectMarkImage.setVisibility(VISIBLE);
        } else {
            mSelectMarkImage.setVisibility(GONE);
        }
    }
}
