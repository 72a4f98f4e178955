/*
 * Shows the rows of the spam content URI in a list with a pinned header, loaded asynchronously by
 * ThreadListQueryHandler with an optional row limit, and lets the user select rows to delete, move
 * to the inbox or mark. Each query result is stored in mCursor and handed to the adapter; click
 * handling and selection counting then read that same cursor by position. Bulk work runs on worker
 * threads behind a progress dialog, and each worker posts mUpdateResult through mHandler to close
 * the dialog, requery and refresh counts. allSelected and smsChoosedCount are shared between the
 * adapter, the select-all button and the action-mode callback. onActivityCreated must run before
 * any query, because it creates mQueryHandler and sets mListView.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageFragmentSpam extends ListFragment {
    private static final String TAG = "MessageFragmentUnread";
    /**
     * Token that tags the list query, so a new startQuery can cancel a pending one and
     * onQueryComplete can recognise its result.
     */
    private static final int THREAD_LIST_QUERY_TOKEN = 1701;
    /**
     * Message code handled by mHandler to close the progress dialog; mUpdateResult closes the
     * dialog itself instead of sending it.
     */
    private static final int DISMIDD_PROGRESS_DIALOG = 1;
    /**
     * Modes passed to showThreadDialog to pick the progress dialog's title and text.
     */
    private static final int DELETE = 1;
    private static final int MOVE = 2;
    private static final int MARK = 3;


    private ThreadListQueryHandler mQueryHandler;
    private ListView mListView;
    /**
     * Cursor from the latest completed query, shared with the adapter; onOpenMessage and the
     * selection callback move it to positions directly.
     */
    private Cursor mCursor;
    private TextView mEmptyView;
    /**
     * Current view, compared with MessageViewManager.VIEW_SPAM to choose the empty text, the click
     * behaviour and the marking steps.
     */
    private int mViewId;

    private DataSetObserver mDataSetObserver;

    private MyListAdapter mAdapter;
    private ModeCallback mModeCallback;

    /**
     * Row limit taken from preferences; startQuery requests two rows more than this value.
     */
    private int mListItemLimit;
    private List<Integer> mViewList;

    /**
     * Progress dialog for the running background work, or null when none is showing; the adapter
     * skips its select-icon update while this dialog is visible.
     */
    private ProgressDialog mDialog = null;
    private ThemeManager mThemeManager = null;
    /**
     * Switches the view, hides the empty text until the new result arrives, requeries with the
     * current limit and scrolls to the top.
     */
    public void setViewIndex(int viewIndex){
    	if(mEmptyView!=null)
    		mEmptyView.setVisibility(View.GONE);
    	mViewId = viewIndex;
    	startQuery(mListItemLimit);
    	mListView.setSelection(0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_view_list_activity, container, false);
        // The theme manager is fetched lazily and kept for the select-all icons.
        if (mThemeManager == null)
            mThemeManager = ThemeManager.getInstance();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = getListView();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must supply a PinnedHeaderListView; with a plain ListView this cast throws
        // ClassCastException.
        final PinnedHeaderListView pinnedHeaderList = (PinnedHeaderListView)mListView;
        final View pinnedHeader = inflater.inflate(R.layout.view_message_entry_separator, mListView, false);
        pinnedHeader.setBackgroundResource(R.drawable.list_header_bg);
        ((TextView)pinnedHeader).setTextColor(getResources().getColor(R.color.fragment_list_header_text_color));
        pinnedHeaderList.setPinnedHeaderView(pinnedHeader);
        // The handler must exist before any startQuery runs, including the one in onStart.
        mQueryHandler = new ThreadListQueryHandler(getActivity().getContentResolver());

        // The initial view comes from the "viewIndex" argument, so the fragment must be created
        // with arguments.
        mViewId = getArguments().getInt("viewIndex");
        setAdapter();
        // The empty view is attached to the list only when the first query completes.
        mEmptyView = (TextView) getView().findViewById(R.id.empty);
        mEmptyView.setText(R.string.no_message_info);
    }
    /**
     * Shows the delete dialog on the UI thread, deletes on a worker thread, then posts
     * mUpdateResult back through mHandler to close the dialog and requery.
     */
    private void mutiDelete(final long[] checkedItemIds){
    	showThreadDialog(DELETE);
    	new Thread(() -> {
    		multiDelete(checkedItemIds);
    		mHandler.post(mUpdateResult);
    	}).start();
    }
    private void multiDelete(long[] checkedItemIds){
    	
    	// Search is stopped before the deletion and started again at the end of this method.
    	MessageUtils.stopSearch(getActivity());
    	
    	String[] projection = {
                "_id",
                "type"
        };
        // Builds a selection such as "_id in (3,8,12)"; the loop leaves a trailing comma, which is
        // removed before the bracket is closed.
        StringBuilder selection = new StringBuilder();
        selection.append("_id in (");
        for(long id:checkedItemIds){
        	selection.append(id);
        	selection.append(",");
        }
        selection.deleteCharAt(selection.length()-1);
        selection.append(")");
    	    	
        // Reads the checked rows back from the spam table; only rows whose type column is 0 are
        // deleted, and rows of other types are skipped.
        Cursor cursor = getActivity().getContentResolver().query(TelephonyConstant.SPAM.CONTENT_URI,projection,selection.toString(),null,null);
       
        ArrayList<String> smsList = new ArrayList<String>();
        
        if(cursor!=null){
        	while(cursor.moveToNext()){
        		String id = cursor.getString(0);
        		int type = cursor.getInt(1);
        		switch(type){
        		case 0:
        			smsList.add(id);
        			break;
        		default:
        			break;
        		}
        	}
        	cursor.close();
        }
    	// The ids are read as strings and parsed to longs for the delete call.
    	long[] smsIds = new long[smsList.size()];
        for (int i =0; i < smsList.size(); i++){
		    smsIds[i] = Long.valueOf(smsList.get(i));       
        }
        
        if(smsIds.length > 0){
        	// In view VIEW_SPAM the rows are marked before they are deleted.
        	if(mViewId == MessageViewManager.VIEW_SPAM){
        		// Arrays.toString gives "[3, 8]"; removing the brackets leaves "3, 8" for the
        		// where clause.
        		String where = "_id in (" + Arrays.toString(smsIds).replace("[", "").replace("]","") + ")";
	    		MessageUtils.markMessages(getActivity(),TelephonyConstant.SPAM.CONTENT_URI,where);
        	}
        	MessageUtils.deleteMultiMessages(getActivity(), TelephonyConstant.SPAM.CONTENT_URI, smsIds);
        }
        MessageUtils.startSearch(getActivity());
    }
    /**
     * Unlike multiDelete, rows of every type are kept, so the query only narrows the checked ids
     * to rows still in the spam table. The query runs on the calling thread; only the move itself
     * runs on a worker thread.
     */
    private void multiMove(long[] checkedItemIds){
    	String[] projection = {
                "_id",
                "type"
        };
        StringBuilder selection = new StringBuilder();
        selection.append("_id in (");
        for(long id:checkedItemIds){
        	selection.append(id);
        	selection.append(",");
        }
        selection.deleteCharAt(selection.length()-1);
        selection.append(")");
    	    	
        Cursor cursor = getActivity().getContentResolver().query(TelephonyConstant.SPAM.CONTENT_URI,projection,selection.toString(),null,null);
       
        ArrayList<String> smsList = new ArrayList<String>();
        
        if(cursor!=null){
        	while(cursor.moveToNext()){
        		String id = cursor.getString(0);
        		int type = cursor.getInt(1);
        		switch(type){
        			default:
        				smsList.add(id);
        				break;
        		}
        	}
        	cursor.close();
        }
    	long[] smsIds = new long[smsList.size()];
        for (int i =0; i < smsList.size(); i++){
		    smsIds[i] = Long.valueOf(smsList.get(i));       
        }
        
        if(smsIds.length > 0){
        	// The thread is built here but started only from the confirm listener, so pressing
        	// "no" drops it without moving anything.
        	final Thread multiMoveMessageToInbox = new Thread(() -> {
				// Moves the ids from VIEW_SPAM to VIEW_INBOX; the toast is shown only when the
				// call returns true.
				boolean success = MessageUtils
						.moveSpamMessages(getActivity(),
								smsIds, MessageViewManager.VIEW_SPAM,
								MessageViewManager.VIEW_INBOX);
				if (success) {
					MessageUtils
							.showToast(getActivity(),
									R.string.success_move_msg_to_Inbox);
				}
				// mUpdateResult is posted whether or not the move succeeds, so the progress
				// dialog is always dismissed and the list refreshed.
				if (mHandler != null)
					mHandler.post(mUpdateResult);
			});
			DialogInterface.OnClickListener mConfirmNotifyListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showThreadDialog(MOVE);
					multiMoveMessageToInbox.start();
				}
			};
			
			// A second confirmation with the inbox notice; "yes" shows the move dialog and starts
			// the worker.
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity()); 
			builder2.setTitle(R.string.inform_message);
			builder2.setMessage(R.string.message_will_not_move_to_Inbox);
			builder2.setPositiveButton(android.R.string.yes, mConfirmNotifyListener);
			builder2.setNegativeButton(android.R.string.no, null);

			AlertDialog dialog2 = builder2.create();
			dialog2.show();
        	
        }
    }
    /**
     * Keeps the ids that were checked when delete was chosen, because the action mode is finished
     * as soon as the dialog opens.
     */
    private class DeleteMessageListener implements DialogInterface.OnClickListener {
        private long[] mDeleteItems;
        
        public DeleteMessageListener(long[] deleteItems) {
        	mDeleteItems = deleteItems;
        }
        public void onClick(DialogInterface dialog, int which) {        	
            dialog.dismiss();
            mutiDelete(mDeleteItems);
        }
    }
    
    /**
     * Keeps the ids that were checked when move was chosen, for the same reason as
     * DeleteMessageListener.
     */
    private class MoveListener implements DialogInterface.OnClickListener {
        private long[] mMoveItems;
        
        public MoveListener(long[] moveItems) {
        	mMoveItems = moveItems;
        }
        public void onClick(DialogInterface dialog, int which) {        	
            dialog.dismiss();
            multiMove(mMoveItems);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The preference is stored as a string with default "5", parsed to an int and mapped
        // through MessageUtils.getListItemLimit; a value that is not a number throws
        // NumberFormatException.
        int cuttent_limit_value = MessageUtils.getListItemLimit(Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getString("pref_key_list_item_display_count", "5")));
        // When the limit has changed since the last start, the adapter's expanded "more" steps are
        // reset so the list starts over at the new limit.
        if (mListItemLimit != cuttent_limit_value) {
            mListItemLimit = cuttent_limit_value;
            if (mAdapter != null) {
                mAdapter.resetMoreSteps();
                mAdapter.setListItemLimit(mListItemLimit);
            }
        }
        // Requeries on every start so the list is current on return.
        startQuery(mListItemLimit);
        // Entering view VIEW_SPAM calls markAsKnown on every start.
        if(mViewId == MessageViewManager.VIEW_SPAM){
        	MessageUtils.markAsKnown(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Teardown order: close any progress dialog, detach the outside observer, cancel a pending
     * query, then close the current cursor.
     */
    public void onDestroy(){
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (mDataSetObserver != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);

        if (mCursor != null) {
            mCursor.close();
        }
        Contact.clearAllListeners();
    	super.onDestroy();
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        // Tapping the adapter's "more" row expands the adapter and requeries, using the more
        // position read after clickMore as the new limit; if that position is 10, the URI ends in
        // "limit/12".
        if(position == ((MyListAdapter) getListAdapter()).getMorePositon()){
            ((MyListAdapter) getListAdapter()).clickMore();
            startQuery(((MyListAdapter) getListAdapter()).getMorePositon());
        }else if(mViewId == MessageViewManager.VIEW_SPAM){
        	// Open the message in SmsActivity
            onOpenMessage(getActivity(), position, cursor);
        }else{
        	super.onListItemClick(l, v, position, id);
        }  
    }
    /**
     * Reads type, _id and address at the clicked position. The column indexes come from the
     * adapter's cursor, which is mCursor once a query has completed. Only type 0 rows open
     * SmsActivity, with the spam row URI (id appended) and an "address" extra; other types open
     * nothing.
     */
    private void onOpenMessage(Context ctx,int position,Cursor cursor){
    	mCursor.moveToPosition(position);
    	int msg_t = mCursor.getInt(cursor.getColumnIndexOrThrow("type"));
    	int msg_id = mCursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    	String to = mCursor.getString(cursor.getColumnIndexOrThrow("address"));
    	mCursor.getString(cursor.getColumnIndexOrThrow("body"));
    	Uri data = ContentUris.withAppendedId(TelephonyConstant.SPAM.CONTENT_URI, msg_id);
    	Intent intent = null;
		if(msg_t == 0 ){
			intent = new Intent(ctx,SmsActivity.class);
	    	intent.setData(data);
	    	intent.putExtra("address", to);
		}
		if (intent != null)
			startActivity(intent);
    }
    /**
     * Cancels any pending list query, then starts a new one on the spam URI. A negative limit
     * queries every row; otherwise "limit/N" is appended with N = limit + 2, so a limit of 5
     * requests "limit/7". Results arrive in ThreadListQueryHandler.onQueryComplete.
     */
    private void startQuery(int limit) {
        try {
            Uri baseUri = TelephonyConstant.SPAM.CONTENT_URI;
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
            if(limit < 0){
                mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, baseUri, null, null, null, null);
            }else{
                baseUri =  Uri.withAppendedPath(baseUri, "limit/"+ ( limit + 2 ) );
                mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, baseUri, null, null, null, null);
            }
            
        } catch (SQLiteException e) {
            // SQLite errors raised while starting the query are passed to
            // SqliteWrapper.checkSQLiteException.
            SqliteWrapper.checkSQLiteException(getActivity(), e);
        }
    }
    /**
     * The adapter starts with no cursor until the first query fills it, and it also acts as the
     * recycler and scroll listener. In CHOICE_MODE_MULTIPLE_MODAL a long press starts
     * ModeCallback's action mode.
     */
    private void setAdapter() {
        mAdapter = new MyListAdapter(getActivity(), null, mListView);
        mAdapter.setViewId(mViewId);
        setListAdapter(mAdapter);
        // Only an observer set through setDataSetObserver before this call is registered; one set
        // later is not.
        if (mDataSetObserver != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mModeCallback = new ModeCallback();
        mListView.setMultiChoiceModeListener(mModeCallback);
        mListView.setRecyclerListener(mAdapter);
        mListView.setOnScrollListener(mAdapter);
    }
    public void setDataSetObserver(DataSetObserver dataSetObserver) {
        mDataSetObserver = dataSetObserver;
    }
    /**
     * After each data change, refreshes the unread counts. Unless the progress dialog is showing,
     * it also sets allSelected and the select-all icon from whether the checked count equals the
     * row count; an empty list gives 0 == 0, so allSelected becomes true.
     */
    private class MyListAdapter extends SpamAdapter {

        public MyListAdapter(Context context, Cursor cursor, ListView list) {
            super(context, cursor, list);
        }
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            cursorChanged();
            if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE_MODAL) {
                if (mDialog == null || !mDialog.isShowing()) {
                    if (mListView.getCheckedItemCount() == mListView.getCount()) {
                        allSelected = true;
                        mModeCallback.setImageDrawableForSelect(mThemeManager
                                .getThemeDrawable("art_icon_all_reverse_choose_nor"));
                    } else {
                        allSelected = false;
                        mModeCallback.setImageDrawableForSelect(mThemeManager
                                .getThemeDrawable("art_check_all_nor"));
                    }
                }
            }
        }
    }

    private class ThreadListQueryHandler extends AsyncQueryHandler {
        public ThreadListQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case THREAD_LIST_QUERY_TOKEN:  
                if (getActivity() == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
            	if(mViewId==MessageViewManager.VIEW_SPAM)
                	mEmptyView.setText(R.string.no_new_message);
                else
                	mEmptyView.setText(R.string.no_message_info);
            	
                if (mAdapter != null) {
                	mCursor = cursor;
                	mAdapter.setViewId(mViewId);
                	mAdapter.changeCursor(mCursor);
                	// Attaching the empty view here keeps it hidden until data has loaded.
                	if (mListView.getEmptyView() == null) {
                        mListView.setEmptyView(mEmptyView);
                    }
                }
                break;
            default:
                Log.e(TAG, "onQueryComplete called with unknown token " + token);
            }
        }
    }
    
    /**
     * Bound to the looper of the thread that creates the fragment; only DISMIDD_PROGRESS_DIALOG is
     * handled and other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DISMIDD_PROGRESS_DIALOG:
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
     * Runs after a background delete, move or mark: closes the progress dialog, requeries mCursor,
     * then updates the notification and unread count. A failed requery finishes the activity and
     * skips both updates.
     */
    private Runnable mUpdateResult = new Runnable() {
       
        public void run() {

            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (mCursor != null) {
                boolean success = mCursor.requery();
                // Requery failed, close the activity
                if(!success){
                    Log.e(TAG,"requery() error");
                    if(getActivity()!=null)
                    	getActivity().finish();
                    return;
                }
            }
            MessageUtils.updateNotification(getActivity());
            MessageUtils.updateUnreadCount(getActivity());
           
        }
    };
    /**
     * Toggles allSelected and checks or unchecks every row through the adapter; it does nothing
     * until a query has delivered a cursor.
     */
    private View.OnClickListener mSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCursor != null) { // Check that we did query the database
                if (!allSelected) {
                    allSelected = true;
                }else {
                    allSelected = false;
                }
                if (allSelected){
                	// The type 0 count is reset to zero before every row is checked.
                	smsChoosedCount = 0;
                    mAdapter.checkAll();
                    
                }else {
                    mAdapter.uncheckAll();
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Whether every row is checked; shared by the adapter, the select-all button and the
     * action-mode callback.
     */
    private boolean allSelected = false;
    /**
     * Number of checked rows whose type column is 0; decides whether the move action is offered.
     */
    private int smsChoosedCount = 0;
    /**
     * Drives the multi-select action bar: a custom view holds the select-all button and the
     * checked count, and menu visibility follows the selection.
     */
    private class ModeCallback implements
            AbsListView.MultiChoiceModeListener {
       
        private Menu optionMenu;
        private ImageView mMultiSelect;
        
        private TextView mSelectCount;
        private View mMultiSelectActionBarView;
        /**
         * Resets the type 0 count, inflates the spam menu and builds the custom action-bar view
         * only once, reusing it for later modes.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	smsChoosedCount = 0;
            optionMenu = menu;
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.spam_multi_select_menu, menu);
            for(int i = 0;i<mCursor.getCount();i++){
            	mCursor.moveToPosition(i);
            }
            if (mMultiSelectActionBarView == null) {
                ViewGroup v = (ViewGroup)LayoutInflater.from(getActivity())
                        .inflate(R.layout.action_mode_custom_view, null);
                mMultiSelectActionBarView = v;
                mMultiSelect = (ImageView) v.findViewById(R.id.multi_select);
                mMultiSelect.setImageResource(R.drawable.art_check_all_nor);
                mSelectCount = (TextView) v.findViewById(R.id.select_count);
            }
            mode.setCustomView(mMultiSelectActionBarView);
            TextView tv = (TextView) mMultiSelectActionBarView.findViewById(R.id.title);
            tv.setText(R.string.select_messages);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (mMultiSelectActionBarView == null) {
                ViewGroup v = (ViewGroup)LayoutInflater.from(getActivity())
                        .inflate(R.layout.action_mode_custom_view, null);
                mode.setCustomView(v);
                mMultiSelect = (ImageView) v.findViewById(R.id.multi_select);
                mSelectCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.select_count);
            }
            // The select-all listener is attached again on each prepare.
            mMultiSelect.setOnClickListener(mSelectListener);
            return true;
        }

        /**
         * Each action copies the checked ids into a listener and shows a confirmation; the mode is
         * finished right away for any item, so work starts only from the dialog's "yes" button.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
            switch (item.getItemId()) {
                case R.id.multi_delete:
           			DeleteMessageListener listener = new DeleteMessageListener(mListView.getCheckedItemIds());                    
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.confirm_dialog_title)
                        .setMessage(R.string.confirm_delete_selected_messages)
                        .setIcon(R.drawable.art_dialog_notice)
                        .setPositiveButton(android.R.string.yes, listener)
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                    break;
                case R.id.multi_move:
           			MoveListener moveListener = new MoveListener(mListView.getCheckedItemIds());                    
                    new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_move)
                        .setMessage(getActivity().getResources().getString(R.string.confirm_move_selected_messages_to_Inbox))
                        .setIcon(R.drawable.art_dialog_notice)
                        .setPositiveButton(android.R.string.yes, moveListener)
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                    break;
                default:
                    break;
            }
            mode.finish();
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
        }

        public void onItemCheckedStateChanged(ActionMode mode,
                int position, long id, boolean checked) {
        	int selectCount = mListView.getCheckedItemCount();
        	mSelectCount.setText(new StringBuilder(String.valueOf(selectCount)).toString());
        	mSelectCount.setVisibility(View.VISIBLE);
        	
        	// Adds or removes one from smsChoosedCount when the toggled row's type is 0; rows of
        	// other types leave it unchanged.
        	if (mCursor.moveToPosition(position)) {
                mCursor.getString(mCursor.getColumnIndex("_id"));
                if (checked) {
	                int msgType = mCursor.getInt(mCursor.getColumnIndex("type"));
	                switch (msgType) {
	                case 0:
	                	smsChoosedCount = smsChoosedCount + 1;
	                    break;
	                default:
	                    break;
	                }
                } else {
                	int msgType = mCursor.getInt(mCursor.getColumnIndex("type"));
	                switch (msgType) {
	                case 0:
	                	smsChoosedCount = smsChoosedCount - 1;
	                    break;
	                default:
	                    break;
	                }
                }
            }
        	// With no selection, both actions are hidden and the mode ends; with no type 0 rows,
        	// move is hidden; with every row checked, the reverse-select icon is shown. For
        	// example, checking two type 0 rows and one other gives selectCount 3 and
        	// smsChoosedCount 2, so move stays visible.
        	if( selectCount == 0){

        		optionMenu.findItem(R.id.multi_move).setVisible(false);
        		optionMenu.findItem(R.id.multi_delete).setVisible(false);
        		mode.finish();
        	}else if(smsChoosedCount == 0 && selectCount != 0){
        		// No SMS among the selected messages
        		optionMenu.findItem(R.id.multi_move).setVisible(false);
        	}else if(selectCount == mListView.getCount()){
        		allSelected = true;
                if(smsChoosedCount != 0)
                	optionMenu.findItem(R.id.multi_move).setVisible(true);
                mMultiSelect.setImageDrawable(mThemeManager.getThemeDrawable("art_icon_all_reverse_choose_nor"));
        	}else{
        		allSelected = false;
        		optionMenu.findItem(R.id.multi_move).setVisible(true);
                mMultiSelect.setImageDrawable(mThemeManager.getThemeDrawable("art_check_all_nor"));
        	}
        }
        /**
         * Called from the adapter; it has no effect before the action-bar view exists.
         */
        public void setImageDrawableForSelect(Drawable resDrawable) {
            if (mMultiSelect != null) {
                mMultiSelect.setImageDrawable(resDrawable);
            }
        }

    }
    /**
     * Marks every spam row (a null where clause) on a worker thread, then posts mUpdateResult to
     * requery and refresh the counts.
     */
    void markAllasRead(){
    	showThreadDialog(MARK);
    	new Thread(() -> {
			MessageUtils.markMessages(
					getActivity(),
					TelephonyConstant.SPAM.CONTENT_URI,
					null);
			mHandler.post(mUpdateResult);
		}).start();
    }
    /**
     * For DELETE and MOVE, builds a progress dialog the user cannot cancel and stores it in
     * mDialog, so mUpdateResult or mHandler can close it later.
     */
    private void showThreadDialog(int mode){
    	String title;
    	String msg;
    	switch(mode){
    	case DELETE:
    		title = getResources().getString(R.string.dialog_title_delete);
    		msg = getResources().getString(R.string.delete_wait);
    		break;
    	case MOVE :
    		title = getResources().getString(R.string.dialog_title_move);
    		msg = getResources().getString(R.string.move_wait);
    		break;
    	case MARK :
    		title = getResources().getString(R.string.dialog_title_mark);
    		msg = getResources().getString(R.string.mark_wait);
    		return;
    	default :
    		return;
    	}
    	
        mDialog = new ProgressDialog(getActivity());
        mDialog.setTitle(title);
        mDialog.setMessage(msg);
        mDialog.setCancelable(false);
        mDialog.show();
        
    }

    /**
     * Refreshes the unread counts and, when the host is a MessageListSwitcher, its per-view count
     * map; this step is skipped once the fragment is detached.
     */
    private void cursorChanged() {
        Activity activity = getActivity();
        if (activity != null) {
            MessageUtils.updateUnreadCount(activity);
            if(activity instanceof MessageListSwitcher){
                ((MessageListSwitcher)activity).refreshViewCountMap();
            }
        }
    }
}
