package com.welrerio.richmessage.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.backup.BackupRestoreActivity;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.util.UmengEvent;
import com.welrerio.richmessage.util.UpdateManager;

import java.util.Arrays;
import java.util.List;

/**
 * The main message screen, which the launcher opens: an action bar spinner
 * (MessageViewSwitchAdapter) switches between the message views, each shown by its list
 * fragment. The fragments call refreshViewCountMap when their data changes. The MENU key and the
 * action bar's menu item open the tabbed PopupCustomMenu.
 */
public class MessageListSwitcher extends Activity implements ActionBar.OnNavigationListener {

    private static final String MESSAGE_LIST_TAG = "fragment_message_list";

    private static final List<Integer> VIEW_IDS = Arrays.asList(
            MessageViewManager.VIEW_CONVERSATION, MessageViewManager.VIEW_UNREAD,
            MessageViewManager.VIEW_ALL, MessageViewManager.VIEW_INBOX,
            MessageViewManager.VIEW_SENT, MessageViewManager.VIEW_OUTBOX,
            MessageViewManager.VIEW_DRAFT, MessageViewManager.VIEW_SEND_FAILED,
            MessageViewManager.VIEW_DOWNLOAD_FAILED, MessageViewManager.VIEW_SIM,
            MessageViewManager.VIEW_IM, MessageViewManager.VIEW_SPAM);

    private MessageViewSwitchAdapter mViewSwitchAdapter;

