/*
 * Binds a cursor of contact match rows to an alphabetical list with a pinned section header. Each
 * item is a vertical LinearLayout holding a header view and a ContactItemView. bindView shows the
 * header only on the first row of a section, and a T9AlphabetIndexer over the name column decides
 * the sections. The scroll listener sets mBusy while the list flings, so bindView skips listener
 * binding and contact refresh; the idle state then catches up on the visible rows. A
 * PinnedHeaderListView calls getPinnedHeaderState and configurePinnedHeader to draw the floating
 * header.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.view.AvatarView;
import com.welrerio.richmessage.widget.T9AlphabetIndexer;
import com.welrerio.richmessage.xmessage.ImPresence;

public class AllContactsAdapter extends CursorAdapter implements AbsListView.OnScrollListener,android.widget.AbsListView.RecyclerListener, SectionIndexer, 
              PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * Rebuilt over the name column whenever a non-null cursor arrives and null until then; the
     * section methods fall back to null or 0 while it is missing.
     */
    private T9AlphabetIndexer mAlphabetIndexer = null;
    private boolean mUnregisterObserver = false;
    
    /**
     * True only while the list is flinging; onScrollStateChanged sets it and bindView reads it.
     */
    private boolean mBusy;

    private ListView mListView;

    ThemeManager mThemeManager = null;
    private LayoutInflater mInflater;

    /* used to store T9 match result */
    public static String[] T9_PROJECTION = new String[] { "_id ", "number", "name", "email",
            "key", "type", "str_index", "str_size", "contact_id", "is_sim", "lookup", "name_key"};

    /**
     * Positions in T9_PROJECTION, e.g. SMART_INDEX_NAME 2 is "name" and SMART_INDEX_CONTACT_ID 8
     * is "contact_id"; any cursor passed in must follow that column order.
     */
    public static final int SMART_INDEX_CONTACT_ID = 8;
    public static final int SMART_INDEX_NUMBER     = 1;
    public static final int SMART_INDEX_NAME       = 2;
    public static final int SMART_INDEX_EMAIL      = 3;
    public static final int SMART_INDEX_TYPE       = 5;    


    
    public AllContactsAdapter(Context context, Cursor c, ListView listView) {
        super(context, c);

        mInflater = LayoutInflater.from(context);
        
        mListView= listView;

        mThemeManager = ThemeManager.getInstance();

        // The section list is "#" followed by A to Z, 27 sections in all; a null cursor gets no
        // indexer.
        if (c != null) {
            mAlphabetIndexer = new T9AlphabetIndexer(c, SMART_INDEX_NAME,
                    "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // A fresh indexer is needed because the old one reads the old cursor; a null cursor leaves
        // the previous indexer in place.
        if (null != cursor) {
            mAlphabetIndexer = new T9AlphabetIndexer(cursor, SMART_INDEX_NAME,
                    "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        
    }

    @Override
    public View newView(final Context context, Cursor cursor, final ViewGroup parent) {
       
        // Each list item wraps the section header at child 0 and the contact row at child 1, and
        // bindView and onScrollStateChanged read the children by those indexes.
        final View titleView = mInflater.inflate(R.layout.user_profile_header,
                    parent, false);
           
   
        ContactItemView itemView = (ContactItemView) mInflater.inflate(R.layout.contact_mutipicker_item, null);
        itemView.init();
        
        
        LinearLayout viewGroup = new LinearLayout(context);
        viewGroup.setOrientation(LinearLayout.VERTICAL);
        viewGroup.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        viewGroup.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        
 
        return viewGroup;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    
        View titleView = ((LinearLayout) view).getChildAt(0);
        TextView headText = (TextView) titleView.findViewById(R.id.profile_title);
        Drawable d = mThemeManager.getThemeDrawable("label_fragment_unread");
        titleView.setBackgroundDrawable(d);
        
        ContactItemView contactItemView = (ContactItemView) ((LinearLayout) view).getChildAt(1);
        
        TextView nameView = (TextView) contactItemView.findViewById(R.id.name);
        TextView numberView = (TextView) contactItemView.findViewById(R.id.number);
        AvatarView avatarView = (AvatarView) contactItemView.findViewById(R.id.avatar);
        
 
        // The cursor already sits on this row, so its position is the list position used for the
        // section lookups.
        int position = cursor.getPosition();
        headText.setText(getAlphabet(position));
        
        contactItemView.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("selector"));

        String name = cursor.getString(SMART_INDEX_NAME);
        // Depending on the match type, the value may be an email address or null; see
        // getDisplayNumberFormCursor.
        String number = getDisplayNumberFormCursor(cursor);
        
        nameView.setText(name);
        numberView.setText(number);
        // The online mark: the contact's welrerio account is signed in to IM.
        ImPresence presence = ImPresence.getInstance(context);
        String welrerioId = presence.queryWelrerioIdByPhone(context, number);
        // The mark shows only when a welrerio id is found for the number and its status query
        // returns a value above 0.
        if (welrerioId != null && presence.queryOneUserStatus(context, welrerioId) > 0) {
            contactItemView.getOnline().setImageDrawable(mThemeManager.getThemeDrawable("im_online"));
            contactItemView.getOnline().setVisibility(View.VISIBLE);
        } else {
            contactItemView.getOnline().setVisibility(View.GONE);
        }
       
        ContactList contactList = ContactList.getByNumbers(number, false, false,3);
        
        // While the list flings, listener binding and the asynchronous contact refresh are
        // skipped; onScrollStateChanged does both for the visible rows once the list goes idle.
        if (!mBusy) {
            contactItemView.bindListeners(contactList);
            contactList.asyncUpdateContacts(false);
        }
        
        // The contact uri is cleared first so a recycled row does not keep the previous contact,
        // then it is reassigned from the email or phone value.
        avatarView.assignContactUri(null);
        
        if (TelephonyConstant.Mms.isEmailAddress(number)) {
            avatarView.assignContactFromEmail(number, true);
        } else {
            avatarView.assignContactFromPhone(number, true);
        }
       
        BitmapDrawable image = (BitmapDrawable) contactList.getAvatar(null);
        
        if (null != image) {
            // Wrap the avatar bitmap in a new drawable
            BitmapDrawable bd = new BitmapDrawable(image.getBitmap()); 
            avatarView.setImageDrawable(bd);
        } else {
            avatarView.setImageDrawable(mThemeManager
                .getThemeDrawable("receiver_picture_normal"));
        }
        
        // The header shows on row 0 and wherever the section differs from the previous row; e.g.
        // if rows 0 and 1 fall in section A and row 2 in B, headers show on rows 0 and 2 only.
        if (position > 0) {
            if (getSectionForPosition(position) != getSectionForPosition(position - 1)){
               titleView.setVisibility(View.VISIBLE);
            } else {
               titleView.setVisibility(View.GONE);
            }
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
     
    }

    public boolean isUnregisterObserver() {
        return this.mUnregisterObserver;
    }
    


    public Object[] getSections() {
        return mAlphabetIndexer != null ? mAlphabetIndexer.getSections() : null;
    }

    public int getPositionForSection(int sectionIndex) {
        return mAlphabetIndexer != null ? mAlphabetIndexer.getPositionForSection(sectionIndex) : 0;
    }

    public int getSectionForPosition(int position) {       
        return mAlphabetIndexer != null ? mAlphabetIndexer
                .getSectionForPosition(position) : 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
        // Going idle clears mBusy and rebinds each visible row, catching up on the work bindView
        // skipped during the fling.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            mBusy = false;
            
            if (getCursor() != null) {
                // Child i of the list maps to cursor row first + i; rows the cursor cannot reach,
                // or a closed cursor, are skipped.
                int first = view.getFirstVisiblePosition();
                int count = view.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (!getCursor().isClosed() && getCursor().moveToPosition(first + i)) {
                        String number = getDisplayNumberFormCursor(getCursor());                                  
                        ContactItemView contactItemView = (ContactItemView) ((LinearLayout) view
                                .getChildAt(i)).getChildAt(1);
                        ContactList contactList = ContactList.getByNumbers(number, false,
                                false, 1);
                        if (contactList.size() > 0) {
                            contactItemView.bindListeners(contactList);
                            contactList.asyncUpdateContacts(false);
                        }
                    }
                }
            }
            break;
        // Touch scrolling is not treated as busy, so bindView keeps doing its full work while the
        // finger drags.
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            mBusy = false;
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mBusy = true;
            break;
        default:
            break;
        }

    }

   
    /**
     * Chooses the address a row shows. Type 1000 keeps the number column as it is and type 2000
     * takes the email column. Any other type takes the number, falls back to the email when the
     * number is empty, and gives null when both are empty.
     */
    public String getDisplayNumberFormCursor(Cursor cursor) {
        String number = cursor.getString(SMART_INDEX_NUMBER);
        String email = cursor.getString(SMART_INDEX_EMAIL);
        int type = cursor.getInt(SMART_INDEX_TYPE);
        // Type 1000 keeps the number as it is
        if (type != 1000) {
            if (type == 2000) {
                // Result from contacts, and the email matched
                number = email;
            } else {
                // Result from contacts, and the number matched
                if (TextUtils.isEmpty(number)) {
                    if (!TextUtils.isEmpty(email)) {
                        number = email;
                    } else {
                        number = null;
                    }
                }
            }
        }
        return number;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        ContactItemView item = (ContactItemView) view;
        item.unbindListeners();    
    }

    // Pinned header
 
    @Override
    public int getPinnedHeaderState(int position) {

        // A null, empty or closed cursor yields state 0 before any section lookup is attempted.
        if (getCursor() == null || getCursor().getCount() == 0 || getCursor().isClosed()) {
            // header gone
            return 0;
        }

        // The bound check keeps the last row from comparing past the end; e.g. with 10 rows,
        // position 9 never returns 2.
        if (position + 1 < getCount() &&
                getSectionForPosition(position) != getSectionForPosition(position + 1)) {
            // header pushed up by the next section
            return 2;
        }

        // header visible
        return 1;
    }

 
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {

        if (null != header) {
            TextView textView = (TextView) header.findViewById(R.id.profile_title);
            Drawable d = mThemeManager
                    .getThemeDrawable("label_fragment_unread");
            header.setBackgroundDrawable(d);
            textView.setText(getAlphabet(position));
            // alpha arrives in the range 0 to 255 and is scaled to the 0 to 1 range TextView uses,
            // e.g. 128 gives about 0.5.
            textView.setAlpha((float) (alpha / 255.0));
        }
    }

    /**
     * Maps a list position to its section label, e.g. a position in the third section returns "B"
     * from the sequence "#", "A", "B".
     */
    private String getAlphabet(int position) {
       
        return (String) getSections()[getSectionForPosition(position)];
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
          // Every scroll with visible items repositions the pinned header for the first visible
          // row; the cast requires this listener to be attached to a PinnedHeaderListView.
          if(view != null && visibleItemCount != 0){
              ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
          }
    }
}
