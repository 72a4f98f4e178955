package com.welrerio.richmessage.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.util.MessageViewManager;

/**
 * Rows of the main thread list: the recipients' names with the message count, the snippet and
 * the date of the last message.
 */
public class ConversationAdapter extends CursorAdapter implements AbsListView.RecyclerListener,
        AbsListView.OnScrollListener {
    private final ListView mListView;
    private int mViewId = MessageViewManager.VIEW_CONVERSATION;

    public ConversationAdapter(Context context, Cursor c, ListView listView) {
        super(context, c);
        mListView = listView;
    }

    public void setViewId(int id) {
        mViewId = id;
    }

    public void checkAll() {
        for (int i = 0; i < getCount(); i++) {
            mListView.setItemChecked(i, true);
        }
    }

    public void uncheckAll() {
        for (int i = 0; i < getCount(); i++) {
            mListView.setItemChecked(i, false);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new MessageItemView(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageItemView itemView = (MessageItemView) view;
        itemView.unbindListeners();
        long threadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String address = MessageUtils.getAddressByMainThreadId(context, threadId);
        // MessageItemView shows the count beside the names for view 11.
        itemView.getText1().setTag(cursor.getInt(cursor.getColumnIndexOrThrow("message_count")));
        itemView.getText2().setText(cursor.getString(cursor.getColumnIndexOrThrow("snippet")));
        itemView.getText3().setText(DateUtils.formatDateTime(context,
                cursor.getLong(cursor.getColumnIndexOrThrow("date")), DateUtils.FORMAT_SHOW_DATE));
        ContactList contactList = ContactList.getByNumbers(address == null ? "" : address, false,
                false, 5);
        itemView.bindListeners(contactList, mViewId);
        itemView.onUpdate(null);
        contactList.asyncUpdateContacts(false);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof MessageItemView) {
            ((MessageItemView) view).unbindListeners();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
