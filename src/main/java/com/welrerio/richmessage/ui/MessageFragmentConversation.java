/*
 * Shows the user's conversation threads as a multi-select list and runs delete and mark-as-read
 * jobs on them. onActivityCreated builds the async query handler, the selection and the adapter,
 * then onStart fires the thread query, whose result ThreadListQueryHandler swaps into the adapter
 * before it schedules cleanup of obsolete threads. Deletes follow one path: the action mode or
 * deleteAll opens a confirm dialog, DeleteMessageListener calls mutiDelete, the work runs on a
 * background thread, and mUpdateResult is posted back to the main thread. mCursor, mDialog and
 * allSelected are shared by the select-all button, the action-mode callback and the adapter.
 */
package com.welrerio.richmessage.ui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.RecipientIdCache;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.Arrays;
import java.util.Map;

public class MessageFragmentConversation extends ListFragment {
	private static final String TAG = "MessageFragmentConversation";
	/**
	 * Modes for showThreadDialog; any other value shows no dialog.
	 */
	private static final int DELETE = 1;
	private static final int MARK = 2;
	private ListView mListView;
	private ThemeManager mThemeManager = null;
	private TextView mEmptyView;
	/**
	 * Tags the thread-list query so it can be cancelled and matched in onQueryComplete.
	 */
	private static final int THREAD_LIST_QUERY_TOKEN = 1701;
	private ThreadListQueryHandler mQueryHandler;
	private String mMsgSummarySelection;
	private MyListAdapter mAdapter;
	private ModeCallback mModeCallback;
	/**
	 * Latest thread cursor handed to the adapter; requeried after delete or mark, and closed in
	 * onDestroy.
	 */
	private Cursor mCursor;
	/**
	 * Created on the main thread, so runnables posted here from worker threads touch views and
	 * dialogs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// read report request
			case MessageUtils.CONFIRM_READ_REPORT: {
				// The message object is cast without a check, so senders of CONFIRM_READ_REPORT
				// must put a map of ReadReport values in obj.
				Map<String, MessageUtils.ReadReport> messageStatus = (Map<String, MessageUtils.ReadReport>) msg.obj;
				if (messageStatus != null) {
					MessageUtils.confirmReadReportDialog(getActivity(),
							messageStatus);
				}
				break;
			}
			}
		}
	};
	private ProgressDialog mDialog;
	/**
	 * True while every row is checked; the select-all button toggles it, and
	 * onItemCheckedStateChanged and the adapter's notifyDataSetChanged recompute it.
	 */
	private boolean allSelected = false;
	/**
	 * Posted to mHandler when a background delete or mark ends; it closes the progress dialog and
	 * reloads the list from the same cursor.
	 */
	private Runnable mUpdateResult = new Runnable() {
		@Override
		public void run() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}

