/*
 * Shows the messages kept in the security box provider, newest first, grouped under date headers
 * with a pinned header, and lets the user open, delete or move them back to the inbox. onStart
 * starts an asynchronous query, and onQueryComplete hands the cursor to MyListAdapter and records
 * the row count in mConversationsCount. A long press starts a modal multi-choice mode run by
 * ModeCallback; its delete and move actions first ask for confirmation, and the chosen ids are
 * carried by DeleteMessageListener or MoveListener. A move runs on a worker thread and then posts
 * mUpdateResult through mHandler to requery mCursor on the main thread. The select and done menu
 * items share the checked counts with the adapter, and done returns the chosen ids as the activity
 * result.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.SecurityBoxProvider;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.quickmms.QuickMmsBadge;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.SecurityBoxManager;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.xmessage.ImActivity;

import java.sql.Date;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several members share activity state: mCursor is the cursor last delivered by the query handler,
 * and the selection counters are read by the menu handlers, the adapter and the action-mode
 * callback.
 */
public class SecurityBox extends Activity {
    /**
     * Intent extra key under which the done action returns the selected _id strings to the caller.
     */
    public static final String THREAD_IDS = "threadIds";
    private ThreadListQueryHandler mQueryHandler;
    private static final String TAG = "SecurityBox";
    /**
     * Token shared by startQuery and onQueryComplete, so a new query can cancel one still pending
     * and its result is routed to the matching case.
     */
    private static final int THREAD_LIST_QUERY_TOKEN = 1;
    /**
     * DELETE is the message code that mHandler matches; receiving it dismisses any progress dialog
     * still showing.
     */
    private static final int DELETE = 1;
    private static final int MOVE = 2;
    private static final int MARK = 3;
    private ListView mListView;
    private ThemeManager mThemeManager = ThemeManager.getInstance();
    private TextView mEmptyView;
    private Cursor mCursor;
    private MenuItem mButtonSelect;
    private TextView mSelectCount;
    /**
     * Starts at 1 and is replaced by the cursor's row count when each query completes. It is
     * compared with mConversationsSelectedCount: with 5 rows and 5 checked, the select item
     * unchecks everything and getSelectedThreadIds returns null.
     */
    private int mConversationsCount = 1;
    /**
     * Refreshed from the list view's checked-item count every time the adapter's
     * notifyDataSetChanged runs.
     */
    private int mConversationsSelectedCount;
    private MyListAdapter mAdapter;
    private ModeCallback mModeCallback;
    /**
     * Dismissed and cleared both by mUpdateResult and by the DELETE case of mHandler.
     */
    private ProgressDialog mDialog = null;
    /**
     * Flipped by the select-all icon in action mode and reset by onItemCheckedStateChanged
     * whenever the icon is redrawn.
     */
    private boolean allSelected = false;
    /**
     * Counts checked rows whose type column is 0. It goes up or down with each check change and is
     * reset to 0 when an action mode starts.
     */
    private int smsChoosedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView so that the chosen style
        // applies to the inflated views.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);

        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));

        setContentView(R.layout.contact_mutipicker_activity);
        setupActionBar();
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setSelector(mThemeManager.getThemeDrawable("selector"));
        // In modal multiple-choice mode a long press starts an action mode driven by
        // mModeCallback, which is attached two lines below.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mModeCallback = new ModeCallback();
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        mListView.setMultiChoiceModeListener(mModeCallback);
        // The adapter starts without a cursor; onQueryComplete supplies one. It is also installed
        // as the scroll listener so it can follow scrolling for the pinned header.
        mAdapter = new MyListAdapter(this, null, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        mEmptyView = (TextView) findViewById(R.id.empty);
        // initHeader casts the list to PinnedHeaderListView, so the layout's android.R.id.list
        // view must be of that class or the cast throws.
        initHeader();
    }

    private void initHeader() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PinnedHeaderListView pinnedHeaderList = (PinnedHeaderListView) mListView;
        View pinnedHeader = inflater.inflate(R.layout.view_message_entry_separator,
                pinnedHeaderList, false);
        pinnedHeader.setBackgroundResource(R.drawable.list_header_bg);
        ((TextView) pinnedHeader).setTextColor(this.getResources().getColor(R.color.fragment_list_header_text_color));
        pinnedHeaderList.setPinnedHeaderView(pinnedHeader);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Querying in onStart rather than onCreate reloads the list each time the activity comes
        // back to the foreground, for example after an opened message closes.
        startQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor the adapter was last given; the isClosed check avoids a second close.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
    }

    private void startQuery() {
        try {
            Uri uri = SecurityBoxProvider.CONTENT_URI;
            String sortOrder = "date desc";
            // Cancelling by the same token stops an earlier query that has not started yet, so an
            // older result cannot overwrite a newer one.
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
            mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null,
                    uri,
                    null, null, null, sortOrder);
        } catch (SQLiteException e) {
            // SQLite errors thrown while starting the query are handed to SqliteWrapper instead of
            // propagating out of onStart.
            SqliteWrapper.checkSQLiteException(this, e);
        }
    }

    private void setupActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.msgSecurityBoxTitle);
        // With only DISPLAY_SHOW_CUSTOM set, the standard title is hidden, so the title is also
        // written into the custom view's title TextView below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_selected_item_count);
        actionBar.setBackgroundDrawable(
                mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(
                mThemeManager.getThemeDrawable(
                        "application_bottom_panel"));
        ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(R.string.msgSecurityBoxTitle);
        // The activity's count label in the action bar; ModeCallback keeps its own separate
        // mSelectCount for the action-mode bar.
        mSelectCount = (TextView) actionBar.getCustomView().findViewById(R.id.select_count);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select:
                // Works as a toggle. When every row is already checked it clears all checks,
                // otherwise it checks all; for example 2 of 5 checked leads to checkAll.
                if (mConversationsSelectedCount == mConversationsCount) {
                    mAdapter.uncheckAll();
                } else {
                    mAdapter.checkAll();
                }
                // The adapter's notifyDataSetChanged override also refreshes
                // mConversationsSelectedCount, the select icon and the count label.
                mAdapter.notifyDataSetChanged();
                break;

            case R.id.done:
                // With nothing checked the caller gets RESULT_CANCELED and no intent.
                if (mConversationsSelectedCount == 0) {
                    setResult(RESULT_CANCELED, null);
                } else {
                    // getSelectedThreadIds returns null when every row is checked, so in that case
                    // the extra is null rather than a full list.
                    Intent intent = new Intent().putStringArrayListExtra(THREAD_IDS,
                            getSelectedThreadIds());
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private ArrayList<String> getSelectedThreadIds() {
        ArrayList<String> result;
        // A full selection is reported as null, not as a list of every id.
        if (mConversationsSelectedCount == mConversationsCount) {
            result = null;
        } else {
            result = new ArrayList<String>();
            // Each checked list position is read at the same cursor position, so list positions
            // are expected to match cursor rows one to one.
            for (int i = 0; i < mConversationsCount; i++) {
                if (mListView.isItemChecked(i)) {
                    mCursor.moveToPosition(i);
                    String id = mCursor.getString(mCursor.getColumnIndexOrThrow("_id"));
                    result.add(id);
                }
            }
        }
        return result;
    }

    /**
     * Sends one provider delete per id with the selection "_id=<id>". An empty array makes no
     * calls.
     */
    public void mutiDelete(long[] mDeleteItems) {
        for (long id : mDeleteItems) {
            getContentResolver().delete(SecurityBoxProvider.CONTENT_URI, "_id=" + id, null);
        }

    }

    /**
     * Builds a single "_id in (...)" selection from the checked ids, reads each row's is_im flag
     * to split the ids into SMS and IM lists, then moves both lists on a worker thread.
     */
    private void multiMove(long[] checkedItemIds) {
        String[] projection = new String[]{
                "_id",
                "type",
                "is_im",
        };
        long id;
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("_id in (");
        for (int j = 0, len = checkedItemIds.length; j < len; j++) {
            id = checkedItemIds[j];
            selectionBuilder.append(id);
            selectionBuilder.append(",");
        }
        // Removes the comma left after the last id, so ids {4, 9} produce "_id in (4,9)".
        selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
        selectionBuilder.append(")");
        Cursor temp = getContentResolver().query(SecurityBoxProvider.CONTENT_URI, projection,
                selectionBuilder.toString(), null, null);
        ArrayList<String> smstemp = new ArrayList<String>();
        ArrayList<String> imtemp = new ArrayList<String>();
        if (temp != null) {
            while (temp.moveToNext()) {
                String mid = temp.getString(0);
                // column 2 is "is_im": 0 for sms, 1 for im
                int type = temp.getInt(2);
                // Rows with an is_im value other than 0 or 1 fall into neither list and are not
                // moved.
                if (type == 0) {
                    smstemp.add(mid);
                } else if (type == 1) {
                    imtemp.add(mid);
                }
            }
            temp.close();
        }
        // The ids are converted to primitive arrays declared final so the anonymous Runnable below
        // can capture them.
        final long[] smsIds = new long[smstemp.size()];
        final long[] imIds = new long[imtemp.size()];
        for (int j = 0; j < smstemp.size(); j++) {
            smsIds[j] = Long.valueOf(smstemp.get(j));
        }

        for (int j = 0; j < imtemp.size(); j++) {
            imIds[j] = Long.valueOf(imtemp.get(j));
        }
        // No thread is started when the query matched no SMS or IM rows.
        if (smsIds.length > 0 || imIds.length > 0) {
            // The moves make provider calls for each message, so they run off the main thread. The
            // list refresh is posted to mHandler, which was created on the main thread when the
            // activity was built.
            Thread multiMoveMessageToInbox = new Thread(new Runnable() {
                public void run() {
                    // Moves the messages into the inbox view; the list is refreshed only when
                    // every message moved.
                    boolean success = moveSecMessages(SecurityBox.this, smsIds, imIds, 5, MessageViewManager.VIEW_INBOX);
                    Log.d("ut", "success?   " + success);
                    if (success) {
                        MessageUtils.showToast(
                                SecurityBox.this, R.string.success_move_msg_to_Inbox);
                        if (mHandler != null) {
                            mHandler.post(mUpdateResult);
                        }
                    }
                }
            });
            multiMoveMessageToInbox.start();
        }
    }

    /**
     * Moves each SMS through MessageUtils.moveSingleSms and each IM through
     * SecurityBoxManager.moveSingleIm, counting a non-null returned URI as a success. It returns
     * true only if the count equals the total: with 2 SMS and 1 IM where one SMS move returns
     * null, mark is 2 against 3, so the result is false. Two empty arrays give 0 == 0, so the
     * result is true.
     */
    public static boolean moveSecMessages(Context ctx, long[] smsIds, long[] imIds, long id, int targetViewId) {
        int mark = 0;
        if (smsIds != null && smsIds.length > 0) {
            for (long mid : smsIds) {
                // The source URI for each message is built from view id 5 and the message id.
                Uri uri = TelephonyConstant.MessageSummary.getMessageUri(5, mid);
                uri = MessageUtils.moveSingleSms(ctx, uri, targetViewId);
                if (uri != null) {
                    mark++;
                }
            }
        }
        if (imIds != null && imIds.length > 0) {
            for (long mid : imIds) {
                Uri uri = TelephonyConstant.MessageSummary.getMessageUri(5, mid);
                // An IM is moved into the IM content URI with flag value 1.
                uri = SecurityBoxManager.moveSingleIm(ctx, uri, TelephonyConstant.IM.CONTENT_URI, 1);
                if (uri != null) {
                    mark++;
                }
            }
        }
        return mark == (smsIds.length + imIds.length);
    }

    /**
     * This activity is not a ListActivity, so this is called by the item-click listener set in
     * onQueryComplete and not by the framework.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) l.getItemAtPosition(position);
        Log.d("te", "cursor=null?  " + (cursor == null));
        onOpenMessage(this, position, cursor);
    }

    /**
     * Reads is_im, _id and address from the clicked row. A value of 0 opens SmsActivity and 1
     * opens ImActivity, both with the security-box row URI and is_security set to true; any other
     * value opens nothing.
     */
    private void onOpenMessage(Context ctx, int position, Cursor cursor) {
        cursor.moveToPosition(position);
        int msg_t = cursor.getInt(cursor.getColumnIndexOrThrow("is_im"));
        int msg_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        String to = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        // The data URI points at the provider's own row, so the viewer reads the message from the
        // security box and not from the telephony tables.
        Uri uri = ContentUris.withAppendedId(SecurityBoxProvider.CONTENT_URI, msg_id);
        Intent viewIntent = null;
        Log.d("te", "msg_t  " + msg_t);
        if (msg_t == 0) {
            viewIntent = new Intent(ctx, SmsActivity.class);
            viewIntent.setData(uri);
            viewIntent.putExtra("address", to);
            viewIntent.putExtra("is_security", true);
        } else if (msg_t == 1) {
            viewIntent = new Intent(ctx, ImActivity.class);
            viewIntent.setData(uri);
            viewIntent.putExtra("address", to);
            viewIntent.putExtra("is_security", true);
        }
        if (viewIntent != null) {
            startActivity(viewIntent);
        }
    }

    /**
     * Runs the provider query on AsyncQueryHandler's worker thread and delivers the cursor to
     * onQueryComplete on the thread that created the handler, here the main thread.
     */
    private class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case THREAD_LIST_QUERY_TOKEN:
                    if (mAdapter != null) {
                        // The new cursor becomes the shared mCursor that the selection, move and
                        // action-mode code read, and the row count becomes the select-all
                        // reference.
                        mCursor = cursor;
                        mAdapter.changeCursor(mCursor);
                        mConversationsCount = mCursor.getCount();
                    }

                    // The empty view is set up only on the first completed query; later queries
                    // find it already attached.
                    if (mListView.getEmptyView() == null) {
                        mEmptyView.setText(R.string.no_message_info);
                        mListView.setEmptyView(mEmptyView);
                    }
                    // A new click listener is installed after every query. It sets each row's
                    // check state to its current value, which leaves it unchanged, then opens the
                    // message and refreshes the adapter.
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            mListView.setItemChecked(position, mListView.isItemChecked(position));
                            onListItemClick(mListView, view, position, id);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
            }
        }
    }

    private class MyListAdapter extends MessageAdapter {
        Context mContext;
        java.text.DateFormat mTimeFormat;

        public MyListAdapter(Context context, Cursor c, ListView listView) {
            super(context, c, listView);
            mTimeFormat = DateFormat.getTimeFormat(SecurityBox.this);
            mContext = context;
        }

        // 0: header gone, 1: header visible, 2: header pushed up
        @Override
        public int getPinnedHeaderState(int position) {
            // Returns 0 when there is no usable cursor. It also returns 0 at position 0 while the
            // first child's top is below the list top, so no header is drawn over a row that has
            // not yet reached the top. Otherwise it returns 2 when the next row falls in a
            // different date group, which lets the next section push the header up, and 1 when it
            // does not.
            int result = 0;
            if (getCursor() == null || getCursor().getCount() == 0 || getCursor().isClosed()) {
                return result;
            }
            if (position != 0 || mListView == null || mListView.getChildAt(0) == null || mListView.getChildAt(0).getTop() <= 0) {
                // The item is the adapter's shared cursor moved to this position, so every step
                // away below must be undone before returning.
                Cursor cursor = (Cursor) getItem(position);
                if (cursor == null || cursor.isClosed()) {
                    return result;
                }
                long curGDate = TelephonyConstant.MessageSummary.getGroupDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                // Peeks at the next row's group date. Moving back afterwards matters because later
                // binds read the cursor at its current position.
                boolean moveNext = cursor.moveToNext();
                if (moveNext) {
                    long nextGDate = TelephonyConstant.MessageSummary.getGroupDate(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
                    cursor.moveToPrevious();//get back to current position
                    if (curGDate != nextGDate) {
                        result = 2;
                    } else {
                        result = 1;
                    }
                } else {
                    // On the last row moveToNext fails and leaves the cursor past the end, so
                    // moveToPrevious brings it back to the last row, which is shown with a plain
                    // visible header.
                    cursor.moveToPrevious();//get back to current position
                    result = 1;
                }

            }
            return result;
        }

        @Override
        protected void bindGView(Cursor cursor, View groupView, Context context) {

            // Shows the date group header only above the first row of each group: for group dates
            // A, A, B the rows get visible, gone, visible. The cursor is moved back afterwards so
            // the row itself still binds at its own position.
            long curGDate = TelephonyConstant.MessageSummary
                    .getGroupDate(cursor.getLong(cursor
                            .getColumnIndexOrThrow("date")));
            if (cursor.moveToPrevious()) {
                long preGDate = TelephonyConstant.MessageSummary
                        .getGroupDate(cursor.getLong(cursor
                                .getColumnIndexOrThrow("date")));
                cursor.moveToNext();// get back to current position.
                if (curGDate == preGDate) {
                    groupView.setVisibility(View.GONE);
                } else {
                    groupView.setVisibility(View.VISIBLE);
                    bindGroupView(groupView, cursor, context);
                }
            } else {
                // On the first row a failed moveToPrevious leaves the cursor before the first row
                // (-1), so it is moved forward again before binding the header.
                if (cursor.getPosition() == -1) {
                    cursor.moveToNext();
                }
                groupView.setVisibility(View.VISIBLE);
                bindGroupView(groupView, cursor, context);
            }
        }

        @Override
        protected void bindChildView(View view, Cursor cursor) {
            // Closed or missing cursors and views are ignored. Rows whose item view lacks any of
            // the required widgets are also left unbound.
            if (view == null || cursor == null || cursor.isClosed()) {
                return;
            }
            final MessageItemView mMessageItem = (MessageItemView) view;
            TextView mAddressView = mMessageItem.getText1();
            TextView mSubjectView = mMessageItem.getText2();
            TextView mDateView = mMessageItem.getText3();
            ImageView mPaperClipView = mMessageItem.getIcon2();
            ImageView mSendFailedView = mMessageItem.getIcon3();
            final QuickMmsBadge badge = mMessageItem.getQuickMmsBadge();
            ImageView itemBackgroundWrapper = (ImageView) badge.findViewById(R.id.receiver_picture_shadow);
            itemBackgroundWrapper.setVisibility(View.GONE);
            if (mSubjectView == null || mAddressView == null || mDateView == null
                    || mPaperClipView == null || badge == null) {
                return;
            }
            int mMessageType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            long mDate = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            int mReadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
            String mAddress = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            String mids = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            String temp_mid;
            // The _id column may hold several ids joined by commas, as in "12,15";
            // MessageUtils.getFirstVaildFromArray picks one of the split values. Long.parseLong
            // throws if the result is not numeric.
            if (mids.contains(",")) {
                String[] ids = mids.split(",");
                temp_mid = MessageUtils.getFirstVaildFromArray(ids);
            } else {
                temp_mid = mids;
            }
            long mThreadId = Long.parseLong(temp_mid);
            Uri itemsUri = null;

            // The telephony URI depends on the type column: 0 means SMS, 2 SIM SMS, 3 IM, and any
            // other value MMS.
            switch (mMessageType) {
                case 0:
                    itemsUri = ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, mThreadId);
                    break;
                case 2:
                    itemsUri = ContentUris.withAppendedId(TelephonyConstant.SimSms.CONTENT_URI, mThreadId);
                    break;
                case 3:
                    itemsUri = ContentUris.withAppendedId(TelephonyConstant.IM.CONTENT_URI, mThreadId);
                    break;
                default:
                    itemsUri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, mThreadId);
                    break;

            }
            mSendFailedView.setVisibility(View.GONE);
            // The name line depends on how many contacts the address resolves to. None gives the
            // anonymous label, one or two give the joined names, and three or more give the first
            // two names followed by "...", as in "Ann,Bob...".
            ContactList list = ContactList.getByNumbers(mAddress, false, false, 3);

            if (list.size() == 0) {
                mAddressView.setText(R.string.anonymous_recipient);
            } else if (list.size() <= 2) {
                mAddressView.setText(list.formatNames(","));
            } else {
                String fragment = list.get(0).getName() + ","
                        + list.get(1).getName() + "...";
                mAddressView.setText(fragment);
            }

            String mSmsSubject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
            String smsBody = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            String mime_type = null;
            // For type 0 the subject may be a JSON object carrying a mimetype; a subject that is
            // not JSON only logs and leaves mime_type null. Other types read the mimetype column
            // directly.
            if (mMessageType == 0) {
                if (!TextUtils.isEmpty(mSmsSubject))
                    try {
                        JSONObject jobj = new JSONObject(mSmsSubject);
                        mime_type = jobj.optString("mimetype");
                    } catch (JSONException e) {
                        Log.d(TAG, "Not ip sms");
                    }
            } else {
                mime_type = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));

            }
            // When a MIME type exists, an attachment label replaces the body. The types are tested
            // in order: image, audio, video, vCard, then a generic attachment label.
            if (!TextUtils.isEmpty(mime_type)) {
                if (ContentType.isImageType(mime_type)) {
                    smsBody = getResources().getString(R.string.Im_Attachment_Image);
                } else if (ContentType.isAudioType(mime_type)) {
                    smsBody = getResources().getString(R.string.Im_Attachment_Audio);
                } else if (ContentType.isVideoType(mime_type)) {
                    smsBody = getResources().getString(R.string.Im_Attachment_Video);
                } else if (ContentType.isVCardType(mime_type)) {
                    smsBody = getResources().getString(R.string.Im_Attachment_Vcard);
                } else {
                    smsBody = getResources().getString(R.string.Im_Attachment);

                }
                mSubjectView.setText(smsBody);
            } else if (!TextUtils.isEmpty(smsBody)) {
                // Parse out the emoticons from smsBody to display the message
                // with emoticons.
                SmileyParser smileyParser = SmileyParser.getInstance();
                // Plain bodies are shown with emoticons converted to small smiley spans.
                mSubjectView.setText(smileyParser.addSmallSmileySpans(smsBody));
            }
            // java.sql.Date is a java.util.Date, so the time-of-day formatter accepts it; only the
            // time, not the day, reaches the date view.
            String time = mTimeFormat.format(new Date(mDate));
            mDateView.setText(time);
            // A read value of 0 marks the row unread: the address gets the unread color and stays
            // non-bold, while the date and subject are drawn fake-bold. Read rows clear the
            // fake-bold flag on all three, and the bit operations keep the other paint flags.
            if (mReadStatus == 0) {
                mAddressView.setTextColor(
                        getResources().getColor(R.color.message_unread));
                mAddressView.setPaintFlags(
                        mAddressView.getPaintFlags()
                                & (~Paint.FAKE_BOLD_TEXT_FLAG));
                mDateView.setPaintFlags(mDateView.getPaintFlags()
                        | Paint.FAKE_BOLD_TEXT_FLAG);
                mSubjectView.setPaintFlags(mSubjectView.getPaintFlags()
                        | Paint.FAKE_BOLD_TEXT_FLAG);
            } else {
                mAddressView.setTextColor(mThemeManager
                        .getThemeColor("list_item_line_one_color"));
                mAddressView.setPaintFlags(mAddressView.getPaintFlags()
                        & (~Paint.FAKE_BOLD_TEXT_FLAG));
                mDateView.setPaintFlags(mDateView.getPaintFlags()
                        & (~Paint.FAKE_BOLD_TEXT_FLAG));
                mSubjectView.setPaintFlags(mSubjectView.getPaintFlags()
                        & (~Paint.FAKE_BOLD_TEXT_FLAG));
            }

            mPaperClipView.setVisibility(View.GONE);
            // Every row shows the security-box badge, disabled so it does not respond to taps.
            badge.setVisibility(View.VISIBLE);

            badge.setImageDrawable(mContext.getResources()
                    .getDrawable(
                            R.drawable.art_list_message_securitybox));

            badge.setEnabled(false);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mConversationsSelectedCount = mListView.getCheckedItemCount();
            if (mButtonSelect != null && mSelectCount != null) {
                int checkCount = mListView.getCheckedItemCount();
                if (checkCount == mListView.getCount()) {
                    Drawable inverse_choose = mThemeManager
                            .getThemeDrawable("un_pick_all");
                    if (inverse_choose != null)
                        mButtonSelect.setIcon(inverse_choose);
                } else {
                    Drawable all_choose = mThemeManager
                            .getThemeDrawable("pick_all");
                    if (all_choose != null)
                        mButtonSelect.setIcon(all_choose);
                }
                if (checkCount > 0) {
                    mSelectCount.setText(
                            new StringBuilder(String.valueOf(checkCount))
                                    .toString());
                    mSelectCount.setVisibility(View.VISIBLE);
                } else {
                    mSelectCount.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on the main thread after a successful move. It dismisses any progress dialog and
     * requeries mCursor; if the requery fails it returns before the notification and unread count
     * are refreshed.
     */
    private Runnable mUpdateResult = new Runnable() {
        public void run() {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (null != mCursor) {
                boolean result = mCursor.requery();
                if (!result) {
                    return;
                }
            }
            MessageUtils.updateNotification(SecurityBox.this);
            MessageUtils.updateUnreadCount(SecurityBox.this);
        }
    };

    /**
     * Keeps the ids that were checked when the dialog was built. The action mode is finished right
     * after the dialog is shown, which clears the checks, so the ids cannot be read later.
     */
    private class DeleteMessageListener implements
            DialogInterface.OnClickListener {
        private long[] mDeleteItems;

        public DeleteMessageListener(long[] deleteItems) {
            mDeleteItems = deleteItems;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            mutiDelete(mDeleteItems);
        }
    }

    /**
     * Like DeleteMessageListener, it captures the ids when the dialog opens and starts the move
     * only when the positive button is pressed.
     */
    private class MoveListener implements DialogInterface.OnClickListener {
        private long[] mMoveItems;

        public MoveListener(long[] moveItems) {
            mMoveItems = moveItems;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            multiMove(mMoveItems);
        }
    }

    /**
     * Created during activity construction on the main thread, so the worker thread's posts run
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DELETE:
                    if (mDialog != null) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mDialog = null;
                    }
                    break;
            }

        }
    };

    /**
     * Runs the modal selection mode: it sets up the custom bar with a count label and a select-all
     * icon, tracks checked SMS rows, and turns the delete and move menu items into confirmation
     * dialogs.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private View mMultiSelectActionBarView;
        private TextView mSelectCount;
        private ImageView mMultiSelect;
        private Menu optionMenu;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A new action mode starts with no checked SMS rows counted.
            smsChoosedCount = 0;
            optionMenu = menu;
            getMenuInflater().inflate(R.menu.spam_multi_select_menu, menu);
            for (int i = 0; i < mCursor.getCount(); i++) {
                mCursor.moveToPosition(i);
            }
            // The custom bar view is inflated once and reused by later action modes, which keep
            // the same select-all icon and count label.
            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = (ViewGroup) LayoutInflater.from(SecurityBox.this)
                        .inflate(R.layout.action_mode_custom_view, null);
                mMultiSelect = (ImageView) mMultiSelectActionBarView
                        .findViewById(R.id.multi_select);
                mMultiSelect.setImageResource(R.drawable.art_check_all_nor);

                mSelectCount = (TextView) mMultiSelectActionBarView
                        .findViewById(R.id.select_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            ((TextView) mMultiSelectActionBarView.findViewById(R.id.title))
                    .setText(R.string.select_messages);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // A fallback for the case where no custom view exists yet; either way the select-all
            // click listener is attached on each prepare.
            if (mMultiSelectActionBarView == null) {
                ViewGroup v = (ViewGroup) LayoutInflater.from(SecurityBox.this)
                        .inflate(R.layout.action_mode_custom_view, null);
                mode.setCustomView(v);
                mMultiSelect = (ImageView) v
                        .findViewById(R.id.multi_select);
                mSelectCount = (TextView) v
                        .findViewById(R.id.select_count);
            }
            mMultiSelect.setOnClickListener(mSelectListener);
            return true;
        }

        /**
         * Flips allSelected, then checks or unchecks every row to match; it does nothing before a
         * cursor has arrived.
         */
        private View.OnClickListener mSelectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCursor != null) {
                    if (!allSelected) {
                        allSelected = true;
                    } else {
                        allSelected = false;
                    }
                    if (allSelected) {
                        mAdapter.checkAll();
                    } else {
                        mAdapter.uncheckAll();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.multi_delete:
                    // getCheckedItemIds returns the adapter item ids of the checked rows; the list
                    // reports them only when the adapter has stable ids.
                    long[] mDeleteItems = mListView.getCheckedItemIds();
                    DeleteMessageListener mDeleteListener = new DeleteMessageListener(mDeleteItems);
                    new AlertDialog.Builder(SecurityBox.this)
                            .setTitle(R.string.confirm_dialog_title)
                            .setMessage(R.string.confirm_delete_selected_messages)
                            .setIcon(R.drawable.art_dialog_notice)
                            .setPositiveButton(android.R.string.yes, mDeleteListener)
                            .setNegativeButton(android.R.string.no, null).show();
                    break;
                case R.id.multi_move:
                    long[] mMoveItems = mListView.getCheckedItemIds();
                    MoveListener mMoveListener = new MoveListener(mMoveItems);
                    new AlertDialog.Builder(SecurityBox.this)
                            .setTitle(R.string.dialog_title_move)
                            .setMessage(
                                    getResources().getString(
                                            R.string.confirm_move_selected_messages_to_Inbox))
                            .setIcon(R.drawable.art_dialog_notice)
                            .setPositiveButton(android.R.string.yes, mMoveListener)
                            .setNegativeButton(android.R.string.no, null).show();
                    break;
            }
            // The mode ends as soon as the dialog is shown. The listener already holds its id
            // array, so the cleared checks do not affect the later delete or move.
            mode.finish();
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // The label shows the list's total checked count, whatever the row type.
            int checkSize = mListView.getCheckedItemCount();
            mSelectCount.setText(new StringBuilder(String.valueOf(checkSize)).toString());
            mSelectCount.setVisibility(View.VISIBLE);
            // The type column of the changed row decides whether smsChoosedCount goes up or down.
            if (mCursor.moveToPosition(position)) {
                mCursor.getString(mCursor.getColumnIndex("_id"));

                if (checked) {
                    if (mCursor.getInt(mCursor.getColumnIndex("type")) == 0) {
                        smsChoosedCount++;
                    }
                } else {
                    if (mCursor.getInt(mCursor.getColumnIndex("type")) == 0) {
                        smsChoosedCount--;
                    }
                }
            }
            // Delete and move stay visible for every selection.
            optionMenu.findItem(R.id.multi_move).setVisible(true);
            optionMenu.findItem(R.id.multi_delete).setVisible(true);
            // Unchecking the last row ends the action mode.
            if (checkSize == 0) {
                mode.finish();
            } else {
                // The select-all icon is redrawn only while at least one checked row has type 0.
                // For example, with 3 rows all of type 0 and all checked, checkSize equals the
                // count, so allSelected becomes true and the reverse-choose icon is shown.
                if ((smsChoosedCount != 0) || (checkSize == 0)) {
                    if (checkSize == mListView.getCount()) {
                        allSelected = true;
                        mMultiSelect.setImageDrawable(
                                mThemeManager.getThemeDrawable("art_icon_all_reverse_choose_nor"));
                    } else {
                        allSelected = false;
                        mMultiSelect.setImageDrawable(
                                mThemeManager.getThemeDrawable("art_check_all_nor"));
                    }
                }
            }
        }
    }
}