    private PopupCustomMenu mPopupMenu;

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
        showStartView(getIntent());
        if (savedInstanceState == null) {
            showWizardOrUpdate();
        }
    }

    /**
     * A first start, or the first after an update, shows the wizard, which stores that it was
     * shown, its version name and the time. Later starts offer the newer version that the last
     * automatic check found, or run the check in the background once a day.
     */
    private void showWizardOrUpdate() {
        SharedPreferences wizard = getSharedPreferences(ImSettingWizard.IM_SETTING_WIZARD,
                MODE_PRIVATE);
        if (!wizard.getBoolean(ImSettingWizard.IM_SETTING_WIZARD, false)
                || !MessageUtils.getAppVersionName(this).equals(
                        wizard.getString(ImSettingWizard.APP_VERISON_NAME, null))) {
            startActivity(new Intent(this, ImSettingWizard.class));
        } else if (wizard.getInt(ImSettingWizard.AUTO_UPDATE,
                ImSettingWizard.NEED_CHECK_AUTO_UPDATE) == ImSettingWizard.NEED_AUTO_UPDATE) {
            new UpdateManager(this, new Handler()).runUpdateDialog(false);
        } else if (System.currentTimeMillis() - wizard.getLong(ImSettingWizard.AUTO_UPDATE_TIME, 0)
                >= DateUtils.DAY_IN_MILLIS) {
            wizard.edit().putLong(ImSettingWizard.AUTO_UPDATE_TIME, System.currentTimeMillis())
                    .commit();
            new UpdateManager(this, new Handler()).checkUpdate();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showStartView(intent);
    }

    /**
     * SystemEventService asks for the spam view after new spam; otherwise the view switch setting
     * ("1", the default, for the conversations) picks the conversations or the inbox.
     */
    private void showStartView(Intent intent) {
        String viewSwitch = PreferenceManager.getDefaultSharedPreferences(this).getString(
                MessagingPreferenceActivity.VIEW_SWITCH, "1");
        int viewId = intent.getBooleanExtra("spam_new", false) ? MessageViewManager.VIEW_SPAM
                : "1".equals(viewSwitch) ? MessageViewManager.VIEW_CONVERSATION
                : MessageViewManager.VIEW_INBOX;
        getActionBar().setSelectedNavigationItem(VIEW_IDS.indexOf(viewId));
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_list_switcher_menu, menu);
        menu.findItem(R.id.action_new_msg).setIcon(
                mThemeManager.getThemeDrawable("compose_new_message"));
        menu.findItem(R.id.search).setIcon(mThemeManager.getThemeDrawable("ic_menu_search"));
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showPopupMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Opens or closes the tabbed menu: a page of eight items and a page of six, whose icons
     * PopupCustomMenu sets by position for the "MessageListSwitcher" flag.
     */
    private void showPopupMenu() {
        if (mPopupMenu == null) {
            mPopupMenu = new PopupCustomMenu(this, getResources().getStringArray(
                    R.array.entries_message_list_switch_menu_title),
                    new PopupMenu(this, getWindow().getDecorView()).getMenu(), new int[] {
                            R.menu.message_list_switch_menu_common,
                            R.menu.message_list_switch_menu_more
                    }, "MessageListSwitcher");
        }
        if (mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            MobclickAgent.onEvent(this, UmengEvent.SHOW_SWITCH_MENU_COUNT);
            mPopupMenu.resetTitleIndex();
            mPopupMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mPopupMenu != null && mPopupMenu.isShowing() && item.getItemId() != R.id.main_menu) {
            mPopupMenu.dismiss();
        }
        Fragment list = getFragmentManager().findFragmentByTag(MESSAGE_LIST_TAG);
        switch (item.getItemId()) {
            case R.id.action_new_msg:
                startActivity(new Intent(this, ComposeMessageActivity.class).putExtra(
                        "is_compose_mode", true));
                break;
            case R.id.search:
                startActivity(new Intent("com.welrerio.richmessage.action.SEARCH_MESSAGE")
                        .putExtra("viewIndex", VIEW_IDS.get(
                                getActionBar().getSelectedNavigationIndex())));
                break;
            case R.id.main_menu:
                showPopupMenu();
                break;
            case R.id.main_menu_account: {
                // As the IM settings' "manage account": the account's sync settings once signed
                // in, else the IM settings, where the user signs in
                Account[] accounts = AccountManager.get(this).getAccountsByType("com.welrerio");
                try {
                    startActivity(accounts.length > 0 ? new Intent(
                            "android.settings.ACCOUNT_SYNC_SETTINGS").putExtra("account",
                            accounts[0]) : new Intent(this, IPSettingsActivity.class));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.setttings_sync_account_not_found,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.main_menu_theme:
                startActivity(new Intent(this, ThemeSelectActivity.class));
                break;
            case R.id.main_menu_manage_sim:
                startActivity(new Intent(this, MessageListActivity.class).putExtra("viewIndex",
                        MessageViewManager.VIEW_SIM));
                break;
            case R.id.main_menu_mark_as_read:
                if (list instanceof MessageFragmentSpam) {
                    ((MessageFragmentSpam) list).markAllasRead();
                } else {
                    showConversations().markAllasRead();
                }
                break;
            case R.id.main_menu_delete_thread:
                showConversations().deleteAll();
                break;
            case R.id.main_menu_settings:
                startActivity(new Intent(this, MessagingPreferenceActivity.class));
                break;
            case R.id.main_menu_preview: {
                // Switches between the conversations and the folders (the inbox first); new
                // messages open the same way from their notification (SystemEventService)
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean toFolders = "1".equals(prefs.getString(
                        MessagingPreferenceActivity.VIEW_SWITCH, "1"));
                prefs.edit().putString(MessagingPreferenceActivity.VIEW_SWITCH,
                        toFolders ? "0" : "1").commit();
                MobclickAgent.onEvent(this, UmengEvent.SWITCH_FOLDER_COUNT);
                showStartView(new Intent());
                break;
            }
            case R.id.main_menu_check_update:
                // As the settings' "check update"
                if (MessageUtils.isNetworkAvl(this)) {
                    new UpdateManager(this, new Handler()).runUpdateDialog(true);
                } else {
                    Toast.makeText(this, R.string.network_is_unavailable, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.main_menu_welcome:
                startActivity(new Intent(this, ImSettingWizard.class));
                break;
            case R.id.main_menu_feedback:
                UMFeedbackService.openUmengFeedbackSDK(this);
                break;
            case R.id.main_menu_rating:
                MobclickAgent.onEvent(this, UmengEvent.RATE_COUNT);
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(MessageUtils.RICHMESSAGE_MARKET_URI)));
                break;
            case R.id.main_menu_share:
                MobclickAgent.onEvent(this, UmengEvent.SHARE_COUNT);
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(
                        "text/plain").putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.share_richmessage)), getString(R.string.share_message)));
                break;
            case R.id.main_menu_about:
                startActivity(new Intent(this, AboutViewActivity.class));
                break;
            case R.id.main_menu_backup:
                startActivity(new Intent(this, BackupRestoreActivity.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Shows the conversation view, for the menu items that act on the conversations. */
    private MessageFragmentConversation showConversations() {
        getActionBar().setSelectedNavigationItem(
                VIEW_IDS.indexOf(MessageViewManager.VIEW_CONVERSATION));
        getFragmentManager().executePendingTransactions();
        return (MessageFragmentConversation) getFragmentManager().findFragmentByTag(
                MESSAGE_LIST_TAG);
    }
}
