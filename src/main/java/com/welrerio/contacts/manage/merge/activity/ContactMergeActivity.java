/*
 * Finds groups of duplicated raw contacts, quietly merges repeated fields inside single contacts,
 * and lets the user merge the groups. onCreate starts LoadingTask, which shows the shared progress
 * dialog, reads or computes the merge list, and loads each contact. While analysis runs, its
 * callback messages reach the dialog through mHandler. Loading sets mMergeMode: auto when some
 * group has all fields equal, otherwise manual. initListView then builds ContactMergeAdapter, and
 * the adapter reads that mode. The merge button checks ContactLock and runs MergeTask. In auto
 * mode a finished merge reloads the list; in manual mode it offers a sync and closes.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.common.contact.ContactsHelper;
import com.welrerio.common.util.BLog;
import com.welrerio.contacts.app.ApplicationGlobals;
import com.welrerio.contacts.manage.merge.Contact;
import com.welrerio.contacts.manage.merge.ContactManagementService;
import com.welrerio.contacts.manage.merge.ContactMerge;
import com.welrerio.contacts.manage.merge.DuplicatedContacts;
import com.welrerio.contacts.manage.merge.MergeHandlerFactory;
import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the click target for manual-mode rows, through AdapterItemOnClickListener and
 * onItemClick. It also acts as the redraw hook that adapter items call, through flash.
 */
