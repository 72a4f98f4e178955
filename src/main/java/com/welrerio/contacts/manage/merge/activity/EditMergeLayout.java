/*
 * Shows the merged result for a group of duplicate contacts. Name, birthday and photo come from
 * the group's suggested contact, and phone numbers and emails appear as lists whose rows can be
 * removed. setViewContent first fills the fields from the suggestion, then gives name and birthday
 * a dropdown background, or shows the photo edit label, when there is more than one candidate.
 * Tapping a phone or email row removes that value from the shared DuplicatedContacts object and
 * from the list. getDefaultView maps a MergeAdapterItem type constant to the matching view.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrerio.contacts.manage.merge.Contact;
import com.welrerio.contacts.manage.merge.DuplicatedContacts;
import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.contacts_plus.R;

public class EditMergeLayout extends RelativeLayout{
    private ImageView mPhoto;
    private TextView mName;
    private TextView mBirthday;
    private LinearLayout mPhone;
    private LinearLayout mEmail;
    private LinearLayout mPopWindowLayout;
    private Context mContext;
    /**
     * This starts as an empty array rather than null, so getPhotoBytes returns an array before
     * setPhoto runs. After that, setPhoto stores whatever it is passed.
     */
    private byte[] mPhotoBytes = new byte[0];
    private DuplicatedContacts mDuplicateContacts;

    public EditMergeLayout(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EditMergeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditMergeLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.contacts_merge_edit_view,this);
        mName = (TextView)findViewById(R.id.card_name_select);
        mBirthday  = (TextView)findViewById(R.id.card_birthday_select);
        mPhoto = (ImageView)findViewById(R.id.card_photo_select);
        mPhone = (LinearLayout) findViewById(R.id.conflict_merge_phone);
        mEmail = (LinearLayout) findViewById(R.id.conflict_merge_email);
        mPopWindowLayout = new LinearLayout(mContext);
        mPopWindowLayout.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setViewContent(DuplicatedContacts contacts){
        mDuplicateContacts = contacts;
        suggestMergeSet(contacts);
        editableSet(contacts);
    }

    public void setPhotoEditable(boolean isEditAble){
        if (isEditAble){
            findViewById(R.id.card_photo_edit_text_view).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.card_photo_edit_text_view).setVisibility(View.GONE);
        }
    }

    public void editableSet(DuplicatedContacts contacts) {
        // A dropdown background appears only when there are at least two candidates; with zero or
        // one, the field looks like plain text. Birthday follows the same rule, and photo uses the
        // edit label instead.
        if (contacts.getNameList().size() > 1){
            mName.setBackgroundResource(R.drawable.contact_dropdown_normal_holo_light);
        }else{
            mName.setBackgroundColor(Color.TRANSPARENT);
        }
        if (contacts.getBirthdayList().size() > 1){
            mBirthday.setBackgroundResource(R.drawable.contact_dropdown_normal_holo_light);
        }else{
            mBirthday.setBackgroundColor(Color.TRANSPARENT);
        }
        if (contacts.getPhotoList().size() > 1) {
            setPhotoEditable(true);
        } else {
            setPhotoEditable(false);
        }
    }

    public void suggestMergeSet(DuplicatedContacts contacts) {
        Contact suggestMergeContact = contacts.getSuggestMergeContact();
        mName.setText(suggestMergeContact.getDisplayName());
        // An empty or null birthday hides the whole birthday row rather than showing blank text.
        if(TextUtils.isEmpty(suggestMergeContact.getContactStruct().getBirthday())){
            findViewById(R.id.conflict_merge_birthday_view).setVisibility(View.GONE);
        } else {
            mBirthday.setText(suggestMergeContact.getContactStruct().getBirthday());
        }
        setPhoto(suggestMergeContact.getPhotoByte());
        // The merged email string decides whether the section shows at all. When it is non-empty,
        // the rows come from getEmailList, one per address.
        if(TextUtils.isEmpty(contacts.getMergedEmailString(mContext))){
            findViewById(R.id.conflict_merge_email_view).setVisibility(View.GONE);
        } else {
        	// Clearing first stops rows from doubling when the content is set again.
        	mEmail.removeAllViews();
        	for(final String email : contacts.getEmailList()){
        		View infoView = LayoutInflater.from(mContext).inflate(R.layout.contacts_merge_edit_info_item, null);
            	TextView textView = (TextView)infoView.findViewById(R.id.item_data);
            	textView.setText(email);
            	infoView.setOnClickListener(new OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			// The value is read back from the tapped row's text, so removeEmail
            			// receives exactly the string that was displayed.
            			String emailString = String.valueOf(((TextView)v.findViewById(R.id.item_data)).getText());
            			mDuplicateContacts.removeEmail(emailString);
            			mEmail.removeView(v);
            			// When the last row is removed, the list and its section view are both
            			// hidden; removing the only email leaves no email section at all.
            			if(mEmail.getChildCount() < 1){
            				mEmail.setVisibility(View.GONE);
            				findViewById(R.id.conflict_merge_email_view).setVisibility(View.GONE);
            			}
            		}
                });
            	mEmail.addView(infoView);
        	}
        }
        // Phones follow the same pattern as emails: the merged string gates the section, rows come
        // from getPhoneList, and a tap removes the number from the data and the list.
        if(TextUtils.isEmpty(contacts.getMergedPhoneString(mContext))) {
            findViewById(R.id.conflict_merge_phone_view).setVisibility(View.GONE);
        } else {
        	mPhone.removeAllViews();
        	for(final String phone : contacts.getPhoneList()){
        		View infoView = LayoutInflater.from(mContext).inflate(R.layout.contacts_merge_edit_info_item, null);
            	TextView textView = (TextView)infoView.findViewById(R.id.item_data);
            	textView.setText(phone);
            	infoView.setOnClickListener(new OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			String phoneString = String.valueOf(((TextView)v.findViewById(R.id.item_data)).getText());
            			mDuplicateContacts.removePhone(phoneString);
            			mPhone.removeView(v);
            			if(mPhone.getChildCount() < 1){
                			mPhone.setVisibility(View.GONE);
                			findViewById(R.id.conflict_merge_phone_view).setVisibility(View.GONE);
                		}
            		}
                });
            	mPhone.addView(infoView);
        	}
        }
    }


    public TextView getNameView(){
        return mName;
    }
    public TextView getBirthdayView(){
        return mBirthday;
    }
    public ImageView getPhotoView(){
        return mPhoto;
    }
    public byte[] getPhotoBytes(){
        return mPhotoBytes;
    }
    public void setPhoto(byte[] bytes){
        // When the bytes do not decode, the default user icon is shown, but the given bytes are
        // still stored and returned by getPhotoBytes.
        Bitmap bitmap = Utils.loadImage(bytes);
        if(bitmap != null){
            mPhoto.setImageBitmap(bitmap);
        }else{
            mPhoto.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_default_user_icon));
        }
        mPhotoBytes = bytes;
    }
    // type: 0 = name, 1 = photo, 2 = birthday
    public View getDefaultView(int type) {
        View returnView = null;
        switch(type){
        case MergeAdapterItem.TYPE_BIRTHDAY:
            returnView = mBirthday;
            break;
        case MergeAdapterItem.TYPE_NAME:
            returnView = mName;
            break;
        case MergeAdapterItem.TYPE_PHOTO:
            returnView = mPhoto;
            break;
        // Any other type leaves returnView null, so the caller gets null.
        default :
            break;
        }
        return  returnView;
    }
}
