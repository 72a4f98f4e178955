/*
 * Lets the user choose where the message notification sound comes from, using a two-row
 * single-choice list: system ringtone or custom audio. Tapping a row marks it checked and launches
 * either the platform ringtone picker or any app that returns audio content. A successful result
 * stores the returned URI string in mRinngtone and its source in mStatus, while a cancelled one
 * puts the checkmark back. Nothing is persisted until the done menu item writes
 * "pref_key_ringtone" and "status" to the default shared preferences; Up leaves without saving.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RingListActivity extends ListActivity {

    private ListView mListView;
    private RingAdapter mAdapter;
    /**
     * One map per row, each with a single "text" key; getCount reads its size, so it must be built
     * before the adapter is attached.
     */
    private List<Map<String, Object>> mData = null;
    /**
     * Source of the ringtone now held in mRinngtone; it starts from the saved "status" and changes
     * only on a successful picker result.
     */
    private int mStatus = 0; // ring status 0 for system, 1 for local
    private ThemeManager mThemeManager = null;
    /**
     * Pending ringtone string: loaded from preferences, replaced by each successful pick, written
     * back only by handleAction.
     */
    private String mRinngtone = null;
    /**
     * Extras of the launching intent, forwarded unchanged to the system ringtone picker.
     */
    private Bundle mBundle;
    /**
     * Row drawn as checked by getView; it runs ahead of mStatus while a picker is open and is
     * reset to it if the pick is abandoned.
     */
    private int mChecked = 0; // 0 for system, 1 for local

    /**
     * These values serve as row positions, request codes and saved status at once, so they must
     * match the row order built in getData.
     */
    private static final int SYSTEM = 0;
    private static final int CUSTOM = 1;
    private static final String RINGTONE_PICKER_ACTION =
        "android.intent.action.RINGTONE_PICKER";
    private static final String RINGTONE_PICKED_URI_KEY =
        "android.intent.extra.ringtone.PICKED_URI";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mThemeManager == null) {
            mThemeManager = ThemeManager.getInstance();
        }
        setContentView(R.layout.activity_ring_list);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(
                mThemeManager.getThemeDrawable("activity_background"));
        
        initStatus();
        
        mData = getData();
        mAdapter = new RingAdapter(this);
        
        initRes();
        
        setListAdapter(mAdapter);
        mListView = getListView();
        // Single-choice mode is set, but the visible checkmarks are driven by mChecked in getView
        // and by onListItemClick.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelector(mThemeManager.getThemeDrawable("selector"));
    }

    private void initStatus() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved, the status defaults to 0, so the system row appears checked; the
        // ringtone defaults to an empty string.
        mStatus = sharedPref.getInt("status", 0);
        mChecked = mStatus;
        mRinngtone = sharedPref.getString("pref_key_ringtone", "");
        mBundle = getIntent().getExtras();
    }

    /**
     * commit writes synchronously, so the value is stored before the activity finishes.
     */
    private void saveStatus(int status) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putInt("status", status).commit();
    }
    private void initRes() {
        ActionBar actionBar = getActionBar();
        // Enabling home-as-up is what delivers android.R.id.home to onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(
                mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(
                mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setSplitBackgroundDrawable(
                mThemeManager.getThemeDrawable("application_bottom_panel"));
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_options_menu, menu);
        
        MenuItem item = menu.findItem(R.id.options_menu_ok);
        item.setIcon(mThemeManager.getThemeDrawable("theme_pick_done"));
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        case R.id.options_menu_ok:
            handleAction();
            finish();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }
	
	/**
	 * Saves the pair together so the stored source always matches the stored ringtone; for
	 * example, after a custom pick it writes that content URI string and status 1.
	 */
	private void handleAction() {
        setPreference(mRinngtone);
        saveStatus(mStatus);
	}

	
	private List<Map<String, Object>> getData() {
        // Row order matters: index 0 must be the system row and index 1 the custom row.
        List<Map<String, Object>> list = new ArrayList< Map<String, Object> >();
        
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("text", getString(R.string.system_ringtone));
        list.add(map);
        
        map = new HashMap<String, Object>();
        map.put("text", getString(R.string.custom_ringtone));
        list.add(map);

        return list;
    }
	
    /**
     * Rows are identified only by position, which is why getItem returns null and getItemId
     * returns 0.
     */
    class RingAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;

        private RingAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
 
        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; its check state comes from mChecked, so
            // notifyDataSetChanged is enough to redraw the checkmarks.
            View view = mInflater.inflate(R.layout.activity_ring_item, null);
            CheckedTextView text = (CheckedTextView)view.findViewById(R.id.checkedText);
            text.setText((String)mData.get(position).get("text"));
            if (position == mChecked) {
                text.setChecked(true);
            } else {
                text.setChecked(false);
            }
            return view;
        }

    }
    
    protected void onListItemClick(ListView l, View v, int position, long id){
        // The checkmarks on child views 0 and 1 are flipped directly, so both rows must be laid
        // out when a click arrives; the picker's answer returns to onActivityResult with the
        // position as request code.
        super.onListItemClick(l, v, position, id);

        CheckedTextView text1 = (CheckedTextView)l.getChildAt(0).findViewById(R.id.checkedText);
        CheckedTextView text2 = (CheckedTextView)l.getChildAt(1).findViewById(R.id.checkedText);
        Message msg = new Message();
        Intent intent = new Intent();
        switch (position) {
        case 0:
            text1.setChecked(true);
            text2.setChecked(false);
            mChecked = SYSTEM;
            intent.setAction(RINGTONE_PICKER_ACTION);
            // Targets the picker in the framework package first and falls back to the media
            // provider package; if neither is found, only a toast appears and no result ever
            // arrives.
            intent.setPackage("android");
            if ( mBundle != null) {
                intent.putExtras(mBundle);
            }
            try {
                startActivityForResult(intent, SYSTEM);
            } catch (ActivityNotFoundException ex) {
                try {
                    intent.setPackage("com.android.providers.media");
                    startActivityForResult(intent, SYSTEM);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.found_no_ringtone_activity, Toast.LENGTH_SHORT).show();
                }
            }
            
            break;
        case 1:
            text2.setChecked(true);
            text1.setChecked(false);
            mChecked = CUSTOM;
            try {
                // Any app that can supply audio content may answer; it returns the chosen item as
                // the result intent's data.
                Intent i2 = new Intent(Intent.ACTION_GET_CONTENT);
                i2.setType("audio/*");
                startActivityForResult(i2, CUSTOM);
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.found_no_other_music, Toast.LENGTH_SHORT).show();
            }

            break;
        default:
            break;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode != RESULT_OK) {
	        mChecked = mStatus;
	        mAdapter.notifyDataSetChanged();
	    }
	    if (resultCode == RESULT_OK) {
	        Uri uri;
	        switch (requestCode){
	        case SYSTEM:
	            uri = (Uri)data.getExtras().get(RINGTONE_PICKED_URI_KEY);
	            if (uri != null) {
	                mRinngtone = uri.toString();
	            } else {
	                // Silence was selected
	                mRinngtone = "art_mms_notification_silent";
	            }
	            // mStatus changes only here and below, alongside mRinngtone, so handleAction
	            // always saves a matching pair.
	            mStatus = SYSTEM;
	            break;
	        case CUSTOM:
	            uri = data.getData();
                mRinngtone = uri.toString();
                mStatus = CUSTOM;
	            break;
	        }
	    }
	}
    
	private void setPreference(String ringtone) {
	    // Shares the default preferences file and the "pref_key_ringtone" key read back in
	    // initStatus.
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    sharedPref.edit().putString("pref_key_ringtone", ringtone).commit();
	}

}
