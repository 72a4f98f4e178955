/*
 * Horizontal tab strip that mirrors a ViewPager. TabsAdapter keeps Tab descriptors, each tagged
 * with the fragment class and arguments to create lazily, and inflates an icon-and-label view per
 * tab. Once both an adapter and a pager are set, initTabs installs the adapter in the pager, adds
 * one equal-width clickable view per tab, and marks the preset tab selected. Page changes then
 * update the selected view and are passed on to an optional listener. setSelectTab only takes
 * effect if called before the call that triggers initTabs.
 */
package com.welrerio.contacts.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.contacts_plus.R;

import java.util.ArrayList;

public class ViewPagerTabs extends LinearLayout implements
        ViewPager.OnPageChangeListener {

    // Tab Base Adapter
    public static final class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Stored as a Tab's tag by addTab. getItem casts the tag back to this type to learn which
         * fragment class to instantiate and with which arguments.
         */
        static final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        private ArrayList<Tab> mTabs = new ArrayList<Tab>();
        private Context mContext;

        public TabsAdapter(FragmentActivity activity) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
        }

        /**
         * notifyDataSetChanged updates the pager's pages only. The strip's views are built solely
         * in initTabs, so a tab added after binding gets no tab view until setAdapter or
         * setViewPager runs again.
         */
        public void addTab(Tab tab, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            tab.setTag(info);
            mTabs.add(tab);
            notifyDataSetChanged();
        }

        public int getCount() {
            return mTabs.size();
        }

        protected Tab getTab(int pos) {
            return mTabs.get(pos);
        }

        /**
         * Creates the fragment by class name through Fragment.instantiate, handing over the stored
         * arguments.
         */
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Tab tab = mTabs.get(position);
            if (tab != null) {
                TabInfo info = (TabInfo) tab.getTag();
                fragment = Fragment.instantiate(mContext, info.clss.getName(),
                        info.args);
            }
            return fragment;
        }

        /**
         * Inflates a fresh view on each call. The icon and label are resource ids taken from the
         * Tab.
         */
        public View getTabView(int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View item = inflater.inflate(R.layout.contact_tab_item, null);
            ImageView icon = (ImageView) item.findViewById(R.id.tab_icon);
            TextView label = (TextView) item.findViewById(R.id.tab_label);

            Tab tab = getTab(position);
            icon.setImageResource(tab.getIcon());
            label.setText(tab.getLabel());
            return item;
        }
    }

    public static final class Tab {
        private int mIcon;
        private int mLabel;

        private Object mTag;

        public Tab(int icon, int label) {
            mIcon = icon;
            mLabel = label;
        }

        public int getIcon() {
            return mIcon;
        }

        public int getLabel() {
            return mLabel;
        }

        public Object getTag() {
            return mTag;
        }

        public void setTag(Object mTag) {
            this.mTag = mTag;
        }
    }

    private Context mContext;
    private ViewPager mPager;
    private TabsAdapter mAdapter;
    private ArrayList<View> mTabs = new ArrayList<View>();
    /**
     * Index selected by initTabs. It is stored only and is applied on the next initTabs; the
     * pager's current page is left unchanged.
     */
    private int mSelectTab = 0;
    /**
     * setViewPager makes this strip the pager's page-change listener, so other code receives page
     * selections through this field. Only onPageSelected is passed on.
     */
    private ViewPager.OnPageChangeListener mListener;

    public ViewPagerTabs(Context context) {
        this(context, null);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerTabs(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs);
        mContext = context;

        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.contact_actionbar_bg);
    }

    /**
     * Installs the adapter in the pager first, so the count read below comes from the pager. It
     * clears old views and the view list so that running it again does not duplicate tabs.
     */
    private void initTabs() {
        mPager.setAdapter(mAdapter);
        removeAllViews();
        mTabs.clear();

        if (null != mAdapter) {
            int n = mPager.getAdapter().getCount();
            for (int i = 0; i < n; i++) {
                View item = mAdapter.getTabView(i);
                // Zero width with weight 1 splits the strip evenly; for example, three tabs each
                // get a third.
                item.setLayoutParams(new LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1.0f));
                addView(item);
                mTabs.add(item);

                // Copied into a final local so each click listener keeps its own page index
                // instead of the loop variable.
                final int index = i;
                item.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        mPager.setCurrentItem(index);
                    }
                });
            }
            selectTab(mSelectTab);
        }
    }

    /**
     * Marks only the child at the given position as selected and clears every other. A position
     * outside the range leaves none selected.
     */
    private void selectTab(int position) {
        int n = getChildCount();
        int index = 0;
        for (int i = 0; i < n; i++) {
            View v = getChildAt(i);
            v.setSelected(index == position);
            index++;
        }
    }

    public void onPageScrollStateChanged(int arg0) {

    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    public void onPageSelected(int position) {
        selectTab(position);
        if (null != mListener) {
            mListener.onPageSelected(position);
        }
    }

    public void setAdapter(TabsAdapter adapter) {
        this.mAdapter = adapter;

        // Whichever of setAdapter or setViewPager is called second triggers initTabs; both must be
        // set before it runs.
        if (null != mPager && null != mAdapter) {
            initTabs();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.mListener = listener;
    }

    public void setSelectTab(int index) {
        mSelectTab = index;
    }

    public void setViewPager(ViewPager pager) {
        this.mPager = pager;
        this.mPager.setOnPageChangeListener(this);

        if (null != mPager && null != mAdapter) {
            initTabs();
        }
    }
}
