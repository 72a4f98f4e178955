package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.MessageViewManager;

/**
 * The list of one message view (the "viewIndex" argument): the message_summary rows that
 * MessageViewManager selects for it, newest first, paged like the spam list. A row opens the
 * message.
 */
public class MessageFragmentUnread extends ListFragment {
    private static final String TAG = "MessageFragmentUnread";
    private static final int THREAD_LIST_QUERY_TOKEN = 1702;

    private ThreadListQueryHandler mQueryHandler;
    private ListView mListView;
    private Cursor mCursor;
    private TextView mEmptyView;
    private int mViewId;
    private int mListItemLimit;
    private DataSetObserver mDataSetObserver;
    private MyListAdapter mAdapter;

    public void setViewIndex(int viewIndex) {
        if (mEmptyView != null)
            mEmptyView.setVisibility(View.GONE);
        mViewId = viewIndex;
        startQuery();
        mListView.setSelection(0);
    }

    public void setDataSetObserver(DataSetObserver dataSetObserver) {
        mDataSetObserver = dataSetObserver;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_view_list_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = getListView();
        final View pinnedHeader = LayoutInflater.from(getActivity()).inflate(
                R.layout.view_message_entry_separator, mListView, false);
        ((PinnedHeaderListView) mListView).setPinnedHeaderView(pinnedHeader);
        mQueryHandler = new ThreadListQueryHandler(getActivity().getContentResolver());
        mViewId = getArguments().getInt("viewIndex");
        mAdapter = new MyListAdapter(getActivity(), null, mListView);
        mAdapter.setViewId(mViewId);
        setListAdapter(mAdapter);
        if (mDataSetObserver != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mListView.setRecyclerListener(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        mEmptyView = (TextView) getView().findViewById(R.id.empty);
        mEmptyView.setText(R.string.no_message_info);
    }

    @Override
    public void onStart() {
        super.onStart();
        int limit = MessageUtils.getListItemLimit(Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getString("pref_key_list_item_display_count", "5")));
        if (mListItemLimit != limit) {
            mListItemLimit = limit;
            mAdapter.resetMoreSteps();
            mAdapter.setListItemLimit(mListItemLimit);
        }
        startQuery();
    }

    @Override
    public void onDestroy() {
        if (mDataSetObserver != null && mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        if (mCursor != null) {
            mCursor.close();
        }
        Contact.clearAllListeners();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mAdapter.isShowMore() && position == mAdapter.getMorePositon()) {
            mAdapter.clickMore();
            mAdapter.notifyDataSetChanged();
            return;
        }
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            openMessage(getActivity(), cursor);
        }
    }

    /** Opens the message as SystemEventService does: ACTION_VIEW of its uri. */
    private void openMessage(Context context, Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        String mids = cursor.getString(cursor.getColumnIndexOrThrow("mid"));
        String mid = mids.contains(",") ? MessageUtils.getFirstVaildFromArray(mids.split(",")) : mids;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                TelephonyConstant.MessageSummary.getMessageUri(type, Long.parseLong(mid)));
        intent.putExtra("address", cursor.getString(cursor.getColumnIndexOrThrow("address")));
        startActivity(intent);
    }

    private void startQuery() {
        try {
            // The adapter pages the rows itself, so every row of the view is queried.
            Uri uri = TelephonyConstant.MessageSummary.CONTENT_URI;
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
            mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, uri, null,
                    MessageViewManager.getSelWhereByViewId(mViewId), null, "date DESC");
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(getActivity(), e);
        }
    }

    private class MyListAdapter extends MessageAdapter {
        public MyListAdapter(Context context, Cursor cursor, ListView list) {
            super(context, cursor, list);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            Activity activity = getActivity();
            if (activity != null) {
                MessageUtils.updateUnreadCount(activity);
            }
        }
    }

    private class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (token != THREAD_LIST_QUERY_TOKEN) {
                Log.e(TAG, "onQueryComplete called with unknown token " + token);
                return;
            }
            mEmptyView.setText(mViewId == 12 ? R.string.no_new_message : R.string.no_message_info);
            mCursor = cursor;
            mAdapter.setViewId(mViewId);
            mAdapter.changeCursor(mCursor);
            if (mListView.getEmptyView() == null) {
                mListView.setEmptyView(mEmptyView);
            }
        }
    }
}
