package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.quickmms.QuickMmsBadge;
import com.welrerio.richmessage.transaction.TransactionService;
import com.welrerio.richmessage.ui.highlight.PinYinUtil;
import com.welrerio.richmessage.util.DownloadManager;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the delete listener of every row badge, since bindItemView registers the activity on
 * each badge; a message deleted from a badge comes back through onDelete.
 */
public class SearchableActivity extends Activity 
    implements QuickMmsBadge.OnDeleteListener{
    private static final String TAG = "SearchableActivity";
    /**
     * Cursor currently behind the adapter. Click handling, the highlight task's row reads and
     * onDelete's column lookup all read it; a new one replaces it on each result post, and
     * onDestroy sets it to null.
     */
    private MatrixCursor mCursor;
    private TextView mTextView;
    private ListView mListView;
    private SearchAdapter mSearchAdapter;
    private LinearLayout mLayout;
    private Context mContext;
    /**
     * Trimmed text of the search field, set by the watcher; the handler searches for it and puts
     * it into the header texts.
     */
    private String mQueryWord;
    private EditText mSearchEditText;
    /**
     * Total match count reported by the provider for the posted query. It can exceed the rows
     * actually held, which stop at 200; onDelete lowers it by one per removed row.
     */
    private int mResultSize;
    
    /**
     * Latest worker; doSearch stops the previous one before starting a new one, so at most one is
     * allowed to publish.
     */
    private QueryRunnable mQueryable = null;
    /**
     * Held by the worker around its stop check and its publishing of mResultSize, mKeyWords and
     * mDataList, and by callers of stop(). A worker stopped under this lock publishes nothing
     * afterwards.
     */
    private Object mLockObj1 = new Object();
    /**
     * Held by the highlight task for each row it processes and by the main thread while it cancels
     * the task and clears mHighLight, so a clear never lands in the middle of a row.
     */
    private Object mLockObj2 = new Object();
    /**
     * Rows per page before the "more" row; onResume replaces the starting 50 with the value
     * derived from preferences.
     */
    private int mListItemLimit = 50;
    
    /**
     * Message codes for mHandler; each case of handleMessage runs on the main thread, where all
     * view and cursor changes are made.
     */
    private static final int HANDLER_DELAY_LOAD_MESSAGE = 1;
    private static final int HANDLER_SET_CURSOR_ADAPTER = 2;
    private static final int HANDLER_START_SEARCH       = 3;
    private static final int HANDLER_QUERY_CURSOR_NULL  = 4;
    
    /**
     * Right-hand icons of the search field: the spinner while a search is pending, the magnifying
     * glass while the field is empty.
     */
    private Drawable mWorkingSpinner;
    private Drawable mNoWorking;
    
    private Drawable mWindowBg;
    private ThemeManager mThemeManager = null;
    
    /**
     * Latest highlight task; an AsyncTask runs only once, so a new instance is created for every
     * pass.
     */
    private HighlightTask highlightTask = null;
    
    /**
     * Highlight spans keyed by adapter position. Positions only mean something for the cursor they
     * were computed from, so the cache is cleared alongside the task cancel when new rows arrive
     * or the results go empty.
     */
    private Hashtable<Integer, HighlightArray> mHighLight;
    
    /**
     * Keywords the provider returns with the first row; used for highlighting and handed to the
     * message viewer on click.
     */
    private ArrayList<String> mKeyWords;

    /**
     * The folder the search is limited to; 11 and above searches all messages
     */
    private int mViewId = -1;
    
    /**
     * msgText1 holds the highlighted title or address line, msgText2 the highlighted body snippet.
     */
    private static class HighlightArray {
        SpannableString msgText1;
        SpannableString msgText2;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_DELAY_LOAD_MESSAGE:
                    // A running task is cancelled, but its cache entries stay, so the new task
                    // skips positions that are already highlighted.
                    if (highlightTask != null && highlightTask.getStatus() == AsyncTask.Status.RUNNING) {
                        highlightTask.cancel(true);
                    }
                    highlightTask = new HighlightTask();
                    highlightTask.execute(mListView);
                    break;
                case HANDLER_SET_CURSOR_ADAPTER:
                    // This is the worker's Vector, or mDataList when onDelete reposts it; its rows
                    // follow the order of mColumns.
                    Vector<String[]> dataList = (Vector<String[]>)msg.obj;
                    // For example, a count of 1 selects the singular string and 12 selects the
                    // plural one; a count of 0 leaves the header text as it was.
                    if (mResultSize > 0) {
                        int resultsTextId = R.string.search_results;
                        if (mResultSize == 1) {
                            resultsTextId = R.string.search_one_result;
                        }
                        mTextView.setText(getString(resultsTextId, mResultSize, mQueryWord));
                    }
                    // The first result builds the cursor and the adapter with its listeners. Later
                    // results only swap the cursor, so the list keeps its adapter and listeners.
                    if (mSearchAdapter == null) {
                        mCursor = new MatrixCursor(mColumns);
                        for(int i = 0; i < dataList.size(); i++) {
                            mCursor.addRow(dataList.get(i));
                        }
                        setAdapter();
                    } else {
                        MatrixCursor dataCursor = new MatrixCursor(mColumns);

                        for(int i = 0; i < dataList.size(); i++) {
                            dataCursor.addRow(dataList.get(i));
                        }
                        // Pending and running highlight work is dropped and the cache cleared
                        // under the lock, because the cached positions refer to the rows being
                        // replaced.
                        mHandler.removeMessages(HANDLER_DELAY_LOAD_MESSAGE);
                        if (highlightTask != null) {
                            synchronized (mLockObj2) {
                                highlightTask.cancel(true);
                                    mHighLight.clear();
                            }
                        }
                        // CursorAdapter.changeCursor closes the previous cursor, so mCursor is
                        // moved to the new one straight after.
                        if (mSearchAdapter != null) {
                            mSearchAdapter.changeCursor(dataCursor);
                            mCursor = dataCursor;
                        }
                    }
                    // The task only highlights children the list holds when it starts, so it is
                    // scheduled after a short delay rather than run at once.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_DELAY_LOAD_MESSAGE), 50);
                    // With a non-empty field this shows the header and list and removes the
                    // spinner.
                    setWorking(false);
                    break;
                case HANDLER_START_SEARCH:
                    // Runs 50 ms after the latest keystroke; setWorking(true) removes a pending
                    // start first, so a burst of typing starts one search.
                    doSearch(mQueryWord);
                    break;
                // Reached when a query finds nothing or the last row was deleted: highlights are
                // dropped, the list is hidden, and the header shows the no-results text, or is
                // hidden if the query is blank.
                case HANDLER_QUERY_CURSOR_NULL:
                    if (highlightTask != null) {
                        synchronized (mLockObj2) {
                            highlightTask.cancel(true);
                            mHighLight.clear();
                        }
                    }
                    mTextView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(mQueryWord.trim())) {
                        mTextView.setText(getString(R.string.no_results, mQueryWord));
                    } else {
                        mTextView.setVisibility(View.GONE);
                    }
                    mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    break;
                default:
                    break;            }
        }
    };
    
    private TextWatcher mSearchWatcher = new TextWatcher(){
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed before use, so "  hi " searches for "hi" and a field of spaces counts as
            // empty.
            mQueryWord = s.toString().trim();
            // An empty query shows the idle state; a non-empty one schedules a search through
            // setWorking(true).
            if (TextUtils.isEmpty(mQueryWord)) {
                setWorking(false);
            } else {
                setWorking(true);
            }
            if (!TextUtils.isEmpty(mQueryWord)) {
                if (mWindowBg != null) {
                    mListView.setBackgroundDrawable(mWindowBg);
                }
            } else {
                getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    };
    
    /**
     * Rows of the latest query, kept for onDelete. The worker replaces it at the end of each run
     * that was not stopped.
     */
    private Vector<String[]> mDataList = new Vector<String[]>();
    /**
     * setActionBar must run before setWorking(false), because setWorking reads mSearchEditText,
     * which setActionBar creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == mThemeManager)  {
        	mThemeManager = ThemeManager.getInstance();
        }
        mWindowBg = mThemeManager.getThemeDrawable("activity_background");
        setContentView(R.layout.search);
        mTextView = (TextView)findViewById(R.id.text);
        mTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_header_bg));
        mTextView.setTextColor(getResources().getColor(R.color.fragment_list_header_text_color_black));
        mListView = (ListView)findViewById(R.id.list);
        mLayout = (LinearLayout)findViewById(R.id.linear_layout);
        mContext = this;
        mHighLight = new Hashtable<Integer, HighlightArray>();
        mWorkingSpinner = getResources().getDrawable(R.drawable.search_spinner);
        mNoWorking = getResources().getDrawable(R.drawable.magnifying_glass);
        
        setActionBar();

        // Without the extra, VIEW_CONVERSATION is used, which searches all folders.
        mViewId = getIntent().getIntExtra("viewIndex", MessageViewManager.VIEW_CONVERSATION);
        // The field is empty at this point, so this shows the magnifying glass and hides the
        // header and list.
        setWorking(false);
    }
    
    /**
     * Reads the display-count preference (default "5") and maps it through
     * MessageUtils.getListItemLimit; a non-numeric stored value makes parseInt throw here.
     */
    @Override
    protected void onResume() {
        int cuttent_limit_value = MessageUtils.getListItemLimit(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_key_list_item_display_count", "5"))); 
    	
    	// A changed page size sends paging back to the first page.
    	if(mListItemLimit != cuttent_limit_value) {
    		mListItemLimit = cuttent_limit_value;
    		if (mSearchAdapter != null) {
    			mSearchAdapter.resetMoreSteps();
    		}
    	}
        // Rebinds the visible rows so the current page size and row states are shown on return.
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyDataSetChanged();
        }
        super.onResume();
        MobclickAgent.onResume(this);
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Removes the first row whose stored URI matches the deleted message, lowers the count, and
     * reposts the remaining rows. Nothing happens when no rows are held.
     */
    @Override
    public void onDelete(Uri uri) {
        
    	int count = mDataList.size();
    	
        if (count > 0) {
            String uriStr = uri.toString().replace("mms-sms-im/","");
            // Column 4 of mColumns; the rows in mDataList share that order, so the cursor's index
            // applies to them.
            int indexUri = mCursor.getColumnIndexOrThrow("suggest_text_2_url");
            for (int index = 0; index < count; index++) {
                String[] item = mDataList.get(index);
                if (item != null && item[indexUri].equals(uriStr)) {
                    // The loop stops at the first match, so removing inside the loop never skips
                    // an element.
                    mDataList.remove(index);
                    mResultSize--;
                    break;
                }
            }
            // The same Vector is posted; the handler rebuilds a cursor from it and swaps it in.
            Message message = Message.obtain(mHandler, HANDLER_SET_CURSOR_ADAPTER, mDataList);
            message.sendToTarget();
            // Both messages are queued in order, so the empty-results view is applied after the
            // cursor swap and hides the list.
            if (mDataList.isEmpty()) {
                mHandler.sendEmptyMessage(HANDLER_QUERY_CURSOR_NULL);
            }
            return;
        } else {
            return;
        }
    }
    
    /**
     * Queued messages are removed so the handler touches no views after teardown; the worker is
     * stopped and the task cancelled under their locks.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeMessages(HANDLER_DELAY_LOAD_MESSAGE);
        mHandler.removeMessages(HANDLER_QUERY_CURSOR_NULL);
        mHandler.removeMessages(HANDLER_SET_CURSOR_ADAPTER);
        mHandler.removeMessages(HANDLER_START_SEARCH);
        if (mQueryable != null) {
        synchronized (mLockObj1) {
            mQueryable.stop();
        }
        }
        if (highlightTask != null) {
            synchronized (mLockObj2) {
                highlightTask.cancel(true);
                mHighLight.clear();
            }
        }
        // changeCursor(null) closes the current cursor.
        if (mSearchAdapter != null) {
            mSearchAdapter.changeCursor(null);
            mCursor = null;
        }
        
        super.onDestroy();
    }
    
    /**
     * Puts the search field into the action bar as a custom view and attaches the text watcher to
     * it.
     */
    private void setActionBar() {
        ActionBar actionbar = getActionBar();
        // XOR flips each bit: with neither option set, both become set; an option that was already
        // set is cleared.
        int change = actionbar.getDisplayOptions()
                ^ ActionBar.DISPLAY_HOME_AS_UP
                ^ ActionBar.DISPLAY_SHOW_CUSTOM; 
        actionbar.setDisplayOptions(change);
        View customView = LayoutInflater.from(this).inflate(R.layout.search_bar, null);
        actionbar.setCustomView(customView, 
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,  ActionBar.LayoutParams.WRAP_CONTENT));
        mSearchEditText = (EditText)customView.findViewById(R.id.search_src_text);
        mSearchEditText.addTextChangedListener(mSearchWatcher);
    }
    
    /**
     * Builds the provider query and starts a new worker. An empty query does nothing.
     */
    private void doSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Colons become spaces so the typed words cannot form field:value terms like the ones
            // prefixed here. For example, "Re:Hi" with mViewId 2 becomes "type:message folder_id:2
            // re hi".
            String finalQuery = query.toLowerCase().replace(":", " ");
            String queryWord;
            
            // Values below 11 limit the search to that folder; 11 and above search every folder.
            if (mViewId < 11) {
                queryWord = "type:message folder_id:" + mViewId + " " + finalQuery.toLowerCase();
            } else {
                queryWord = "type:message " + finalQuery.toLowerCase();
            }
            // first stop previos runnable
            if (mQueryable != null) {
                synchronized (mLockObj1) {
                    mQueryable.stop();
                }
            }
            // start new runnable
            mQueryable = new QueryRunnable(queryWord);
            new Thread(mQueryable).start();
        }
    }

    private Uri convertAuthority(Uri androidUri) {
        if (androidUri.getAuthority().equals("mms")) {
            androidUri = Uri.parse(androidUri.toString().replace("mms", "mms-sms-im/mms"));
        } else if (androidUri.getAuthority().equals("sms")) {
            androidUri = Uri.parse(androidUri.toString().replace("sms", "mms-sms-im/sms"));
        } else if (androidUri.getAuthority().equals("simsms")) {
            androidUri = Uri.parse(androidUri.toString().replace("simsms", "mms-sms-im/simsms"));
        }
        return androidUri;
    }
    
    /**
     * Runs once, on the first result. The adapter is also the scroll listener, so highlighting
     * restarts when scrolling stops.
     */
    private void setAdapter() {
        mSearchAdapter = new SearchAdapter(this, mCursor);
        mListView.setAdapter(mSearchAdapter);
        mListView.setOnScrollListener(mSearchAdapter);

        // Returns false so the list still handles the touch for scrolling and clicks after the
        // keyboard is hidden.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                
                return false;
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "more" row sits at limit × steps; with a limit of 50, clicking position 50
                // raises the steps to 2, and the next "more" row sits at 100.
                if (mSearchAdapter != null &&
                        position == mSearchAdapter.getMorePositon()) {
                    mSearchAdapter.clickMore();
                    mSearchAdapter.notifyDataSetChanged();
                } else {
                    mCursor.moveToPosition(position);
                    Uri data = Uri.parse(mCursor.getString(mCursor.getColumnIndexOrThrow("suggest_text_2_url")));
		            data = convertAuthority(data);

                    String address = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
                    // 128 is the status used when neither "st" nor "sms_type" has a value;
                    // getSmsSRStatus derives it from sms_type otherwise.
                    int sr_stat = 128;
                    
                    String tmp_sr_stat = mCursor.getString(mCursor.getColumnIndexOrThrow("st"));
                    
                    if(!TextUtils.isEmpty(tmp_sr_stat)) {
                        sr_stat = Integer.parseInt(tmp_sr_stat);
                    } else {
                        String tmp_sms_type = mCursor.getString(mCursor.getColumnIndexOrThrow("sms_type"));
                        if(!TextUtils.isEmpty(tmp_sms_type)) {
                            sr_stat = getSmsSRStatus(Integer.parseInt(tmp_sms_type));
                        }
                    }
                    
                    // With status 128, mms rows and sms or IM rows open the compose screen for the
                    // row's address, each with its own toast when the address is missing. Other
                    // mms rows may get a download prompt; every other row is opened with a view
                    // intent.
                    if(sr_stat == 128 && data.toString().startsWith(TelephonyConstant.Mms.CONTENT_URI.toString())) {
                        Intent intent = new Intent(SearchableActivity.this, ComposeMessageActivity.class);

                        if(address != null) {
                            // Addresses separated by ';' are passed on separated by commas.
                            intent.putExtra("address", address.replace(';', ','));
                            intent.putExtra("thread_id",MessageUtils.getThreadIdByAddress(mContext, address));
                            SearchableActivity.this.startActivity(intent);
                        } else {
                            String toast = SearchableActivity.this.getResources().getString(R.string.save_graffiti_toast);
                            Toast.makeText(SearchableActivity.this, toast,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else if(sr_stat == 128 && 
                            (data.toString().startsWith(TelephonyConstant.Sms.CONTENT_URI.toString()) || 
                                    data.toString().startsWith(TelephonyConstant.IM.CONTENT_URI.toString()))) {
                        Intent intent = new Intent(SearchableActivity.this, ComposeMessageActivity.class);
                        
                        if(address != null) {
                            intent.putExtra("address", address.replace(';', ','));
                            intent.putExtra("thread_id",MessageUtils.getThreadIdByAddress(mContext, address));
                            SearchableActivity.this.startActivity(intent);
                        } else {
                            String toast = SearchableActivity.this.getResources().getString(R.string.address_null_toast);
                            Toast.makeText(SearchableActivity.this, toast,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else if (data.toString().startsWith(TelephonyConstant.Mms.CONTENT_URI.toString()) && 
                                        downloadMmsIfNeeded(mContext, data)) {
                        // the download prompt has already been shown
                    } else {
                        // Restricted to this app's package and carries the keywords so the viewer
                        // can highlight them.
                        Intent intent = new Intent(Intent.ACTION_VIEW, data);
                        intent.setPackage(getPackageName());
                        intent.putStringArrayListExtra("key_keywords", mKeyWords);
                        startActivity(intent);
                    }
                }
            }
        });
    }
    /**
     * Offers to download an mms that is still only a notification.
     * Returns true if the click has been handled here.
     */
    private boolean downloadMmsIfNeeded(final Context ctx, final Uri uri) {
        // Returns true only for URIs whose "m_type" is MESSAGE_TYPE_NOTIFICATION_IND. A missing row
        // or any other type returns false so the caller opens the message normally.
        Cursor c = null;
        try {
            // The cursor is closed in the finally block on every return path.
            c = ctx.getContentResolver().query(uri, new String[] { "m_type" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                if (c.getInt(c.getColumnIndexOrThrow("m_type")) != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // An expired notification only gets an alert, and the click still counts as handled.
        if(MessageUtils.isMmsAtExpiry(ctx, uri)) {
            new AlertDialog.Builder(ctx)
            .setTitle(R.string.title_alert)
            .setMessage(R.string.message_mms_at_expiry)
            .setPositiveButton(android.R.string.yes, null)
            .show();
            
            return true;
        }
        
        // Confirming the dialog hands the message URI to TransactionService with type 1.
        final DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              Intent intent = new Intent(ctx, TransactionService.class);
              intent.putExtra("uri", uri.toString());
              intent.putExtra("type", 1);
              ctx.startService(intent);
          }
        };
        
        // A state of 132 from DownloadManager only shows a toast; any other state asks before
        // downloading.
        int st = DownloadManager.getInstance().getState(uri);
        switch(st) {
        case 132:
            Toast.makeText(ctx, R.string.downloading_now, Toast.LENGTH_SHORT).show();
            break;
        default:
            new AlertDialog.Builder(ctx)
            .setTitle(R.string.inform_message)
            .setMessage(R.string.if_download_mms_info)
            .setIcon(R.drawable.art_dialog_notice)
            .setPositiveButton(android.R.string.yes, ok)
            .setNegativeButton(android.R.string.no, null)
            .show();
            break;
        }
        return true;
        
    }
    
    /**
     * Runs one provider query on a background thread. stop() is called with mLockObj1 held, and
     * run checks the flag under the same lock before publishing anything.
     */
    private class QueryRunnable implements Runnable {
        private Uri uri;
        private boolean mStop;
        QueryRunnable(String queryword) {
            uri = Uri.withAppendedPath(Uri.parse("content://search_msg"), Uri.encode(queryword));
            mStop = false;
        }
        
        public void stop() {
            mStop = true;
        }
        
        public void run() {
            // A blocking provider query, which is why this runs off the main thread.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            
            // No cursor or no rows posts the empty-results message unless this worker was stopped;
            // any pending copy is removed first, so only one is queued.
            if (cursor == null || cursor.getCount() == 0) {
                synchronized (mLockObj1) {
                    if (!mStop) {
                        mHandler.removeMessages(HANDLER_QUERY_CURSOR_NULL);
                        mHandler.sendEmptyMessage(HANDLER_QUERY_CURSOR_NULL);
                    }
                }
                
                if (cursor != null) {
                    cursor.close();
                }
                
                return;
            }
            
            // Copied to mResultSize before the rows are posted and read by the handler. It holds
            // the full count even when fewer rows are delivered.
            int resultSize = cursor.getCount();
            ArrayList<String> keyWords = null;
            int id = 0;
            Vector<String[]> dataList = new Vector<String[]>();
            while(cursor.moveToNext()) {
                // Each row's fields come back in the reply bundle of Cursor.respond, requested
                // with the row's position.
                Bundle b = new Bundle();
                b.putString("position", String.valueOf(cursor.getPosition()));
                b = cursor.respond(b);
                
                // Keywords arrive with the first row; a first row without any is treated as no
                // results.
                if (cursor.isFirst()) {
                    keyWords = b.getStringArrayList("keywords");
                    if (keyWords == null || keyWords.isEmpty()) {
                        cursor.close();
                        
                        mHandler.removeMessages(HANDLER_QUERY_CURSOR_NULL);
                        mHandler.sendEmptyMessage(HANDLER_QUERY_CURSOR_NULL);
                        
                        return;
                    }
                }

                // Indices match mColumns: resource_id fills suggest_text_2_url, display_date fills
                // suggest_intent_data, and ss[0] is a running id from 1.
                String[] ss = new String[12];
                ss[0] = String.valueOf(id+1);
                ss[1] = MessageUtils.getNormalPhoneNumber(b.getString("title"));
                ss[2] = b.getString("default_highlight");
                ss[3] = b.getString("display_date");
                ss[4] = b.getString("resource_id");
                ss[5] = b.getString("read");
				ss[6] = b.getString("st");
				ss[7] = b.getString("sms_type");
				ss[8] = b.getString("mms_type");
				ss[9] = b.getString("has_att");
                ss[10] = b.getString("subject");
                ss[11] = MessageUtils.getNormalPhoneNumber(b.getString("address"));
                dataList.add(ss);
                id++;

                // Checked after every row, so stop() takes effect within one row.
                synchronized(mLockObj1) {
                    if(mStop) {
                        break;
                    }
                    // Posts once, when 200 rows are read or the last row is reached. A count of
                    // 350 posts at row 200; a count of 7 posts at row 7. Every other row continues
                    // reading.
                    if(id != 200 && (resultSize >= 200 || id != resultSize)) {
                        continue;
                    }
                    mResultSize = resultSize;
                    mKeyWords = keyWords;
                    Message message = Message.obtain(mHandler, HANDLER_SET_CURSOR_ADAPTER, dataList);
                    message.sendToTarget();
                    break;
                }
            }
            // Also reached after stop(); a stopped run leaves the rows onDelete works on as they
            // are.
            synchronized (mLockObj1) {
                if (!mStop) {
                    mDataList = dataList;
                }
            }
            // The rows have been copied into strings, so the provider cursor is no longer needed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Column order is fixed: the worker fills rows by position, and onDelete uses an index read
     * from mCursor on rows in mDataList.
     */
    private String[] mColumns = {
        "_id",                          // 0
        "suggest_text_1",               // 1
        "suggest_text_2",               // 2
        "suggest_intent_data",          // 3
        "suggest_text_2_url",           // 4
        "read",                         // 5
        "st",                           // 6
        "sms_type",                      // 7
        "mms_type",            // 8
        "has_att",                   // 9
        "subject",                   // 10
        "address"                   // 11
    };
    
    /**
     * Shows one page of limit × steps rows and, when more remain, puts a "more" footer at the page
     * boundary.
     */
    private class SearchAdapter extends CursorAdapter  implements AbsListView.OnScrollListener{
        private LayoutInflater mInflater = null;
        
        private Context mContext = null;
        private int mMoreSteps = 1;       // The quantity of "how much steps" that client want to query more
        public SearchAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater =  (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            mContext = context;
        }
        
        public void resetMoreSteps() {
            mMoreSteps = 1;
        }

        public void clickMore() {
            mMoreSteps ++;
        }
        
        public int getMorePositon() {
            return mListItemLimit * mMoreSteps;
        }

        /**
         * Paging applies only when at least two rows lie past the page. With a limit of 50 and one
         * step, 52 rows give 51 list items (50 plus "more"), while 51 rows are all shown. A limit
         * of 0 or less never pages.
         */
        public boolean isShowMore() {
            return (mCursor != null && mListItemLimit > 0 && 
                    (((mListItemLimit * mMoreSteps) + 1) < mCursor.getCount()));
        }
        
       
        @Override
        public int getCount() {
            // For example, a limit of 50, one step and 120 rows give 51 list items.
            return isShowMore() ? ((mListItemLimit * mMoreSteps) + 1) : 
                  super.getCount();
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Every row built by newView holds the message view as child 0 and the footer as child
            // 1; binding picks one of them.
            if(view instanceof LinearLayout) {

                view.setBackgroundDrawable(mThemeManager.getThemeDrawable("selector"));
                View itemView = ((LinearLayout)view).getChildAt(0);
                View footView = ((LinearLayout)view).getChildAt(1);
                
                // At the page boundary the footer replaces the cursor row at that position, which
                // appears once the next page is opened.
                if (cursor.getPosition() == (mListItemLimit * mMoreSteps) && isShowMore()) {
                    itemView.setVisibility(View.GONE);
                    footView.setVisibility(View.VISIBLE);
                } else {
                    footView.setVisibility(View.GONE);
                    itemView.setVisibility(View.VISIBLE);
                    bindItemView(itemView, context, cursor);
                }
            }
        }
        
        /**
         * Works out the icon type, send/receive status and box from the URI prefix, then fills in
         * the text (highlighted if cached), date, clip and badge.
         */
        public void bindItemView(View view, Context context, Cursor cursor) {
            int type = -1;
            int read = 0;
            int sr_stat = -1; // send/receive status
            int msg_box = -1; // message box type
            Uri summary_uri = null;
            
            final String content = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
            final String date = cursor.getString(cursor.getColumnIndexOrThrow("suggest_intent_data"));
            Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_2_url")));

            uri = convertAuthority(uri);
            final String addr = cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_1"));
            
            final TextView mAddressView = (TextView) view.findViewById(android.R.id.text1);
            final TextView mContentView = (TextView) view.findViewById(android.R.id.text2);
            final TextView mDateView = (TextView) view.findViewById(R.id.text3);
            final ImageView mPaperClipView = (ImageView) view.findViewById(R.id.listicon2);
            final QuickMmsBadge badge = (QuickMmsBadge)view.findViewById(R.id.badge);
            
            //set content and read status
            String temp_read = cursor.getString(cursor.getColumnIndexOrThrow("read"));
            // Read 0 picks the unread color; both branches clear fake bold, so a reused view never
            // keeps it.
            if(!TextUtils.isEmpty(temp_read)) {
                read = Integer.parseInt(temp_read);
                if(read == 0) {
                    mAddressView.setTextColor(getResources().getColor(R.color.message_unread));
                    mAddressView.setPaintFlags(mAddressView.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG); 
                } else {
                    mAddressView.setTextColor(ThemeManager.getInstance().getListItemLineOneColor());
                    mAddressView.setPaintFlags(mAddressView.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
                }
            }
            //set type
            String st = cursor.getString(cursor.getColumnIndexOrThrow("st"));
            String sms_type = cursor.getString(cursor.getColumnIndexOrThrow("sms_type"));
            // Type codes 1, 0, 3 and 2 go to MessageUtils.getIcon together with the status, read
            // flag and box. Mms status comes from "st" (128 when empty); the other kinds derive it
            // from sms_type.
            if(uri.toString().startsWith(TelephonyConstant.Mms.CONTENT_URI.toString())) {
                type = 1;
                if(!TextUtils.isEmpty(st)) {
                    sr_stat = Integer.parseInt(st);
                } else {
                    sr_stat = 128;
                }
                //set mms msg_id uri for quick mms contact
                summary_uri = Uri.parse(TelephonyConstant.Mms.CONTENT_URI + "/" + uri.getLastPathSegment());
                msg_box = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("mms_type")));
            } else if(uri.toString().startsWith(TelephonyConstant.Sms.CONTENT_URI.toString())) {
                type = 0;
                int sms_type_int = Integer.parseInt(sms_type);
                sr_stat = getSmsSRStatus(sms_type_int);
                //set sms msg_id uri for quick mms contact
                summary_uri = Uri.parse(TelephonyConstant.Sms.CONTENT_URI + "/" + uri.getLastPathSegment());
                msg_box = sms_type_int;
            } else if(uri.toString().startsWith(TelephonyConstant.IM.CONTENT_URI.toString())) {
                type = 3;
                int sms_type_int = Integer.parseInt(sms_type);
                sr_stat = getSmsSRStatus(sms_type_int);
                //set sms msg_id uri for quick mms contact
                summary_uri = Uri.parse(TelephonyConstant.IM.CONTENT_URI + "/" + uri.getLastPathSegment());
                msg_box = sms_type_int;
            } else if(uri.toString().startsWith(TelephonyConstant.SimSms.CONTENT_URI.toString())) {
                type = 2;
                int sms_type_int = Integer.parseInt(sms_type);
                sr_stat = getSmsSRStatus(sms_type_int);
                //set sms msg_id uri for quick mms contact
                summary_uri = Uri.parse(TelephonyConstant.SimSms.CONTENT_URI + "/" + uri.getLastPathSegment());
                msg_box = sms_type_int;
            }
              
            // The paper clip shows only for mms rows with a non-zero has_att.
            if(type == 1) {
                int hasAtt = cursor.getInt(cursor.getColumnIndexOrThrow("has_att"));
                if (hasAtt != 0) {
                    mPaperClipView.setVisibility(View.VISIBLE);
                    mPaperClipView.setImageDrawable(mThemeManager.getThemeDrawable("art_toolbar_message_attach"));
                } else {
                    mPaperClipView.setVisibility(View.GONE);
                }
            } else {
                mPaperClipView.setVisibility(View.GONE);
            }
            
            // Cached spans from the highlight task replace the plain title and content; uncached
            // rows show plain text until a task reaches them.
            if(mHighLight.containsKey(cursor.getPosition())) {
                HighlightArray display = mHighLight.get(cursor.getPosition());
                if ( display== null ) {
                    return;
                }
                SpannableString displayTitle = display.msgText1;
                SpannableString displayContent = display.msgText2;
                mAddressView.setText(displayTitle, TextView.BufferType.SPANNABLE);
                mContentView.setText(displayContent, TextView.BufferType.SPANNABLE);
            } else {
                mAddressView.setText(addr);
                mContentView.setText(content);
            }
            
            mDateView.setText(date); 
            badge.setVisibility(View.VISIBLE);
            badge.assignMmsContactUri(summary_uri);
            badge.setImageDrawable(MessageUtils.getIcon(type, sr_stat, read, msg_box));
            // The adapter's context is the activity passed in setAdapter, so the cast holds here.
            badge.setOnDeleteListener((SearchableActivity)mContext);
        }

        /**
         * Every row is built with both the message view and the footer, so any recycled view can
         * serve as either.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View footView = mInflater.inflate(R.layout.view_message_more_separator, parent,false);
            ((TextView)footView.findViewById(R.id.more_message)).setTextColor(ThemeManager.getInstance().getListItemLineOneColor());
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            int lHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            int lWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            view.addView(new MessageItemView(context), lWidth, lHeight);
            view.addView(footView, new LinearLayout.LayoutParams(lWidth, lHeight));
            return view;
        }
        
    
        /**
         * Only a stop schedules highlighting, 50 ms later and replacing any pending request, so
         * flings and drags start no work.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mHandler.removeMessages(HANDLER_DELAY_LOAD_MESSAGE);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_DELAY_LOAD_MESSAGE), 50);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
                default:
                    break;
            }
        }
        
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view == null) {
                Log.e(TAG, "onScroll view = null");
            }
        }
    }
    
    /**
     * onPreExecute snapshots the visible positions and their row strings on the main thread.
     * doInBackground builds spans for positions not yet cached, and onPostExecute refreshes the
     * list if it added any.
     */
    private class HighlightTask extends AsyncTask<Object, Object, Object> {
        private ArrayList<Integer> positionList = null;
        private ArrayList<String[]> rowList = null;
        private boolean isHighLigh = false;
        /**
         * Characters kept after the start of the last match in a snippet.
         */
        private int defaultFragmentsSizeAfter = 40;
        
        @Override
        protected Object doInBackground(Object... params) {
            // The lock is taken per row, so a main-thread cancel-and-clear waits for at most one
            // row. The cancel check inside the lock keeps anything from being added after a clear.
            for (int i = 0; i < positionList.size(); i++) {
                synchronized(mLockObj2) {
                    if (isCancelled()) {
                        break;
                    }
                    int position = positionList.get(i).intValue();
                    if (mHighLight.containsKey(position)) {
                        continue;
                    }
                    // Rows were copied in onPreExecute; the cursor check only skips work once the
                    // cursor is gone or closed.
                    if (mCursor == null || mCursor.isClosed()) {
                        continue;
                    }
                    String[] row = rowList.get(i);
                    if (row != null) {
                        SpannableString title = null;
                        SpannableString content = null;
                        try {
                            String mTitle = row[0];
                            String msg = row[1];
                            String subject = row[2];
                            String address = row[3];
                            
                            // The title snippet is chosen from the title and address; the content
                            // snippet from the body and subject.
                            List<String> titleList = new ArrayList<String>();
                            if (!TextUtils.isEmpty(mTitle)) {
                                titleList.add(mTitle);
                            }
                            if (!TextUtils.isEmpty(address)) {
                                titleList.add(address);
                            }
                            String bestTitle = this.getBestFragmentsFastly(titleList, mKeyWords, 5);

                            title = new SpannableString(bestTitle);
                            PinYinUtil.doTitleHighlight(title, mKeyWords, mContext);
                            
                            List<String> contentList = new ArrayList<String>();
                            if (!TextUtils.isEmpty(msg)) {
                                contentList.add(msg);
                            }
                            if (!TextUtils.isEmpty(subject)) {
                                contentList.add(subject);
                            }
                            String bestContent = this.getBestFragmentsFastly(contentList, mKeyWords, 5);

                            content = new SpannableString(bestContent);
                            PinYinUtil.doHighlight(content, mKeyWords, mContext);

                            HighlightArray highlightArray = new HighlightArray();
                            highlightArray.msgText1 = title;
                            highlightArray.msgText2 = content;
                            mHighLight.put(position, highlightArray);
                            isHighLigh = true;
                        } catch (Exception e) {
                            cancel(true);
                            Log.e(TAG, "highlight do in background error", e);
                        }
                    }
                }
            }
            
            return null;
        }
        
        /**
         * Picks the candidate text and 20-character window with the most keyword hits, then
         * returns up to lengthBefore characters before the window through 40 characters after its
         * last hit. Empty candidates or keywords give "".
         */
        public String getBestFragmentsFastly(List<String> contents, List<String> keywords, int lengthBefore) {
            if (contents == null || contents.size() <= 0 || keywords == null || keywords.size() <= 0) {
                return "";
            }
            
            int index = 0;
            int end = 0;
            int start = 0;
            int maxMatchCount = 0;
            ArrayList<Integer> pos = new ArrayList<Integer>();
            // Hits are collected per candidate in lowercase. Scanning stops early once one window
            // holds at least as many hits as there are keywords.
            for (int i = 0; i < contents.size(); i++) {
                pos.clear();
                String content = contents.get(i).toLowerCase();
                if (content == null) {
                    continue;
                }

                // The next search starts one keyword length after each hit, so for "aaaa" the
                // keyword "aa" is found at 0 and 2.
                for (String keyword : keywords) {
                    int offset = content.indexOf(keyword.toLowerCase());
                    while (offset >= 0) {
                        pos.add(offset);
                        offset = content.indexOf(keyword.toLowerCase(), offset + keyword.length());
                    }
                }
                if (pos.size() == 0) {
                    continue;
                }
                Integer[] posi = pos.toArray(new Integer[0]);
                Arrays.sort(posi);
                // For hits at 3, 10 and 30, the window from 3 counts 2 (10 < 23), so start is 3
                // and end is 10.
                for (int j = 0; j < posi.length; j++) {
                    int matchCount = 1;
                    for (int k = j + 1; k < posi.length; k++) {
                        if (posi[k] < (posi[j] + 20)) {
                            matchCount++;
                        } else {
                            break;
                        }
                    }
                    if (matchCount > maxMatchCount) {
                        maxMatchCount = matchCount;
                        index = i;
                        start = posi[j];
                        end = posi[j + matchCount -1];
                    }
                }
                // Without any hit in any candidate, index, start and end stay 0, so the first
                // candidate's first 40 characters are returned.
                if (maxMatchCount >= keywords.size()) {
                    break;
                }
            }
            
            // For a body of 100 characters with start 30 and end 35, this gives "..." plus
            // characters 25 to 75.
            String body = contents.get(index);
            int length = body.length();
            int offset = end + defaultFragmentsSizeAfter > length ? length : end + defaultFragmentsSizeAfter;
            int beginPost = 0;
            String retString = "";
            if (start > lengthBefore) {
                beginPost = start - lengthBefore;
                retString += "...";
            }
            
            retString += contents.get(index).substring(beginPost, offset);
            // Newlines are removed and runs of whitespace collapsed to single spaces, keeping the
            // snippet on one line.
            retString = retString.replace("\n", "");
            retString = retString.replaceAll("\\s+", " ");
            
            return retString;
        }
        
        /**
         * Runs on the main thread, which owns the list and mCursor, so the strings the background
         * step needs are copied here.
         */
        @Override
        protected void onPreExecute() {
            if (isCancelled()) {
                return;
            }
            int first = mListView.getFirstVisiblePosition();
            int count = mListView.getChildCount();
            positionList = new ArrayList<Integer>(count);
            rowList = new ArrayList<String[]>(count);
            for (int i = 0; i < count; i++) {
                View item = mListView.getChildAt(i);
                if (item != null) {
                    positionList.add(Integer.valueOf(first + i));
                    rowList.add(readRow(first + i));
                }
            }
            super.onPreExecute();
        }

        /**
         * Returns the title, body, subject and address for a position, in the order doInBackground
         * unpacks them; null when there is no open cursor or no such row, and the row is then
         * skipped.
         */
        private String[] readRow(int position) {
            if (mCursor == null || mCursor.isClosed() || !mCursor.moveToPosition(position)) {
                return null;
            }
            return new String[] {
                mCursor.getString(mCursor.getColumnIndexOrThrow("suggest_text_1")),
                mCursor.getString(mCursor.getColumnIndexOrThrow("suggest_text_2")),
                mCursor.getString(mCursor.getColumnIndexOrThrow("subject")),
                mCursor.getString(mCursor.getColumnIndexOrThrow("address"))
            };
        }
        
        /**
         * Refreshes the list only when this pass added spans.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }
            if (isHighLigh) {
                mSearchAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * The home (up) button closes the search; any other item returns false so default handling
     * runs.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean ret = true;
      switch (item.getItemId()) {
          case android.R.id.home:
              finish();
              break;
          default:
              ret = false;
              break;
      }
      return ret;
    }
    
    /**
     * Maps sms_type values to the status codes used for the icon and the click branches; a type
     * not listed maps to 128, and types 4 and 6 share 129.
     */
    private int getSmsSRStatus(int smsType) {
        int sr_stat;
        
        switch(smsType) {
        case 1:
            sr_stat = 134;
            break;
        case 2:
            sr_stat = 131;
            break;
        case 4:
        case 6:
                sr_stat = 129;
                break;
        case 5:
            sr_stat = 130;
            break;
        default:
                sr_stat = 128;
                break;
        }
        
        return sr_stat;
    }
    
    /**
     * Uses the list's window token, which is valid while the list is attached.
     */
    private void hideSoftKeyboard() {
        //hide the input method
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        
        inputMethodManager.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
    }
    
    /**
     * Debounces searches and switches the views between idle and result states.
     */
    private void setWorking(boolean working) {
        if (working) {
            // A pending start is replaced, so only the last of several quick edits triggers a
            // search 50 ms later.
            mHandler.removeMessages(HANDLER_START_SEARCH);
            mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, mWorkingSpinner, null);
            mWorkingSpinner.setVisible(working, true);
            mHandler.sendEmptyMessageDelayed(HANDLER_START_SEARCH, 50);
        } else {
            // The idle state follows the field's text, not mQueryWord, so calls from the handler
            // see the current input.
            String text = mSearchEditText.getText().toString();
            if (TextUtils.isEmpty(text.trim())) {
                mTextView.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                mLayout.setBackgroundColor(getResources().getColor(R.color.translucent_search_background));
                mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, mNoWorking, null);
            } else {
                mTextView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
                if (!MessageUtils.isAndroidStyle()) {
                	mLayout.setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
                }
                mSearchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }
}
