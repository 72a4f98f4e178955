/*
 * Shows the plugins and themes offered by the server in two swipeable tabs, lets the user sort
 * them, refresh them from the server and open a details screen for a tapped item. onCreate calls
 * setupView, which creates the two TabInfo pages. The ViewPager adapter asks each page to build
 * its view lazily. A page either fills its list at once from cached server infos or starts a
 * LoadServerInfosTask whose completion rebuilds every page. The shared mSortComparator decides row
 * order, mCurTab receives sort, refresh and package-change events, and mTaskList keeps started
 * tasks so onDestroy can cancel unfinished ones.
 */
package com.welrerio.richmessage.plugin;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManagePluginsActivity extends Activity {
    private final static int LIST_TYPE_PLUGINS = 0;
    private final static int LIST_TYPE_THEMES = 1;

    /**
     * Ascending by size, with ties broken by a locale-aware name comparison; for example, sizes
     * 2048 and 1024 put the 1024 item first.
     */
    public final static Comparator<PluginInfo> SIZE_COMPARATOR = new Comparator<PluginInfo>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(PluginInfo object1, PluginInfo object2) {
            if (object1.getSize() > object2.getSize()) return 1;
            else if (object1.getSize() < object2.getSize()) return -1;
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };

    /**
     * Descending by status, so statuses sort 2, 1, 0, with names breaking ties; by the codes in
     * getView, that puts updatable items before installed ones and installed before not-installed
     * ones.
     */
    public final static Comparator<PluginInfo> STATUS_COMPARATOR = new Comparator<PluginInfo>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(PluginInfo object1, PluginInfo object2) {
            if (object1.getStatus() < object2.getStatus()) return 1;
            else if (object1.getStatus() > object2.getStatus()) return -1;
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };

    public final static Comparator<PluginInfo> NAME_COMPARATOR = new Comparator<PluginInfo>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(PluginInfo object1, PluginInfo object2) {
            return sCollator.compare(object1.getName(), object2.getName());
        }
    };

    /**
     * Row adapter for one tab; it orders its list with whatever mSortComparator holds at
     * construction and at each rebuild.
     */
    private class PluginsAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
        private List<PluginInfo> mPlugins;
        private final ArrayList<View> mActive = new ArrayList<View>();

        public PluginsAdapter(List<PluginInfo> plugins) {
            mPlugins = plugins;
            // Sorting reorders the given list object itself rather than a copy.
            Collections.sort(mPlugins, mSortComparator);
        }

        /**
         * Reads mSortComparator at call time, so callers assign the new comparator first and then
         * rebuild, as onOptionsItemSelected does.
         */
        public void rebuild() {
            Collections.sort(mPlugins, mSortComparator);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPlugins == null ? 0 : mPlugins.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range or missing data yields null instead of throwing.
            if (mPlugins == null || position < 0 || position >= mPlugins.size()) {
                return null;
            }
            return mPlugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids change whenever the list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PluginInfo info = mPlugins.get(position);
            // A fresh row is inflated on every call; convertView is not reused, and mInflater must
            // already be set by build or setupView.
            View result = mInflater.inflate(R.layout.manage_plugins_item, null);

            ImageView icon = (ImageView) result.findViewById(R.id.plugin_icon);
            icon.setImageBitmap(PluginUtils.getPluginIcon(ManagePluginsActivity.this, info.getIconName()));

            TextView name = (TextView) result.findViewById(R.id.plugin_name);
            name.setText(info.getName());

            TextView size = (TextView) result.findViewById(R.id.plugin_size);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // Converts bytes to megabytes; for example, 1572864 bytes gives 1.5 and shows
            // "1.50MB", while anything below 0.01 MB, including 0, is shown as "0.01MB".
            float fsize = (float)info.getSize()/1024/1024;
            if (fsize < 0.01) {
                fsize = 0.01f;
            }
            size.setText(decimalFormat.format(fsize) + "MB");

            TextView status = (TextView) result.findViewById(R.id.plugin_status);
            // 0: not installed, 1: installed, 2: update available
            switch (info.getStatus()) {
                case 0:
                    status.setText(R.string.unerected);
                    break;
                case 1:
                    status.setText(R.string.installed);
                    break;
                case 2:
                    status.setText(R.string.updatable);
                    break;
            }

            return result;
        }

        /**
         * RecyclerListener callback, run when the list moves a row to its scrap heap.
         */
        public void onMovedToScrapHeap(View view) {
            mActive.remove(view);
        }
    }

    /**
     * One pager page. Its root view is built once and cached, its adapter is replaced on every
     * data refresh, and it opens the details screen when a row is tapped.
     */
    public class TabInfo implements AdapterView.OnItemClickListener {
        public final int mListType;
        public final CharSequence mLabel;
        public View mRootView;
        public PluginsAdapter mPluginsAdapter;
        private View mListContainer;
        private View mLoadingContainer;

        private Context mContext;

        public TabInfo(Context context, CharSequence label, int listType) {
            mContext = context;
            mLabel = label;
            mListType = listType;
        }

        public TabInfo(Context context, int labelID, int listType) {
            // getText here is the enclosing Activity's method, turning the resource id into the
            // label.
            this(context, getText(labelID), listType);
        }

        /**
         * updateDataView makes a new adapter from freshly loaded lists; the extra rebuild then
         * re-sorts and notifies it. Before build has run, both steps do nothing.
         */
        public void rebuild() {
            updateDataView();
            if (mPluginsAdapter != null) {
                mPluginsAdapter.rebuild();
            }
        }

        public View build(LayoutInflater inflater) {
            // Later calls return the cached view, so instantiateItem can add the same view again
            // only after destroyItem or detachView has removed it from its previous parent.
            if (mRootView != null) {
                return mRootView;
            }

            // Sets the activity-wide inflater that PluginsAdapter.getView uses.
            mInflater = inflater;
            mRootView = inflater.inflate(R.layout.manage_plugins, null);

            mLoadingContainer = mRootView.findViewById(R.id.loading_container);
            mListContainer = mRootView.findViewById(R.id.list_container);
            // The stored flag defaults to false when absent, which counts as icons not yet
            // downloaded.
            boolean iconsDownload = (Boolean) PluginUtils.getPluginValue(mContext,
                    "download_plugins_icons_completed", false);
            // A load is needed when there are no cached server infos or the icon download never
            // completed. Offline, only a toast is shown and the list is not filled; otherwise the
            // list is filled right away from cache.
            if (PluginUtils.getServerPluginInfos(mContext).size() == 0 || !iconsDownload) {
                if (!PluginUtils.hasNetWork(mContext)) {
                    Toast.makeText(mContext, R.string.network_is_unavailable, Toast.LENGTH_SHORT).show();
                } else {
                    LoadServerInfosTask loadServerInfosTask = new LoadServerInfosTask(
                            mContext, mLoadingContainer, mListContainer, false);
                    loadServerInfosTask.execute();
                    // Recorded so onDestroy can cancel it if it is still running.
                    mTaskList.add(loadServerInfosTask);
                }
            } else {
                updateDataView();
            }
            return mRootView;
        }

        public void updateDataView() {
            // Does nothing until build has looked up the list container.
            if (mListContainer != null) {
                TextView emptyView = (TextView) mListContainer.findViewById(R.id.empty);
                ListView tabListView = (ListView) mListContainer.findViewById(R.id.list);

                tabListView.setOnItemClickListener(this);
                tabListView.setSaveEnabled(true);
                tabListView.setItemsCanFocus(true);
                tabListView.setTextFilterEnabled(true);
                // The tab type picks which data set to load; the list comes back already ordered
                // by the comparator, and the adapter sorts it again.
                switch (mListType) {
                    case LIST_TYPE_PLUGINS:
                        emptyView.setText(R.string.no_plugins);
                        List<PluginInfo> plugins = PluginUtils.getServerPlugins(mContext, mSortComparator);
                        mPluginsAdapter = new PluginsAdapter(plugins);
                        break;
                    case LIST_TYPE_THEMES:
                        emptyView.setText(R.string.no_themes);
                        List<PluginInfo> themes = PluginUtils.getServerThemes(mContext, mSortComparator);
                        mPluginsAdapter = new PluginsAdapter(themes);
                        break;
                }

                tabListView.setSelector(mThemeManager.getThemeDrawable("selector"));
                tabListView.setEmptyView(emptyView);
                tabListView.setAdapter(mPluginsAdapter);
                // The adapter also receives the list's scrap-heap callbacks.
                tabListView.setRecyclerListener(mPluginsAdapter);
            }
        }

        /**
         * Removes the cached root from whatever container holds it, so the view does not stay
         * attached to the pager after the activity ends.
         */
        public void detachView() {
            if (mRootView != null) {
                ViewGroup parent = (ViewGroup) mRootView.getParent();
                if (parent != null) {
                    parent.removeView(mRootView);
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's current sorted order.
            PluginInfo plugin = (PluginInfo) mPluginsAdapter.getItem(position);
            Intent intent = new Intent(mContext, PluginDetailsActivity.class)
                .putExtra("package_name", plugin.getPackageName());
            startActivity(intent);
        }
    }

    /**
     * Index in this list equals the pager position: 0 for plugins, 1 for themes.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    /**
     * Target of sort changes, manual refresh and package-change broadcasts; it changes only when a
     * swipe settles.
     */
    private TabInfo mCurTab = null;

    private ThemeManager mThemeManager = ThemeManager.getInstance();
    private LayoutInflater mInflater;
    private ViewPager mViewPager;
    /**
     * Shared by both tabs and compared by identity against the three constants in
     * onPrepareOptionsMenu.
     */
    private Comparator<PluginInfo> mSortComparator;
    /**
     * Holds every started load task; onDestroy cancels the unfinished ones.
     */
    private List<AsyncTask<?, ?, ?> > mTaskList = new ArrayList<AsyncTask<?, ?, ?> >();
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the inflated views and
        // action bar use it.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }

        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));

        setContentView(R.layout.manage_plugins_activity);
        setupView();

        IntentFilter filter = new IntentFilter("com.welrerio.richmessage.plugin.intent.action.package.change");
        // Registered here and unregistered in onDestroy, so the two must stay paired.
        registerReceiver(mReceiver, filter);
    }

    private void setupView() {
        setupActionBar();

        mInflater = getLayoutInflater();

        // Set before any tab is built because the adapters read it when they are created.
        mSortComparator = NAME_COMPARATOR;

        TabInfo pluginsTab = new TabInfo(this, R.string.plugins, LIST_TYPE_PLUGINS);
        mTabs.add(pluginsTab);

        TabInfo themesTab = new TabInfo(this, R.string.themes, LIST_TYPE_THEMES);
        mTabs.add(themesTab);

        // The first page starts as current; updateCurrentTab only changes it after a swipe comes
        // to rest.
        mCurTab = mTabs.get(0);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.tabs);
        pagerTabStrip.setTabIndicatorColorResource(android.R.color.holo_blue_light);

        MyPagerAdapter adapter = new MyPagerAdapter();
        mViewPager.setAdapter(adapter);
        // One object serves both as the page source and as the page-change listener.
        mViewPager.setOnPageChangeListener(adapter);
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(mThemeManager.getThemeDrawable("application_bottom_panel"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_plugins_themes_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the menu entry for the order already in use.
        if (mSortComparator == NAME_COMPARATOR) {
            menu.findItem(R.id.sort_by_name).setVisible(false);
        } else if (mSortComparator == STATUS_COMPARATOR) {
            menu.findItem(R.id.sort_by_status).setVisible(false);
        } else if (mSortComparator == SIZE_COMPARATOR) {
            menu.findItem(R.id.sort_by_size).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.sort_by_name:
                mSortComparator = NAME_COMPARATOR;
                // Only the current tab is re-sorted here.
                mCurTab.rebuild();
                invalidateOptionsMenu();
                break;
            case R.id.sort_by_status:
                mSortComparator = STATUS_COMPARATOR;
                mCurTab.rebuild();
                invalidateOptionsMenu();
                break;
            case R.id.sort_by_size:
                mSortComparator = SIZE_COMPARATOR;
                mCurTab.rebuild();
                invalidateOptionsMenu();
                break;
            case R.id.update:
                // Disabled so a second refresh cannot start while this one runs; the task
                // invalidates the menu when it finishes.
                item.setEnabled(false);
                LoadServerInfosTask loadServerInfosTask = new LoadServerInfosTask(
                        this, mCurTab.mLoadingContainer, mCurTab.mListContainer, true);
                loadServerInfosTask.execute();
                mTaskList.add(loadServerInfosTask);
                break;
        }

        // Sort and update choices break out of the switch and still reach the superclass; home
        // returns before it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Detaches each tab's cached view.
        for (int i=0; i<mTabs.size(); i++) {
            TabInfo tabInfo = mTabs.get(i);
            tabInfo.detachView();
        }

        // cancel(true) stops onPostExecute from running for these tasks, so they do not touch the
        // views after the activity is destroyed.
        for (AsyncTask<?, ?, ?> task : mTaskList) {
            if(task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Called when the pager settles; build returns the cached view, or builds and loads the page
     * the first time.
     */
    public void updateCurrentTab(int position) {
        TabInfo tabInfo = mTabs.get(position);
        mCurTab = tabInfo;
        mCurTab.build(mInflater);
    }

    class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        /**
         * Last selected page, applied only once scrolling becomes idle.
         */
        int mCurPos = 0;

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TabInfo tabInfo = mTabs.get(position);
            // The tab builds its view once; that view also serves as the page key object.
            View view = tabInfo.build(mInflater);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their view object, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).mLabel;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mCurPos = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Waiting for idle avoids switching tabs and starting loads in the middle of a swipe.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                updateCurrentTab(mCurPos);
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds only for packages whose names start with one of the two prefixes; an absent
            // or empty name is ignored.
            String packageName = intent.getStringExtra("package_name");
            if (!TextUtils.isEmpty(packageName)
                    && (packageName.startsWith("com.welrerio.richmessage.skin")
                    || packageName.startsWith("com.welrerio.richmessage.plugin"))) {
                mCurTab.rebuild();
            }
        }
    };

    /**
     * Background load of server infos or plugin icons, with loading and data views swapped around
     * it. mUpdate holds the result of whichever update call ran, and mByUser marks a refresh
     * started from the menu.
     */
    private class LoadServerInfosTask extends AsyncTask<Void, Void, Void> {
        boolean mUpdate;
        Context mContext;
        View mLoadingView;
        View mDataView;
        boolean mByUser;

        public LoadServerInfosTask(Context context, View loadingView, View dataView, boolean byUser) {
            mContext = context;
            mLoadingView = loadingView;
            mDataView = dataView;
            mByUser = byUser;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, so the network and storage work below does not block the
            // UI.
            int pluginsCount = PluginUtils.getServerPluginInfos(mContext).size();
            boolean iconsDownload = (Boolean)PluginUtils.getPluginValue(mContext,
                    "download_plugins_icons_completed", false);
            // An empty cache or a user refresh triggers a full info update; otherwise a missing
            // icon download is retried. If neither holds, mUpdate stays false.
            if (pluginsCount == 0 || mByUser) {
                mUpdate = PluginUtils.updateServerPluginInfos(mContext);
            } else if (!iconsDownload) {
                mUpdate = PluginUtils.DownloadPluginIcons(mContext);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, hiding the list while loading.
            mDataView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void data) {
            // The fade only runs when the loading view is actually showing.
            if (mLoadingView.getVisibility() == View.VISIBLE) {
                mLoadingView.startAnimation(AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_out));
                mDataView.startAnimation(AnimationUtils.loadAnimation(mContext,
                        android.R.anim.fade_in));
            }
            mLoadingView.setVisibility(View.GONE);
            mDataView.setVisibility(View.VISIBLE);

            // A user refresh that reports no update shows the newest-version toast through the
            // handler; any pending toast message is dropped first.
            if (mByUser && !mUpdate) {
                Message message = Message.obtain(mHandler, HANDLER_NOTIFY_TOAST,
                        getString(R.string.newest_version_notify));
                mHandler.removeMessages(HANDLER_NOTIFY_TOAST);
                mHandler.sendMessage(message);
            }

            // Both tabs are rebuilt because one fetch refreshes the data behind both of them.
            for (TabInfo tabInfo : mTabs) {
                tabInfo.rebuild();
            }
            // Recreates the menu, which also makes the update item available again.
            invalidateOptionsMenu();
        }

    }

    private final static int HANDLER_NOTIFY_TOAST = 0;
    /**
     * Created while the activity is constructed, so its messages are handled on that thread's
     * looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_NOTIFY_TOAST:
                    // A single Toast is reused, so repeated notices replace the shown text instead
                    // of stacking.
                    if (mToast == null)  {
                        mToast = Toast.makeText(ManagePluginsActivity.this, (String)msg.obj,
                                Toast.LENGTH_SHORT);
                    } else {
                        mToast.setText((String)msg.obj);
                        mToast.setDuration(Toast.LENGTH_SHORT);
                    }
                    mToast.show();
                    break;
            }
        };
    };
}