public class ContactMergeActivity extends Activity implements
		MergeAdapterItem.AdapterItemOnClickListener, AdapterItem.FlashListViewListener {
	private static final String TAG = "ContactMergeActivity";

	private ListView mList;
	/**
	 * Static, so one list is shared across instances of this activity. initListView sets it, and
	 * MergeTask and getSelectedCount read it.
	 */
	private static List<DuplicatedContacts> mDuplicatedList;

	/**
	 * One spinner dialog is reused by both tasks. Each task dismisses it before setting a new
	 * message, and mHandler rewrites its text during analysis.
	 */
	private ProgressDialog mMergeProgressDialog;

	private ContactMergeAdapter mAdapter;
	private LoadingTask mLoadingTask;
	private MergeTask mMergeTask;

	private TextView mTitle;
	private View mMergeBtn;

	private EditPopupWindow mPopupWindow;

	private static final int MERGE_MODE_AUTO = 0;
	private static final int MERGE_MODE_MANUAL = 1;

	/**
	 * Counts contacts whose own repeated fields LoadingTask merged and saved. It is only ever
	 * increased, so a reload after an auto merge adds to the earlier total.
	 */
	private int mMergeSelfCount = 0;
	private int mMergeDuplicateCount = 0;

	/**
	 * Stays auto until LoadingTask decides. The adapter constructor, getView and the merge button
	 * all branch on it, so it must be settled before initListView runs.
	 */
	private int mMergeMode = MERGE_MODE_AUTO;

	/**
	 * Each string is either one raw contact id, such as "56", or a bracketed list, such as "[12,
	 * 34]". If the list is null, LoadingTask runs the analysis itself.
	 */
	public static void actionShow(Context context, ArrayList<String> mergeList) {
		Intent intent = new Intent(context, ContactMergeActivity.class);
		intent.putStringArrayListExtra("MergeList", mergeList);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_merge_list);
		setHeadTitle(R.string.contact_merge);

		mTitle = (TextView) findViewById(R.id.head_title);

		mMergeProgressDialog = new ProgressDialog(ContactMergeActivity.this);
		mMergeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mMergeProgressDialog.setIndeterminate(false);
		mMergeProgressDialog.setCancelable(false);

		mList = (ListView) findViewById(R.id.contacts_merge_item_list);

		mMergeBtn = findViewById(R.id.submit_btn);
		mMergeBtn.setVisibility(View.VISIBLE);
		// The two modes check for a selection in different ways. Auto mode reads the ListView's
		// checked rows, which mirror each group's chosen flag. Manual mode asks the adapter for
		// groups whose flag is set.
		mMergeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMergeMode == MERGE_MODE_AUTO) {
					if (mList.getCheckedItemCount() == 0) {
						Toast.makeText(ContactMergeActivity.this,
								R.string.contact_merge_contacts_unselect_toast,
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else if (mMergeMode == MERGE_MODE_MANUAL) {
					ContactMergeAdapter adapter = (ContactMergeAdapter) mList
							.getAdapter();
					if (adapter.getSelectedGroup().isEmpty()) {
						Toast.makeText(ContactMergeActivity.this,
								R.string.contact_merge_contacts_unselect_toast,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				merge();
			}
		});

		// When Utils.isSDKAvailable is true, the task runs on the thread pool executor; otherwise
		// it uses plain execute().
		mLoadingTask = new LoadingTask();
		if (Utils.isSDKAvailable()) {
			mLoadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void[]) null);
		} else {
			mLoadingTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// cancel(false) lets a running doInBackground finish. AsyncTask then skips onPostExecute,
		// so no task touches views or the dialog after the activity is gone.
		if (mLoadingTask != null) {
			mLoadingTask.cancel(false);
		}
		if (mMergeTask != null) {
			mMergeTask.cancel(false);
		}
		if (mMergeProgressDialog != null && mMergeProgressDialog.isShowing()) {
			mMergeProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the notification that asks for a merge each time the screen comes back to the
		// front.
		NotificationManager notificationManger = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManger
				.cancel(ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE);
	}

	@Override
	public void onPopItemSelected() {
		if (mPopupWindow != null) {
			mPopupWindow.dissmiss();
		}
	}

	@Override
	public void onItemClick(int type, EditMergeLayout view,
			DuplicatedContacts data, MergeAdapterItem adapterItem) {
		// The popup is anchored to the view that the row's layout returns for this field type.
		View parentView = view.getDefaultView(type);
		showPopWindow(parentView, type, data, adapterItem);
	}

	@Override
	public void flash() {
		// Redraws only when there are rows. In manual mode getView rebuilds each row from the
		// group's current chosen flag.
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initListView(List<DuplicatedContacts> duplicatedList) {
		mDuplicatedList = duplicatedList;
		// The adapter constructor reads mMergeMode to set the list's choice mode, so the mode must
		// already be set; LoadingTask sets it in doInBackground.
		mAdapter = new ContactMergeAdapter(this, mDuplicatedList);
		mList.setAdapter(mAdapter);
		TextView msgTextTv = (TextView) findViewById(R.id.merge_msg_text);
		// An empty result hides the merge button, because there is nothing to merge.
		if (mDuplicatedList.size() == 0) {
			msgTextTv.setText(R.string.contact_no_duplicate_contacts);
			mMergeBtn.setVisibility(View.GONE);
		} else {
			if (mMergeMode == MERGE_MODE_AUTO) {
				msgTextTv.setText(R.string.contact_merge_by);
			} else if (mMergeMode == MERGE_MODE_MANUAL) {
				msgTextTv.setText(R.string.contact_manually_merge);
			}
			mMergeBtn.setEnabled(true);
		}
	}

	/**
	 * Counts groups whose chosen flag is set; MergeTask uses it in its success message. For three
	 * groups with two flagged, the count is 2.
	 */
	private int getSelectedCount() {
		int count = 0;
		for (DuplicatedContacts duplicatedContacts : mDuplicatedList) {
			if (duplicatedContacts.isChooseToMerge()) {
				count++;
			}
		}
		return count;
	}

	private void merge() {
		// If ContactLock.lockStatus returns false for MERGE, no task starts and the lock's own
		// error text is shown.
		if (!ContactLock.lockStatus(ContactLock.MERGE)) {
			Toast.makeText(this, ContactLock.getErrorMsg(this),
					Toast.LENGTH_LONG).show();
		} else {
			mMergeTask = new MergeTask();
			if (Utils.isSDKAvailable()) {
				mMergeTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								(Void[]) null);
			} else {
				mMergeTask.execute();
			}
		}
	}

	private class LoadingTask extends
			AsyncTask<Void, Void, List<DuplicatedContacts>> {
		@Override
		protected void onPreExecute() {
			BLog.d(TAG, "Loading Task onPreExecute begin ...");
			mStartTime = System.currentTimeMillis();
			if (mMergeProgressDialog.isShowing()) {
				mMergeProgressDialog.dismiss();
			}
			mMergeProgressDialog
					.setMessage(getString(R.string.contact_analyzing_contacts));
			mMergeProgressDialog.show();
			BLog.d(TAG, "Loading Task onPreExecute end ...spend time = "
					+ (System.currentTimeMillis() - mStartTime) + "ms");
		}

		@Override
		protected List<DuplicatedContacts> doInBackground(Void... params) {
			BLog.d(TAG, "Loading task do in background begin...");
			// The extra is read again on every load, including the reload after an auto merge.
			List<String> totalList = getIntent().getStringArrayListExtra(
					"MergeList");
			ContactMerge contactMerge = new ContactMerge(
					ContactMergeActivity.this);
			// The callback may be called from this background thread, so it goes through sendMsg
			// rather than touching the dialog.
			contactMerge.registerCallback(mCallback);

			long time = System.currentTimeMillis();
			if (totalList == null) {
				totalList = contactMerge.analyzeMergeList();
			}
			BLog.d(TAG, "Get merge analyze result spend time = "
					+ (System.currentTimeMillis() - time) + "ms");
			time = System.currentTimeMillis();
			// Entries without a comma hold a single raw contact id, others a list of duplicated ids
			List<Long> selfDuplicateList = new ArrayList<Long>();
			List<HashSet<Long>> duplicateList = new ArrayList<HashSet<Long>>();
			// Example: "[12, 34]" loses its brackets and spaces to become "12,34", which yields
			// the set {12, 34}. The set drops repeated ids, so "[7, 7, 9]" gives two ids. An entry
			// that is not a valid number makes Long.valueOf throw.
			for (String str : totalList) {
				if (str.indexOf(",") == -1) {
					selfDuplicateList.add(Long.valueOf(str));
				} else {
					str = str.replace("[", "");
					str = str.replace("]", "");
					str = str.replace(" ", "");
					String[] strDupList = str.split(",");
					HashSet<Long> duplicateDataSet = new HashSet<Long>();
					for (String linkId : strDupList) {
						duplicateDataSet.add(Long.valueOf(linkId));
					}
					duplicateList.add(duplicateDataSet);
				}
			}
			BLog.d(TAG, "Get merge paser result spend time = "
					+ (System.currentTimeMillis() - time) + "ms");
			time = System.currentTimeMillis();
			ContactStruct contact = null;
			for (Long linkId : selfDuplicateList) {
				contact = ContactOperator
						.load(linkId, getContentResolver());
				// updateContact runs only when mergeSelf reports a change, so unchanged contacts
				// are not written back.
				if (contactMerge.mergeSelf(contact)) {
					contactMerge.updateContact(linkId, contact);
					mMergeSelfCount++;
				}
			}
			BLog.d(TAG, "Merge self duplicate contact spend time = "
					+ (System.currentTimeMillis() - time) + "ms");
			time = System.currentTimeMillis();
			long queryTime = 0;
			List<DuplicatedContacts> resultList = new ArrayList<DuplicatedContacts>();
			List<DuplicatedContacts> autoMergeList = new ArrayList<DuplicatedContacts>();
			List<DuplicatedContacts> totalContactList = new ArrayList<DuplicatedContacts>();
			// Each id set becomes one group of loaded contacts. Groups with all fields equal are
			// flagged as chosen up front and kept apart from the rest.
			for (HashSet<Long> duplicateIds : duplicateList) {
				DuplicatedContacts singleDuplicatedContacts = new DuplicatedContacts();
				for (Long rawId : duplicateIds) {
					long t1 = System.currentTimeMillis();
					contact = ContactOperator.load(rawId,
							getContentResolver());
					queryTime = queryTime
									+ (System.currentTimeMillis() - t1);
					Contact contactData = new Contact(contact, rawId);
					singleDuplicatedContacts.addContact(contactData);
				}
				totalContactList.add(singleDuplicatedContacts);
				if (AdapterItem.isAllFieldsSame(singleDuplicatedContacts)) {
					singleDuplicatedContacts.setChooseToMerge(true);
					autoMergeList.add(singleDuplicatedContacts);
				} else {
					resultList.add(singleDuplicatedContacts);
				}
			}
			BLog.d(TAG, "Load all Contacts from DB spend time ="
					+ queryTime);
			BLog.d(TAG, "Load contact and find all field same contact spend time = "
					+ (System.currentTimeMillis() - time) + "ms");
			time = System.currentTimeMillis();
			// When any group matches exactly, only those groups are shown, in auto mode. The
			// differing groups are left out of this pass. Manual mode is used only when no group
			// matches exactly.
			if (!autoMergeList.isEmpty()) {
				mMergeMode = MERGE_MODE_AUTO;
				resultList = autoMergeList;
			} else {
				mMergeMode = MERGE_MODE_MANUAL;
				BLog.d(TAG, "Merge all the same contact spend time = "
						+ (System.currentTimeMillis() - time));
				BLog.d(TAG, "Loading Task doinbackground end ...spend time = "
						+ (System.currentTimeMillis() - mStartTime) + "ms");
			}
			return resultList;
		}

		@Override
		protected void onPostExecute(List<DuplicatedContacts> result) {
			// The count line appears only if something was merged during loading; otherwise it
			// keeps its layout visibility.
			if (mMergeSelfCount != 0 || mMergeDuplicateCount != 0) {
				TextView msgSecondTextTv = (TextView) findViewById(R.id.merge_msg_second_text);
				msgSecondTextTv.setVisibility(View.VISIBLE);
				msgSecondTextTv.setText(String.format(
						getString(R.string.contact_auto_merge_count_msg),
						mMergeSelfCount, mMergeDuplicateCount));
			}
			long duration = System.currentTimeMillis();
			initListView(result);
			BLog.d(TAG, "Init view result spend time = "
					+ (System.currentTimeMillis() - duration) + "ms");
			if (mMergeProgressDialog.isShowing()) {
				mMergeProgressDialog.dismiss();
			}
			BLog.d(TAG, "Loading Task end ...spend time = "
					+ (System.currentTimeMillis() - mStartTime) + "ms");
		}
		private long mStartTime;
	}

	/**
	 * Passes text to mHandler, which was created on the thread that built the activity. That lets
	 * a background caller update the dialog.
	 */
	private void sendMsg(String msg) {
		Message message = mHandler.obtainMessage();
		message.what = MSG_CALLBACK;
		message.obj = msg;
		mHandler.sendMessage(message);
	}

	private static final int MSG_CALLBACK = 0;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Text that arrives after the dialog has closed is ignored.
			if (msg.what == MSG_CALLBACK) {
				if (mMergeProgressDialog != null
						&& mMergeProgressDialog.isShowing()) {
					mMergeProgressDialog.setMessage(String.valueOf(msg.obj));
				}
			}
		}
	};
	private ContactMerge.AnalyzeCallback mCallback = new ContactMerge.AnalyzeCallback() {
		@Override
		public void msgCallback(String s) {
			sendMsg(s);
		}
	};

	private class MergeTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			if (mMergeProgressDialog.isShowing()) {
				mMergeProgressDialog.dismiss();
			}
			mMergeProgressDialog
					.setMessage(getString(R.string.contact_merging));
			mMergeProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean merged = false;
			// If ContactManagementService reports itself busy, nothing is merged and false leads
			// to the busy toast. Otherwise the whole shown list goes to the handler, with each
			// group's chosen flag as set.
			if (!ContactManagementService.isServiceBusy(ContactMergeActivity.this)) {
				MergeHandlerFactory
						.newInstanceContactMergeHandler(ContactMergeActivity.this)
						.merge(mDuplicatedList);
				merged = true;
			}

			return merged;
		}

		@Override
		protected void onPostExecute(Boolean merged) {
			if (mMergeProgressDialog.isShowing()) {
				mMergeProgressDialog.dismiss();
			}
			if (merged) {
				String mSuccessful = getString(R.string.contact_merge_successful_count,
						getSelectedCount() + "");
				// Auto mode starts a fresh LoadingTask so the list is analyzed again after the
				// merge. Manual mode instead asks about syncing, and both dialog buttons close the
				// activity.
				if (mMergeMode == MERGE_MODE_AUTO) {
					Toast.makeText(ContactMergeActivity.this, mSuccessful, Toast.LENGTH_SHORT).show();
					mLoadingTask = new LoadingTask();
					if (Utils.isSDKAvailable()) {
						mLoadingTask
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										(Void[]) null);
					} else {
						mLoadingTask.execute();
					}
				} else if (mMergeMode == MERGE_MODE_MANUAL) {
					showSyncDialog(mSuccessful);
				}
			} else {
				Toast.makeText(ContactMergeActivity.this, R.string.contact_manage_service_is_busy, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows one row per group. In auto mode it also sets up the ListView: multiple choice, rows
	 * that can't take focus so taps reach the list, and a tap listener that flips the group's
	 * chosen flag.
	 */
	class ContactMergeAdapter extends BaseAdapter {

		private List<DuplicatedContacts> mContacts;

		public ContactMergeAdapter(Context context, List<DuplicatedContacts> contactList) {
			mContacts = contactList;
			if (mMergeMode == MERGE_MODE_AUTO) {
				mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				mList.setItemsCanFocus(false);
				mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						DuplicatedContacts duplicatedContacts = (DuplicatedContacts) mAdapter
								.getItem(position);
						duplicatedContacts
								.setChooseToMerge(!duplicatedContacts
										.isChooseToMerge());
					}
				});
			}
		}

		@Override
		public int getCount() {
			return mContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return mContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the raw id of the first contact in the group, so each group must hold at least
			// one contact.
			Contact contact = mContacts.get(position).getDuplicatedList().get(0);
			return contact.getRawContactId();
		}

		public ArrayList<DuplicatedContacts> getSelectedGroup() {
			ArrayList<DuplicatedContacts> selectedList = new ArrayList<DuplicatedContacts>();
			for (DuplicatedContacts duplicatedContacts : mContacts) {
				if (duplicatedContacts.isChooseToMerge()) {
					selectedList.add(duplicatedContacts);
				}
			}
			return selectedList;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			DuplicatedContacts item = (DuplicatedContacts) getItem(position);
			if (mMergeMode == MERGE_MODE_AUTO) {
				ItemHolder holder = null;
				if (view == null) {
					view = LayoutInflater.from(ContactMergeActivity.this).inflate(
							R.layout.contacts_merge_auto_item_view, null);
					holder = new ItemHolder();
					holder.checkView = (CheckedTextView) view
							.findViewById(R.id.list_item_check_view);
					view.setTag(holder);
				}
				// Rows are recycled, so the checked state is set again from the group's flag every
				// time a row is bound.
				mList.setItemChecked(position, item.isChooseToMerge());
				holder = (ItemHolder) view.getTag();
				String name = item.getNameList().get(0);
				String items = String.format(getString(R.string.contact_import_all_same_info),
						Integer.valueOf(item.getDuplicateListSize()));
				String email = item.getFirstContactInfo();
				// The row text is name, then items, then a newline, then email. Example: name
				// "Ann" (3 chars), items of 10 chars and email of 8 chars give 22 chars. The name
				// is bold at 18dp over 0–3, items are dark gray at 12dp over 3–13, and 13 to 22 is
				// gray at 16dp. The +1 covers the newline, which is left out of the concatenated
				// lengths.
				SpannableString ss = new SpannableString(name + items + "\n"
						+ email);
				ss.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new AbsoluteSizeSpan(18, true), 0, name.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new AbsoluteSizeSpan(12, true), name.length(),
						(name + items).length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(
						new AbsoluteSizeSpan(16, true),
						(name + items).length(),
						(name + items + email).length() + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.GRAY),
						(name + items).length(),
						(name + items + email).length() + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), name.length(),
						(name + items).length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.checkView.setText(ss);
				// Shows the first contact's photo, or the default icon when Utils.loadImage
				// returns null. setBounds is needed because setCompoundDrawables draws a drawable
				// at the bounds it already has.
				Bitmap cached = Utils.loadImage(item.getPhotoList().get(0));
				Drawable personImage = null;
				if (cached != null) {
					personImage = new BitmapDrawable(cached);
				} else {
					personImage = getResources().getDrawable(R.drawable.contact_default_user_icon);
				}
				personImage.setBounds(0, 0, personImage.getMinimumWidth(),
						personImage.getMinimumHeight());
				holder.checkView.setCompoundDrawables(personImage, null, null,
						null);
			} else if (mMergeMode == MERGE_MODE_MANUAL) {
				// Manual mode builds a new view on every call and does not reuse the recycled one.
				// Chosen groups use MergeAdapterItem, whose clicks reach this activity's
				// onItemClick; all other groups use DuplicateAdapterItem.
				if (item.isChooseToMerge()) {
					MergeAdapterItem adapterItem = new MergeAdapterItem(ContactMergeActivity.this, item);
					view = adapterItem.instanceItemView();
				} else {
					DuplicateAdapterItem adapterItem = new DuplicateAdapterItem(ContactMergeActivity.this, item);
					view = adapterItem.instanceItemView();
				}
			}
			return view;
		}
	}

	/**
	 * Holds the checked text view of each recycled auto-mode row, so binding skips findViewById.
	 */
	private class ItemHolder {
		public CheckedTextView checkView;
	}

	private void showPopWindow(View parentView, int type,
			DuplicatedContacts data, MergeAdapterItem adapterItem) {
		// The window is kept in mPopupWindow so that onPopItemSelected can dismiss it later.
		mPopupWindow = new EditPopupWindow(this, parentView, data, type,
				adapterItem);
	}

	private void showSyncDialog(String message) {
		// The dialog can't be cancelled, so the user must pick a button. Yes requests a contacts
		// sync on the account from ContactsHelper, and both buttons finish the activity.
		new AlertDialog.Builder(ContactMergeActivity.this)
				.setMessage(message + ","
						+ getString(R.string.contact_sync_after_merge_text))
				.setCancelable(false)
				.setPositiveButton(R.string.contact_sync_after_merge_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ContactsHelper
										.requestContactsSyncOnAccount(ContactsHelper
												.getWelrerioAccount(ContactMergeActivity.this));
								finish();
							}
						})
				.setNegativeButton(R.string.contact_sync_after_merge_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								finish();
							}
						}).create().show();
	}

	protected void setHeadTitle(final int resId) {
		// The title update is posted to run after onCreate returns, by which time mTitle has been
		// looked up. setTitle is the fallback when the layout has no head title view.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (mTitle != null) {
					mTitle.setText(resId);
				} else {
					setTitle(resId);
				}
			}
		});
		findViewById(R.id.back_key).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
