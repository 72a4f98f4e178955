/*
 * Binds a message cursor to a list in which each row is a vertical layout holding a date group
 * header, a message item and a "more" row. Rows are grouped by the grp_date column: a row shows
 * its header only when its grp_date differs from the previous row's, and the pinned header reports
 * whether the next row starts a new group so it can be pushed up. When paging is on, getCount cuts
 * the list to mListItemLimit times mMoreSteps rows plus one "more" row, and clickMore grows that
 * window by one page. Scroll state drives mBusy: during a fling, binding skips contact listeners
 * and contact lookups, and when scrolling stops they are attached to each visible row. The binding
 * helpers step the shared cursor to a neighbouring row and back, so they rely on the cursor
 * sitting on the row being bound.
 */
package com.welrerio.richmessage.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.quickmms.QuickMmsBadge;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own recycler and scroll listener, so contact listeners on MessageItemView are
 * unbound when a row goes to the scrap heap and rebound when scrolling settles.
 */
class MessageAdapter extends CursorAdapter implements AbsListView.RecyclerListener,
        AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
    private static final String TAG = "MessageAdapter";
    private LayoutInflater mInflater;
    private DateFormat mDateFormat = null;
    private DateFormat mTimeFormat = null;
    private SimpleDateFormat mSimpleDataFormat = null;
    private Calendar mCalendar = Calendar.getInstance();
    private Context mContext;
    /**
     * True only while the list flings; bindChildView then leaves contact listeners unbound and
     * skips contact updates until the idle state rebinds them.
     */
    private boolean mBusy;
    private int mListItemLimit;
    /**
     * Number of pages shown, starting at 1 and raised by clickMore; with limit 20 and 3 steps the
     * more row sits at position 60.
     */
    private int mMoreSteps = 1;
    /**
     * Compared with MessageViewManager.VIEW_CONVERSATION to turn off paging and the pinned header,
     * and passed to each row's bindListeners.
     */
    private int mViewId;
    private boolean mMultiSelection = false;
    private ThemeManager mThemeManager = null;
    /**
     * Used by checkAll and uncheckAll, and by the pinned header to read the first child's top.
     */
    private ListView mListView;

    /**
     * Date and time formats follow the locale and time settings of the given context; the
     * month-day-time pattern used by formatConversationTime is fixed.
     */
    MessageAdapter(Context context, Cursor c,ListView lv) {
        super(context, c);
        mListView = lv;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        mSimpleDataFormat = new SimpleDateFormat("MM-dd HH:mm");

    }

    /**
     * Clears positions 0 to getCount() - 1, so while paging it covers the more row and leaves rows
     * beyond it untouched.
     */
    void uncheckAll(){
        int count = getCount();
        for (int i = 0; i < count; i++) {
            mListView.setItemChecked(i, false);
        }
    }

    /**
     * Marks positions 0 to getCount() - 1, so while paging it covers the more row and leaves rows
     * beyond it untouched.
     */
    void checkAll(){
        int count = getCount();
        for (int i = 0; i < count; i++) {
            mListView.setItemChecked(i, true);
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        // Child 1 is the MessageItemView built by newView; unbinding here pairs with the
        // bindListeners calls made when rows are bound or scrolling stops.
        MessageItemView itemView = (MessageItemView) ((LinearLayout) view).getChildAt(1);
        itemView.unbindListeners();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // bindView and its helpers use mThemeManager without a null check; CursorAdapter creates
        // each row here before it is first bound, so the lookup is done by then.
        if(mThemeManager == null){
            mThemeManager = ThemeManager.getInstance();
        }
        View grouview = mInflater.inflate(R.layout.view_message_entry_separator, parent, false);
        grouview.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.list_header_bg));
        ((TextView)grouview).setTextColor(mContext.getResources().getColor(R.color.fragment_list_header_text_color));
        View moreView = mInflater.inflate(R.layout.view_message_more_separator, parent, false);
        ((TextView)moreView).setTextColor(mThemeManager.getThemeColor("conversation_list_item_above_text_color"));
        // Children are added in a fixed order, header at index 0, message item at 1 and more row
        // at 2; bindView, onMovedToScrapHeap and onScrollStateChanged find them by these indexes.
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(grouview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        view.addView(new MessageItemView(context), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        view.addView(moreView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (view instanceof LinearLayout) {
            view.setBackgroundDrawable(mThemeManager.getThemeDrawable("selector"));
            View gview = ((LinearLayout) view).getChildAt(0);
            View itemView = ((LinearLayout) view).getChildAt(1);
            View moreview = ((LinearLayout) view).getChildAt(2);
            // The more row takes the place of the message at the window end. Example: limit 20, 2
            // steps and 50 cursor rows give 41 positions, with 0 to 39 bound as messages and 40 as
            // the more row.
            if (cursor.getPosition() == mListItemLimit * mMoreSteps && isShowMore()) {
                gview.setVisibility(View.GONE);
                itemView.setVisibility(View.GONE);
                moreview.setVisibility(View.VISIBLE);
            } else {
                moreview.setVisibility(View.GONE);
                itemView.setVisibility(View.VISIBLE);
                bindChildView(itemView, cursor);
                bindGView(cursor, gview, context);
            }
        }
    }

    /**
     * Shows the header only on the first row of each grp_date run, by reading the previous row's
     * grp_date and stepping back. Example: grp_date values A, A, B show headers on rows 0 and 2.
     */
    protected void bindGView(Cursor cursor, View view, Context context) {
        long date = cursor.getLong(cursor
                .getColumnIndexOrThrow("grp_date"));
        // On the first row moveToPrevious fails and leaves the cursor before the start, at
        // position -1.
        if (cursor.moveToPrevious()) {
            long groupDate = cursor.getLong(cursor
                    .getColumnIndexOrThrow("grp_date"));
            // Returns the cursor to the row being bound so that bindGroupView reads this row's
            // date.
            cursor.moveToNext();
            if (date == groupDate) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                bindGroupView(view, cursor, context);
            }
        } else {
            // Restores the cursor from before-first back to row 0 after the failed step above.
            if (cursor.getPosition() == ListView.INVALID_POSITION) {
                cursor.moveToNext();
            }
            view.setVisibility(View.VISIBLE);
            bindGroupView(view, cursor, context);
        }
    }

    /**
     * The label is the today text for today's date or the locale date otherwise, followed by the
     * long weekday name; getDate builds the same text for the pinned header, so the two must be
     * changed together.
     */
    protected void bindGroupView(View view, Cursor cursor, Context context) {
        if (view == null) {
            Log.e(TAG, "bindGroupView view = null");
            return;
        }

        TextView label = (TextView) view.findViewById(R.id.label);

        // A theme drawable, when present, overrides the header background; with none the layout's
        // own stays.
        Drawable drawable = mThemeManager.getThemeDrawable("time_header_background_color");
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }

        if (label == null) {
            Log.e(TAG, "bindGroupView label = null");
            return;
        }

        StringBuilder sb = new StringBuilder();

        long time = cursor.getLong(cursor
                .getColumnIndexOrThrow("date"));

        // Compute label for the time.
        Time sentTime = new Time();
        sentTime.set(time);
        Time now = new Time();
        now.set(System.currentTimeMillis());
        String text = null;
        // Year, month and day are all compared in local time, so the same day of another month or
        // year does not count as today.
        if (sentTime.year == now.year && sentTime.month == now.month
                && sentTime.monthDay == now.monthDay) {
            text = context.getString(R.string.today_label);
        } else {
            Date date = new Date(time);
            text = this.mDateFormat.format(date);
        }

        // Append the day of the week.
        mCalendar.setTimeInMillis(time);
        // mCalendar is shared with getDate and formatConversationTime; each sets it just before
        // reading.
        String day = DateUtils.getDayOfWeekString(mCalendar.get(Calendar.DAY_OF_WEEK),
                DateUtils.LENGTH_LONG);
        sb.append(text + " ");
        sb.append(day);
        text = sb.toString();
        label.setText(text);
    }

    /**
     * Fills the message item from the current cursor row: sender names, preview text, time, read
     * styling, attachment clip and the status badge, whose content URI depends on the row's type.
     */
    protected void bindChildView(View view, Cursor cursor) {
        if (view == null) {
            Log.e(TAG, "bindChildView view = null");
            return;
        }
        if (cursor == null || cursor.isClosed())
            return;
        MessageItemView subview = (MessageItemView) view;
        TextView mAddressView = subview.getText1();
        TextView mSubjectView = subview.getText2();
        TextView mDateView = subview.getText3();
        ImageView mPaperClipView = subview.getIcon2();
        ImageView mSendFailedView = subview.getIcon3();
        QuickMmsBadge badge = subview.getQuickMmsBadge();
        ImageView shadowimage = (ImageView) badge.findViewById(R.id.receiver_picture_shadow);
        shadowimage.setVisibility(View.GONE);
        if (mSubjectView == null || mAddressView == null || mDateView == null
                || mPaperClipView == null || badge == null) {
            Log.e(TAG, "bindChildView subview = null");
            return;
        }

        String temp_mid = null;
        // Message type: 0 sms, 1 mms, 2 sim sms, 3 im
        final int type = cursor.getInt(cursor
                .getColumnIndexOrThrow("type"));
        long date = cursor.getLong(cursor
                .getColumnIndexOrThrow("date"));
        int read = cursor.getInt(cursor
                .getColumnIndexOrThrow("read"));
        String address = cursor.getString(cursor
                .getColumnIndexOrThrow("address"));
        int sr_stat = cursor.getInt(cursor
                .getColumnIndexOrThrow("sr_stat"));
        String mids = cursor.getString(cursor
                .getColumnIndexOrThrow("mid"));
        // The mid column can hold a comma list; the entry picked by
        // MessageUtils.getFirstVaildFromArray gives the id for the URI, and the full list is kept
        // for the badge below.
        if (mids.contains(",")) {
            temp_mid = MessageUtils.getFirstVaildFromArray(mids.split(","));
        } else {
            temp_mid = mids;
        }
        // Long.parseLong throws NumberFormatException on a non-numeric id.
        long mid = Long.parseLong(temp_mid);
        int msg_box = cursor.getInt(cursor
                .getColumnIndexOrThrow("msg_box"));

        Uri uri;
        // Types 0, 2 and 3 pick the SMS, SIM SMS and IM tables; type 1 and any unknown type fall
        // to the MMS table.
        switch (type) {
            case 0:
                uri = ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, mid);
                break;
            case 2:
                uri = ContentUris.withAppendedId(TelephonyConstant.SimSms.CONTENT_URI, mid);
                break;
            case 3:
                uri = ContentUris.withAppendedId(TelephonyConstant.IM.CONTENT_URI, mid);
                break;
            default:
                uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, mid);
                break;
        }
        // The failed-send icon is hidden for each row; nothing in this method shows it.
        mSendFailedView.setVisibility(View.GONE);

        ContactList contactList = ContactList.getByNumbers(address, false,
                false, 3);
        // While flinging, listeners and the contact refresh are left for onScrollStateChanged to
        // attach once the list goes idle.
        if (!mBusy) {
            ((MessageItemView) view).bindListeners(contactList, mViewId);
            contactList.asyncUpdateContacts(false);
        }
        // No contacts shows the anonymous label, one or two are joined by commas, and three or
        // more show the first two then an ellipsis, so Ann, Bob and Cy give "Ann,Bob...".
        if (contactList.size() == 0) {
            mAddressView.setText(R.string.anonymous_recipient);
        } else if (contactList.size() <= 2) {
            mAddressView.setText(contactList.formatNames(","));
        } else {
            String name0 = contactList.get(0).getName() + ",";
            String name1 = contactList.get(1).getName() + "...";
            mAddressView.setText(name0 + name1);
        }

        String subject = cursor.getString(cursor
                .getColumnIndexOrThrow("subject"));

        // MMS rows show the subject, falling back to a no-subject string; other types show the
        // text body.
        if (type == 1) {
            if (TextUtils.isEmpty(subject)) {
                subject = mContext.getResources().getString(R.string.no_subject);
            }
            mSubjectView.setText(subject);
        } else {
            String SMSBody = cursor.getString(cursor
                            .getColumnIndexOrThrow("text_body"));
            String mimetype = null;
            // For SMS the subject column may hold JSON with a mimetype; text that fails to parse
            // is treated as a plain SMS with no mimetype.
            if (type == 0) {
                if(!TextUtils.isEmpty(subject)){
                    try {
                        JSONObject smsBodyJson = new JSONObject(subject);
                        mimetype = smsBodyJson.optString("mimetype");
                    } catch (JSONException e) {
                        Log.d(TAG,"Not ip sms");
                    }
                }
            } else {
                // Types other than 0 and 1 read the mimetype from its own column.
                mimetype = cursor.getString(cursor
                        .getColumnIndexOrThrow("mimetype"));
            }

            // Any mimetype replaces the body with a localized attachment label chosen by media
            // kind; without one a non-empty body is shown with small smiley spans.
            if (!TextUtils.isEmpty(mimetype)) {
                if (ContentType.isImageType(mimetype)) {
                    SMSBody = mContext.getResources().getString(R.string.Im_Attachment_Image);
                } else if (ContentType.isAudioType(mimetype)) {
                    SMSBody = mContext.getResources().getString(R.string.Im_Attachment_Audio);
                } else if (ContentType.isVideoType(mimetype)) {
                    SMSBody = mContext.getResources().getString(R.string.Im_Attachment_Video);
                } else if (ContentType.isVCardType(mimetype)) {
                    SMSBody = mContext.getResources().getString(R.string.Im_Attachment_Vcard);
                } else {
                    SMSBody = mContext.getResources().getString(R.string.Im_Attachment);
                }
                mSubjectView.setText(SMSBody);
            } else if (!TextUtils.isEmpty(SMSBody)) {
                SmileyParser parser = SmileyParser.getInstance();
                mSubjectView.setText(parser.addSmallSmileySpans(SMSBody));
            }
        }

        // Only the time of day is shown here; the date is carried by the group header.
        String text = this.mTimeFormat.format(new Date(date));
        mDateView.setText(text);
        // Each of these colors and flags is set or cleared on every bind because row views are
        // recycled and would otherwise keep the last row's styling. Unread rows get the unread
        // color with bold time and preview; read rows use the theme color and no bold.
        if (read == 0) {
            mAddressView.setTextColor(mContext.getResources().getColor(R.color.message_unread));
            mAddressView.setPaintFlags(mAddressView.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
            mDateView.setPaintFlags(mDateView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
            mSubjectView.setPaintFlags(mSubjectView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        } else {
            mAddressView.setTextColor(mThemeManager.getThemeColor("list_item_line_one_color"));
            mAddressView.setPaintFlags(mAddressView.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
            mDateView.setPaintFlags(mDateView.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
            mSubjectView.setPaintFlags(mSubjectView.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
        }

        // The paper clip shows only for MMS rows whose has_att is non-zero.
        if (type == 1) {
            int has_att = cursor.getInt(cursor
                    .getColumnIndexOrThrow("has_att"));
            if (has_att != 0) {
                mPaperClipView.setVisibility(View.VISIBLE);
                mPaperClipView.setBackgroundDrawable(mThemeManager
                        .getThemeDrawable("art_toolbar_message_attach"));
            } else {
                mPaperClipView.setVisibility(View.GONE);
            }
        } else {
            mPaperClipView.setVisibility(View.GONE);
        }

        // In multi-selection the badge is hidden; otherwise it gets the row's URI and an icon
        // chosen by type, status, read flag and box.
        if (mMultiSelection) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
            badge.assignMmsContactUri(uri);
            // An SMS row whose mid holds a comma list hands the whole list to the badge as a
            // broadcast SMS.
            if (type == 0 && mids.contains(","))
                badge.assignMidsIfBroadcastSMS(mids);
            badge.setImageDrawable(MessageUtils.getIcon(type, sr_stat, read,msg_box));
        }

    }

    /**
     * Returns the today label, the yesterday label for one day earlier, the weekday name for two
     * to six days earlier, or month-day and time; the short-range checks need the same year and
     * month, so on the 2nd a message from the previous month's 30th gets the month-day form.
     */
    private String formatConversationTime(long time) {
        String text = null;
        Time sentTime = new Time();
        sentTime.set(time);
        Time now = new Time();
        now.set(System.currentTimeMillis());
        if (sentTime.year == now.year && sentTime.month == now.month
                && sentTime.monthDay == now.monthDay) {
            text = mContext.getString(R.string.today_label);
        } else {
            if (sentTime.year == now.year && sentTime.month == now.month
                    && (now.monthDay - sentTime.monthDay) < 7) {
                if ((now.monthDay - sentTime.monthDay) == 1)
                    text = mContext.getString(R.string.yersterday_label);
                else {
                    mCalendar.setTimeInMillis(time);
                    text = DateUtils.getDayOfWeekString(mCalendar.get(Calendar.DAY_OF_WEEK),
                            DateUtils.LENGTH_LONG);
                }
            } else {
                text = mSimpleDataFormat.format(new Date(time));
            }
        }
        return text;
    }

    @Override
    public int getCount() {
        // While paging, the count is the window plus one more row, so rows past the window are not
        // listed; otherwise each cursor row is counted.
        if (isShowMore()) {
            return mListItemLimit * mMoreSteps + 1;
        } else {
            return super.getCount();
        }
    }

    // Header states: 0 gone, 1 visible, 2 pushed up
    @Override
    public int getPinnedHeaderState(int position) {
        // The header stays gone (state 0) with no data or for view id VIEW_CONVERSATION, which also
        // never pages.
        if (getCursor() == null || getCursor().getCount() == 0 || getCursor().isClosed() || mViewId == MessageViewManager.VIEW_CONVERSATION) {
            return 0;
        }

        // At position 0 with the first child's top below the list edge the list is not scrolled,
        // so no header is pinned.
        if (position == 0 && mListView != null && mListView.getChildAt(0) != null && mListView.getChildAt(0).getTop() > 0) {
            return 0;
        }

        int header_state = 1;

        // getItem moves the shared cursor to this position before the grp_date reads.
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null || cursor.isClosed()) {
            Log.e(TAG, "getPinnedHeaderState cursor = null");
            return 0;
        }

        long date = cursor
                .getLong(cursor.getColumnIndexOrThrow("grp_date"));
        // State 2 is returned when the next row starts another grp_date, so that row's header can
        // push the pinned one up; the last row has no next row and stays at 1.
        if (cursor.moveToNext()) {
            long groupDate = cursor.getLong(cursor
                    .getColumnIndexOrThrow("grp_date"));
            cursor.moveToPrevious();
            if (date != groupDate) {
                header_state = 2;
            }
        } else {
            // On the last row moveToNext fails and leaves the cursor past the end; stepping back
            // restores it.
            cursor.moveToPrevious();
        }

        return header_state;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        if (header == null) {
            Log.e(TAG, "configurePinnedHeader header = null");
            return;
        }

        // The title view with its original text colors and background is looked up once and kept
        // in the header's tag.
        PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
        if (cache == null) {
            cache = new PinnedHeaderCache();
            cache.titleView = (TextView) header.findViewById(R.id.label);
            cache.textColor = cache.titleView.getTextColors();
            cache.background = cache.titleView.getBackground();
            header.setTag(cache);
        }

        cache.titleView.setText(getDate(position));

        // At full opacity the cached background and text color are put back.
        if (alpha == 255) {
            header.setBackgroundDrawable(cache.background);
            cache.titleView.setTextColor(cache.textColor);
        }

        // A theme drawable, when present, is applied last and overrides the cached background.
        Drawable drawable = mThemeManager.getThemeDrawable("time_header_background_color");
        if (drawable != null) {
            header.setBackgroundDrawable(drawable);
        }

    }

    /**
     * Builds the same date-and-weekday text as bindGroupView for the row at position, moving the
     * shared cursor there through getItem. Example: a message from today gives the today label, a
     * space and the weekday name.
     */
    private String getDate(int position) {
        Cursor cursor = (Cursor) getItem(position);
        StringBuilder sb = new StringBuilder();
        String text = null;
        long time = cursor.getLong(cursor
                .getColumnIndexOrThrow("date"));
        Time sentTime = new Time();
        sentTime.set(time);
        Time now = new Time();
        now.set(System.currentTimeMillis());
        if (sentTime.year == now.year && sentTime.month == now.month && sentTime.monthDay == now.monthDay)
            text = mContext.getString(R.string.today_label);
        else {
            Date date = new Date(time);
            text = this.mDateFormat.format(date);
        }
        mCalendar.setTimeInMillis(time);
        String day = DateUtils.getDayOfWeekString(mCalendar.get(Calendar.DAY_OF_WEEK),
                DateUtils.LENGTH_LONG);
        sb.append(text + " ");
        sb.append(day);
        text = sb.toString();
        return text;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (view == null) {
            Log.e(TAG, "onScroll view = null");
            return;
        }

        // With no visible rows there is no first item to build the header from.
        if (visibleItemCount != 0) {
            ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, each visible child gets contact listeners and a contact refresh,
        // making up for rows bound during a fling. Child i is matched to cursor row first + i,
        // rows the cursor cannot reach are skipped, and the cursor is left on the last row
        // reached.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                if(getCursor() == null){
                    return;
                }
                int first = view.getFirstVisiblePosition();
                int count = view.getChildCount();
                for (int i=0; i<count; i++) {
                    if (getCursor() == null || getCursor().isClosed()
                            || !getCursor().moveToPosition(first+i)){
                        continue;
                    }
                    String address = getCursor()
                            .getString(getCursor().getColumnIndexOrThrow(
                                    "address"));
                    LinearLayout v = (LinearLayout) view.getChildAt(i);
                    MessageItemView itemView = (MessageItemView) v.getChildAt(1);
                    ContactList contactList = ContactList.getByNumbers(address, false, false, 5);
                    itemView.bindListeners(contactList, mViewId);
                    contactList.asyncUpdateContacts(false);
                }
                break;
            // Touch scrolling binds normally; only a fling sets mBusy.
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = false;
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                break;
        }
    }

    /**
     * Held in the pinned header's tag so configurePinnedHeader resolves its views and default
     * colors once.
     */
    private static class PinnedHeaderCache {
        public TextView titleView;
        public ColorStateList textColor;
        public Drawable background;
    }

    /**
     * Also turns off paging through isShowMore and hides badges on the next bind.
     */
    public void setMutiSelection(boolean muti) {
        this.mMultiSelection = muti;
    }

    /**
     * Page size for paging; zero or a negative value turns paging off.
     */
    public void setListItemLimit(int limit) {
        mListItemLimit = limit;
    }

    public void setViewId(int id) {
        mViewId = id;
    }

    /**
     * Shrinks the window back to one page.
     */
    void resetMoreSteps(){
        this.mMoreSteps = 1;
    }

    /**
     * Adds one page to the window used by getCount, bindView and getMorePositon.
     */
    void clickMore() {
        mMoreSteps++;
    }

    /**
     * Position of the more row, for example 40 for limit 20 after one clickMore.
     */
    public int getMorePositon(){
        return mListItemLimit * mMoreSteps;
    }

    public boolean isShowMore(){
        // Paging applies only with a positive limit, outside multi-selection and when mViewId is
        // not VIEW_CONVERSATION. It also needs at least two rows beyond the visible page. With
        // limit 20 and one step, 21 rows show in full, while 22 rows show 20 plus "more".
        return getCursor() != null && mListItemLimit > 0 && mListItemLimit * mMoreSteps + 1 < getCursor().getCount() && !mMultiSelection && mViewId != MessageViewManager.VIEW_CONVERSATION;
    }

    /**
     * On click, looks up contacts for the address and starts the contact info action with a list
     * holding each contact's name, or its number when the name is empty, in lookup order.
     */
    private class ViewContactListener implements View.OnClickListener {
        private String mAddress;
        private ContactList mList;

        public ViewContactListener(String address) {
            mAddress = address;
        }

        @Override
        public void onClick(View v) {
            mList = ContactList.getByNumbers(mAddress, true, true, MmsConfig.getMaxPickContactPhone());
            Intent intent = new Intent(QuickMmsListActivity.ACTION_SHOW_CONTACT_INFO);
            ArrayList<String> numbers = new ArrayList<String>(mList.size());
            for (int i = 0; i < mList.size(); i++) {
                if (!TextUtils.isEmpty(mList.get(i).getName())) {
                    numbers.add(i, mList.get(i).getName());
                } else {
                    numbers.add(i, mList.get(i).getNumber());
                }
            }
            intent.putExtra(QuickMmsListActivity.CONTACT_DATA, numbers);
            mContext.startActivity(intent);
        }
    }
}
