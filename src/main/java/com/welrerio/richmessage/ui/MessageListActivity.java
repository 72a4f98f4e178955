/*
 * Hosts one message-list fragment for a view chosen by the "viewIndex" intent extra, which
 * defaults to VIEW_ALL. onCreate and onNewIntent both store the view id, retitle the action bar
 * and call showDetails, which reuses the tagged fragment when it exists. A data-set observer
 * attached to a newly created fragment closes the screen when the list empties, except in the SIM
 * view, or when the data is invalidated. Compose and search are hidden in the unread view, local
 * search starts a separate search screen for the same view, and leaving the unread view marks its
 * messages as known.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;

public class MessageListActivity extends Activity {
    private static final String TAG = "MessageListActivity";
    /**
     * Stays -1 until onCreate reads the intent.
     */
    private int mViewId = -1;
    /**
     * Lets showDetails find the same fragment again after a new intent instead of adding a second
     * one.
     */
    private static final String MESSAGE_LIST_TAG = "fragment_message_list";

    private MessageFragmentUnread mMessageFragmentUnread = null;

    private ThemeManager mThemeManager = ThemeManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // it up.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.SwitchDefaultTheme);
        } else {
            setTheme(R.style.SwitchBlackTheme);
        }

        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        window.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("activity_background"));
        setContentView(R.layout.message_list_activity);
        mViewId = getIntent().getIntExtra("viewIndex", MessageViewManager.VIEW_ALL);

        initActionBar();
        showDetails();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity is reused, so the new view id replaces the old one before the title and
        // fragment are refreshed.
        mViewId = intent.getIntExtra("viewIndex", MessageViewManager.VIEW_ALL);
        initActionBar();
        showDetails();
    }

    @Override
    protected void onDestroy() {
        // Leaving the unread view marks its messages as known.
        if (MessageViewManager.VIEW_UNREAD == mViewId) {
            MessageUtils.markAsKnown(this);
        }
        super.onDestroy();
    }

    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(MessageViewManager.getViewNameById(mViewId));
        actionBar.setBackgroundDrawable(mThemeManager
                .getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(mThemeManager
                .getThemeDrawable("application_bottom_panel"));
    }

    private void showDetails() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft;
        // A fragment found by tag keeps the observer and arguments from its creation; only a new
        // fragment gets them set here.
        mMessageFragmentUnread = (MessageFragmentUnread) fm.findFragmentByTag(MESSAGE_LIST_TAG);
        ft = fm.beginTransaction();
        if (mMessageFragmentUnread == null) {
            mMessageFragmentUnread = new MessageFragmentUnread();
            mMessageFragmentUnread.setDataSetObserver(mMessageDataSetObserver);
            Bundle args = new Bundle();
            args.putInt("viewIndex", mViewId);
            mMessageFragmentUnread.setArguments(args);
        }
        // A hidden fragment is added if needed and shown, then the transaction is executed at once
        // so the fragment is attached before returning. commitAllowingStateLoss avoids an
        // exception if state was already saved. A fragment that is already visible is only told
        // the new view index.
        if (!mMessageFragmentUnread.isVisible()) {
            if (!mMessageFragmentUnread.isAdded())
                ft.add(R.id.list_details, mMessageFragmentUnread, MESSAGE_LIST_TAG);
            ft.show(mMessageFragmentUnread);
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        } else
            mMessageFragmentUnread.setViewIndex(mViewId);

        // Forces onPrepareOptionsMenu to run again so item visibility follows the new view id.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.message_view_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem debugMenu = menu.findItem(R.id.action_debug_dump);
        // The debug dump item is always hidden.
        debugMenu.setVisible(false);

        MenuItem newMsg = menu.findItem(R.id.action_new_msg);
        newMsg.setIcon(mThemeManager.getThemeDrawable("compose_new_message"));
        // The unread view hides composing and searching.
        newMsg.setVisible(mViewId != MessageViewManager.VIEW_UNREAD);

        MenuItem search = menu.findItem(R.id.search);
        search.setIcon(mThemeManager.getThemeDrawable("ic_menu_search"));
        search.setVisible(mViewId != MessageViewManager.VIEW_UNREAD);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false in every case, including after handling an item.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_new_msg:
                final Intent composeMessage = new Intent(this,
                        ComposeMessageActivity.class);
                composeMessage.putExtra("is_compose_mode", true);
                startActivity(composeMessage);
                break;
            case R.id.search:
                onSearchRequested();
                break;
            case R.id.action_debug_dump:
                MessageUtils.dumpInternalTables(this);
                break;
        }
        return false;
    }
    
    @Override 
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) 
    { 
        // Global searches go to the framework; local ones open the app's message search action
        // carrying the current view index.
        if(globalSearch) {
            super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
        } else {
            Intent i = new Intent("com.welrerio.richmessage.action.SEARCH_MESSAGE");
            i.putExtra("viewIndex", mViewId);
            startActivity(i);
        }
    }

    private DataSetObserver mMessageDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Log.i(TAG, "Messages change");
            // The screen closes once its list becomes empty, except for the SIM view.
            // Invalidation always closes it.
            if (mViewId != MessageViewManager.VIEW_SIM && mMessageFragmentUnread != null
                    && mMessageFragmentUnread.getListAdapter().getCount() == 0) {
                finish();
            }
        }

        @Override
        public void onInvalidated() {
            Log.i(TAG, "Messages Invalidated");
            finish();
        }
    };

    /**
     * Returns true only for the unread view with at least one row. It queries the provider when
     * the fragment has no adapter yet.
     */
    private boolean hasUnread() {
        // Any view other than unread returns false without querying.
        boolean result = true;
        if (MessageViewManager.VIEW_UNREAD == mViewId) {
            // Before the fragment has an adapter, the count comes straight from the provider.
            if (mMessageFragmentUnread.getListAdapter() == null) {
                result = 0 < getMessageCountByViewId(mViewId);
            } else {
                result = 0 < mMessageFragmentUnread.getListAdapter().getCount();
            }
        } else {
            result = false;
        }
        return result;
    }

    private int getMessageCountByViewId(int viewId) {
        // Only the "read" column is fetched, since only the row count matters; the filter comes
        // from the view id.
        Cursor c = getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, new String[] {"read"},
                MessageViewManager.getSelWhereByViewId(viewId), null, null);        
        try {
            // An empty or null cursor yields 0, and the finally block closes the cursor on every
            // path, including the early return.
            if (c != null && c.moveToFirst()) { 
                return c.getCount(); 
            }
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }
}
