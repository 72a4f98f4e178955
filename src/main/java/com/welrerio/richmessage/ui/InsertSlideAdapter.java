/*
 * Icon list adapter pre-filled with two text-only choices: insert a page before the current one,
 * or after it. The rows appear in that order.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;

import com.welrerio.richmessage.R;

import java.util.ArrayList;
import java.util.List;

class InsertSlideAdapter extends IconListAdapter {
    InsertSlideAdapter(Context context) {
        super(context, getData(context));
    }

    /**
     * Builds both items. Resource 0 makes IconListAdapter hide the icon, and each item gets type
     * -1.
     */
    private static List<IconListItem> getData(Context context) {
        List<IconListItem> data = new ArrayList<IconListItem>(2);

        // Insert a page before or after the current one.
        addItem(data, context.getString(R.string.insert_page_before_current), 0);
        addItem(data, context.getString(R.string.insert_page_after_current), 0);

        return data;
    }

    private static void addItem(List<IconListItem> data, String title, int resource) {
        data.add(new IconListItem(title, resource, -1));
    }
}
