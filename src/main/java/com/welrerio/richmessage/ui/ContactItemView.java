/*
 * A list row that shows a contact list's avatar and comma-joined names, with its text colors taken
 * from ThemeManager. init must run after the row's children are inflated, because it finds them by
 * id and colors the name and number text. bindListeners then attaches the row to a ContactList,
 * and each update callback is posted to the row's Handler, which runs updateAddressView.
 * unbindListeners detaches the row from that list.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.view.AvatarView;

class ContactItemView extends LinearLayout implements Contact.UpdateListener {
    private AvatarView mAvatar;
    private TextView mName;
    private TextView mNumber;
    private ImageView online;
    private ContactList mContactList;
    /**
     * Created during construction, so it is bound to the constructing thread's Looper, and posted
     * refreshes run on that thread.
     */
    private Handler mHandler = new Handler();
	private ThemeManager mThemeManager = null;

    public ContactItemView(Context context) {
        super(context);
    }
    
    public ContactItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ContactItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Finds the children by id, so it only works once the row's layout has been inflated; the
     * theme manager is fetched only on the first call.
     */
    public void init() {
    	if(mThemeManager == null){
    		mThemeManager = ThemeManager.getInstance();
    	}
        mAvatar = (AvatarView)findViewById(R.id.avatar);
        mName = (TextView)findViewById(R.id.name);
        mNumber = (TextView)findViewById(R.id.number);
        online = (ImageView)findViewById(R.id.online);
        mName.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
        mNumber.setTextColor(mThemeManager.getThemeColor("list_item_line_two_color"));
    }
    ImageView getOnline() {
    	return online;
    }
    TextView getName() {
    	return mName;
    }
    
    TextView getNumber() {
    	return mNumber;
    }
    
    AvatarView getQuickContactBadge() {
    	return mAvatar;
    }

    /**
     * Reads element 0, so the bound list must be non-empty. getAvatar's result must be a
     * BitmapDrawable or the cast throws, and the avatar changes only when it is non-null. The view
     * gets its own BitmapDrawable wrapping that bitmap.
     */
    private void updateAddressView() {
        final Drawable defaultAvatar;
        
        if (mContactList.get(0).existsInDatabase()) {
            defaultAvatar = mThemeManager.getThemeDrawable("receiver_picture_normal");
        } else {
            defaultAvatar = mThemeManager.getThemeDrawable("receiver_picture_normal");
        }

        BitmapDrawable image = (BitmapDrawable)mContactList.getAvatar(defaultAvatar);
        if(image != null) {
	        BitmapDrawable bd = new BitmapDrawable(image.getBitmap());
	        mAvatar.setImageDrawable(bd);
        }

        mName.setText(mContactList.formatNames(","));
    }

    /**
     * The refresh is posted to mHandler rather than run inline, so the views change on the
     * handler's thread whichever thread delivers the update.
     */
    public void onUpdate(Contact updated) {
        mHandler.post(new Runnable() {
            public void run() {
                updateAddressView();
            }
        });
    }

    /**
     * Registers this row with the list; unbindListeners removes it again.
     */
    final void bindListeners(ContactList contactList) {
        mContactList = contactList;
        mContactList.addListeners(this);
    }

    /**
     * Does nothing if bindListeners was never called.
     */
    final void unbindListeners() {
        if (mContactList != null) {
            mContactList.removeListeners(this);
        }
    }
}
