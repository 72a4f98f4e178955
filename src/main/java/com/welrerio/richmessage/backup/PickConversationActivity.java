/*
 * Lets the user tick conversation threads and returns their ids to the caller. The thread list is
 * loaded asynchronously each time the activity starts. The adapter's notifyDataSetChanged recounts
 * the checked rows, and that count drives the select-all toggle, the count label and the result.
 * Finishing with nothing checked cancels; otherwise the result carries the checked thread ids, or
 * null when every thread is checked.
 */
package com.welrerio.richmessage.backup;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.ConversationAdapter;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;

public class PickConversationActivity extends ListActivity {

    private ThemeManager mThemeManager = ThemeManager.getInstance();

    private Cursor mCursor;

    private MyListAdapter mAdapter;

    private ThreadListQueryHandler mQueryHandler;

    private static final int THREAD_LIST_QUERY_TOKEN = 1;

    private ListView mListView;

    private MenuItem mButtonSelect;

    private TextView mSelectCount;

    /**
     * Number of rows in the loaded thread cursor. It holds 1 until the first query completes.
     * Select-all and the result both compare the checked count against it.
     */
    private int mConversationsCount = 1;

    /**
     * Checked-row count. It is refreshed only in MyListAdapter.notifyDataSetChanged, so every
     * change to check state must be followed by that call.
     */
    private int mConversationsSelectedCount;

    public static final String THREAD_IDS = "threadIds";

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is chosen before super.onCreate so that it applies when the window and its
        // views are created.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.SwitchDefaultTheme);
        } else {
            setTheme(R.style.SwitchBlackTheme);
        }
        super.onCreate(icicle);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(
                mThemeManager.getThemeDrawable("activity_background"));
        setupActionBar();
        mListView = getListView();
        mListView.setSelector(mThemeManager.getThemeDrawable("selector"));
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mQueryHandler = new ThreadListQueryHandler(getContentResolver());
        // The adapter starts without a cursor, and rows appear once onQueryComplete hands it the
        // query result.
        mAdapter = new MyListAdapter(this, null, mListView);
        setListAdapter(mAdapter);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.pref_title_backup_pick_conversations);
        // Only the custom view is shown, so the visible title is the TextView set below. The
        // select count view is kept for the adapter to update.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_selected_item_count);
        actionBar.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(mThemeManager
                .getThemeDrawable("application_bottom_panel"));
        TextView title = (TextView) actionBar.getCustomView().findViewById((R.id.title));
        title.setText(R.string.pref_title_backup_pick_conversations);
        mSelectCount = (TextView) actionBar.getCustomView().findViewById(R.id.select_count);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pick_conversations_menu, menu);
        menu.findItem(R.id.select).setIcon(mThemeManager.getThemeDrawable("pick_all"));
        menu.findItem(R.id.done).setIcon(mThemeManager.getThemeDrawable("pick_done"));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The select item is captured here so notifyDataSetChanged can swap its icon. Until the
        // menu is prepared it is null, and only the count is updated.
        mButtonSelect = menu.findItem(R.id.select);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        switch (menu.getItemId()) {
            case R.id.select:
                // Works as a toggle: if every thread is already checked, all are unchecked;
                // otherwise all are checked. The notify call that follows recounts the checked
                // rows and refreshes the icon.
                if (mConversationsSelectedCount == mConversationsCount) {
                    mAdapter.uncheckAll();
                } else {
                    mAdapter.checkAll();
                }
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.done:
                // With nothing checked, the caller gets RESULT_CANCELED. Otherwise it gets
                // RESULT_OK with the id list under THREAD_IDS, and that list is null when every
                // thread was checked.
                if (mConversationsSelectedCount == 0) {
                    setResult(RESULT_CANCELED, null);
                } else {
                    ArrayList<String> threadIds = getSelectedThreadIds();
                    Intent intent = new Intent().putStringArrayListExtra(THREAD_IDS, threadIds);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menu);
    }

    // Returns null when every conversation is selected.
    private ArrayList<String> getSelectedThreadIds() {
        ArrayList<String> threadIds;
        if (mConversationsSelectedCount == mConversationsCount) {
            threadIds = null;
        } else {
            threadIds = new ArrayList<String>();
            // Walks positions 0 to count-1 and reads "_id" from the cursor row at each checked
            // position, which relies on list positions matching cursor rows. With 5 threads and
            // rows 0 and 3 checked, the list holds those two rows' ids.
            for (int i = 0; i < mConversationsCount; i++) {
                if (mListView.isItemChecked(i)) {
                    mCursor.moveToPosition(i);
                    String threadId = mCursor.getString(mCursor
                            .getColumnIndexOrThrow("_id"));
                    threadIds.add(threadId);
                }
            }
        }
        return threadIds;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Querying on every start reloads the thread list whenever the activity comes back into
        // view.
        startQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
    }

    private void startQuery() {
        try {
            Uri uri = TelephonyConstant.MainThreads.CONTENT_URI.buildUpon()
                    .appendQueryParameter("simple", "true").build();
            String orderBy = "date desc";
            // Cancelling any pending query with the same token means only the latest query reaches
            // onQueryComplete.
            mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
            mQueryHandler.startQuery(THREAD_LIST_QUERY_TOKEN, null, uri, null, null, null, orderBy);
        } catch (SQLiteException e) {
            // SQLite errors are passed to SqliteWrapper rather than thrown out of the activity.
            SqliteWrapper.checkSQLiteException(this, e);
        }
    }

    private class MyListAdapter extends ConversationAdapter {

        public MyListAdapter(Context context, Cursor c, ListView listview) {
            super(context, c, listview);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // The count is stored before the null check so it stays current even before the menu
            // exists.
            mConversationsSelectedCount = mListView.getCheckedItemCount();

            if (mButtonSelect == null || mSelectCount == null) {
                return;
            }
            int selectCount = mListView.getCheckedItemCount();
            // When all rows are checked the select item shows the un-pick-all icon, otherwise the
            // pick-all icon. A missing theme drawable leaves the current icon unchanged.
            if (selectCount == mListView.getCount()) {
                Drawable inverseChoose = mThemeManager.getThemeDrawable("un_pick_all");
                if (inverseChoose != null) {
                    mButtonSelect.setIcon(inverseChoose);
                }
            } else {
                Drawable allchoose = mThemeManager.getThemeDrawable("pick_all");
                if (allchoose != null) {
                    mButtonSelect.setIcon(allchoose);
                }
            }
            // The count label is shown only when at least one row is checked.
            if (selectCount > 0) {
                mSelectCount.setText(new StringBuilder(String.valueOf(selectCount)).toString());
                mSelectCount.setVisibility(View.VISIBLE);
            } else {
                mSelectCount.setVisibility(View.GONE);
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
                    if (mAdapter != null) {
                        // The cursor is kept so getSelectedThreadIds can read ids from it. A null
                        // cursor gives a count of 0.
                        mCursor = cursor;
                        mAdapter.changeCursor(mCursor);
                        mConversationsCount = mCursor == null ? 0 : mCursor.getCount();
                    }
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            // In multiple-choice mode the ListView has already toggled the row by
                            // the time this runs, so this call keeps that state. The notify call
                            // that follows updates the selected count and the action bar.
                            mListView.setItemChecked(position, mListView.isItemChecked(position));
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
