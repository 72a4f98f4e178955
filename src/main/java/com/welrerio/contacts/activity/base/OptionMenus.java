package com.welrerio.contacts.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.welrerio.contacts_plus.R;

import java.util.List;

/**
 * A drop-down menu of labelled icons shown at a point of the window.
 */
public class OptionMenus {

	public static class OptionItem {
		public String mLabel;
		public int mIcon;
	}

	/**
	 * Shows the items in a dialog whose top left corner is at (x, y). A tap closes the menu and
	 * then reports the item's position to the listener.
	 */
	public static void showCorpusSelectionDialog(final Activity activity, int x, int y,
			final List<OptionItem> items, final AdapterView.OnItemClickListener listener) {
		final Dialog dialog = new Dialog(activity, R.style.contact_option_menu);
		dialog.setContentView(R.layout.contact_corpus_selection_dialog);
		GridView grid = (GridView) dialog.findViewById(R.id.corpus_grid);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return items.size();
			}

			public Object getItem(int position) {
				return items.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView label = (TextView) (convertView != null ? convertView
						: activity.getLayoutInflater().inflate(R.layout.contact_options_item, parent, false));
				OptionItem item = items.get(position);
				label.setText(item.mLabel);
				label.setCompoundDrawablesWithIntrinsicBounds(item.mIcon, 0, 0, 0);
				return label;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = x;
		lp.y = y;
		window.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
