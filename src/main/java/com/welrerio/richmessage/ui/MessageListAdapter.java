/*
 * Binds a cursor of messages into list rows, each a vertical container holding a date header above
 * a MessageListItem, and shows the header only when a row's grp_date differs from the row before
 * it. When scrolling stops, onScrollStateChanged collects the _id of each visible row and posts
 * them to mHandler. The handler cancels any running LoadPictureTask and starts a new one, which
 * queries the message summary provider for those ids and builds video or image thumbnails off the
 * main thread. Those thumbnails go into a cache capped at 30 entries, which bindChildView reads
 * under the same lock on mBitmapList. A task that added thumbnails sets isRefresh before calling
 * notifyDataSetChanged, so that redraw skips the data-set listener. bindView relies on
 * mThemeManager, which only newView sets.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.ThemeManager;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The back-end data adapter of the MessageListView.
 */
class MessageListAdapter extends CursorAdapter implements
		AbsListView.OnScrollListener {
	private static final String TAG = "MessageListAdapter";

	/**
	 * Date of the row above the one being bound, or 0 for the first row; passed to
	 * MessageListItem.bind.
	 */
	private long previousTimeStamp = 0;
	private boolean mNeedScrollToLatest = true;

	/**
	 * Only its length is read, by isGroupCursor, so any cursor with exactly three columns counts
	 * as a group cursor.
	 */
	private static final String[] GROUP_PROJECTION = new String[] {
			"_id", "grp_date", "date",

	};

	private ThemeManager mThemeManager = null;

	private OnReceiveNewMessageListener mOnReceiveNewMessageListener;

	private OnDataSetChangedListener mOnDataSetChangedListener;
	private LoadPictureTask mLoadPictureTask;
	/**
	 * Enforced by addToBitmapList: once 30 ids are cached, the next thumbnail evicts the oldest
	 * one.
	 */
	private static final int MAX_NUMBER_OF_BITMAP = 30;
	/**
	 * Runs on the thread that created the adapter; message 1 carries an int[] of message ids in
	 * obj and the first visible position in arg1.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Restart thumbnail loading for the visible message ids
				if (mLoadPictureTask != null
						&& mLoadPictureTask.getStatus() == AsyncTask.Status.RUNNING) {
					// A cancelled task stops at its next per-row isCancelled check, and its
					// onPostExecute never requests a refresh, so only the newest task redraws the
					// list.
					mLoadPictureTask.cancel(true);
				}
				mLoadPictureTask = new LoadPictureTask();
				// arg1 is boxed to Integer here and unboxed into mPosition by doInBackground.
				mLoadPictureTask.execute(msg.obj, msg.arg1);
				break;

			}
		}
	};
	private int mMultiChoice = -1;
	private boolean mIsMultiTouch = false;

	private class LoadPictureTask extends AsyncTask<Object, Object, Object> {
		private int mPosition;
		private boolean mHasNewBitmap = false;

		@Override
		protected Object doInBackground(Object... params) {
			// Joins the ids into a comma list, e.g. {12, 15, 20} becomes "12,15,20", giving the
			// selection "_id in (12,15,20)".
			int[] Ids = (int[]) params[0];
			mPosition = (Integer) params[1];
			StringBuilder sb = new StringBuilder();
			for (int msgId = 0; msgId < Ids.length; msgId++) {
				if (msgId == 0) {
					sb.append(Ids[msgId]);
				} else {
					sb.append(",");
					sb.append(Ids[msgId]);
				}
			}
			// A null projection returns all columns; only _id, file_uri and mimetype are read
			// below.
			Cursor data = mContext.getContentResolver().query(
					TelephonyConstant.MessageSummary.CONTENT_URI, null,
					"_id in (" + sb + ")", null, null);
			try {
				for (int x = 0; x < data.getCount(); x++) {
					if (isCancelled()) {
						return null;
					}
					if (data.moveToPosition(x)) {
						long msgId = data
								.getLong(data
										.getColumnIndexOrThrow("_id"));
						String mImgSrc = data
								.getString(data
										.getColumnIndexOrThrow("file_uri"));
						String mimeType = data
								.getString(data
										.getColumnIndexOrThrow("mimetype"));
						// Ids already in the cache are skipped, so rows that were visible in an
						// earlier pass are not decoded again.
						boolean cachedAlready;
						synchronized (mBitmapList) {
							cachedAlready = mBitmapList.containsKey(msgId);
						}
						if (!cachedAlready
								&& !TextUtils.isEmpty(mImgSrc)) {
							Bitmap attachmentBitmap = null;
							// Video types get a frame thumbnail and image types a round thumbnail;
							// any other mime type gets no bitmap and nothing is cached.
							if (ContentType.isVideoType(mimeType)) {
								attachmentBitmap = MessageUtils
										.createVideoThumbnail(mContext,
												Uri.parse(mImgSrc),
												40000);
							} else if (ContentType.isImageType(mimeType)) {
								attachmentBitmap = MessageUtils
										.createRoundThumbnailFromUri(mContext,
												Uri.parse(mImgSrc),
												40000);
							}
							if (attachmentBitmap != null) {
								// The ConstantState is cached rather than a Drawable, so each
								// bound row creates its own Drawable through newDrawable.
								addToBitmapList(msgId, new BitmapDrawable(
										attachmentBitmap).getConstantState());
								// Records that this task added a bitmap; onPostExecute then marks
								// the refresh as thumbnail-driven, so notifyDataSetChanged skips
								// the data-set listener on the else branch.
								mHasNewBitmap = true;
							}

						}
					}
				}
			}

			finally {
				// Runs on the early return for cancellation as well, so the cursor is closed on
				// every exit path.
				if (data != null)
					data.close();

			}
			return null;
		}

		protected void onProgressUpdate(Object... values) {

			if (isCancelled()) {
				return;
			}

		}

		protected void onPreExecute() {
			if (isCancelled()) {
				return;
			}
			super.onPreExecute();

		}

		/**
		 * Redraws only when this task added at least one thumbnail; isRefresh keeps that redraw
		 * from firing the data-set listener.
		 */
		protected void onPostExecute(Object result) {

			if (!isCancelled()) {
				if (mHasNewBitmap) {
					isRefresh = true;
					notifyDataSetChanged();
				}
				super.onPostExecute(result);
			}
		}
	}

	private ListView mListView;
	private Context mContext;
	private LayoutInflater mInflater = null;
	private DateFormat mDateFormat = null;
	private Calendar mCalendar = Calendar.getInstance();
	private DateFormat mTimeFormat = null;
	/**
	 * Cached ids in insertion order; addToBitmapList polls its head to evict the oldest thumbnail.
	 */
	private Queue<Long> mQueue = new LinkedList<Long>();
	/**
	 * 0 means no size has been captured yet; the first bound item supplies it.
	 */
	private float mCurrentTextSize = 0f;
	private boolean mUnregisterObserver = false;

	/**
	 * Called after a redraw that thumbnail loading did not cause, and after every redraw while the
	 * choice mode captured at construction is CHOICE_MODE_MULTIPLE.
	 */
	interface OnDataSetChangedListener {
		void onDataSetChanged(MessageListAdapter adapter);
	}

	/**
	 * Used in CHOICE_MODE_MULTIPLE_MODAL; hasEnded is true when every row in the list is checked.
	 */
	interface OnReceiveNewMessageListener {
		void onReceiveNewMessage(MessageListAdapter adapter, boolean hasEnded);
	}

	/**
	 * The choice mode is read once here, while notifyDataSetChanged's modal check reads the list's
	 * live mode; date and time formats follow the system settings until updateTimeFormat reloads
	 * them.
	 */
	MessageListAdapter(Context context, Cursor cursor, int groupTemplate,
			ListView listView, long currentConversationId) {
		super(context, cursor);
		mContext = context;
		mListView = listView;
		mMultiChoice = mListView.getChoiceMode();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = android.text.format.DateFormat.getDateFormat(context);
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		mBitmapList = new HashMap<Long, Drawable.ConstantState>();
	}

	public MessageListAdapter(Context context, Cursor cursor,
			int groupTemplate, int childTemplate, ListView listView,
			long currentConversationId) {
		this(context, cursor, groupTemplate, listView, currentConversationId);
	}

	/**
	 * Covers every row the cursor reports, not only the visible ones.
	 */
	void uncheckAll() {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			mListView.setItemChecked(i, false);
		}
	}

	void checkAll() {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			mListView.setItemChecked(i, true);
		}
	}

	/**
	 * Thumbnails load only once scrolling is idle; e.g. first visible 5 and last visible 9 give an
	 * array of 5 ids, and a slot stays 0 when its row cannot be reached.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			int mFirst = mListView.getFirstVisiblePosition();
			int mLast = mListView.getLastVisiblePosition();
			int[] Ids = new int[mLast - mFirst + 1];
			for (int i = 0; i < (mLast - mFirst + 1); i++) {
				if (getCursor() != null && !getCursor().isClosed()) {
					if (getCursor().moveToPosition(mFirst + i)) {
						Ids[i] = getCursor().getInt(
								getCursor().getColumnIndexOrThrow("_id"));
					}
				}
			}
			// Same message shape as sendMessageToLoadBitmap: what 1, arg1 the first visible
			// position, obj the ids.
			Message msg = Message.obtain(mHandler, 1, mFirst, 0, Ids);
			mHandler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing but the null check; thumbnail loading is driven by onScrollStateChanged alone.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (view == null) {
			Log.e("MessageListAdapter", "onScroll view = null");
			return;
		}

	}

	/**
	 * child is the container built by newView: child 0 is the date header and child 1 the
	 * MessageListItem. With grp_date values A, A, B, rows 0 and 2 show a header and row 1 hides
	 * it.
	 */
	@Override
	public void bindView(View child, Context context, Cursor cursor) {
		child.setBackgroundDrawable(mThemeManager
				.getThemeDrawable("message_list_selector"));
		child.setPadding(0, 10, 0, 0);
		LinearLayout v = (LinearLayout) child;
		View groupNew = v.getChildAt(0);
		MessageListItem ml = (MessageListItem) v.getChildAt(1);
		bindChildView(ml, cursor);
		// Read before moving, since the comparison below needs the current row's value.
		long cursorGrpDate = cursor.getLong(cursor
				.getColumnIndexOrThrow("grp_date"));
		// Show the date header only when the group date differs from the previous row
		if (cursor.moveToPrevious()) {
			long preCursorGroupDate = cursor.getLong(cursor
					.getColumnIndexOrThrow("grp_date"));
			// Returns the cursor to the current row so bindGroupView and CursorAdapter read the
			// right data.
			cursor.moveToNext();

			if (cursorGrpDate == preCursorGroupDate) {
				groupNew.setVisibility(View.GONE);
			} else {
				groupNew.setVisibility(View.VISIBLE);
				bindGroupView(groupNew, cursor);
			}
		} else {
			// A failed moveToPrevious at row 0 leaves the cursor at -1; moveToNext puts it back on
			// row 0 before the header date is read.
			if (cursor.getPosition() == -1) {
				cursor.moveToNext();
			}
			groupNew.setVisibility(View.VISIBLE);
			bindGroupView(groupNew, cursor);
		}
	}

	/**
	 * A null cursor yields a null view; otherwise the header and item are stacked and centred
	 * horizontally.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (cursor == null) {
			return null;
		}
		View groupView = mInflater.inflate(
				R.layout.view_message_entry_separator, parent, false);

		if (mThemeManager == null) {
			mThemeManager = ThemeManager.getInstance();
		}
		View itemView = mInflater.inflate(R.layout.message_list_item, parent,
				false);
		LinearLayout newView = new LinearLayout(context);
		newView.setOrientation(LinearLayout.VERTICAL);
		newView.setGravity(Gravity.CENTER_HORIZONTAL);
		newView.addView(groupView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		newView.addView(itemView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		return newView;
	}

	private void bindChildView(View view, Cursor cursor) {
		if (view == null) {
			Log.e("MessageListAdapter", "bindChildView view = null");
			return;
		}
		if (view instanceof MessageListItem) {
			MessageListItem listItemView = (MessageListItem) view;
			listItemView.setTimeFormat(mTimeFormat);
			MessageItem msgItem = null;
			try {
				msgItem = new MessageItem(mContext, cursor);
				// Row 0 gets a previous timestamp of 0; any other row gets the date of the row
				// above, after which the cursor is moved back.
				if (cursor.getPosition() != 0 && cursor.moveToPrevious()) {
					previousTimeStamp = cursor.getLong(cursor
							.getColumnIndex("date"));
					cursor.moveToNext();
				} else {
					previousTimeStamp = 0;
				}
			} catch (Exception e) {
				// If building the MessageItem throws, msgItem stays null and the binding below is
				// skipped for this row.
				e.printStackTrace();
			}
			if (msgItem != null) {
				Long mSrcId = cursor.getLong(cursor
						.getColumnIndex("_id"));
				// Load cache bitmap
				Drawable.ConstantState cachedState = null;
				if (mBitmapList != null) {
					synchronized (mBitmapList) {
						cachedState = mBitmapList.get(mSrcId);
					}
				}
				// A cached thumbnail is applied only when the message has an image or video
				// attachment; otherwise setThumbnail is not called.
				if (MessageUtils.hasImageOrVideo(msgItem)
						&& cachedState != null) {

					listItemView.setThumbnail(cachedState
							.newDrawable());
				}

				listItemView.bind(msgItem, previousTimeStamp);

				// The first bound item's text size becomes the adapter-wide size, and setTextSize
				// changes it for every later bind.
				if (mCurrentTextSize == 0) {
					mCurrentTextSize = listItemView.getCurrentTextSize();
				} else {
					listItemView.setTextSize(mCurrentTextSize);
				}
			}
		}
	}

	/**
	 * Builds the header text from the row's date: the today string when it falls on the current
	 * calendar day, otherwise the locale date, followed by the long weekday name.
	 */
	private void bindGroupView(View view, Cursor cursor) {
		if (view == null) {
			Log.e("MessageListAdapter", "bindGroupView view = null");
			return;
		}

		TextView label = (TextView) view.findViewById(R.id.label);
		if (label == null) {
			Log.e("MessageListAdapter", "bindGroupView label = null");
			return;
		}
		StringBuilder date = new StringBuilder();
		long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(
                "date"));
		Time last_msg_time = new Time();
		last_msg_time.set(timestamp);
		Time current_time = new Time();
		current_time.set(System.currentTimeMillis());
		String current_date = "";
		if (last_msg_time.year == current_time.year
				&& last_msg_time.month == current_time.month
				&& last_msg_time.monthDay == current_time.monthDay) {
			current_date = mContext.getString(R.string.today_label);
		} else {
			// java.sql.Date extends java.util.Date, so the locale DateFormat accepts it.
			Date tempDate = new Date(timestamp);

			current_date = mDateFormat.format(tempDate);
		}
		mCalendar.setTimeInMillis(timestamp);
		String week = DateUtils.getDayOfWeekString(mCalendar
				.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
		date.append(current_date + " ");
		date.append(week);
		label.setText(date.toString());
		label.setTextColor(mThemeManager
				.getThemeColor("time_header_background_color"));
	}

	/**
	 * Rows pick up the reloaded formats at their next bind; nothing is redrawn here.
	 */
	public void updateTimeFormat() {
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
		mDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
	}

	public float getCurrentTextSize() {
		return mCurrentTextSize;
	}

	public void setTextSize(float size) {
		mCurrentTextSize = size;
	}
	
    /**
     * While true, notifyDataSetChanged takes its early branch, which skips the modal listener and
     * the isRefresh handling.
     */
    public void setInMultiTouch(boolean inMultiTouch) {
        mIsMultiTouch = inMultiTouch;
    }

	private HashMap<Long, Drawable.ConstantState> mBitmapList;
	private boolean isRefresh = false;

	// Keeps at most MAX_NUMBER_OF_BITMAP thumbnails, evicting the oldest first
	private void addToBitmapList(long Id, Drawable.ConstantState mDrawable) {
		// E.g. with 30 ids cached, adding a 31st polls the oldest id from mQueue and drops its
		// thumbnail from the map.
		synchronized (mBitmapList) {
			if (mQueue.size() == MAX_NUMBER_OF_BITMAP) {
				Long ItemId = mQueue.poll();
				mBitmapList.remove(ItemId);
			}
			mBitmapList.put(Id, mDrawable);
			mQueue.offer(Id);
		}
	}

	public void setOnDataSetChangedListener(OnDataSetChangedListener l) {
		mOnDataSetChangedListener = l;
	}

	public void setOnReceiveNewMessageListener(OnReceiveNewMessageListener l) {
		mOnReceiveNewMessageListener = l;
	}

	public void setNeedScrollToLatest(boolean value) {
		mNeedScrollToLatest = value;
	}

	@Override
	public void notifyDataSetChanged() {

		// In multiple-choice or multi-touch mode the list just redraws, and the data-set listener
		// is called only for CHOICE_MODE_MULTIPLE.
		if (mMultiChoice == AbsListView.CHOICE_MODE_MULTIPLE
				|| mIsMultiTouch) {
			super.notifyDataSetChanged();
			if (mMultiChoice == AbsListView.CHOICE_MODE_MULTIPLE
					&& mOnDataSetChangedListener != null) {
				mOnDataSetChangedListener.onDataSetChanged(this);
			}
			return;
		}

		if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {

			// E.g. 10 checked rows out of 10 reports true, and 9 out of 10 reports false; the
			// redraw below still follows.
			if (mListView.getCheckedItemCount() == mListView.getCount()) {
				if (mOnReceiveNewMessageListener != null) {
					mOnReceiveNewMessageListener.onReceiveNewMessage(this,
							true);
				}
			} else if (mOnReceiveNewMessageListener != null) {
				mOnReceiveNewMessageListener.onReceiveNewMessage(this, false);
			}
		}

		// A refresh triggered by loaded thumbnails does not notify the listener
		if (isRefresh) {
			// The flag is cleared so the next change that thumbnails did not cause notifies the
			// listener again.
			isRefresh = false;
			super.notifyDataSetChanged();
		} else {
			super.notifyDataSetChanged();
			if (mOnDataSetChangedListener != null) {
				mOnDataSetChangedListener.onDataSetChanged(this);
			}
		}
	}

	void registerObservers() {
	}

	void unregisterObservers() {
	}

	/**
	 * Compares only the column count with GROUP_PROJECTION's three entries; column names are not
	 * checked.
	 */
	boolean isGroupCursor(Cursor cursor) {
		return (cursor != null && cursor.getColumnCount() == GROUP_PROJECTION.length);
	}

	/**
	 * Lets callers start thumbnail loading for given ids without waiting for scrolling to go idle.
	 */
	void sendMessageToLoadBitmap(int[] mMessageIds, int firstItem) {
		Message msg = Message.obtain(mHandler, 1, firstItem, 0, mMessageIds);
		mHandler.sendMessage(msg);

	}

	/**
	 * Cancels the current task; a cancelled task never triggers a refresh.
	 */
	void stopTask() {
		if (mLoadPictureTask != null)
			mLoadPictureTask.cancel(true);
	}

	public boolean isUnregisterObserver() {
		return mUnregisterObserver;
	}

}
