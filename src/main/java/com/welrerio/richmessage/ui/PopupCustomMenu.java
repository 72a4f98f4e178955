/*
 * Builds a full-width popup menu whose top row of tab titles drives a cyclic ViewPager of item
 * grids, and which can swap that pager for a grid of sub-menu items. The constructor inflates each
 * menu resource into the same Menu, gives each page the items its resource added, and adds the tab
 * grid, the pager, the sub-menu title and one grid per sub-menu to one vertical layout, in that
 * order. The tab titles and the pager keep each other in step through the shared mViewPagerIndex
 * and mTitleIndex. Tapping a grid item passes its MenuItem to the hosting Activity's
 * onOptionsItemSelected, and pressing the menu key on any grid dismisses the popup.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens to its own ViewPager so that swiping a page updates the highlighted tab title.
 */
public class PopupCustomMenu extends PopupWindow implements ViewPager.OnPageChangeListener {

    private GridView mTabTitleMenu;

    private LinearLayout mLayout;

    private TextView mSubMenuTitle;

    /**
     * Maps the item id of each menu item that has a sub-menu to the grid showing that sub-menu's
     * items.
     */
    private HashMap<Integer, View> mSubMenuViews;

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private ViewPager mViewPager;

    private CyclePagerAdapter mPagerAdapter;

    /**
     * Pages handed to the cyclic adapter: one grid per menu resource, plus the two copies made
     * when there are exactly two resources.
     */
    private List<View> mPagerViews;

    private TabTitleAdatper mTabTitleAdapter;

    /**
     * Index of the highlighted tab, derived from the pager position modulo the number of titles.
     */
    private int mTitleIndex;

    /**
     * Raw pager position, which starts far from zero and grows or shrinks as pages cycle, so it is
     * always reduced with a modulo before use.
     */
    private int mViewPagerIndex;

    private int mTitleCount;

    /**
     * Set inside the page loop, so it ends up equal to the number of menu resources and does not
     * count the two duplicate pages.
     */
    private int mViewsCount;

    private ThemeManager mThemeManager;
    private String mFlag;

    /**
     * The context is cast to Activity later to get its MenuInflater and to dispatch item clicks,
     * so it must be an Activity.
     */
    public PopupCustomMenu(Context context, String[] tabTitles, Menu menu, int[] resIds, String flag) {
        super(context);

        mFlag = flag;
        // When any argument is null or empty, the window gets no content and none of the fields
        // below are set.
        if (tabTitles != null && tabTitles.length != 0 && menu != null
                && resIds != null && resIds.length != 0) {
            // Focusable so the grids inside can receive the key events their listeners use to
            // dismiss on the menu key.
            setFocusable(true);
            setTouchable(true);
            setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            setOutsideTouchable(true);
            setAnimationStyle(R.style.Menu_Fade_in_fade_out);
            mThemeManager = ThemeManager.getInstance();
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mTitleCount = tabTitles.length;

            setBackgroundDrawable(mThemeManager.getThemeDrawable("menu_background"));
            mLayout = new LinearLayout(mContext);
            mLayout.setOrientation(LinearLayout.VERTICAL);
            mLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The call order fixes the child order of mLayout, which backToMainMenu relies on only
            // by identity, and initViewPager must inflate the resources into menu before
            // initSubMenuView scans it for sub-menus.
            initTabTitleView(tabTitles);
            initViewPager(resIds, menu);
            initSubMenuTitle();
            initSubMenuView(menu);
            setContentView(mLayout);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void initTabTitleView(String[] titles) {
        mTabTitleMenu = new GridView(mContext);
        mTabTitleMenu.setNumColumns(titles.length);
        mTabTitleMenu.setSelector(mThemeManager.getThemeDrawable("transparent")); 
        mTabTitleAdapter = new TabTitleAdatper(titles);
        mTabTitleMenu.setAdapter(mTabTitleAdapter);
        mTabTitleMenu.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reduces the raw pager position to a page number so the jump below moves by the
                // difference only; e.g. position 4001 with two pages gives index 1, and tapping
                // tab 0 moves the pager to 4000.
                int index = mViewPagerIndex % mViewsCount;
                if (position == index) {
                    return;
                } else {
                    mViewPagerIndex += (position - index);
                    mViewPager.setCurrentItem(mViewPagerIndex);
                    mTabTitleAdapter.updateTitleView(position);
                }
            }
        });

