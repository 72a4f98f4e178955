/*
 * Three-page welcome pager with a row of dots that follows the current page, ending with an option
 * to turn on instant messaging. Leaving through the start button or Back runs checkOpenIm. If the
 * IM box is ticked, registration starts through RegisterProxy with this activity as the callback;
 * otherwise the activity finishes. The outcome arrives through onAccountLogin or onActivityResult,
 * and either path ends in finish. onDestroy writes a completion flag, a timestamp and the app
 * version name to the wizard's own preferences file whenever the activity is destroyed.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrerio.account.login.service.AccountService;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.RegisterProxy;

import java.util.ArrayList;
import java.util.List;

public class ImSettingWizard extends Activity implements View.OnClickListener,
        AccountService.IOnAccountLogin, ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private ViewPagerAdapter mVpAdapter;
    private List<View> mPageViews;

    /**
     * One dot per page. A disabled dot marks the selected page, and an enabled dot marks an
     * unselected one.
     */
    private ImageView[] mDots;
    /**
     * Index of the dot currently shown as selected. setCurrentDot uses it to re-enable the
     * previous dot.
     */
    private int mCurrentIndex;

    private CheckBox mImCheckBox;
    private Button mStartButton;

    // auto update flag
    public static final String IM_SETTING_WIZARD = "im_setting_wizard";
    public final static int NEED_CHECK_AUTO_UPDATE = 1;
    public final static int NEED_AUTO_UPDATE = 2;
    public final static int NOT_NEED_AUTO_UPDATE = 0;

    /**
     * Preference keys written by updateXmlValues, together with the IM_SETTING_WIZARD flag.
     */
    public final static String AUTO_UPDATE = "auto_update";
    public final static String AUTO_UPDATE_TIME = "auto_update_time";
    public final static String APP_VERISON_NAME = "app_version_name";

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome_view_frame);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPageViews = new ArrayList<View>();
        View view01 = inflater.inflate(R.layout.welcome_view_01, null);
        View view02 = inflater.inflate(R.layout.welcome_view_02, null);
        ImageView view0101 = (ImageView) view01.findViewById(R.id.normal_view_01);
        ImageView view0202 = (ImageView) view02.findViewById(R.id.normal_view_02);
        // Picks Chinese or English artwork for the first two pages, depending on the current
        // environment.
        if (MessageUtils.isChineseEnv()) {
            view0101.setImageDrawable(getResources().getDrawable(R.drawable.welcome_bg_01_01_ch));
            view0202.setImageDrawable(getResources().getDrawable(R.drawable.welcome_bg_02_02_ch));
        } else {
            view0101.setImageDrawable(getResources().getDrawable(R.drawable.welcome_bg_01_01_en));
            view0202.setImageDrawable(getResources().getDrawable(R.drawable.welcome_bg_02_02_en));
        }
        View view03 = inflater.inflate(R.layout.welcome_view_03, null);
        mImCheckBox = (CheckBox) findViewById(R.id.im_check_box);
        mStartButton = (Button) findViewById(R.id.start);
        mStartButton.setOnClickListener(this);
        mPageViews.add(view01);
        mPageViews.add(view02);
        mPageViews.add(view03);
        mVpAdapter = new ViewPagerAdapter(mPageViews);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mVpAdapter);
        mViewPager.setOnPageChangeListener(this);
        initDots();
        // onDestroy writes to this preferences file, so it is opened here in onCreate.
        mSharedPreferences = getSharedPreferences(IM_SETTING_WIZARD,
                Activity.MODE_PRIVATE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back triggers the same check as the start button, and the key is then still passed
            // on to the superclass.
            checkOpenIm();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkOpenIm() {
        if (mImCheckBox.isChecked()) {
            RegisterProxy proxy = RegisterProxy.getInstance();
            proxy.oneKeyRegister(this, this);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.dot_1:
        case R.id.dot_2:
        case R.id.dot_3:
            // Each dot carries its page index as its tag, set in initDots. The pager and the dots
            // are moved to the same index.
            int index = (Integer) v.getTag();
            setCurrentView(index);
            setCurrentDot(index);
            break;
        case R.id.start:
            checkOpenIm();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isSuccess = false;
        if (resultCode == RESULT_OK) {
            isSuccess = true;
        } else {
            isSuccess = false;
        }
        if (isSuccess) {
            MessageUtils.setImEnabled(this, true);
        } else {
            MessageUtils.setImEnabled(this, false);
        }
        onAccountLogin(isSuccess, null);
    }

    @Override
    protected void onDestroy() {
        // The preferences are written before the superclass teardown.
        updateXmlValues();
        super.onDestroy();
    }

    @Override
    public void onAccountLogin(boolean isSuccess, AccountService.AccountSessionData session) {
        finish();
    }

    /**
     * Marks the wizard as done and records when it finished, in milliseconds since the epoch, plus
     * the version name.
     */
    private void updateXmlValues() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(IM_SETTING_WIZARD, true);
        editor.putLong(AUTO_UPDATE_TIME, System.currentTimeMillis());
        editor.putString(APP_VERISON_NAME, MessageUtils.getAppVersionName(this));
        editor.commit();
    }

    /**
     * Expects the dots container to hold at least one child per page, in page order: child i
     * becomes the dot for page i. Page 0 starts out selected.
     */
    private void initDots() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.dots_container);

        mDots = new ImageView[mPageViews.size()];

        // Loop to initialize dots and add click listener to them.
        for (int i = 0; i < mPageViews.size(); i++) {
            mDots[i] = (ImageView) ll.getChildAt(i);
            mDots[i].setEnabled(true); // set dot to Unselected status
            mDots[i].setOnClickListener(this); // add click listener
            mDots[i].setTag(i); // set default tag value to dot's position index
        }
        mCurrentIndex = 0;
        mDots[mCurrentIndex].setEnabled(false); // set first dot to Selected
        // status
    }

    private void setCurrentView(int position) {
        // Indexes outside the page list are ignored.
        if (position < 0 || position >= mPageViews.size())
            return;

        mViewPager.setCurrentItem(position);
    }

    private void setCurrentDot(int positon) {
        // Skips invalid indexes and the current index. Without the equality check, choosing the
        // current dot would disable it and then enable it again, leaving no dot shown as selected.
        if (positon < 0 || positon > mPageViews.size() - 1
                || mCurrentIndex == positon) {
            return;
        }
        mDots[positon].setEnabled(false);
        mDots[mCurrentIndex].setEnabled(true);
        mCurrentIndex = positon;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes keep the dots in step. When a dot is clicked, this may already have moved the
        // selection, and the later setCurrentDot call for the same index returns early.
        setCurrentDot(position);
    }

}
