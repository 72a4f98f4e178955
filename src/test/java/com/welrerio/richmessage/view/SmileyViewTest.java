package com.welrerio.richmessage.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.welrerio.richmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmileyViewTest {

    /** A tapped smiley hands its text to the listener; the symbol tab swaps in the symbol pages. */
    @Test
    public void pickSmileyAndDelete() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        SmileyView smiley = (SmileyView) activity.getLayoutInflater().inflate(R.layout.smiley_view, root, false);
        root.addView(smiley);
        activity.setContentView(root);
        controller.start().resume().visible();
        final String[] picked = new String[1];
        smiley.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                picked[0] = (String) view.getTag();
            }
        });
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        ViewPager pager = (ViewPager) smiley.findViewById(R.id.smiley_view_pager);
        GridView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = (GridView) pager.getChildAt(i);
            }
        }
        page.performItemClick(page.getAdapter().getView(1, null, page), 1, 0);
        assertEquals(activity.getResources().getStringArray(R.array.default_smiley_texts)[1], picked[0]);

        smiley.findViewById(R.id.tab_symbol).performClick();
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, smiley.findViewById(R.id.symbol_view_pager).getVisibility());
    }
}
