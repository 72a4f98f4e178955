/*
 * Screen with a title bar holding a back button, a centred title and three actions, over a tab
 * strip bound to a ViewPager. Each action shows its label as a toast. The title bar picks its
 * layout from the adapter's count, and the tab strip builds its tab views only once it has both an
 * adapter and a pager.
 */
package com.welrerio.contacts.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.welrerio.contacts.activity.base.TitleActionBar;
import com.welrerio.contacts.activity.base.ViewPagerTabs;
import com.welrerio.contacts_plus.R;

public class ContactsActivity extends FragmentActivity {
    public ContactsActivity() {
    }

    /**
     * Launches this screen from the given activity with an explicit intent and no extras.
     */
    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, ContactsActivity.class));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_main_layout);

        TitleActionBar mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleBar.showBackNavigator(this);
        mTitleBar.setCenterText(this, "Title");

        // A count of 3 puts the bar in overflow mode: position 0 (search) gets its own button,
        // while cut and share go into the more menu.
        mTitleBar.setActionAdapter(this, new TitleActionBar.ActionAdapter() {
            public View.OnClickListener getResponser(final int position) {
                return new View.OnClickListener() {

                    // getLabel here resolves to the enclosing adapter's method, so the toast shows
                    // the label for the captured position.
                    public void onClick(View v) {
                        Toast.makeText(ContactsActivity.this, getLabel(position), Toast.LENGTH_SHORT).show();
                    }
                };
            }

            public int getIcon(int position) {
                if (position == 0) {
                    return R.drawable.contact_ic_menu_search;
                }

                if (position == 1) {
                    return R.drawable.contact_ic_menu_cut;
                }

                // Any position other than 0 or 1 falls through to share, matching getLabel's
                // fallback.
                return R.drawable.contact_ic_menu_share;
            }

            public int getCount() {
                return 3;
            }

            public String getLabel(int position) {
                if (position == 0) {
                    return "search";
                }

                if (position == 1) {
                    return "cut";
                }

                return "share";
            }
        });

        // setAdapter comes before setViewPager, so the second call is the one that runs initTabs
        // and builds the tab views.
        ViewPagerTabs.TabsAdapter tabsAdapter = new ViewPagerTabs.TabsAdapter(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        ViewPagerTabs tabs = (ViewPagerTabs) findViewById(R.id.tabs);
        tabs.setAdapter(tabsAdapter);
        tabs.setViewPager(viewPager);
    }
}
