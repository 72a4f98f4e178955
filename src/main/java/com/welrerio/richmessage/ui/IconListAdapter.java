/*
 * Array adapter that draws IconListItem rows, each with a title and an optional icon, from one row
 * layout. getView reuses a recycled row when it gets one. It shows the icon only when the item's
 * resource id is not 0, and otherwise hides the icon view, so a reused row never keeps the image
 * from its previous item.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.richmessage.R;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconListItem> {
    private LayoutInflater mInflater;
    private static final int mResource = R.layout.art_list_2;

    /**
     * Immutable row data: the title, a drawable resource id where 0 means no icon, and a type code
     * that the adapter itself does not read.
     */
    public static class IconListItem {
        public final String mTitle;
        public final int mResource;
        public final int mType;

        public IconListItem(String title, int resource, int type) {
            mResource = resource;
            mTitle = title;
            mType = type;
        }

        public String getTitle() { return mTitle; }
        public int getResource() { return mResource; }
        public int getType() { return mType; }
    }

    public IconListAdapter(Context context, List<IconListItem> items) {
        super(context, R.layout.art_list_2, items);
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            // The row is inflated against the parent for layout parameters but not attached,
            // because the list attaches the returned view itself.
            v = mInflater.inflate(R.layout.art_list_2, parent, false);
        } else {
            v = convertView;
        }

        TextView mText = (TextView)v.findViewById(android.R.id.text1);
        mText.setText(getItem(position).getTitle());
        ImageView mImage = (ImageView)v.findViewById(R.id.listicon1);
        int mResourceId = getItem(position).getResource();
        // Both branches set visibility, because a recycled row may still have the setting from the
        // item it showed before.
        if (mResourceId == 0) {
            mImage.setVisibility(View.GONE);
        } else {
            mImage.setImageResource(mResourceId);
            mImage.setVisibility(View.VISIBLE);
        }

        return v;
    }
}
