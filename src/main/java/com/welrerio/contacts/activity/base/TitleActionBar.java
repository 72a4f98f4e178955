/*
 * Custom title bar with an optional back button, a replaceable centre area and up to two
 * right-hand action buttons driven by an ActionAdapter. setActionAdapter picks a layout from the
 * adapter's count. With one or two actions, each gets its own button. With more, the outer button
 * opens a popup menu of actions 1 and up, while action 0 keeps the inner button. Each setter also
 * records the activity that the back button finishes and that hosts the popup.
 */
package com.welrerio.contacts.activity.base;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.contacts_plus.R;

import java.util.ArrayList;
import java.util.List;

public class TitleActionBar extends LinearLayout implements View.OnClickListener {

    /**
     * TitleActionBar.ActionAdapter can set label , icon and action responser to TitleActionBar.
     * <p/>
     * If there are more than two actions, one of the right actions is the
     * more(...) action, clicked to show the actions after the first one.
     */
    public interface ActionAdapter {
        /**
         * Get action number
         *
         * @return action number
         */
        int getCount();

        /**
         * Get label of action for given position
         *
         * @param position
         * @return label
         */
        String getLabel(int position);

        /**
         * Get icon for given position
         *
         * @param position position
         * @return the id of icon
         */
        int getIcon(int position);

        /**
         * Get action responser for TitleActionBar
         *
         * @param position position
         * @return action click listener
         */
        View.OnClickListener getResponser(int position);
    }

    private Context mContext;
    private ActionAdapter mActionAdapter;
    private View mBackNavigator;
    private LinearLayout mCenterView;
    private ImageView mRightAction1, mRightAction2;
    /**
     * Holds the activity passed to the most recent setter, or the constructing context if that was
     * an activity. The back button reads it at click time.
     */
    private Activity mActivty;

    public TitleActionBar(Context context) {
        this(context, null);
    }

    public TitleActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the bar layout at the fixed title-bar height and looks up its four child views. The
     * setters below rely on those views being present.
     */
    public TitleActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

        setOrientation(HORIZONTAL);

        int h = context.getResources().getDimensionPixelSize(R.dimen.contact_title_bar_height);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.contacts_base_title_bar, null);
        addView(v, lp);

        mBackNavigator = findViewById(R.id.title_back);
        mCenterView = (LinearLayout) findViewById(R.id.title_center_bar);
        mRightAction1 = (ImageView) findViewById(R.id.title_right_action1);
        mRightAction2 = (ImageView) findViewById(R.id.title_right_action2);
        if (mContext instanceof Activity) {
            mActivty = (Activity) mContext;
        }
    }

    /**
     * Places the popup so its right edge lines up with the bar's right edge. For example, with the
     * bar at x 0, a width of 1080 and a menu width of 400, x becomes 680. y is just the bar
     * height, without the bar's own vertical window offset.
     */
    private void showMoreActionOptions() {
        int[] location = new int[2];
        getLocationInWindow(location);

        int x, y;

        int contentWidth = getResources().getDimensionPixelSize(R.dimen.contact_option_menu_width);
        x = location[0] + getWidth() - contentWidth;
        y = getResources().getDimensionPixelSize(R.dimen.contact_title_bar_height);

        OptionMenus.showCorpusSelectionDialog(mActivty, x, y, toItems(mActionAdapter), new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Menu rows start at adapter position 1, so row 0 runs position 1's responder.
                // With three actions, choosing row 0 runs cut.
                mActionAdapter.getResponser(position + 1).onClick(view);
            }
        });
    }

    /**
     * Builds menu items for positions 1 to count minus 1 and skips position 0, which already has
     * its own button. A count of 3 gives two items, and a count of 1 or less gives none.
     */
    private static List<OptionMenus.OptionItem> toItems(ActionAdapter adapter) {
        List<OptionMenus.OptionItem> items = new ArrayList<OptionMenus.OptionItem>();
        int count = adapter.getCount();
        for (int i = 1; i < count; i++) {
            OptionMenus.OptionItem item = new OptionMenus.OptionItem();
            item.mLabel = adapter.getLabel(i);
            item.mIcon = adapter.getIcon(i);
            items.add(item);
        }
        return items;
    }

    /**
     * Only the more button has this bar as its click listener, so matching its id is what opens
     * the popup.
     */
    public void onClick(View v) {
        if (v.getId() == mRightAction1.getId()) {
            showMoreActionOptions();
        }
    }

    /**
     * Both buttons are hidden first, so a bar given a new adapter keeps no button from the old
     * one. Only counts of exactly 1 or 2 get direct buttons.
     */
    public void setActionAdapter(Activity activity, ActionAdapter mActionAdapter) {
        this.mActivty = activity;
        this.mActionAdapter = mActionAdapter;

        int n = this.mActionAdapter.getCount();
        mRightAction1.setVisibility(View.GONE);
        mRightAction2.setVisibility(View.GONE);
        if (n == 1) {
            mRightAction1.setImageResource(this.mActionAdapter.getIcon(0));
            mRightAction1.setOnClickListener(this.mActionAdapter.getResponser(0));
            mRightAction1.setVisibility(View.VISIBLE);
        } else if (n == 2) {
            mRightAction1.setImageResource(mActionAdapter.getIcon(0));
            mRightAction1.setOnClickListener(mActionAdapter.getResponser(0));

            mRightAction2.setImageResource(mActionAdapter.getIcon(1));
            mRightAction2.setOnClickListener(mActionAdapter.getResponser(1));

            mRightAction1.setVisibility(View.VISIBLE);
            mRightAction2.setVisibility(View.VISIBLE);
        } else {
            mRightAction1.setImageResource(R.drawable.contact_ic_menu_more);
            mRightAction1.setOnClickListener(this);

            mRightAction2.setImageResource(mActionAdapter.getIcon(0));
            mRightAction2.setOnClickListener(this.mActionAdapter.getResponser(0));

            mRightAction1.setVisibility(View.VISIBLE);
            mRightAction2.setVisibility(View.VISIBLE);
        }
    }

    public void setCenterText(Activity activity, String text) {
        this.mActivty = activity;
        TextView label = (TextView) (findViewById(R.id.title_label));
        label.setText(text);
    }

    /**
     * Clears the centre container before adding, so it always holds exactly the one view passed
     * in.
     */
    public void setCenterView(Activity activity, View v) {
        this.mActivty = activity;
        mCenterView.removeAllViews();
        mCenterView.addView(v);
    }

    /**
     * The click handler calls finish on whichever activity is stored when the button is pressed,
     * not necessarily the one passed here.
     */
    public void showBackNavigator(Activity activity) {
        this.mActivty = activity;
        mBackNavigator.setVisibility(View.VISIBLE);
        mBackNavigator.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mActivty.finish();
            }
        });
    }
}
