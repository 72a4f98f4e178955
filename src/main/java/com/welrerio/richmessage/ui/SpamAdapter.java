/*
 * Binds a cursor of spam messages to a list in which every row is a vertical stack of a date-group
 * header, a message item and a "more" footer, and bindView decides which of the three a row shows.
 * At the capped position, while isShowMore holds, a row shows only the footer; otherwise it shows
 * the message, plus the header only when its group date differs from the previous row's. getCount,
 * isShowMore and getMorePositon share mListItemLimit and mMoreSteps, so the list exposes limit ×
 * steps messages plus one footer row, and clickMore grows that window. Scroll callbacks set mBusy,
 * which defers contact listener binding while flinging, rebind visible rows once the list goes
 * idle, and drive the pinned header through getPinnedHeaderState and configurePinnedHeader.
 */
package com.welrerio.richmessage.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.quickmms.QuickMmsBadge;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The ListView given to the constructor is used directly to set checked rows and to read the first
 * child's top, so it should be the list this adapter fills.
 */
class SpamAdapter extends CursorAdapter implements AbsListView.RecyclerListener,
		android.widget.AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
	private static final String TAG = "MessageAdapter";
	/**
	 * Compared with VIEW_CONVERSATION to turn off both the footer and the pinned header, and
	 * passed to each item's bindListeners.
	 */
	private int mViewId;

	/**
	 * Locale date format for header labels, while mTimeFormat below gives the time shown on each
	 * row.
	 */
	private DateFormat mDateFormat = null;
	private DateFormat mTimeFormat = null;
	private Context mContext;
	/**
	 * Used only by formatConversationTime for messages that are neither today nor within the past
	 * week of the same month.
	 */
	private SimpleDateFormat mSimpleDataFormat = null;
	private LayoutInflater mInflater;
	/**
	 * Shared for day-of-week lookups; every use sets its time first, so earlier values never leak
	 * between calls.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Set lazily in newView; bindView, bindGroupView and configurePinnedHeader dereference it
	 * without a check, so they rely on newView having run.
	 */
	private ThemeManager mThemeManager = null;
	private ListView mListView;
	/**
	 * A value of zero or less turns paging off in isShowMore, and getCount then returns the full
	 * cursor count.
	 */
	private int mListItemLimit;
	/**
	 * Number of pages revealed; it starts at 1, clickMore increments it and resetMoreSteps
	 * restores it.
	 */
	private int mMoreSteps = 1;
	/**
	 * True only while the list is flinging, which tells bindChildView to skip listener binding and
	 * async contact updates.
	 */
	private boolean mBusy;
	private boolean mMultiSelection = false;

	SpamAdapter(Context context, Cursor c, ListView lv) {
		super(context, c);
		mListView = lv;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDateFormat = android.text.format.DateFormat.getDateFormat(context);
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
		mSimpleDataFormat = new SimpleDateFormat("MM-dd HH:mm");
	}

	/**
	 * Loops to getCount, so while paging is on the footer row is unchecked too, and rows past the
	 * cap are not touched.
	 */
	void uncheckAll() {
		int count = this.getCount();
		for (int i = 0; i < count; i++) {
			mListView.setItemChecked(i, false);
		}
	}

	/**
	 * Checks positions up to getCount, which includes the footer row when isShowMore holds.
	 */
	void checkAll() {
		int count = this.getCount();
		for (int i = 0; i < count; i++) {
			mListView.setItemChecked(i, true);
		}
	}

	/**
	 * Child 1 is always the MessageItemView placed by newView, and unbinding it keeps a recycled
	 * row from holding contact listeners for its old message.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		MessageItemView itemView = (MessageItemView) ((LinearLayout) view)
				.getChildAt(1);
		itemView.unbindListeners();
	}

	/**
	 * Child order header (0), item (1), footer (2) is relied on by bindView, onMovedToScrapHeap
	 * and onScrollStateChanged; reordering breaks all three.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (null == mThemeManager) {
			mThemeManager = ThemeManager.getInstance();
		}

		View headerChild = mInflater.inflate(
				R.layout.view_message_entry_separator, parent, false);
		Resources res = mContext.getResources();
		// The header takes its background and text color from resources, and bindGroupView may
		// later replace the background with a theme drawable.
		Drawable bgDrawable = res.getDrawable(R.drawable.list_header_bg);
		headerChild.setBackgroundDrawable(bgDrawable);
		((TextView) headerChild).setTextColor(res
				.getColor(R.color.fragment_list_header_text_color));

		View footerChild = mInflater.inflate(R.layout.view_message_more_separator,
				parent, false);
		((TextView) footerChild).setTextColor(mThemeManager
				.getThemeColor("conversation_list_item_above_text_color"));

		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(headerChild, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		view.addView(new MessageItemView(context),
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT));
		view.addView(footerChild, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		return view;
	};

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (view instanceof LinearLayout) {
			Drawable selector = mThemeManager.getThemeDrawable("selector");
			view.setBackgroundDrawable(selector);

			View headerView = ((LinearLayout) view).getChildAt(0);
			View messageView = ((LinearLayout) view).getChildAt(1);
			View footerView = ((LinearLayout) view).getChildAt(2);

			{
				// Example: with limit 20 and one step, getCount is 21, so position 20 is the last
				// row, which shows only the footer.
				if (cursor.getPosition() == mListItemLimit * mMoreSteps
						&& isShowMore()) {
					{
						headerView.setVisibility(View.GONE);
						messageView.setVisibility(View.GONE);
						footerView.setVisibility(View.VISIBLE);
					}
				} else {
					{
						footerView.setVisibility(View.GONE);
						messageView.setVisibility(View.VISIBLE);
						bindChildView(messageView, cursor);
						// Group dates are compared with the previous row; moveToPrevious shifts
						// the shared cursor, so it is moved back before bindGroupView reads the
						// date.
						long curCursorGroupDate = TelephonyConstant.MessageSummary.getGroupDate(cursor.getLong(cursor
								.getColumnIndexOrThrow("date")));
						if (cursor.moveToPrevious()) {
							long preCursorGroupDate = TelephonyConstant.MessageSummary.getGroupDate(cursor.getLong(cursor
									.getColumnIndexOrThrow("date")));
							cursor.moveToNext();
							if (curCursorGroupDate == preCursorGroupDate) {
								headerView.setVisibility(View.GONE);
							} else {
								headerView.setVisibility(View.VISIBLE);
								bindGroupView(headerView, cursor, context);
							}
						} else {
							// After moveToPrevious fails at row 0 the cursor sits before the first
							// row (position -1), so it is moved forward again before the header
							// reads the date.
							if (-1 == cursor.getPosition()) {
								cursor.moveToNext();
							}
							headerView.setVisibility(View.VISIBLE);
							bindGroupView(headerView, cursor, context);
						}
					}
				}
			}
		}
	}

	/**
	 * Labels the header "Today <weekday>" for the current calendar day, or "<locale date>
	 * <weekday>" for any other day.
	 */
	private void bindGroupView(View view, Cursor cursor, Context context) {

		if (view == null) {
			Log.e(TAG, "bindGroupView view = null");
			return;
		}
		TextView label = (TextView) view.findViewById(R.id.label);
		Drawable bg = mThemeManager
				.getThemeDrawable("time_header_background_color");
		if (null != bg) {
			view.setBackgroundDrawable(bg);
		}
		if (label == null) {
			Log.e(TAG, "bindGroupView label = null");
			return;
		}

		StringBuilder sb = new StringBuilder();

		long time = cursor.getLong(cursor
				.getColumnIndexOrThrow("date"));

		String current_date;
		Time t = new Time();
		t.set(time);
		Time t_current = new Time();
		t_current.set(System.currentTimeMillis());
		// The match is by year, month and day of month, not by elapsed time, so a message from
		// 23:59 on the previous day already gets a full date.
		if ((t.year == t_current.year) && (t.month == t_current.month)
				&& (t.monthDay == t_current.monthDay)) {
			current_date = context.getString(R.string.today_label);
		} else {
			java.sql.Date date = new Date(time);
			current_date = mDateFormat.format(date);
		}

		mCalendar.setTimeInMillis(time);
		String dayOfWeek = DateUtils.getDayOfWeekString(
				mCalendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);

		sb.append(current_date + " ");

		sb.append(dayOfWeek);

		label.setText(sb.toString());
	}

	/**
	 * Fills one message row from the current cursor position, resetting every visible flag, color
	 * and text because rows are recycled.
	 */
	private void bindChildView(final View view, Cursor cursor) {

		if (view == null) {
			Log.e(TAG, "bindChildView view = null");
			return;
		}
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		final MessageItemView itemView = (MessageItemView) view;

		TextView mAddressView = itemView.getText1();
		TextView mSubjectView = itemView.getText2();
		TextView mDateView = itemView.getText3();
		ImageView mPaperClipView = itemView.getIcon2();
		ImageView mSendFailedView = itemView.getIcon3();
		QuickMmsBadge badge = itemView.getQuickMmsBadge();
		ImageView picture_shadow = (ImageView) badge
				.findViewById(R.id.receiver_picture_shadow);
		picture_shadow.setVisibility(View.GONE);
		if (mSubjectView == null || mAddressView == null || mDateView == null
				|| mPaperClipView == null || badge == null) {
			Log.e(TAG, "bindChildView subview = null");
			return;
		}

		Uri uri = null;
		// The id is read as an int and widened to long before it is appended to the content URI.
		long id = cursor.getInt(cursor
				.getColumnIndexOrThrow("_id"));
		int type = cursor.getInt(cursor
				.getColumnIndexOrThrow("type"));
		long date = cursor.getLong(cursor
				.getColumnIndexOrThrow("date"));
		int read = cursor.getInt(cursor
				.getColumnIndexOrThrow("read"));
		final String address = cursor.getString(cursor
				.getColumnIndexOrThrow("address"));
		// Only type 0 builds a content URI; for any other type uri stays null and is handed to the
		// badge as is.
		switch (type) {
		case 0:
			uri = ContentUris.withAppendedId(
					TelephonyConstant.SPAM.CONTENT_URI, id);
			break;
		default:
			break;
		}

		mSendFailedView.setVisibility(View.GONE);
		// Names are resolved synchronously for the address text; listener binding and the async
		// refresh wait until the list is not flinging, and onScrollStateChanged then does them for
		// visible rows.
		ContactList contactList = ContactList.getByNumbers(address, false,
				false, 3);

		// only show the correct contact infors when stoped scroll
		// so as to improve performance
		if (!mBusy) {
			itemView.bindListeners(contactList, mViewId);
			contactList.asyncUpdateContacts(false);
		}

		int contactSize = contactList.size();
		// Example: zero contacts shows the anonymous label, one or two are joined with a comma,
		// and three or more show only the first two names followed by "...".
		if (contactSize == 0) {
			mAddressView.setText(R.string.anonymous_recipient);
		} else if (contactSize <= 2) {
			mAddressView.setText(contactList.formatNames(","));
		} else {
			mAddressView.setText((contactList.get(0).getName()) + ","
					+ (contactList.get(1).getName()) + "...");
		}

		// The subject is cleared first, so rows that are not SMS never keep body text from a
		// recycled row.
		String spamContent = "";

		mSubjectView.setText(spamContent);
		// type 0: SMS
		if (type == 0) {
			spamContent = cursor.getString(cursor
					.getColumnIndexOrThrow("body"));
			// The body cap depends on orientation: with cap N, a body of N+1 characters becomes
			// its first N characters plus "...", and an empty or null body is left as it is.
			int o = mContext.getResources().getConfiguration().orientation;
			if (o == Configuration.ORIENTATION_LANDSCAPE) {
				if (!TextUtils.isEmpty(spamContent)
						&& spamContent.length() > MmsConfig.MAX_MESSAGE_ITEM_BODY_LANDSCAPE)
					spamContent = spamContent.substring(0,
							MmsConfig.MAX_MESSAGE_ITEM_BODY_LANDSCAPE) + "...";
			} else {
				if (!TextUtils.isEmpty(spamContent)
						&& spamContent.length() > MmsConfig.MAX_MESSAGE_ITEM_BODY_PORTRAIT)
					spamContent = spamContent.substring(0,
							MmsConfig.MAX_MESSAGE_ITEM_BODY_PORTRAIT) + "...";
			}
			SmileyParser parser = SmileyParser.getInstance();

			mSubjectView.setText(parser.addSmallSmileySpans(spamContent));

		}
		// Only the time is shown here, since the date appears in the group header.
		String current_time = mTimeFormat.format(new Date(date));
		mDateView.setText(current_time);

		// UNREAD
		if (read == 0) {
			// Unread rows take the unread color and bold date and body; both branches set or clear
			// each flag so recycled rows never keep the other state, and the address bold flag is
			// cleared in both.
			Resources res = mContext.getResources();
			mAddressView.setTextColor(res
					.getColor(R.color.message_unread));
			mAddressView.setPaintFlags(mAddressView.getPaintFlags()
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
			mDateView.setPaintFlags(mDateView.getPaintFlags()
					| Paint.FAKE_BOLD_TEXT_FLAG);
			mSubjectView.setPaintFlags(mSubjectView.getPaintFlags()
					| Paint.FAKE_BOLD_TEXT_FLAG);

		} else {
			// READ
			mAddressView.setTextColor(mThemeManager
					.getThemeColor("list_item_line_one_color"));
			mAddressView.setPaintFlags(mAddressView.getPaintFlags()
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
			mDateView.setPaintFlags(mDateView.getPaintFlags()
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
			mSubjectView.setPaintFlags(mSubjectView.getPaintFlags()
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
		}

		// type 1: MMS
		if (type == 1) {
			// The attachment count is read only for type 1, and a nonzero value shows the themed
			// paperclip.
			int count = cursor.getInt(cursor
					.getColumnIndexOrThrow("has_att"));
			if (count != 0) {
				mPaperClipView.setVisibility(View.VISIBLE);
				Drawable imp = mThemeManager
						.getThemeDrawable("art_toolbar_message_attach");
				mPaperClipView.setBackgroundDrawable(imp);
			} else {
				mPaperClipView.setVisibility(View.GONE);
			}
		} else {
			mPaperClipView.setVisibility(View.GONE);
		}

		// The badge is hidden in multi-selection; otherwise it gets the themed spam drawable and
		// this row's URI.
		if (mMultiSelection) {
			badge.setVisibility(View.GONE);
		} else {
			{
				badge.setVisibility(View.VISIBLE);
				badge.assignMmsContactUri(uri);

				Drawable badgeDrawable = mThemeManager
						.getThemeDrawable("spam_badge");
				badge.setImageDrawable(badgeDrawable);

			}
		}
	}

	/**
	 * Returns "today" for the same calendar day, "yesterday" for a day-of-month gap of 1 within
	 * the same month, the weekday for gaps of 2 to 6, and otherwise "MM-dd HH:mm"; for example, on
	 * the 10th a message from the 3rd has gap 7 and gets the numeric form.
	 */
	private String formatConversationTime(long messageTime) {
		String formattedTime;

		java.sql.Date messageDate = new java.sql.Date(messageTime);
		Time MessageDate_time = new Time();
		MessageDate_time.set(messageTime);
		Time current_time = new Time();
		current_time.set(System.currentTimeMillis());
		//just for same year and same month, we can compute the days distance between MessageDate_time and current_time
		if ((MessageDate_time.year == current_time.year)
				&& (MessageDate_time.month == current_time.month)
				&& (MessageDate_time.monthDay == current_time.monthDay)) {
			formattedTime = mContext.getString(R.string.today_label);
		} 
		else {
			if ((MessageDate_time.year == current_time.year)
					&& (MessageDate_time.month == current_time.month) && current_time.monthDay-MessageDate_time.monthDay < 7){
				if(current_time.monthDay-MessageDate_time.monthDay == 1){
					formattedTime = mContext.getString(R.string.yersterday_label);
				}
				else{
					mCalendar.setTimeInMillis(messageTime);
					String dayOfWeek = DateUtils.getDayOfWeekString(
							mCalendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
					formattedTime = dayOfWeek;					
				}			}
					
			else {
				formattedTime = mSimpleDataFormat.format(messageDate);
			}
		}

		return formattedTime;
	}

	/**
	 * Example: limit 20, two steps and 50 rows give 41 (40 messages plus the footer); with 41 rows
	 * isShowMore is false and all 41 rows are counted.
	 */
	@Override
	public int getCount() {
		return isShowMore() ? (mListItemLimit * mMoreSteps + 1) : super
				.getCount();
	}

	/**
	 * Returns 0 (no header), 1 (header shown) or 2 (header pushed up because the next row starts a
	 * new date group). View id VIEW_CONVERSATION never shows it.
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		// 0: gone, 1: visible, 2: pushed up
		int ret = 0;
		if (getCursor() == null || getCursor().getCount() == 0
				|| getCursor().isClosed() || mViewId == MessageViewManager.VIEW_CONVERSATION) {
			return ret;
		}
		// if first item and is scrolling, header disappeared
		if (position == 0 && mListView != null
				&& mListView.getChildAt(0) != null
				&& mListView.getChildAt(0).getTop() > 0) {
			return ret;
		}
		// getItem moves the shared cursor to this position; the date of the next row is peeked and
		// the cursor moved back, so it ends on this position.
		Cursor cursor = (Cursor) getItem(position);
		if (cursor == null || cursor.isClosed()) {
			Log.e(TAG, "getPinnedHeaderState cursor = null");
			return ret;
		}
		long curCursorGroupDate = TelephonyConstant.MessageSummary.getGroupDate(cursor.getLong(cursor
				.getColumnIndexOrThrow("date")));
		if (cursor.moveToNext()) {
			long nextCursorGroupDate = TelephonyConstant.MessageSummary.getGroupDate(cursor.getLong(cursor
					.getColumnIndexOrThrow("date")));
			cursor.moveToPrevious();
			ret = (curCursorGroupDate == nextCursorGroupDate) ? 1
					: 2;
		} else {
			// When moveToNext fails on the last row the cursor lies past the end, and
			// moveToPrevious returns it to that row, whose header then stays fully shown.
			ret = 1;
			cursor.moveToPrevious();
		}

		return ret;
	}

	/**
	 * Kept in the header's tag so the label lookup and its original text colors and background are
	 * captured once and reused on later calls.
	 */
	private static class PinnedHeaderCache {
		public TextView titleView;
		public ColorStateList textColor;
		public Drawable background;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		if (header == null) {
			Log.e(TAG, "configurePinnedHeader header = null");
			return;
		}
		PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
		if (cache == null) {
			cache = new PinnedHeaderCache();
			cache.titleView = (TextView) header.findViewById(R.id.label);
			cache.textColor = cache.titleView.getTextColors();
			cache.background = cache.titleView.getBackground();
			header.setTag(cache);
		}
		String title = getDate(position);

		cache.titleView.setText(title);
		// The cached label colors and background are restored only at full opacity, and any theme
		// background then overrides the one just set.
		if (alpha == 255) {
			header.setBackgroundDrawable(cache.background);
			cache.titleView.setTextColor(cache.textColor);
		}

		Drawable bg = mThemeManager
				.getThemeDrawable("time_header_background_color");
		if (null != bg) {
			header.setBackgroundDrawable(bg);
		}

	}

	/**
	 * Builds the same label as bindGroupView for any position, and leaves the shared cursor at
	 * that position.
	 */
	private String getDate(int position) {
		Cursor cursor = (Cursor) getItem(position);
		StringBuilder sb = new StringBuilder();

		String current_date;

		long time = cursor.getLong(cursor
				.getColumnIndexOrThrow("date"));
		Time t = new Time();
		t.set(time);
		Time t_current = new Time();
		t_current.set(System.currentTimeMillis());
		if ((t.year == t_current.year) && (t.month == t_current.month)
				&& (t.monthDay == t_current.monthDay)) {
			current_date = mContext.getString(R.string.today_label);
		} else {
			java.sql.Date date = new Date(time);
			current_date = mDateFormat.format(date);
		}

		mCalendar.setTimeInMillis(time);
		String dayOfWeek = DateUtils.getDayOfWeekString(
				mCalendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);

		sb.append(current_date + " ");

		sb.append(dayOfWeek);

		return sb.toString();
	}

	/**
	 * mBusy is true only during a fling; on idle, visible child i maps to cursor position first+i
	 * and gets listeners and an async contact update.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = false;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			if (getCursor() != null) {
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
				for (int i = 0; i < count; i++) {
					if (getCursor() != null && !getCursor().isClosed()) {
						if (getCursor().moveToPosition(first + i)) {
							String address = getCursor()
									.getString(
											getCursor()
													.getColumnIndexOrThrow(
															"address"));
							MessageItemView itemView = (MessageItemView) ((LinearLayout) view
									.getChildAt(i)).getChildAt(1);
							// Idle rebinding asks for up to 5 contacts, while bindChildView asks
							// for 3.
							ContactList contactList = ContactList.getByNumbers(
									address, false, false,
									5);
							itemView.bindListeners(contactList, mViewId);
							contactList.asyncUpdateContacts(false);
						}
					}
				}
			}

			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
	}

	/**
	 * Any non-empty scroll makes the pinned header follow the first visible item.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view == null) {
			Log.e(TAG, "onScroll view = null");
			return;
		}
		if (0 != visibleItemCount) {
			// The cast means this adapter can be a scroll listener only for a
			// PinnedHeaderListView.
			PinnedHeaderListView mHeaderListView = (PinnedHeaderListView) view;
			mHeaderListView.configureHeaderView(firstVisibleItem);
		}
	}

	/**
	 * Turning multi-selection on also makes isShowMore false, so getCount falls back to the full
	 * cursor count.
	 */
	public void setMutiSelection(boolean bMultiSelection) {
		mMultiSelection = bMultiSelection;
	}

	public void setListItemLimit(int limit) {
		mListItemLimit = limit;
	}

	public void setViewId(int id) {
		mViewId = id;
	}

	/**
	 * On click, fetches contacts for the stored address and starts the contact-info action with
	 * each contact's name, or its number when the name is empty.
	 */
	private class ViewContactListener implements View.OnClickListener {
		private String mAddress;
		private ContactList mList;

		public ViewContactListener(String address) {
			mAddress = address;
		}

		@Override
		public void onClick(View view) {
			mList = ContactList
					.getByNumbers(mAddress, true, true,
							MmsConfig
									.getMaxPickContactPhone());
			Intent i = new Intent(QuickMmsListActivity.ACTION_SHOW_CONTACT_INFO);
			ArrayList<String> physical_number_list = new ArrayList<String>(
					mList.size());
			// Entries are added in contact order, so index i of the list matches contact i.
			for (int index = 0; index < mList.size(); index++) {
				if (!TextUtils.isEmpty(mList.get(index).getName())) {
					physical_number_list
							.add(index, mList.get(index).getName());
				} else {
					physical_number_list.add(index, mList.get(index).getNumber());
				}
			}
			i.putExtra(QuickMmsListActivity.CONTACT_DATA, physical_number_list);
			mContext.startActivity(i);
		}
	}

	/**
	 * Goes back to the first page of limit rows.
	 */
	void resetMoreSteps() {
		mMoreSteps = 1;
	}

	void clickMore() {
		mMoreSteps++;
	}

	/**
	 * Equals the footer's position while isShowMore holds, the same product bindView compares
	 * against.
	 */
	public int getMorePositon() {
		return mListItemLimit * mMoreSteps;
	}

	/**
	 * The footer shows only when at least two rows lie beyond the cap, so it never stands in for a
	 * single remaining message. It is also off in multi-selection and for view id VIEW_CONVERSATION.
	 */
	public boolean isShowMore() {
		// Example: limit 20, one step and 22 rows give 21 < 22, so the footer sits at position 20;
		// with 21 rows the check fails and every row is shown.
		return getCursor() != null && mListItemLimit > 0
				&& (mListItemLimit * mMoreSteps + 1) < getCursor().getCount()
				&& !mMultiSelection && mViewId != MessageViewManager.VIEW_CONVERSATION;
	}
}
