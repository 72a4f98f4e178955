package com.welrerio.contacts.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.welrerio.contacts_plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    @Test
    public void titleBarActionsAndTheMoreMenuToastTheirLabels() {
        ContactsActivity activity = Robolectric.setupActivity(ContactsActivity.class);
        assertEquals("Title", ((TextView) activity.findViewById(R.id.title_label)).getText().toString());

        activity.findViewById(R.id.title_right_action2).performClick();
        assertEquals("search", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.title_right_action1).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) menu.findViewById(R.id.corpus_grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals("share", ShadowToast.getTextOfLatestToast());
        assertEquals(false, menu.isShowing());
    }
}
