/*
 * Feeds an action-bar spinner of message view ids: the closed spinner shows the current main
 * view's name and count, and each drop-down row shows its own view's name and count. Counts come
 * from MessageViewManager.getViewMsgCount on a new background thread, are cached as "(n)" strings,
 * and are rebuilt only after setInvalidated(true). The thread then posts the count TextView to
 * mHandler, which sets the text only if the view's tag still holds that view id. getView tags its
 * root with a layout id to recognise reusable views, while the count views are tagged with view
 * ids.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.MessageViewManager;

import java.util.HashMap;
import java.util.List;

/**
 * An adapter the display message( type ) names and count on Action Bar spinner item
 */
class MessageViewSwitchAdapter extends ArrayAdapter<Integer> {

    private static final int REFRESH_VIEW_MSG_COUNT = 0;

    private List<Integer> mViewIdList;

    /**
     * View id to its formatted count; doubles as the lock for the rebuild and for reads from the
     * handler.
     */
    private HashMap<Integer, String> mMapViewIdCount = new HashMap<Integer, String>();
    /**
     * Starts true so the first refresh builds the map; volatile because background threads read
     * and clear it.
     */
    private volatile boolean mHasInvalidated = true;

    /**
     * An index into mViewIdList, not a view id.
     */
    private int mCurrentMainView = 0;

    private Context mContext;

    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_VIEW_MSG_COUNT:
                    TextView view = (TextView) msg.obj;
                    int viewId = msg.arg1;
                    // A recycled TextView rebound to another view id carries a different tag, so a
                    // stale result for the old id is dropped.
                    if (!Integer.valueOf(viewId).equals(view.getTag())) {
                        break;
                    }
                    String count;
                    synchronized (mMapViewIdCount) {
                        count = mMapViewIdCount.get(viewId);
                    }

                    view.setText(count);
                    break;
            }
        }
    };

    MessageViewSwitchAdapter(Context context, List<Integer> objects) {
        super(context, R.layout.view_list_item, objects);
        mContext = context;
        mViewIdList = objects;
    }

    /**
     * Holding the lock while clearing the flag means concurrent threads rebuild the map at most
     * once per invalidation; ids of -1 get no entry, and a count of 7 is stored as "(7)".
     */
    private void refreshCountMap() {
        synchronized (mMapViewIdCount) {
            if (mHasInvalidated) {
                setInvalidated(false);
                mMapViewIdCount.clear();
                for (int i = 0; i < mViewIdList.size(); i++) {
                    int viewId = mViewIdList.get(i);
                    if (viewId == -1) {
                        continue;
                    }
                    mMapViewIdCount.put(viewId, String.format("(%s)", String
                            .valueOf(MessageViewManager.getViewMsgCount(mContext,
                                    viewId))));
                }
            }
        }
    }

    private void refreshMessageNumberByViewID(final View view,
            final int viewId) {
        // Tagged before the thread starts so the handler can tell whether the view was rebound
        // meanwhile.
        view.setTag(viewId);
        new Thread(new Runnable() {

            @Override
            public void run() {

                refreshCountMap();

                Message message = new Message();
                message.what = REFRESH_VIEW_MSG_COUNT;
                message.arg1 = viewId;
                message.obj = view;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A convertView is reused unless it carries a tag other than this layout id, in which case
        // a fresh view is inflated and tagged.
        View view = convertView;
        if (view == null
                || (view.getTag() != null
                && (Integer) view.getTag() != R.layout.actionbar_title_item_2)) {

            view = LayoutInflater.from(mContext).inflate(
                    R.layout.actionbar_title_item_2, parent, false);
            view.setTag(R.layout.actionbar_title_item_2);
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView msg_count = (TextView) view.findViewById(R.id.msg_count);
        // The closed spinner always shows the current main view and its count, whatever
        // position is asked for.
        int view_id = mViewIdList.get(mCurrentMainView);
        title.setText(mContext.getString(MessageViewManager.getViewNameById(view_id)));

        refreshMessageNumberByViewID(msg_count, view_id);

        return view;
    }

    private void bindView(View view, int position) {
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView msg_count = (TextView) view.findViewById(R.id.msg_count);
        int view_id = mViewIdList.get(position);

        // Only view ids with a positive name resource get a title and count; other rows keep
        // whatever they showed before.
        if (MessageViewManager.getViewNameById(view_id) > 0) {
            title.setText(mContext.getString(MessageViewManager.getViewNameById(view_id)));
            refreshMessageNumberByViewID(msg_count, view_id);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.view_list_item_2, parent, false);
        }
        bindView(view, position);
        return view;
    }

    /**
     * Setting true makes the next refresh recompute the count of every view id.
     */
    public void setInvalidated(boolean needInvalidate) {
        mHasInvalidated = needInvalidate;
    }

    /**
     * Takes a list index; notifyDataSetChanged makes the spinner call getView again to show the
     * new title and count.
     */
    public void setCurrentMainView(int viewType) {
        mCurrentMainView = viewType;
        notifyDataSetChanged();
    }

}