        mTabTitleMenu.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves the key event unconsumed, so it still reaches other
                // handlers after the popup is dismissed.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dismiss();
                }
                return false;
            }
        });
        mLayout.addView(mTabTitleMenu);
    }

    /**
     * Each resource is inflated into the shared menu in turn, so menu keeps growing and the index
     * below picks up where the previous page stopped; with resources of 6 and 8 items, page 0
     * shows items 0 to 5 and page 1 shows items 6 to 13.
     */
    private void initViewPager(int[] resIds, Menu menu) {
        mViewPager = new ViewPager(mContext);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, MessageUtils.getSubMenuHeight(mContext)));
        mPagerViews = new ArrayList<View>();
        GridView ms1 = null;
        GridView ms2 = null;

        MenuInflater mi = ((Activity)mContext).getMenuInflater();

        // Each page only shows the items added to the menu by its own resource
        int index = 0;
        for (int resId : resIds) {
            mi.inflate(resId, menu);
            // Inflated with no parent because the ViewPager adapter, not this method, attaches the
            // page.
            GridView gridView = (GridView)mLayoutInflater.inflate(
                    R.layout.menu_smiley_grid_view, null);
            gridView.setSelector(mThemeManager.getThemeDrawable("menu_button_bg"));
            List<MenuItem> items = new ArrayList<MenuItem>();
            for (; index < menu.size(); index++) {
                items.add(menu.getItem(index));
            }
            // The adapter holds the same MenuItem objects as menu, so the icons set later on those
            // items are the ones the grid will show.
            final CustomMenuAdatper menuAdapter = new CustomMenuAdatper(mContext, items);
            gridView.setAdapter(menuAdapter);
            gridView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((Activity)mContext).onOptionsItemSelected((MenuItem) menuAdapter.getItem(position));
                }
            });
            gridView.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        dismiss();
                    }
                    return false;
                }

            });
            mPagerViews.add(gridView);
            mViewsCount = mPagerViews.size();
            /*
             * With only two pages, duplicate views are built so the cyclic
             * pager has enough distinct views to flip through.
             */
            if (resIds.length == 2) {
                // ms1 copies the first page and reuses its adapter, ms2 does the same for the
                // second; they are only added to the pager after both exist, giving the page order
                // first, second, first copy, second copy.
                if (mPagerViews.size() == 1) {
                    ms1 = (GridView)mLayoutInflater
                            .inflate(R.layout.menu_smiley_grid_view, null);
                    ms1.setSelector(mThemeManager.getThemeDrawable("menu_button_bg"));
                    ms1.setAdapter(menuAdapter);
                    ms1.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            ((Activity)mContext).onOptionsItemSelected((MenuItem) menuAdapter.getItem(position));
                        }
                    });
                    ms1.setOnKeyListener(new OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_MENU) {
                                dismiss();
                            }
                            return false;
                        }

                    });
                } else if (mPagerViews.size() == 2) {

                    ms2 = (GridView)mLayoutInflater
                            .inflate(R.layout.menu_smiley_grid_view, null);
                    ms2.setSelector(mThemeManager.getThemeDrawable("menu_button_bg"));
                    ms2.setAdapter(menuAdapter);
                    ms2.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            ((Activity)mContext).onOptionsItemSelected((MenuItem) menuAdapter.getItem(position));
                        }
                    });
                    ms2.setOnKeyListener(new OnKeyListener() {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_MENU) {
                                dismiss();
                            }
                            return false;
                        }

                    });
                }
            }
        }
        
        // Icons are assigned by fixed item positions, so the inflated menu must hold its items in
        // the order those methods expect; any other flag leaves the icons from the resources
        // unchanged.
        if (mFlag.equalsIgnoreCase("MessageListSwitcher")) {
            initFirstMenuDrawable(menu);
        } else if (mFlag.equalsIgnoreCase("ComposeActivity")) {
            initSecondMenuDrawable(menu);
        }

        // Both copies exist only when there were exactly two resources, so other counts keep one
        // page per resource.
        if (ms1 != null && ms2 != null) {
            mPagerViews.add(ms1);
            mPagerViews.add(ms2);
        }

        mPagerAdapter = new CyclePagerAdapter(mPagerViews);
        mViewPager.setAdapter(mPagerAdapter);
        // Starts at a large multiple of the page count so the user can swipe backwards for a long
        // time; with four pages the start is 4000, which is page 0 of the cycle.
        mViewPager.setCurrentItem(mPagerViews.size() * 1000);
        mLayout.addView(mViewPager);
    }

    /**
     * Assumes the combined menu has at least 14 items, in the order the list-screen resources add
     * them.
     */
    private void initFirstMenuDrawable(Menu menu) {
        menu.getItem(0).setIcon(mThemeManager.getThemeDrawable("menu_account"));
        menu.getItem(1).setIcon(mThemeManager.getThemeDrawable("menu_theme"));
        menu.getItem(2).setIcon(mThemeManager.getThemeDrawable("menu_manage_sim"));
        menu.getItem(3).setIcon(mThemeManager.getThemeDrawable("menu_mark_as_read_normal"));
        menu.getItem(4).setIcon(mThemeManager.getThemeDrawable("menu_delete_thread"));
        menu.getItem(5).setIcon(mThemeManager.getThemeDrawable("menu_settings"));
        menu.getItem(6).setIcon(mThemeManager.getThemeDrawable("menu_preview"));
        menu.getItem(7).setIcon(mThemeManager.getThemeDrawable("menu_checkupdate"));
        menu.getItem(8).setIcon(mThemeManager.getThemeDrawable("menu_welcome"));
        menu.getItem(9).setIcon(mThemeManager.getThemeDrawable("menu_feedback"));
        menu.getItem(10).setIcon(mThemeManager.getThemeDrawable("menu_rating"));
        menu.getItem(11).setIcon(mThemeManager.getThemeDrawable("menu_share"));
        menu.getItem(12).setIcon(mThemeManager.getThemeDrawable("menu_about"));
        menu.getItem(13).setIcon(mThemeManager.getThemeDrawable("menu_backup"));
    }

    /**
     * Assumes the combined menu has at least 15 items, in the order the compose-screen resources
     * add them.
     */
    private void initSecondMenuDrawable(Menu menu) {
        menu.getItem(0).setIcon(mThemeManager.getThemeDrawable("menu_smiley"));
        menu.getItem(1).setIcon(mThemeManager.getThemeDrawable("menu_add_location"));
        menu.getItem(2).setIcon(mThemeManager.getThemeDrawable("menu_add_picture"));
        menu.getItem(3).setIcon(mThemeManager.getThemeDrawable("menu_take_photo"));
        menu.getItem(4).setIcon(mThemeManager.getThemeDrawable("menu_add_vcard"));
        menu.getItem(5).setIcon(mThemeManager.getThemeDrawable("menu_add_vcalendar"));
        menu.getItem(6).setIcon(mThemeManager.getThemeDrawable("menu_add_audio"));
        menu.getItem(7).setIcon(mThemeManager.getThemeDrawable("menu_add_more"));
        menu.getItem(8).setIcon(mThemeManager.getThemeDrawable("menu_add_page"));
        menu.getItem(9).setIcon(mThemeManager.getThemeDrawable("menu_delete_page"));
        menu.getItem(10).setIcon(mThemeManager.getThemeDrawable("menu_set_duration"));
        menu.getItem(11).setIcon(mThemeManager.getThemeDrawable("menu_preview"));
        menu.getItem(12).setIcon(mThemeManager.getThemeDrawable("menu_manage_subject"));
        menu.getItem(13).setIcon(mThemeManager.getThemeDrawable("menu_text_loation"));
        menu.getItem(14).setIcon(mThemeManager.getThemeDrawable("menu_with_delivery_report"));
    }

    private void initSubMenuTitle() {
        mSubMenuTitle = new TextView(mContext);
        mSubMenuTitle.setGravity(Gravity.CENTER);

        mSubMenuTitle.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // scale the text size with the screen density
        float density = mContext.getResources().getDisplayMetrics().density;
        // Gives 15 at density 1, 17 at density 2 and 19 at density 3.
        float size = 15f + 2f * (density - 1);
        mSubMenuTitle.setTextSize(size);
        mSubMenuTitle.setTextColor(mThemeManager.getThemeColor("blue_lighter"));
        mSubMenuTitle.setBackgroundDrawable(
                mThemeManager.getThemeDrawable("menutitle_normal"));
        // Hidden until switchToSubMenu shows it above a sub-menu grid.
        mSubMenuTitle.setVisibility(View.GONE);
        mLayout.addView(mSubMenuTitle);
    }

    /**
     * Scans the fully inflated menu, so it must run after initViewPager; each sub-menu grid is
     * added hidden below the pager and is shown only by switchToSubMenu.
     */
    private void initSubMenuView(Menu menu) {
        mSubMenuViews = new HashMap<Integer, View>();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            if (menuItem.hasSubMenu()) {
                final SubMenu subMenu = menuItem.getSubMenu();
                GridView subMenuView = (GridView) mLayoutInflater.inflate(
                        R.layout.menu_smiley_grid_view, null);
                subMenuView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        MessageUtils.getSubMenuHeight(mContext)));
                subMenuView.setSelector(mThemeManager.getThemeDrawable("menu_button_bg"));
                subMenuView.setVisibility(View.GONE);
                List<MenuItem> items = new ArrayList<MenuItem>();
                for (int j = 0; j < subMenu.size(); j++) {
                    items.add(subMenu.getItem(j));
                }
                initSubMenuDrawable(subMenu);
                final CustomMenuAdatper cma = new CustomMenuAdatper(mContext, items);
                subMenuView.setAdapter(cma);
                subMenuView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        ((Activity) mContext).onOptionsItemSelected((MenuItem) cma.getItem(position));
                    }
                });
                subMenuView.setOnKeyListener(new OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_MENU) {
                            dismiss();
                        }
                        return false;
                    }
                });
                // A second item with the same id would replace the map entry, though its grid
                // would still be added to the layout.
                mSubMenuViews.put(menuItem.getItemId(), subMenuView);
                mLayout.addView(subMenuView);
            }
        }
    }

    /**
     * Applied to every sub-menu found, so each sub-menu must have at least five items in this
     * order.
     */
    private void initSubMenuDrawable(SubMenu subMenu) {
        subMenu.getItem(0).setIcon(mThemeManager.getThemeDrawable("menu_record_audio"));
        subMenu.getItem(1).setIcon(mThemeManager.getThemeDrawable("menu_add_video"));
        subMenu.getItem(2).setIcon(mThemeManager.getThemeDrawable("menu_record_video"));
        subMenu.getItem(3).setIcon(mThemeManager.getThemeDrawable("menu_add_other"));
        subMenu.getItem(4).setIcon(mThemeManager.getThemeDrawable("menu_back"));
    }

    /**
     * Returns to the main grids and snaps the pager to the nearest start of a cycle, then
     * highlights the first tab.
     */
    public void resetTitleIndex() {
        backToMainMenu();
        mTitleIndex = 0;
        mViewPager.setCurrentItem(calculateResetIndex(mViewPagerIndex, mViewsCount));
        mTabTitleAdapter.updateTitleView(mTitleIndex);
    }

    /**
     * Rounds a pager position to the nearest multiple of count, going up when past the middle;
     * with vpindex 4003 and count 4, index is 3, middle 2, so the result is 4004, while vpindex
     * 4002 gives 4000.
     */
    private int calculateResetIndex(int vpindex, int count) {
        int index = vpindex % count;
        int middle = count / 2;
        int resetIndex = vpindex - index;
        if (index > middle) {
            resetIndex += count;
        }
        return resetIndex;
    }

    /**
     * Does nothing for items without a sub-menu grid; otherwise hides the tabs and pager and shows
     * the title and that item's grid in their place.
     */
    public void switchToSubMenu(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (mSubMenuViews.size() < 1 || !mSubMenuViews.containsKey(itemId)) {
            return;
        }
        mSubMenuTitle.setText(menuItem.getTitle());
        mSubMenuTitle.setVisibility(View.VISIBLE);
        mSubMenuViews.get(itemId).setVisibility(View.VISIBLE);
        mTabTitleMenu.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
    }

    /**
     * The pager being visible means no sub-menu is open, so nothing needs changing; otherwise
     * every child except the tab grid and pager is hidden, which closes whichever sub-menu grid
     * was open.
     */
    public void backToMainMenu() {
        if (mViewPager.getVisibility() == View.VISIBLE) {
            return;
        } else {
            for (int i = 0; i < mLayout.getChildCount(); i++) {
                View child = mLayout.getChildAt(i);
                if (child == mTabTitleMenu || child == mViewPager)
                    child.setVisibility(View.VISIBLE);
                else
                    child.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        mViewPagerIndex = index;
        // Maps the raw position onto a tab; e.g. position 4003 with two titles highlights tab 1.
        mTitleIndex = index % mTitleCount;
        mTabTitleAdapter.updateTitleView(mTitleIndex);
    }

    /**
     * Builds each title view once and keeps it, so updateTitleView can restyle the same views that
     * the grid shows.
     */
    private class TabTitleAdatper extends BaseAdapter {

        private String[] mTitles;

        private TextView[] mTitleViews;

        private TabTitleAdatper(String[] titles) {
            this.mTitles = titles;
            mTitleViews = new TextView[mTitleCount];
        }

        /**
         * Does nothing until getView has built the view for this index; after that it highlights
         * the given tab and resets every other one to the normal style.
         */
        public void updateTitleView(int index) {
            if (mTitleViews[index] != null) {
                for (int i = 0; i < mTitleCount; i++) {
                    if (i == index) {
                        mTitleViews[i].setTextColor(mThemeManager.getThemeColor("blue_lighter"));
                        mTitleViews[i].setBackgroundDrawable(mThemeManager.getThemeDrawable(
                                "menutitle_select"));
                    } else {
                        mTitleViews[i].setTextColor(mThemeManager.getThemeColor(
                                "unchoosed_menu_text_color"));
                        mTitleViews[i].setBackgroundDrawable(mThemeManager.getThemeDrawable(
                                "menutitle_normal"));
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the cached view and ignores convertView, so each position keeps one view for
            // the adapter's lifetime.
            if (mTitleViews[position] != null) {
                return mTitleViews[position];
            }
            TextView tv = new TextView(mContext);
            tv.setGravity(Gravity.CENTER);
            tv.setText(mTitles[position]);
            tv.setTextAppearance(mContext, android.R.style.TextAppearance_Large);

            // scale the text size with the screen density
            float density = mContext.getResources().getDisplayMetrics().density;
            float size = 15f + 2f * (density - 1);
            tv.setTextSize(size);

            tv.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mTitleViews[position] = tv;

            TextView tempTv;
            // Position 0 is the first highlighted tab; every other new title starts in the normal
            // style.
            if (position == 0) {
                tempTv = mTitleViews[0];
                tempTv.setTextColor(mThemeManager.getThemeColor("blue_lighter"));
                tempTv.setBackgroundDrawable(mThemeManager.getThemeDrawable("menutitle_select"));
            } else {
                tempTv = mTitleViews[position];
                tempTv.setTextColor(mThemeManager.getThemeColor("unchoosed_menu_text_color"));
                tempTv.setBackgroundDrawable(mThemeManager.getThemeDrawable("menutitle_normal"));
            }
            return tempTv;
        }

        @Override
        public int getCount() {
            return mTitleCount;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself because titles have no data object beyond their index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }
}
