package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PopupCustomMenuTest {

    /** A tapped cell of the popup menu runs the activity's menu item: "New message" opens compose. */
    @Test
    public void cellRunsTheActivitysMenuItem() {
        TelephonyProvider.install();
        Activity activity = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)).setup().get();
        PopupCustomMenu popup = new PopupCustomMenu(activity, new String[] { "Messages", "Options" },
                new RoboMenu(activity), new int[] { R.menu.message_view_activity_menu,
                        R.menu.ok_options_menu }, "");
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) ((ViewGroup) popup.getContentView()).getChildAt(1);
        GridView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = (GridView) pager.getChildAt(i);
            }
        }
        assertEquals(3, page.getAdapter().getCount());

        page.performItemClick(page.getAdapter().getView(0, null, page), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), started.getComponent().getClassName());
    }
}
