/*
 * Lets the user pick one or several contacts, as numbers or emails, from a list filled by an
 * asynchronous contacts query, and returns the chosen values as a string array in the result
 * Intent. Values passed in EXTRA_SELECTED are held in mSelectedContactList; when a query
 * completes, each row whose value matches one is checked, and the matched entry is removed from
 * that list. The options menu toggles select-all, confirms the pick, or switches whether email
 * rows are listed, which saves the current checks back into mSelectedContactList and queries
 * again. MyAllContactsAdapter keeps the select-all icon and the action bar count in step with the
 * checked rows.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.highlight.T9Header;
import com.welrerio.richmessage.util.ThemeManager;

import java.util.ArrayList;

public class ContactsMultiPickActivity extends Activity {

    public static final int PICK_ALL_CONTACT = 1;

    public static final int PICK_FRIENDS_CONTACT = 2;

    private static final String TAG = "ContactsMutiPickActivity";

    private static final boolean DEBUG = true;

    /**
     * 选择联系人的类型标识。
     *
     * 范围：
     *
     * @see #PICK_ALL_CONTACT 所有联系人
     * @see #PICK_FRIENDS_CONTACT 好友列表
     */
    public static final String EXTRA_PICK_TYPE = "com.welrerio.richmessage.mutipicker.extra.pick.type";

    /**
     * 已经选中的联系人。
     */
    static final String EXTRA_SELECTED = "com.welrerio.richmessage.mutipicker.extra.SELECTED";

    /**
     * 选中的联系人。
     */
    static final String EXTRA_NUMBERS = "com.welrerio.richmessage.mutipicker.extra.NUMBERS";

    /**
     * 选中的联系人Ids。
     */
    static final String EXTRA_IDS = "com.welrerio.richmessage.mutipicker.extra.IDS";

    /**
     * 选择联系人的类型。
     */
    static final String EXTRE_FRIENDS = "com.welrerio.richmessage.mutipicker.extra.FRIENDS";

    /**
     * Read only for the single-pick action; otherwise mIsSingleMode keeps its previous value,
     * false on first creation.
     */
    static final String EXTRA_SINGLE_MODE = "com.welrerio.richmessage.mutipicker.extra.SINGLE";

    /**
     * Per-activity preference that defaults to true, so email rows are shown until the user
     * toggles them.
     */
    private static final String PRE_KEY_SHOW_EMAIL = "pre_key_show_email_address";

	private MenuItem mButtonSelect = null;
    /**
     * Preselected values still waiting for a row; entries are removed as rows match them, so it
     * shrinks during each pass over query results.
     */
    private ArrayList<String> mSelectedContactList;
    private ListView mListView;
    private AllContactsAdapter mMyContactAdapter;
    /**
     * True when every row is checked; picks the select-all icon and what the next toggle does.
     */
    private boolean allSelected = false;
    private TextView mEmptyView;
    private TextView mSelectCount;
    private ThemeManager mThemeManager = ThemeManager.getInstance();
    private boolean mIsSingleMode;
    private boolean mIsShowEmail;
    private static final int ALL_CONTACTS_LIST_QUERY_TOKEN = 1;
    private ThreadListQueryHandler mQueryHandler;
    private Cursor mCursor;
    private MenuItem mButtonDone;
    /**
     * Set in onDestroy so that a query result arriving afterwards is closed instead of bound to
     * the list.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme has to be set before super.onCreate and setContentView for it to apply to this
    	// window.
    	if (!mThemeManager.isBlackTheme(this)) {
    		setTheme(R.style.SwitchDefaultTheme);
    	} else {
    		setTheme(R.style.SwitchBlackTheme);
    	}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_mutipicker_activity);

        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));

        // Extras are read before the list is set up, because setAdapter chooses single or multiple
        // choice mode from mIsSingleMode.
        getInfoFromIntent(getIntent());

        initSpaceUI();

        mQueryHandler = new ThreadListQueryHandler(getContentResolver());

        setupActionBar();

		setAdapter();
		// Loaded before onStart runs the first query, whose URI depends on whether emails are
		// shown.
		mIsShowEmail = getPreferences(MODE_PRIVATE).getBoolean(
				PRE_KEY_SHOW_EMAIL, true);

		invalidateOptionsMenu();
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	if(mThemeManager == null){
    		mThemeManager = ThemeManager.getInstance();
    	}
        // Replaces the stored intent, re-reads its extras, rebinds the views and action bar,
        // reapplies the choice mode and queries again so the new preselection is matched to rows.
        setIntent(intent);
        getInfoFromIntent(getIntent());
        initSpaceUI();
        setupActionBar();
        mListView.setChoiceMode(mIsSingleMode ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_MULTIPLE);
        invalidateOptionsMenu();
        startQuery();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the cursor is null and a query is started; on later starts the
        // existing cursor is requeried and, if every row is still checked, the select-all button
        // shows its deselect icon.
        if (mCursor == null) {
            startQuery();
        } else if (mMyContactAdapter != null) {
            mCursor.requery();

            if (mCursor.getCount() == mListView.getCheckedItemCount()) {
                Drawable inverseChoose = mThemeManager.getThemeDrawable("un_pick_all");
                if(inverseChoose!=null){
                    mButtonSelect.setIcon(inverseChoose);
                }

                allSelected = true;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set before cancelling, so a result that still arrives is discarded by onQueryComplete.
        mDestroyed = true;
        mQueryHandler.cancelOperation(ALL_CONTACTS_LIST_QUERY_TOKEN);
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        super.onDestroy();
    }

    /**
     * 从Intent中取出关键信息。
     */
    private void getInfoFromIntent(Intent intent) {
        String[] numbers = intent.getStringArrayExtra(EXTRA_SELECTED);

        // Empty or null entries are dropped; when the extra is absent the previous list stays in
        // place.
        if (numbers != null) {
            mSelectedContactList = new ArrayList<String>(numbers.length);

            for (String number : numbers) {
                if (!TextUtils.isEmpty(number)) {
                    mSelectedContactList.add(number);
                }
            }
        }

        // Single mode is honored only for the single-pick action.
        if ("com.welrerio.richmessage.action.SINGLE_PICK_CONTACTS".equals(intent.getAction())) {
            mIsSingleMode = intent.getBooleanExtra(EXTRA_SINGLE_MODE, false);
        }
    }

	private void initSpaceUI() {
		getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(mItemClickListener);
		mEmptyView = (TextView) findViewById(R.id.empty);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout's list must be a PinnedHeaderListView or this cast throws.
		PinnedHeaderListView pinnedHeaderList = (PinnedHeaderListView) mListView;
		View pinnedHeader = inflater.inflate(R.layout.user_profile_header,
				mListView, false);
		pinnedHeaderList.setPinnedHeaderView(pinnedHeader);
	}
	
	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.contact_pkg_name);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_selected_item_count);
        ((TextView) actionBar.getCustomView().findViewById(R.id.title))
                .setText(R.string.contact_pkg_name);
        // This count view is updated by the adapter's notifyDataSetChanged whenever checks change.
        mSelectCount = (TextView) actionBar.getCustomView().findViewById(
				R.id.select_count);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.contact_pkg_name);
		actionBar.setBackgroundDrawable(mThemeManager
				.getThemeDrawable("action_bar_item_background"));
		actionBar.setSplitBackgroundDrawable(mThemeManager
				.getThemeDrawable("application_bottom_panel"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contacts_muti_picker_activity_menu,
				menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu items are cached here for onStart and the adapter; until the menu is prepared
		// mButtonSelect is null, which notifyDataSetChanged checks before using it.
		mButtonSelect = menu.findItem(R.id.select);
		mButtonSelect.setIcon(mThemeManager.getThemeDrawable(allSelected ? "un_pick_all" : "pick_all"));
		mButtonDone = menu.findItem(R.id.action_multi_delete);
		
		// A loaded but empty cursor turns the done button into a "no" action and hides select-all;
		// a null cursor, while the query is still pending, keeps the normal done button.
		if (mCursor != null && mCursor.getCount() == 0) {
			mButtonDone.setIcon(mThemeManager.getThemeDrawable("un_pick_all"));
			mButtonDone.setTitle(android.R.string.no);
			mButtonSelect.setVisible(false);
        } else {
    		mButtonSelect.setVisible(true);
			mButtonDone.setIcon(mThemeManager.getThemeDrawable("pick_done"));
			mButtonDone.setTitle(R.string.done);
        }
		// Select-all makes no sense when only one row can be checked.
		if (mIsSingleMode) {
			mButtonSelect.setVisible(false);
		}
		MenuItem item = menu.findItem(R.id.action_show_email);
		item.setTitle(mIsShowEmail ? R.string.hide_email_address
				: R.string.show_email_address);
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.select:

                if (!allSelected) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }

                // Checks or unchecks every row up to the cursor count, then refreshes the adapter,
                // which recomputes allSelected from the checked count.
                if(mCursor != null) {
                    for (int i = 0; i < mCursor.getCount(); i++) {
                        mListView.setItemChecked(i, allSelected);
                    }
                    mMyContactAdapter.notifyDataSetChanged();
                }

                break;

            case R.id.action_multi_delete: { // 完成选择
                // With no rows it finishes without setting a result and returns false.
                if (mListView.getCount() == 0) {
                    finish();
                    return false;
                }

                Intent intent = new Intent();

                // Sized to the checked count and filled in cursor order; for example, with rows 2
                // and 5 checked out of 8, the array gets two values and the loop stops after row
                // 5.
                String[] numbers = new String[mListView.getCheckedItemCount()];

                int index = 0;

                SparseBooleanArray booleanArray = mListView
                        .getCheckedItemPositions();

                // With nothing checked, the result is still RESULT_OK but the intent carries no
                // EXTRA_NUMBERS.
                if (mCursor != null
                        && mListView.getCheckedItemCount() > 0) {
                    for (int i = 0; i < mCursor.getCount(); i++) {
                        if (booleanArray.get(i)) {
                            mCursor.moveToPosition(i);
                            numbers[index] = mMyContactAdapter
                                    .getDisplayNumberFormCursor(mCursor);
                            index++;
                        }

                        if (index == mListView.getCheckedItemCount()) {
                            break;
                        }
                    }

                    intent.putExtra(EXTRA_NUMBERS, numbers);
                }

                setResult(RESULT_OK, intent);
                finish();

                break;
            }

            case R.id.action_show_email: {
                mIsShowEmail = !mIsShowEmail;
                SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                editor.putBoolean(PRE_KEY_SHOW_EMAIL, mIsShowEmail);
                editor.apply();
                // Combines the preselected values not yet matched with the values of the checked
                // rows, so those checks are reapplied by isSelectedContact when the new query's
                // rows arrive.
                ArrayList<String> checked = mSelectedContactList != null
                        ? new ArrayList<String>(mSelectedContactList) : new ArrayList<String>();
                SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
                if (mCursor != null && checkedPositions != null) {
                    for (int i = 0; i < mCursor.getCount(); i++) {
                        if (checkedPositions.get(i) && mCursor.moveToPosition(i)) {
                            checked.add(mMyContactAdapter.getDisplayNumberFormCursor(mCursor));
                        }
                    }
                }
                mSelectedContactList = checked;
                // Old checked positions are cleared because the rows of the new query can sit at
                // different positions.
                mListView.clearChoices();
                invalidateOptionsMenu();
                startQuery();
                break;
            }

            default:
                break;
        }

        // Every branch except the empty-list done path ends up here.
        result = super.onOptionsItemSelected(item);

        return result;
    }

    private void startQuery() {
        Uri base = null;

		try {
            base = T9Header.buildNameAllUri(mIsShowEmail);
			// Any pending query with this token is cancelled before the new one is queued.
			mQueryHandler.cancelOperation(ALL_CONTACTS_LIST_QUERY_TOKEN);
			mQueryHandler.startQuery(ALL_CONTACTS_LIST_QUERY_TOKEN, null, base,
					AllContactsAdapter.T9_PROJECTION, null, null, null);
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(this, e);
		}
    }
    
    private void setAdapter() {
        // Starts with no cursor; onQueryComplete supplies one through changeCursor.
        mMyContactAdapter = new MyAllContactsAdapter(this, null, mListView);
        mListView.setAdapter(mMyContactAdapter);

		// The adapter also serves as the list's scroll listener.
		mListView.setOnScrollListener(mMyContactAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setVerticalScrollBarEnabled(false);
		if (mIsSingleMode) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
    }

    /**
     * By the time this runs the list has already toggled the row in its choice mode; the row's
     * current state is set again and the adapter is refreshed so the select-all icon and count
     * follow.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mListView.setItemChecked(position,
                    mListView.isItemChecked(position));
			mMyContactAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Runs the usual refresh, then recomputes allSelected, the select-all icon and the count badge
     * from the list's checked rows.
     */
    private class MyAllContactsAdapter extends AllContactsAdapter {
        
		public MyAllContactsAdapter(Context context, Cursor c, ListView list) {
			super(context, c, list);
		}

		@Override
		public void notifyDataSetChanged() {
			
			super.notifyDataSetChanged();

			// Skipped until the menu and the action bar count view exist.
			if (mButtonSelect !=null && mSelectCount!=null) {

                int selectCount = mListView.getCheckedItemCount();

                // All-selected needs a non-empty cursor with every row checked: 3 of 3 checked
                // shows the deselect icon, while 0 of 0 does not.
                if (getCursor()!=null && getCursor().getCount() > 0
						&& selectCount == getCursor().getCount()) {
					allSelected = true;
                    Drawable inverseChoose = mThemeManager.getThemeDrawable("un_pick_all");
                    if (inverseChoose != null) {
                        mButtonSelect.setIcon(inverseChoose);
                    }
                } else {
					allSelected = false;

					Drawable allchoose = mThemeManager
							.getThemeDrawable("pick_all");

					if (allchoose != null) {
						mButtonSelect.setIcon(allchoose);
					}

				}
				
				// The badge is hidden when nothing is checked.
				if (selectCount > 0) {
					mSelectCount.setText(String.valueOf(selectCount));
					mSelectCount.setVisibility(View.VISIBLE);
				} else {
					mSelectCount.setVisibility(View.GONE);
				}
			}
		}

	}

	private class ThreadListQueryHandler extends AsyncQueryHandler {
		public ThreadListQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// After onDestroy the result is closed and dropped instead of reaching the adapter.
			if (mDestroyed) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			if (mMyContactAdapter != null) {
				// The same cursor backs both the adapter and mCursor, so menu and result code see
				// the rows being shown.
				mCursor = cursor;
				mMyContactAdapter.changeCursor(cursor);
				if (mListView.getEmptyView() == null) {
					mListView.setEmptyView(mEmptyView);
				}
                // Walks from the cursor's current position, preferring the value in column 3 and
                // falling back to column 1, and checks each row whose value matches a preselected
                // entry.
                String ephone;
				while (mCursor != null && mCursor.moveToNext()) {
                    ephone = mCursor.getString(3);
                    if (TextUtils.isEmpty(ephone)) {
                        ephone = mCursor.getString(1);
                    }
                    if (!TextUtils.isEmpty(ephone)) {
                        if (isSelectedContact(ephone)) {
                            mListView.setItemChecked(mCursor.getPosition(), true);
                        }
                    } else {
                        Log.e(TAG, "The Contact id:"
                                + mCursor.getString(1)
                                + ", number or email is null.");
                    }
                    // Stops once no preselected entries remain, leaving later rows unvisited.
                    if (mSelectedContactList == null || mSelectedContactList.isEmpty()) {
                        // 没有待匹配的已选联系人时停止遍历
                        break;
                    }
				}
				// Refreshes the count and icons after the automatic checks, then rebuilds the
				// menu, which depends on whether the cursor is empty.
				mMyContactAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();
			}
		}
	}

    /**
     * Returns whether number matches a pending preselected entry and removes the first match, so
     * each entry checks at most one row. Email entries compare case-insensitively; when the row
     * value is a phone number, PhoneNumberUtils.compare lets differently formatted forms of one
     * number match; anything else compares case-insensitively.
     */
    private boolean isSelectedContact(String number) {
        if (mSelectedContactList != null) {
            for (int i = 0; i < mSelectedContactList.size(); i++) {
                String num = mSelectedContactList.get(i);
                if (TelephonyConstant.Mms.isEmailAddress(num)) {
                    // 是否选的email
                    if (num.toLowerCase().equals(number.toLowerCase())) {
                        mSelectedContactList.remove(i);
                        return true;
                    }

                } else if (RecipientList.Recipient.isPhoneNumber(number)) {
                    if (PhoneNumberUtils.compare(num, number)) {
                        mSelectedContactList.remove(i);
                        return true;
                    }

                } else {
                    if (num.toLowerCase().equals(number.toLowerCase())) {
                        mSelectedContactList.remove(i);
                        return true;
                    }
                }
            }
        }

        return false;
    }

}
