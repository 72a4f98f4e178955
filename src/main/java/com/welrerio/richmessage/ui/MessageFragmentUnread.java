package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.contacts.model.StringUtil;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.SecurityBoxManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of one message view (the "viewIndex" argument): the message_summary rows that
 * MessageViewManager selects for it, newest first, paged like the spam list. A row opens the
 * message; a long press selects messages to delete, move between the phone and the SIM card, or
 * move into the security box.
 */
public class MessageFragmentUnread extends ListFragment {
    private static final String TAG = "MessageFragmentUnread";
    private static final int THREAD_LIST_QUERY_TOKEN = 1702;
    // the store of each summary type: 0 sms, 1 mms, 2 sim sms, 3 im
    private static final Uri[] STORES = { TelephonyConstant.Sms.CONTENT_URI,
            TelephonyConstant.Mms.CONTENT_URI, TelephonyConstant.SimSms.CONTENT_URI,
            TelephonyConstant.IM.CONTENT_URI };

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
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new ModeCallback());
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
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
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

    /** The message ids of the checked rows, by summary type. */
    private List<List<Long>> checkedMessages() {
        List<List<Long>> byType = new ArrayList<List<Long>>();
        for (int i = 0; i < STORES.length; i++) {
            byType.add(new ArrayList<Long>());
        }
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            Cursor c = (Cursor) mAdapter.getItem(checked.keyAt(i));
            if (checked.valueAt(i) && c != null) {
                for (String mid : c.getString(c.getColumnIndexOrThrow("mid")).split(",")) {
                    try {
                        byType.get(c.getInt(c.getColumnIndexOrThrow("type"))).add(Long.valueOf(mid));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "skipping invalid message id " + mid);
                    }
                }
            }
        }
        return byType;
    }

    /**
     * Moves the checked text messages to the SIM card, or in the SIM view from the SIM card to
     * the phone.
     */
    private void moveMessages(List<List<Long>> byType) {
        boolean toPhone = mViewId == MessageViewManager.VIEW_SIM;
        long[] ids = StringUtil.toLongArray(byType.get(toPhone ? 2 : 0));
        if (ids.length > 0 && MessageUtils.moveMultiMessages(getActivity(), ids, mViewId,
                toPhone ? -1 : MessageViewManager.VIEW_SIM)) {
            MessageUtils.showToast(getActivity(), R.string.success_move_msg);
        }
    }

    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private TextView mSelectCount;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.message_multi_select_menu, menu);
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.action_mode_custom_view,
                    null);
            ((TextView) v.findViewById(R.id.title)).setText(R.string.select_messages);
            mSelectCount = (TextView) v.findViewById(R.id.select_count);
            ImageView select = (ImageView) v.findViewById(R.id.multi_select);
            select.setImageResource(R.drawable.art_check_all_nor);
            select.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // all, or none once all are checked
                    if (mListView.getCheckedItemCount() == mListView.getCount()) {
                        mAdapter.uncheckAll();
                    } else {
                        mAdapter.checkAll();
                    }
                }
            });
            mode.setCustomView(v);
            // every row shows while selecting, with no "more" row
            mAdapter.setMutiSelection(true);
            mAdapter.notifyDataSetChanged();
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final List<List<Long>> byType = checkedMessages();
            switch (item.getItemId()) {
                case R.id.multi_delete:
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.confirm_dialog_title)
                            .setMessage(R.string.confirm_delete_selected_messages)
                            .setIcon(R.drawable.art_dialog_notice)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    for (int type = 0; type < STORES.length; type++) {
                                        MessageUtils.deleteMultiMessages(getActivity(), STORES[type],
                                                StringUtil.toLongArray(byType.get(type)));
                                    }
                                    startQuery();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    break;
                case R.id.multi_move:
                    moveMessages(byType);
                    break;
                case R.id.multi_move_security:
                    SecurityBoxManager.multiMoveSec(getActivity(), mListView.getCheckedItemIds(),
                            SecurityBoxManager.INSERT_MODE);
                    break;
                default:
                    return false;
            }
            mode.finish();
            startQuery();
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setMutiSelection(false);
            mAdapter.notifyDataSetChanged();
        }

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            int count = mListView.getCheckedItemCount();
            if (count == 0) {
                mode.finish();
            } else {
                mSelectCount.setText(String.valueOf(count));
            }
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
            if (getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            mEmptyView.setText(mViewId == MessageViewManager.VIEW_UNREAD ? R.string.no_new_message
                    : R.string.no_message_info);
            mCursor = cursor;
            mAdapter.setViewId(mViewId);
            mAdapter.changeCursor(mCursor);
            if (mListView.getEmptyView() == null) {
                mListView.setEmptyView(mEmptyView);
            }
        }
    }
}
