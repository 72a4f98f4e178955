/*
 * A themed input panel with two switchable tabs: smiley images and text symbols, each a three-page
 * ViewPager of grids. Setup runs in onFinishInflate, so the view must be inflated from a layout
 * that holds the referenced ids; setOnItemClickListener only works after that. One row of dots
 * serves both pagers: whichever pager changes page, or whichever tab is picked, redraws it. Each
 * grid item carries its insert text as its view tag. A delete button sends a DEL key to the
 * focused EditText.
 */
package com.welrerio.richmessage.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.ui.CyclePagerAdapter;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class SmileyView extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener{

    /**
     * Both pagers register this view as their page listener, so either one's page changes move the
     * shared dots.
     */
    private ViewPager mSmileyViewPager, mSymbolViewPager;
    private List<View> mSmileyPageViews, mSymbolPageViews;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ImageView[] mDots;
    private ThemeManager mThemeManager;
    
    /**
     * Tab labels; they are clicked to switch which pager is visible, and their colours and
     * backgrounds mark the chosen tab.
     */
    TextView mTabSmiley, mTabSymbol;
    
    public SmileyView(Context context) {
        super(context);
        mContext = context;
        mThemeManager = ThemeManager.getInstance();
        setBackgroundDrawable(mThemeManager.getThemeDrawable("smiley_view_bg"));
    }

    public SmileyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mThemeManager = ThemeManager.getInstance();
        setBackgroundDrawable(mThemeManager.getThemeDrawable("smiley_view_bg"));
    }
    
    /**
     * Handles only the two tab labels; the delete button has its own listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tab_smiley:
            resetSmileyIndex();
            break;
            
        case R.id.tab_symbol:
            resetSymbolIndex();
            break;
            
        default:
            break;
        }
    }
    
    /**
     * Always returns to the smiley tab and its first page, whatever tab was showing.
     */
    public void resetIndex() {
        resetSmileyIndex();
    }
    
    /**
     * Selects the smiley tab: dots go to the first page, the pager jumps to the nearest first-page
     * position, the tab styles swap and only the smiley pager stays visible.
     */
    private void resetSmileyIndex() {
        setCurrentDot(0);
        mSmileyViewPager.setCurrentItem(calculateResetIndex(mSmileyViewPager.getCurrentItem(), mSmileyPageViews.size()));
        mTabSmiley.setTextColor(mThemeManager.getThemeColor("smiley_tab_text_choose_color"));
        mTabSmiley.setBackgroundDrawable(mThemeManager.getThemeDrawable("btn_tabmenu_press"));
        mTabSymbol.setTextColor(mThemeManager.getThemeColor("smiley_tab_text_unchoose_color"));
        mTabSymbol.setBackgroundDrawable(null);
        mSmileyViewPager.setVisibility(View.VISIBLE);
        mSymbolViewPager.setVisibility(View.GONE);
    }
    
    private void resetSymbolIndex() {
        setCurrentDot(0);
        mSymbolViewPager.setCurrentItem(calculateResetIndex(mSymbolViewPager.getCurrentItem(), mSymbolPageViews.size()));
        mTabSmiley.setTextColor(mThemeManager.getThemeColor("smiley_tab_text_unchoose_color"));
        mTabSmiley.setBackgroundDrawable(null);
        mTabSymbol.setTextColor(mThemeManager.getThemeColor("smiley_tab_text_choose_color"));
        mTabSymbol.setBackgroundDrawable(mThemeManager.getThemeDrawable("btn_tabmenu_press"));
        mSmileyViewPager.setVisibility(View.GONE);
        mSymbolViewPager.setVisibility(View.VISIBLE);
    }
    
    /**
     * Rounds index to the nearest multiple of size, which is a position of the first page, so the
     * pager moves little. With size 3 and index 3001: flag 1, not above middle 1, result 3000;
     * with index 3002: flag 2 is above 1, result 3000 + 3 = 3003. A size of 0 throws
     * ArithmeticException.
     */
    private int calculateResetIndex(int index, int size) {
        int flag = index % size;
        int middle = size / 2;
        int resetIndex = index - flag;
        if (flag > middle) {
            resetIndex += size;
        }
        return resetIndex;
    }

    /**
     * Order matters: the pagers must be found before their init methods, and initDots needs the
     * smiley page list to exist.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The grid area is 80% of the sub-menu height; the item heights in the adapters are also
        // fractions of that height.
        findViewById(R.id.smiley_view_item).setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, (int)(MessageUtils.getSubMenuHeight(mContext) * 0.8)));
        findViewById(R.id.tab_control).setBackgroundDrawable(mThemeManager.getThemeDrawable("smiley_view_bottom_bg"));
        
        mSmileyViewPager = (ViewPager) findViewById(R.id.smiley_view_pager); 
        mSymbolViewPager = (ViewPager) findViewById(R.id.symbol_view_pager); 
        
        initSmileyViewPager();
        initSymbolViewPager();
        
        initDots();
        initBottomTab();

    }

    /**
     * Builds three smiley pages, each a grid over a pair of icon ids and text arrays at the same
     * indexes.
     */
    private void initSmileyViewPager() {
        mSmileyPageViews = new ArrayList<View>();
        
        GridView grid1 = (GridView)mLayoutInflater.inflate(R.layout.smiley_grid_view, null);
        grid1.setSelector(mThemeManager.getThemeDrawable("menu_button_bg"));
        int[] res1 = SmileyParser.DEFAULT_SMILEY_RES_IDS;
        String[] texts1 = getResources().getStringArray(R.array.default_smiley_texts);
        // The texts array must have at least as many entries as the icon ids, or getView fails on
        // the extra icons.
        SmileyAdatper adapter1 = new SmileyAdatper(mContext, res1, texts1);
        grid1.setAdapter(adapter1);
        GridView grid2 = (GridView)mLayoutInflater.inflate(R.layout.smiley_grid_view, null);
        grid2.setSelector(mThemeManager.getThemeDrawable("menu_button_bg"));
        int[] res2 = SmileyParser.SMILEY_01_RES_IDS;
        String[] texts2 = getResources().getStringArray(R.array.smiley_01_texts);
        SmileyAdatper adapter2= new SmileyAdatper(mContext, res2, texts2);
        grid2.setAdapter(adapter2);
        GridView grid3 = (GridView)mLayoutInflater.inflate(R.layout.smiley_grid_view, null);
        grid3.setSelector(mThemeManager.getThemeDrawable("menu_button_bg"));
        int[] res3 = SmileyParser.SMILEY_02_RES_IDS;
        String[] texts3 = getResources().getStringArray(R.array.smiley_02_texts);
        SmileyAdatper adapter3= new SmileyAdatper(mContext, res3, texts3);
        grid3.setAdapter(adapter3);

        mSmileyPageViews.add(grid1);
        mSmileyPageViews.add(grid2);
        mSmileyPageViews.add(grid3);
        
        mSmileyViewPager.setAdapter(new CyclePagerAdapter(mSmileyPageViews));
        // 3 pages * 1000 = 3000, a multiple of the page count, so by the same modulo rule as
        // setCurrentDot it is the first page.
        mSmileyViewPager.setCurrentItem(mSmileyPageViews.size() * 1000);  // will set as first

        mSmileyViewPager.setOnPageChangeListener(this);
    }
    
    /**
     * Same layout as the smiley pager, but each grid shows text buttons built from one string
     * array.
     */
    private void initSymbolViewPager() {
        mSymbolPageViews = new ArrayList<View>();
        
        GridView grid1 = (GridView)mLayoutInflater.inflate(R.layout.symbol_grid_view, null);
        String[] texts1 = getResources().getStringArray(R.array.default_symbol_texts);
        SymbolAdatper adapter1 = new SymbolAdatper(mContext, texts1);
        grid1.setAdapter(adapter1);
        GridView grid2 = (GridView)mLayoutInflater.inflate(R.layout.symbol_grid_view, null);
        String[] texts2 = getResources().getStringArray(R.array.symbol_01_texts);
        SymbolAdatper adapter2= new SymbolAdatper(mContext, texts2);
        grid2.setAdapter(adapter2);
        GridView grid3 = (GridView)mLayoutInflater.inflate(R.layout.symbol_grid_view, null);
        String[] texts3 = getResources().getStringArray(R.array.symbol_02_texts);
        SymbolAdatper adapter3= new SymbolAdatper(mContext, texts3);
        grid3.setAdapter(adapter3);

        mSymbolPageViews.add(grid1);
        mSymbolPageViews.add(grid2);
        mSymbolPageViews.add(grid3);
        
        CyclePagerAdapter pagerAdapter = new CyclePagerAdapter(mSymbolPageViews);
        mSymbolViewPager.setAdapter(pagerAdapter);
        mSymbolViewPager.setCurrentItem(mSymbolPageViews.size() * 1000);  // will set as first

        mSymbolViewPager.setOnPageChangeListener(this);
    }
    
    /**
     * Call only after inflation; before it the page lists are null. The listener receives clicks
     * from all six grids, and the item view's tag holds the text.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        for (View view : mSmileyPageViews) {
            ((GridView)view).setOnItemClickListener(listener);
        }
        for (View view : mSymbolPageViews) {
            ((GridView)view).setOnItemClickListener(listener);
        }
    }

    /**
     * Requires the dots container's first children to be ImageViews, one per smiley page; a
     * disabled dot marks the current page, so dot 0 starts as current.
     */
    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.dots_container);  
  
        mDots = new ImageView[mSmileyPageViews.size()];  
        
        for (int i = 0; i < mSmileyPageViews.size(); i++) {  
            mDots[i] = (ImageView) ll.getChildAt(i);  
            mDots[i].setEnabled(true);  
        }  
  
        mDots[0].setEnabled(false);  
    }
    
    /**
     * Only the smiley tab is styled as chosen here, which matches the first page the dots start
     * on.
     */
    private void initBottomTab() {
        mTabSmiley = (TextView) findViewById(R.id.tab_smiley);
        mTabSymbol = (TextView) findViewById(R.id.tab_symbol);
        
        mTabSmiley.setBackgroundDrawable(mThemeManager.getThemeDrawable("btn_tabmenu_press"));
        mTabSmiley.setTextColor(mThemeManager.getThemeColor("smiley_tab_text_choose_color"));
        mTabSmiley.setOnClickListener(this);
        mTabSymbol.setOnClickListener(this);
        
        ImageButton suttonDelete = (ImageButton) findViewById(R.id.button_delete);
        suttonDelete.setImageDrawable(mThemeManager.getThemeDrawable("smiley_view_del_button"));
        suttonDelete.setBackgroundDrawable(mThemeManager.getThemeDrawable("tab_control_button_bg"));
        suttonDelete.setOnClickListener(mButtonDeleteClickListener);
    }

    /**
     * Works on the modulo of the pager position, so 3001 maps to dot 1. It uses the smiley page
     * count for both pagers; both hold three pages here.
     */
    private void setCurrentDot(int positon) {  
        int actualPosition = positon % mSmileyPageViews.size();
        for (int i = 0; i < mSmileyPageViews.size(); i++) {  
            if (i == actualPosition)
                mDots[i].setEnabled(false);
            else
                mDots[i].setEnabled(true);  
        }  
    }
    
    /**
     * Does nothing unless the context is an Activity whose focused view is an EditText.
     */
    private final View.OnClickListener mButtonDeleteClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Only a key-down event is built and passed; no matching key-up is sent.
            KeyEvent keyBack = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            if (mContext instanceof Activity) {
                View focusView = ((Activity)mContext).getCurrentFocus();
                if (focusView instanceof EditText) {
                    ((EditText)focusView).onKeyDown(KeyEvent.KEYCODE_DEL, keyBack);
                }
            }
        }
    };

    @Override
    public void onPageScrollStateChanged(int arg0) {
        
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Called by whichever pager is visible, since both share this listener.
     */
    @Override
    public void onPageSelected(int position) {
        setCurrentDot(position);  
    }
    
    /**
     * Shows one smiley icon per resource id; the icon's tag is the text to insert.
     */
    private class SmileyAdatper extends BaseAdapter{
        private int[] mIconResources;
        /**
         * Holds the view last built for each position; getItem returns it, and it is null until
         * getView has run for that position.
         */
        private ImageView[] mIcons;
        private String[] mTexts;
        private Context mContext;
        
        //construct
        public SmileyAdatper(Context c, int[] res, String[] texts){
            mContext = c;
            mIconResources = res;
            mIcons = new ImageView[mIconResources.length];
            mTexts = texts;
        }
        
        //how many elements
        public int getCount() {
            return mIconResources.length;
        }

        //get bean by position
        public Object getItem(int position) {
            return mIcons[position];
        }

        //get icon resource id
        public long getItemId(int position) {
            // Uses the drawable resource id as the item id.
            return (long) mIconResources[position];
        }

        //getView to generate ImageView
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Builds a new ImageView on every call, ignoring convertView, and overwrites the
            // stored one.
            mIcons[position] = new ImageView(mContext);
            // Each row is 18% of the sub-menu height.
            AbsListView.LayoutParams itemlayout = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                    (int)(MessageUtils.getSubMenuHeight(mContext) * 0.18));
            mIcons[position].setLayoutParams(itemlayout);
            //set resources
            mIcons[position].setImageResource(mIconResources[position]);
            mIcons[position].setTag(mTexts[position]);
            
            return mIcons[position];
        }
    }
    
    /**
     * Shows each symbol string as a themed, non-interactive button.
     */
    private class SymbolAdatper extends BaseAdapter {
        private Button[] mIcons;
        private String[] mTexts;
        private Context mContext;

        public SymbolAdatper(Context c, String[] texts){
            mContext = c;
            mTexts = texts;
            mIcons = new Button[mTexts.length];
        }
        
        //how many elements
        public int getCount() {
            return mTexts.length;
        }

        //get text by position
        public Object getItem(int position) {
            return mTexts[position];
        }

        public long getItemId(int position) {
            // Every item shares id 0, so ids cannot tell symbols apart; the tag or position must
            // be used.
            return 0;
        }

        //getView to generate Button
        public View getView(final int position, View convertView, ViewGroup parent) {
            mIcons[position] = new Button(mContext);
            //set resources
            mIcons[position].setBackgroundDrawable(mThemeManager.getThemeDrawable("symbol_button"));
            // The tag keeps the untrimmed string for insertion, while the label shows it trimmed.
            mIcons[position].setTag(mTexts[position]);
            mIcons[position].setText(mTexts[position].trim());
            ColorStateList color = mThemeManager.getThemeColors("symbol_button_text_color");
            // The theme may have no colour list for this key; the button's default text colour
            // then stays.
            if (color != null) {
                mIcons[position].setTextColor(color);
            }
            // Each button row is 22% of the sub-menu height, taller than the smiley rows.
            AbsListView.LayoutParams itemlayout = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                    (int)(MessageUtils.getSubMenuHeight(mContext) * 0.22));
            mIcons[position].setLayoutParams(itemlayout);
            // A clickable or focusable Button would take the touch itself, so the grid's item
            // click listener would not fire.
            mIcons[position].setClickable(false);
            mIcons[position].setFocusable(false);
            return mIcons[position];
        }
    }
}
