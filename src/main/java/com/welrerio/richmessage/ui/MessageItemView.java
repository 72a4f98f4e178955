/*
 * Provides the row view of the message list: it inflates a fixed layout, caches its icon, text and
 * badge children, and colors the three text lines from the current theme. After bindListeners
 * registers it with a ContactList, each contact update posts a redraw of the first text line,
 * whose format depends on the bound view id. In the conversation view the caller must store the
 * message count as an Integer tag on text1 before any update arrives.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.quickmms.QuickMmsBadge;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;

class MessageItemView extends RelativeLayout implements Contact.UpdateListener {
    private ThemeManager mThemeManager=null;
    private ImageView icon2;
    private ImageView icon3;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private QuickMmsBadge quickaction;
    private ContactList mContactList;
    private int mViewId;
    /**
     * Created on the constructing thread, so posted redraws run on that thread's looper.
     */
    private Handler mHandler = new Handler();
    
    ImageView getIcon2() {return icon2;}
    ImageView getIcon3() {return icon3;}
    TextView getText1() {return text1;}
    TextView getText2() {return text2;}
    TextView getText3() {return text3;}
    QuickMmsBadge getQuickMmsBadge() {return quickaction;}
    
    MessageItemView(Context context) {
        super(context);
        if(mThemeManager==null) {
            mThemeManager = ThemeManager.getInstance();
        }
        // Passing this as the root attaches the layout's children directly to this RelativeLayout,
        // which lets findViewById below locate them.
        LayoutInflater.from(context).inflate(R.layout.art_list_22, this);
        icon2 = (ImageView)findViewById(R.id.listicon2);
        icon3 = (ImageView)findViewById(R.id.listicon3);
        text1 = (TextView)findViewById(android.R.id.text1);
        text2 = (TextView)findViewById(android.R.id.text2);
        text3 = (TextView)findViewById(R.id.text3);
        quickaction = (QuickMmsBadge)findViewById(R.id.badge);
        text1.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
        text2.setTextColor(mThemeManager.getThemeColor("list_item_subject_color"));
        text3.setTextColor(mThemeManager.getThemeColor("list_item_time_color"));
    }
    
    /**
     * One contact shows its name, two show "A,B", three or more show the first two names followed
     * by "..."; with five messages and contacts A, B, C the line reads "A,B (5) ...". Other views
     * show all names joined with commas and no count.
     */
    private void updateAddressView() {
        if (mViewId == MessageViewManager.VIEW_CONVERSATION) {
            // For view VIEW_CONVERSATION, text1's tag must hold an Integer message count. A null
            // tag throws on unboxing.
            int msgCount = (Integer) text1.getTag();
            if (mContactList.size() == 1) {
                text1.setText(formatMessage(mContactList.get(0).getName(), msgCount));
            } else if(mContactList.size() <= 2) {
                text1.setText(formatMessage(mContactList.formatNames(","), msgCount));
            } else {
                String displayAddr = mContactList.get(0).getName() + "," + mContactList.get(1).getName();
                text1.setText(new SpannableStringBuilder(formatMessage(displayAddr, msgCount)).append("..."));
            }
        } else {
            text1.setText(mContactList.formatNames(","));
        }
    }
    
    @Override
    public void onUpdate(Contact updated) {
        // Redraws through the handler rather than directly, so the text is set on the view's
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateAddressView();
            }
        });
    }
    
    /**
     * Stores the view id and contact list that updateAddressView reads; both must be set before
     * any update fires.
     */
    final void bindListeners(ContactList contacts, int viewId) {
        mViewId = viewId;
        mContactList = contacts;
        mContactList.addListeners(this);
    }
    
    /**
     * Does nothing when no list was bound.
     */
    final void unbindListeners() {
        if(mContactList != null)
            mContactList.removeListeners(this);
    }
    
    /**
     * For "Ann" with count 3 the text becomes "Ann (3) " (length 8), and both spans cover indices
     * 4 to 7, which is "(3)" without the surrounding spaces, in 14 dip and the line-two color. A
     * count of 0 or 1 returns the plain name.
     */
    final CharSequence formatMessage(String from, int messageCount) {
        SpannableStringBuilder buf = new SpannableStringBuilder(from);
        if (messageCount > 1) {
            buf.append(" (" + messageCount + ") ");
            buf.setSpan(new AbsoluteSizeSpan(14, true),
                    from.length() + 1, buf.length() - 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            buf.setSpan(
                    new ForegroundColorSpan(ThemeManager.getInstance()
                            .getThemeColor("list_item_line_two_color")),
                    from.length() + 1, buf.length() - 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return buf;
    }
}
