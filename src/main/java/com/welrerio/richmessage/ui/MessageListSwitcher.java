package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.Arrays;
import java.util.List;

/**
 * The main message screen: an action bar spinner (MessageViewSwitchAdapter) switches between the
 * message views, each shown by its list fragment. The fragments call refreshViewCountMap when
 * their data changes.
 */
public class MessageListSwitcher extends Activity implements ActionBar.OnNavigationListener {

    private static final String MESSAGE_LIST_TAG = "fragment_message_list";

    private static final List<Integer> VIEW_IDS = Arrays.asList(
            MessageViewManager.VIEW_CONVERSATION, MessageViewManager.VIEW_ALL,
            MessageViewManager.VIEW_INBOX, MessageViewManager.VIEW_SENT,
            MessageViewManager.VIEW_OUTBOX, MessageViewManager.VIEW_DRAFT,
            MessageViewManager.VIEW_SPAM);

    private MessageViewSwitchAdapter mViewSwitchAdapter;

    private ThemeManager mThemeManager = ThemeManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.SwitchDefaultTheme);
        } else {
            setTheme(R.style.SwitchBlackTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list_activity);
        mViewSwitchAdapter = new MessageViewSwitchAdapter(this, VIEW_IDS);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(mViewSwitchAdapter, this);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        int viewId = VIEW_IDS.get(itemPosition);
        Fragment fragment;
        if (viewId == MessageViewManager.VIEW_CONVERSATION) {
            fragment = new MessageFragmentConversation();
        } else if (viewId == MessageViewManager.VIEW_SPAM) {
            fragment = new MessageFragmentSpam();
        } else {
            fragment = new MessageFragmentUnread();
        }
        Bundle args = new Bundle();
        args.putInt("viewIndex", viewId);
        fragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.list_details, fragment, MESSAGE_LIST_TAG);
        ft.commitAllowingStateLoss();
        mViewSwitchAdapter.setCurrentMainView(itemPosition);
        return true;
    }

    /** Recounts the messages of every view the next time the spinner opens. */
    public void refreshViewCountMap() {
        mViewSwitchAdapter.setInvalidated(true);
        mViewSwitchAdapter.notifyDataSetChanged();
    }
}
