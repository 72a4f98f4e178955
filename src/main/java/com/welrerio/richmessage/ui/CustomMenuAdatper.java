package com.welrerio.richmessage.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.richmessage.R;

import java.util.List;

/**
 * The cells of one page of PopupCustomMenu: each menu item's icon above its title.
 */
public class CustomMenuAdatper extends BaseAdapter {

    private Context mContext;
    private List<MenuItem> mItems;

    public CustomMenuAdatper(Context context, List<MenuItem> items) {
        mContext = context;
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return mItems.get(position).getItemId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_menu_item, parent, false);
        }
        MenuItem item = mItems.get(position);
        ((ImageView) convertView.findViewById(R.id.custom_menu_icon)).setImageDrawable(item.getIcon());
        ((TextView) convertView.findViewById(R.id.custom_menu_title)).setText(item.getTitle());
        return convertView;
    }
}
