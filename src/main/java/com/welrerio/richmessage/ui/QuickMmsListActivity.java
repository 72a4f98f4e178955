/*
 * Shows a popup list of the strings passed in the starting intent under the CONTACT_DATA extra,
 * one text row per string. Touching the surrounding container finishes the activity, while touches
 * on the title are consumed so they do not close it. onCreate must read the extra and find the
 * ListView before calling configureAdapter, because the adapter reads both fields.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;

import java.util.List;

public class QuickMmsListActivity extends Activity implements Window.Callback {

    public static String CONTACT_DATA = "com.welrerio.richmessage.CONTACT_DATA";
    public static String ACTION_SHOW_CONTACT_INFO = "com.welrerio.richmessage.SHOW_CONTACT_INFO";
    private ListView mListView;
    private List<String> mActions;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing FLAG_ALT_FOCUSABLE_IM as both value and mask turns the flag on, which inverts
        // how the window's focusability decides its interaction with the input method.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.popup_listview);
        FrameLayout container = (FrameLayout) findViewById(R.id.popup_container);
        // Any touch that reaches the container closes the popup; returning false leaves the event
        // unconsumed.
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        /***
         * Consume touches on the title so they don't reach the container
         * and close the popup.
         */
        TextView tv = (TextView) findViewById(R.id.title_info);
        tv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Null when the extra is absent, in which case configureAdapter sets no adapter and the
        // list stays empty.
        mActions = getIntent().getStringArrayListExtra(CONTACT_DATA);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setItemsCanFocus(true);
        configureAdapter();
    }

    private void configureAdapter() {
        // Skips setting an adapter if either field is unset, so this only does something after
        // onCreate has filled both.
        if (mActions == null || mListView == null) {
            return;
        }
        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mActions.size();
            }

            @Override
            public Object getItem(int position) {
                return mActions.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, so ids stay stable only while mActions is
                // unchanged.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String action = mActions.get(position);
                View view = convertView;
                // A recycled row is reused and only a missing one is inflated, so padding and text
                // are set on every call to overwrite whatever item the row showed before.
                if (view == null) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent,
                            false);
                }
                // 22dip column_padding
                float scale = getResources().getDisplayMetrics().density;
                // Converts 22dp to pixels, rounding to nearest: at density 1.5, 22 * 1.5 + 0.5 =
                // 33.5, cast to 33 px; at density 2.0 it gives 44 px.
                int pdg = (int) (22 * scale + 0.5f);
                view.setPadding(pdg, 0, pdg, 0);
                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setText(action);
                return view;
            }
        });
    }
}