			if (mCursor != null) {
				boolean success = mCursor.requery();
				// If the cursor cannot be reloaded, the host activity is finished and the
				// notification update is skipped.
				if (!success) {
					Log.e(TAG, "requery() error");
					if (getActivity() != null) {
						getActivity().finish();
					}
					return;
				}
			}
			MessageUtils.updateNotification(getActivity());
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conversation_activity, container, false);
		if (mThemeManager == null) {
			mThemeManager = ThemeManager.getInstance();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = getListView();
		// mThemeManager was set in onCreateView, which runs before this callback.
		mListView.setSelector(mThemeManager.getThemeDrawable("selector"));

		mQueryHandler = new ThreadListQueryHandler(getActivity()
				.getContentResolver());
		mMsgSummarySelection = getMsgSummarySelection();
		setAdapter();
		mEmptyView = (TextView) getView().findViewById(R.id.empty);
	}

	/**
	 * Shows the non-cancelable progress dialog first, so the user cannot act on the list while the
	 * deletion thread runs; mUpdateResult later dismisses it.
	 */
	private void mutiDelete(final long[] checkedItemIds, final long listSize) {
		showThreadDialog(DELETE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteConversationViewMessages(checkedItemIds, listSize);
				mHandler.post(mUpdateResult);
			}
		}).start();
	}

	// progress dialog for delete or mark
	private void showThreadDialog(int mode) {
		String title = null;
		String msg = null;
		switch (mode) {
		case DELETE:
			title = getResources().getString(R.string.dialog_title_delete);
			msg = getResources().getString(R.string.delete_wait);
			break;
		case MARK:
			title = getResources().getString(R.string.dialog_title_mark);
			msg = getResources().getString(R.string.mark_wait);
			break;
		default:
			return;
		}
		mDialog = new ProgressDialog(getActivity());
		mDialog.setTitle(title);
		mDialog.setMessage(msg);
		// Not cancelable, so only mUpdateResult or onDestroy closes it.
		mDialog.setCancelable(false);
		mDialog.show();
	}

	// delete all, batch delete or single delete conversations
	// based on the main threads table
	private void deleteConversationViewMessages(long[] items, long listSize) {
		if (items == null || items.length == 0) {
			Log.e(TAG, "deleteMessages(), Illegal argument!!!");
			return;
		}
		MessageUtils.stopSearch(getActivity());
		// Chooses one of three delete strategies: one call for the whole table, one IN-clause
		// call, or one call per id.
		boolean isDeleteAll = false, isBulkDelete = false;
		// Delete-all is chosen only when the selection count equals the list size passed in by the
		// caller.
		if (items.length == listSize) {
			isDeleteAll = true;
		}

		if (isDeleteAll) {
			getActivity().getContentResolver().delete(
					TelephonyConstant.MainThreads.CONTENT_URI_ALL, null, null);
		} else {
			// use a single batch deletion when enough of the list is selected
			isBulkDelete = 3 * listSize < 8 * items.length;
			if (isBulkDelete) {
				// Arrays.toString of {4, 9} yields "[4, 9]", which becomes the clause "_id in (4,
				// 9)".
				String sWhere = "_id" + " in "
						+ Arrays.toString(items).replace("[", "(")
								.replace("]", ")");
				getActivity().getContentResolver().delete(
						TelephonyConstant.MainThreads.CONTENT_URI, sWhere, null);
			} else {
				for (long id : items) {
					// Non-positive ids are skipped in per-row deletion.
					if (id > 0) {
						Uri uri = ContentUris.withAppendedId(
								TelephonyConstant.MainThreads.CONTENT_URI, id);
						getActivity().getContentResolver().delete(uri, null,
								null);
					}
				}
			}
		}
		// After a large removal, the whole draft cache is rebuilt; otherwise only the drafts of
		// the deleted ids are cleared.
		if (isDeleteAll || isBulkDelete) {
			DraftCache.getInstance().refresh();
		} else {
			for (long id : items) {
				DraftCache.getInstance().setDraftState(id, false); 
			}
		}
		MessageUtils.startSearch(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		startQuery();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		// Cancels any pending thread query so its result never reaches a destroyed fragment.
		mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
		if (mCursor != null) {
			mCursor.close();
		}
		Contact.clearAllListeners();
		super.onDestroy();
	}

	/**
	 * Returns true for every key, so the caller treats all keys as handled, including ones not
	 * matched below.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL: {
			// Acts on the row that has keyboard focus, not on the checked rows.
			Cursor cursor = (Cursor) mListView.getSelectedItem();
			if (cursor != null) {
				long id = cursor.getLong(cursor
						.getColumnIndexOrThrow("_id"));
				MessageUtils.deleteSingleMessage(getActivity(), -1, id, null, null);
			}
			break;
		}
		case KeyEvent.KEYCODE_SEARCH: {
			if (MessageUtils.isExistApp(getActivity(),
					"com.welrerio.richmessage") && mCursor != null) {
				mCursor.getCount();
			}
			break;
		}
		}
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The adapter item is the cursor positioned at the clicked row.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		long threadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		String recipiendIds = cursor.getString(cursor
				.getColumnIndexOrThrow("recipient_ids"));
		String address = RecipientIdCache.getAddresses(recipiendIds);
		int count = cursor.getInt(cursor.getColumnIndexOrThrow("message_count"));
		// A thread with messages opens the compose screen directly. A thread with no messages
		// opens it only if DraftCache has a draft for it; otherwise the click does nothing.
		if (count > 0) {
			// there are some messages in this conversation
			// need to enter ComposeMessageActivity
			Intent intent = new Intent(getActivity(), ComposeMessageActivity.class);
			intent.putExtra("address", address);
			intent.putExtra("thread_id", threadId);
			startActivity(intent);
		} else if (DraftCache.getInstance().hasDraft(threadId)) { // there is a draft related to this conversation
			Intent intent = new Intent(getActivity(), ComposeMessageActivity.class);
			// msg_box = 3 picks this thread's draft rows, and moveToLast takes the final row the
			// provider returns.
			Cursor draft = getActivity().getContentResolver().query(
					TelephonyConstant.MessageSummary.CONTENT_URI, null,
					"thread_id = " + threadId + " and msg_box = 3", null, null);
			if (draft != null) {
				if (draft.moveToLast()) {
					int type = draft.getInt(draft.getColumnIndex("type"));
					// For type 0 or 1, the thread id and the address go in the intent, with ';'
					// separators turned into ','; only type 1 sends an empty address when none is
					// known. Any other type, or no draft row, starts the compose screen with no
					// extras.
					if (type == 0) {
						intent.putExtra("thread_id", threadId);
						if (address != null) {
							intent.putExtra("address", address.replace(';', ','));
						}
					} else if (type == 1) {
						intent.putExtra("thread_id", threadId);
						if (address != null) {
							intent.putExtra("address", address.replace(';', ','));
						} else {
							// there is no address
							intent.putExtra("address", "");
						}
					}
				}
				draft.close();
			}
			startActivity(intent);
		}
	}

	private void startQuery() {
		try {
			// The "simple" query parameter is passed to the thread provider, and rows are sorted
			// newest first.
			Uri uri = TelephonyConstant.MainThreads.CONTENT_URI
					.buildUpon()
					.appendQueryParameter("simple", "true")
					.build();
			String sortOrder = "date desc";
			// Only the latest request's result is delivered, because a still-pending query with
			// the same token is cancelled first.
			mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
			mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, uri, null,
					mMsgSummarySelection, null, sortOrder);
		} catch (SQLiteException e) {
			// SQLite failures go to SqliteWrapper instead of propagating out of onStart.
			SqliteWrapper.checkSQLiteException(getActivity(), e);
		}
	}

	private String getMsgSummarySelection() {
		// The view id must match the id given to the adapter in setAdapter.
		return MessageViewManager.getSelWhereByViewId(MessageViewManager.VIEW_CONVERSATION);
	}

	private class ThreadListQueryHandler extends AsyncQueryHandler {
		public ThreadListQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case THREAD_LIST_QUERY_TOKEN:
				// If the fragment is already detached, the cursor is closed here because no
				// adapter will take ownership of it.
				if (getActivity() == null) {
					if (cursor != null) {
						cursor.close();
					}
					return;
				}
				if (mAdapter != null) {
					mCursor = cursor;
					// changeCursor gives the cursor to the adapter, which closes the one it
					// replaces.
					mAdapter.changeCursor(mCursor);
				}
				// Sets the empty view once, after the first result, so it does not show while the
				// first query is still running.
				if (mListView.getEmptyView() == null) {
					mListView.setEmptyView(mEmptyView);
				}

				// Delete the obsolete threads.
				if (cursor != null) {
					// Obsolete-thread cleanup runs after each successful load.
					mHandler.post(mDeleteObsoleteThreadsRunnable);
				}
				break;
			default:
				Log.e(TAG, "onQueryComplete called with unknown token " + token);
			}
		}
	}

	private Runnable mDeleteObsoleteThreadsRunnable = new Runnable() {
		@Override
		public void run() {
			// Deletion runs off the main thread. Holding MessageUtils.LockInsert keeps it from
			// overlapping other code that synchronizes on that lock.
			new Thread() {
				@Override
				public void run() {
					synchronized (MessageUtils.LockInsert) {
						Context context = getActivity();
						// getActivity may be null by the time the thread runs; then nothing is
						// deleted.
						if (context != null) {
							context.getContentResolver().delete(
									TelephonyConstant.MainThreads.OBSOLETE_THREADS_URI,
									null, null);
							Log.d(TAG,
									"MessageFragmentConversation delete MainThreads.OBSOLETE_THREADS_URI in Thread "
											+ Thread.currentThread().getId());
						}
					}
				}
			}.start();
		}
	};

	private void setAdapter() {
		// The adapter starts with no cursor; onQueryComplete supplies one.
		mAdapter = new MyListAdapter(getActivity(), null, mListView);
		mAdapter.setViewId(MessageViewManager.VIEW_CONVERSATION);
		setListAdapter(mAdapter);

		// Multiple modal choice lets a long press start the action mode that ModeCallback drives.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mModeCallback = new ModeCallback();
		mListView.setMultiChoiceModeListener(mModeCallback);
		// The adapter also receives view recycling and scroll events from the list.
		mListView.setRecyclerListener(mAdapter);
		mListView.setOnScrollListener(mAdapter); 
	}

	private View.OnClickListener mSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles between checking and unchecking every row, but only once a cursor is loaded.
			// notifyDataSetChanged then refreshes the rows and the select-all icon.
			if (mCursor != null) {
				if (!allSelected) {
					allSelected = true;
					mAdapter.checkAll();
				} else {
					allSelected = false;
					mAdapter.uncheckAll();
				}
				mAdapter.notifyDataSetChanged();
			}

		}
	};
	private class ModeCallback implements AbsListView.MultiChoiceModeListener {
		private ImageView mMultiSelect;
		private View mMultiSelectActionBarView;
		private TextView mSelectCount;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getActivity().getMenuInflater().inflate(R.menu.message_multi_select_menu, menu);
			// hide move menu
			menu.findItem(R.id.multi_move).setVisible(false);
			menu.findItem(R.id.multi_move_security).setVisible(false);
			// initial custom view
			if (mMultiSelectActionBarView == null) {
				mMultiSelectActionBarView = (ViewGroup) LayoutInflater
						.from(getActivity()).inflate(R.layout.action_mode_custom_view, null);
				mMultiSelect = (ImageView) mMultiSelectActionBarView
						.findViewById(R.id.multi_select);
				mMultiSelect.setImageResource(R.drawable.art_check_all_nor);
				mSelectCount = (TextView) mMultiSelectActionBarView
						.findViewById(R.id.select_count);
			}
			// reset title
			mode.setCustomView(mMultiSelectActionBarView);
			TextView title = ((TextView) mMultiSelectActionBarView
					.findViewById(R.id.title));
			title.setText(R.string.select_conversations);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (mMultiSelectActionBarView == null) {
				ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity())
						.inflate(R.layout.action_mode_custom_view, null);
				mode.setCustomView(v);
				mMultiSelect = (ImageView) v.findViewById(R.id.multi_select);
				mSelectCount = (TextView) mMultiSelectActionBarView
						.findViewById(R.id.select_count);
			}
			// Hooks the select-all image to mSelectListener each time the mode is prepared.
			mMultiSelect.setOnClickListener(mSelectListener);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.multi_delete:
				DeleteMessageListener listener = new DeleteMessageListener(
						mListView.getCheckItemIds());
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.confirm_dialog_title)
						.setMessage(
								R.string.confirm_delete_selected_conversations)
						.setIcon(R.drawable.art_dialog_notice)
						.setPositiveButton(android.R.string.yes, listener)
						.setNegativeButton(android.R.string.no, null).show();

				mode.finish();
				break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			int selectCount = mListView.getCheckedItemCount();
			// Unchecking the last row ends the action mode.
			if (selectCount == 0) {
				mode.finish();
			} else {
				mSelectCount.setText(selectCount + "");
				mSelectCount.setVisibility(View.VISIBLE);
				// When every row is checked, the icon shows the reverse-choose state and
				// allSelected becomes true; any smaller count resets both.
				if (selectCount == mListView.getCount()) {
					allSelected = true;
					Drawable noChoose = mThemeManager.getThemeDrawable("art_icon_all_reverse_choose_nor");
					if (noChoose != null) {
						mMultiSelect.setImageDrawable(noChoose);
					}
				} else if (selectCount != 0) {
					allSelected = false;
					Drawable multichoose = mThemeManager.getThemeDrawable("art_check_all_nor");
					if (multichoose != null) {
						mMultiSelect.setImageDrawable(multichoose);
					}

				}
			}
		}

		/**
		 * Null-safe, so the adapter may call it before the action mode has ever created its views.
		 */
		public void setImageDrawableForSelect(Drawable drawable) {
			if (mMultiSelect != null)
				mMultiSelect.setImageDrawable(drawable);
		}
	}

	private class DeleteMessageListener implements
			DialogInterface.OnClickListener {
		private long[] mDeleteItems;

		public DeleteMessageListener(long[] deleteItems) {
			mDeleteItems = deleteItems;
			// The constructor only logs the checked rows and the summary rows of each thread; the
			// ids to delete are the ones passed in.
			long[] checkIds = mListView.getCheckItemIds();
			Log.d(TAG,
					"DeleteMessageListener mListView.getChecked conversations "
							+ mListView.getCheckedItemCount());
			Log.d(TAG, "DeleteMessageListener item ids "
					+ Arrays.toString(checkIds));
			for (long id : checkIds) {
				long thread_id = TelephonyConstant.MainThreads
						.switch2AndroidThreadId(getActivity(), id);
				Log.d(TAG, "android thread id: " + thread_id);

				Cursor c = getActivity().getContentResolver().query(
						TelephonyConstant.MessageSummary.CONTENT_URI, null,
						"thread_id = " + id, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						Log.d(TAG,
								"android thread id: "
										+ thread_id
										+ " mid: "
										+ c.getString(c
												.getColumnIndex("mid")));
						while (c.moveToNext()) {
							Log.d(TAG,
									"android thread id: "
											+ thread_id
											+ " mid: "
											+ c.getString(c
													.getColumnIndex("mid")));
						}
					}
					c.close();
				}
			}

		}

		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
			// The current list count decides in deleteConversationViewMessages whether this counts
			// as delete-all.
			mutiDelete(mDeleteItems, mListView.getCount());
		}
	}

	/**
	 * Called on every adapter data change to refresh unread counts; the host activity must be a
	 * MessageListSwitcher.
	 */
	private void cursorChanged() {
		if (getActivity() != null) {
			MessageUtils.updateUnreadCount(getActivity());
			((MessageListSwitcher) getActivity()).refreshViewCountMap();
		}
	}

	// mark all as read
	void markAllasRead() {
		// Marks SMS, MMS and IM in sequence on a worker thread, then posts mUpdateResult to reload
		// the list and update notifications.
		showThreadDialog(MARK);
		new Thread(new Runnable() {
			@Override
			public void run() {
				markMessages(getActivity(), TelephonyConstant.Sms.CONTENT_URI);
				markMessages(getActivity(), TelephonyConstant.Mms.CONTENT_URI);
				markMessages(getActivity(), TelephonyConstant.IM.CONTENT_URI);
				mHandler.post(mUpdateResult);
			}
		}).start();
	}

	// delete all conversations, once the user confirms; the list need not be loaded yet
	void deleteAll() {
		// Reads the ids straight from the provider with the list's own selection, so the list need
		// not be loaded. An empty result shows no dialog.
		Cursor c = getActivity().getContentResolver().query(TelephonyConstant.MainThreads.CONTENT_URI,
				new String[] { "_id" }, mMsgSummarySelection, null, null);
		long[] ids = new long[c.getCount()];
		// moveToNext starts before the first row, so the loop visits each row exactly once.
		for (int i = 0; c.moveToNext(); i++) {
			ids[i] = c.getLong(0);
		}
		c.close();
		if (ids.length > 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.confirm_dialog_title)
					.setMessage(R.string.m1_confirm_delete_all_conversations)
					.setIcon(R.drawable.art_dialog_notice)
					.setPositiveButton(android.R.string.yes, new DeleteMessageListener(ids))
					.setNegativeButton(android.R.string.no, null).show();
		}
	}

	/**
	 * Sets read = 1 on every unread row under the uri and returns the number of rows changed, or 0
	 * when the context or uri is null.
	 */
	private int markMessages(Context context, Uri uri) {
		if (context == null || uri == null) {
			Log.e(TAG, "markMessages(), Illegal argument!!!");
			return 0;
		}
		StringBuilder sWhere = new StringBuilder("");
		sWhere.append("read = 0");
		ContentValues values = new ContentValues(1);
		values.put("read", Integer.valueOf(1));
		int updateCount = context.getContentResolver().update(uri,
				values, sWhere.toString(), null);
		return updateCount;
	}

	private class MyListAdapter extends ConversationAdapter {
		public MyListAdapter(Context context, Cursor c, ListView listView) {
			super(context, c, listView);
		}

		/**
		 * Besides the normal refresh, it updates unread counts and resyncs allSelected and the
		 * select-all icon with the checked count. It skips the resync while a progress dialog is
		 * showing.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			cursorChanged();
			if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE_MODAL
					&& (mDialog == null || !mDialog.isShowing())) {
				if (mListView.getCheckedItemCount() == mListView.getCount()) {
					allSelected = true;
					mModeCallback
							.setImageDrawableForSelect(mThemeManager
									.getThemeDrawable("art_icon_all_reverse_choose_nor"));
				} else {
					allSelected = false;
					mModeCallback
							.setImageDrawableForSelect(mThemeManager.getThemeDrawable("art_check_all_nor"));
				}
			}
		}

	}

}
