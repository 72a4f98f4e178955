/*
 * Shows a preview of contact changes waiting to be synced and lets the user start the sync. After
 * an account check, a background load gathers local adds, deletes and edits from the change log.
 * It then fetches the server's added, deleted and updated contacts as JSON and matches both sides
 * by the raw contact id inside each mapping id, so a contact changed on both sides becomes one
 * conflict row. Unmatched local deletes and edits wait in mListMap until the server pass ends and
 * are then appended to mListArray, which the adapter renders with a per-field difference list
 * built by getChangeItem. When loading ends the activity binds to the sync service and registers a
 * callback that reports progress, shows errors through mHandler, and returns the caller's MSG_ID
 * with RESULT_OK once an item is synced.
 */
package com.welrerio.sync.client.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.Configuration;
import com.welrerio.contacts_plus.R;
import com.welrerio.pim.jcontact.JContact;
import com.welrerio.sync.changelog.ChangeLogCollection;
import com.welrerio.sync.changelog.OrderedObjectSelection;
import com.welrerio.sync.changelog.SimpleEntry;
import com.welrerio.sync.changelog.SyncLogItem;
import com.welrerio.sync.client.common.SyncDeviceContext;
import com.welrerio.sync.client.transport.Transmission;
import com.welrerio.sync.client.vdata.PimSyncmlInterface;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;
import com.welrerio.sync.client.vdata.card.ContactStruct.OrganizationData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhoneData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhotoData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PostalData;
import com.welrerio.sync.client.vdata.card.ContactStruct.WebsiteData;
import com.welrerio.sync.client.vdata.card.ContactsVCardOperator;
import com.welrerio.sync.client.vdata.card.JContactConverter;
import com.welrerio.sync.ds.config.StoredataSetting;
import com.welrerio.sync.ds.config.SyncProfile;
import com.welrerio.sync.ds.datastore.contacts.ContactsInterface;
import com.welrerio.sync.provider.SyncMLDb;
import com.welrerio.sync.service.ISyncMLCallBack;
import com.welrerio.sync.service.ISyncMLService;
import com.welrerio.sync.service.LocalSyncMLProvider;
import com.welrerio.sync.service.SyncMLProvider;
import com.welrerio.sync.service.SyncMLService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncPreviewActivity extends ExtendListActivity {

	private static final String TAG = "ChangeDetailsActivity";

	/**
	 * Compared with the "action" field of the change-detail response; a response carrying any
	 * other action adds no server rows.
	 */
	public static final String SYNC_ACTION = "query_change_detail";

	/**
	 * Compared with the "action" field of a single-contact query response; on a mismatch
	 * getServerContact returns null.
	 */
	public static final String QUERY_ACTION = "query_contact";

	private ListView mListView = null;

	private ContactChangeListAdapter mChangeListAdapter = null;

	private Button mSyncButton;

	private LayoutInflater mInflater;

	private Context mContext;

	/**
	 * Starts at STATUS_NONE, which neither IDLE nor WORKING equals, so the first setStatus call
	 * from the service connection always applies its enable and choice-mode settings.
	 */
	private int mStatus = STATUS_NONE;

	private static final int STATUS_NONE = 0;

	private static final int STATUS_IDLE = 1;

	private static final int STATUS_WORKING = 2;

	/**
	 * Field-kind codes stored in ChangeItemData.mDataType; createItemView picks the row's type
	 * icon from them. getChangeItem emits photo, birthday, organization, name, postal, website and
	 * phone entries.
	 */
	private static final int CONTACT_ORGANIZATION = 1;

	private static final int CONTACT_PHOTO = 2;

	private static final int CONTACT_POSTAL = 3;

	private static final int CONTACT_WEBSITE = 4;

	private static final int CONTACT_EMAIL = 5;

	private static final int CONTACT_IM = 6;

	private static final int CONTACT_PHONE = 7;

	private static final int CONTACT_NAME = 8;

	private static final int CONTACT_BIRTHDAY = 9;

	private static final int CONTACT_OTHER = 10;

	/**
	 * Error codes double as dialog ids: sendError posts them to mHandler, which passes them to
	 * showDialog, and onCreateDialog switches on the same values.
	 */
	private static final int ERROR_SYNC = 1;

	private static final int ERROR_LOADING_DATA = 0;

	/**
	 * Set when the change-detail response is empty, so that an empty list after a failed load
	 * shows the error dialog instead of the "already synced" toast and early return in loadData.
	 */
	private boolean mError;

	/**
	 * Local delete and edit rows keyed by raw contact id (the part after the colon in "0:<id>"),
	 * held until a server delete or update for the same id turns them into a conflict row. Wrapped
	 * as a synchronized map because it is filled on the load task's background thread and cleared
	 * in onPreExecute on the UI thread.
	 */
	private Map<String, ListArrayItem> mListMap;

	/**
	 * Rows shown by the adapter, appended in this order: local adds, server adds, server deletes
	 * or conflicts, server updates or conflicts, then leftover local deletes and edits.
	 */
	private ArrayList<ListArrayItem> mListArray;

	/** for msg */
	private long mMessageId;

	private MyOnAccountsUpdateListener mAccountListener;

	private AsyncTask<Void, Void, Void> mLoadChangelogTask;

	private AccountCheckTask mAccountCheckTask;

	private ProgressDialog mProgressDialogWait;

	private OrderedObjectSelection mSelection;

	/**
	 * Stays null until the first load completes; loadData uses that to bind at most once, and
	 * onDestroy unbinds only when it is set.
	 */
	private ServiceConnection mConnection = null;

	private ISyncMLService mService = null;

	/**
	 * Registered with the service in MyServiceConnection; the service reports sync start, per-item
	 * status and sync end through it.
	 */
	private ISyncMLCallBack.Stub mCallBack = new ISyncMLCallBack.Stub() {

		@Override
		public void syncBegin() throws RemoteException {
			// Marks the screen busy, which disables the list and the sync button through
			// setStatus.
			setStatus(STATUS_WORKING);
			// Any dialog still showing (such as the loading one) is dismissed first so the same
			// dialog can be shown again with the sync message.
			if (mProgressDialogWait.isShowing()) {
				mProgressDialogWait.dismiss();
			}
			mProgressDialogWait.setMessage(mContext
					.getString(R.string.change_log_sync));
			mProgressDialogWait.show();
		}

		@Override
		public void updateSyncItemStatus(int itemId, int itemStatus)
				throws RemoteException {
			// status 4: item synced, status 3: item sync failed
			if (4 == itemStatus) {
				// Stops further sync clicks while the activity is finishing with its result.
				mSyncButton.setClickable(false);
				Toast.makeText(ContactSyncPreviewActivity.this, mContext
						.getString(R.string.change_request_sync_complete),
						Toast.LENGTH_LONG).show();
				callInformation();
			} else if (3 == itemStatus) {
				// Shows the sync-error dialog; there the OK button only dismisses it, while
				// cancelling it returns the result and finishes.
				sendError(ERROR_SYNC);
			}
		}

		@Override
		public void handleCallBack(String message) throws RemoteException {

		}

		@Override
		public void handleRegisterCallBack(String message, boolean registered)
				throws RemoteException {

		}

		@Override
		public void handleAlertMsg(String message) throws RemoteException {

		}

		@Override
		public void handleSyncPhase(int phase) throws RemoteException {

		}

		@Override
		public void syncEnd() throws RemoteException {
			if (mProgressDialogWait.isShowing()) {
				mProgressDialogWait.dismiss();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_contact_detail_list);
		// Cleared on each creation so a previous load failure does not suppress the "already
		// synced" path.
		mError = false;
		mListView = getListView();
		mContext = getApplicationContext();
		// Defaults to -1 when the caller passed no message id.
		mMessageId = getIntent().getLongExtra("MSG_ID", -1);
		mListArray = new ArrayList<ListArrayItem>();
		mListMap = Collections
				.synchronizedMap(new HashMap<String, ListArrayItem>());
		mProgressDialogWait = new ProgressDialog(this);
		// Keeps the loading and sync dialogs on screen until code dismisses them; the back key
		// cannot close them.
		mProgressDialogWait.setCancelable(false);

		mSyncButton = (Button) findViewById(R.id.sync_btn);
		mSyncButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks the service to sync in mode 200; progress and the outcome arrive through
				// mCallBack once loadData's service connection has registered it.
				startSync(200);
			}
		});

		setTitleView(R.layout.sync_actionbar, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Posting runs the account setup after onCreate returns. The listener is built before
		// registration so its stored login id matches the current one; with updateImmediately set
		// to true the first callback then sees no change and does nothing. A null handler delivers
		// account callbacks on the main thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mAccountListener = new MyOnAccountsUpdateListener();
				AccountManager.get(ContactSyncPreviewActivity.this)
						.addOnAccountsUpdatedListener(mAccountListener, null,
								true);
				// Only if a login id exists does this task go on to loadData; otherwise the
				// activity finishes.
				mAccountCheckTask = new AccountCheckTask();
				mAccountCheckTask.execute();
			}
		});

	}

	/** return the message id to the caller and finish */
	private void callInformation() {
		// Called on sync completion, an empty change list, the error dialogs and the back key; the
		// result code is RESULT_OK in every one of these cases.
		Intent callInfoIntent = new Intent();
		callInfoIntent.putExtra("MSG_ID", mMessageId);
		setResult(RESULT_OK, callInfoIntent);
		finish();
	}

	/**
	 * Builds a row for a local change: the local contact is loaded by raw id from the "0:<id>"
	 * mapping and the server copy is fetched with one network query for the same mapping id. Runs
	 * on the load task's background thread.
	 */
	private ListArrayItem createItem(String mapid, int syncType,
			int changeType, long rawId) {
		ContactStruct localContact = getLocalContact(mapid);
		if (changeType == ListArrayItem.DELETE_CHANGE) {
			// For a local delete the name is read from the raw contact row by id, because the
			// adapter shows the display name for local delete rows.
			String dislpayName = queryContactDisplayName(rawId);
			localContact.setDisplayName(dislpayName);
		}
		// Null when the mapping id is empty, the response is empty, the action does not match, or
		// the JSON cannot be parsed.
		ContactStruct serverContact = getServerContact(mapid);

		ListArrayItem localItem = new ListArrayItem();
		localItem.setContactLocal(localContact);
		localItem.setContactServer(serverContact);
		localItem.setSyncType(syncType);
		localItem.setChangeType(changeType);
		// Computed after both contacts are set, since getChangeItem reads them; the list is empty
		// when either side is null.
		List<ChangeItemData> changeDetailList = getChangeItem(localItem);
		localItem.setDetailList(changeDetailList);

		return localItem;
	}

	/**
	 * Builds a row for a server change from one entry of the change-detail JSON. If the entry has
	 * no "contact" string, the JSONException is logged and null is returned; callers then list no
	 * row for it.
	 */
	private ListArrayItem createItem(String mapid, int syncType,
			int changeType, JSONObject jsonObject) {

		JContactConverter converter = new JContactConverter();
		ListArrayItem serverItem = null;
		try {
			// The server side of an add or update comes from the entry itself, so no extra query
			// is made for those change types.
			String contactString = jsonObject.getString("contact");
			JContact jContact = JContact.fromJsonString(contactString);
			ContactStruct serverContact = converter
					.convertToContactStruct(jContact);

			if (changeType == ListArrayItem.DELETE_CHANGE) {
				// For a server delete the entry's own contact is replaced by a fresh query for the
				// mapping id.
				serverContact = getServerContact(mapid);
			}

			// Loaded only when the mapping id has the form "x:n" with a nonzero n; otherwise the
			// local side stays null and the row has no detail entries.
			ContactStruct localContact = getLocalContact(mapid);

			serverItem = new ListArrayItem();
			serverItem.setContactServer(serverContact);
			serverItem.setContactLocal(localContact);
			serverItem.setSyncType(syncType);
			serverItem.setChangeType(changeType);
			List<ChangeItemData> changeDetailList = getChangeItem(serverItem);
			serverItem.setDetailList(changeDetailList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return serverItem;
	}

	/**
	 * Reads the "contact" column of profile row 1 as the contact store id. A provider instance is
	 * created first and the static provider is closed in the finally block even when the query
	 * fails. Row 1 must exist: with an empty cursor moveToFirst returns false and the column read
	 * fails.
	 */
	private StoredataSetting getContactStoreDataSetting() {
		SyncMLProvider syncProvider = new SyncMLProvider();
		syncProvider.onCreate();
		Uri uri = ContentUris.withAppendedId(SyncMLDb.ProfileTable.CONTENT_URI, 1);
		Log.d("DetailConatactChange", "################################:" + uri);
		try {
			Cursor c = LocalSyncMLProvider.query(uri, new String[] { "_id",
					"contact" }, null, null, null);
			c.moveToFirst();
			long storeId = c.getLong(c.getColumnIndexOrThrow("contact"));
			c.close();
			return new StoredataSetting(storeId);
		} finally {
			LocalSyncMLProvider.close();
		}
	}

	/**
	 * Builds the single-contact query URL by plain concatenation, for example host +
	 * "/WebAgentServer/query?action=query_contact&uid=U&remote_uri=R&device_id=D&mapping_id=0:42".
	 */
	private String getChangeContactUrl(String mapid) {
		SyncDeviceContext dc = new SyncDeviceContext(this);
		String url = Configuration.getWebAgentServerHost(mContext)
				+ "/WebAgentServer/query?action=query_contact";
		url += "&uid=" + AccountAdapter.getUserData(this, "welrerio_uid");
		StoredataSetting st = getContactStoreDataSetting();
		url += "&remote_uri=" + st.getRemoteUri();
		url += "&device_id=" + dc.getDeviceId();
		url += "&mapping_id=" + mapid;
		Log.d("URL Contact Query", "############################" + url);
		return url;
	}

	/**
	 * Builds the change-detail URL; last_sync carries the last anchor stored in SyncDeviceContext,
	 * so the query is tied to this device's previous sync.
	 */
	private String getChangeDetailUrl() {
		SyncDeviceContext dc = new SyncDeviceContext(this);
		String url = Configuration.getWebAgentServerHost(mContext)
				+ "/WebAgentServer/query?action=query_change_detail";
		url += "&uid=" + AccountAdapter.getUserData(this, "welrerio_uid");
		getContactStoreDataSetting();
		url += "&device_id=" + dc.getDeviceId();
		url += "&last_sync=" + dc.getLastAnchor();

		Log.d("URL Detail Query", "############################" + url);
		return url;
	}

	/**
	 * Holds the child views of one list row; getView builds a new holder for every row it
	 * inflates.
	 */
	private static class ViewHolder {

		private ImageView mContactIcon;

		private ImageView mChangeTypeIcon;

		private TextView mContactName;

		private TextView mSummary;

		private ImageButton mSyncTypeBtn;

		private LinearLayout mLinearLayout;

		public ViewHolder(View view) {
			mContactIcon = (ImageView) view.findViewById(R.id.contact_pic_icon);
			mChangeTypeIcon = (ImageView) view
					.findViewById(R.id.change_type_icon);
			mContactName = (TextView) view.findViewById(R.id.contact_name);
			mSummary = (TextView) view.findViewById(R.id.contact_change_summary);
			mSyncTypeBtn = (ImageButton) view.findViewById(R.id.sync_type123);
			mLinearLayout = (LinearLayout) view.findViewById(R.id.details_list);
		}
	}

	/**
	 * Represents a displayable item in the list.
	 * 
	 */
	private class ListArrayItem {

		/**
		 * Change types and sync types reuse the values 1 to 3 (DELETE_CHANGE and SYNC_FROM_SERVER
		 * are both 2), so each constant must only be compared with its own field.
		 */
		public static final int UPDATE_CHANGE = 1;

		public static final int DELETE_CHANGE = 2;

		public static final int ADD_CHANGE = 3;

		public static final int SYNC_FROM_SERVER = 2;

		public static final int SYNC_FROM_LOCAL = 3;

		/**
		 * Marks a contact changed both locally and on the server; rows get this type in
		 * initServerChangeList when a server delete or update matches a pending local row.
		 */
		public static final int SYNC_CRASH = 1;

		private ContactStruct contactLocal;// local data

		private ContactStruct contactServer; // server data

		private int syncType;

		private int changeType;

		/**
		 * Per-field differences from getChangeItem; the adapter expands them only for
		 * UPDATE_CHANGE rows.
		 */
		private List<ChangeItemData> detailList;

		public int getChangeType() {
			return changeType;
		}

		public ContactStruct getContactLocal() {
			return contactLocal;
		}

		public ContactStruct getContactServer() {
			return contactServer;
		}

		public List<ChangeItemData> getDetailList() {
			return detailList;
		}

		public int getSyncType() {
			return syncType;
		}

		public void setChangeType(int changeType) {
			this.changeType = changeType;
		}

		public void setContactLocal(ContactStruct contactLocal) {
			this.contactLocal = contactLocal;
		}

		public void setContactServer(ContactStruct contactServer) {
			this.contactServer = contactServer;
		}

		public void setDetailList(List<ChangeItemData> detailList) {
			this.detailList = detailList;
		}

		public void setSyncType(int syncType) {
			this.syncType = syncType;
		}
	}

	/**
	 * Reads the activity's mListArray directly rather than holding its own copy; loadData sets it
	 * on the list only after the background load has filled the array.
	 */
	class ContactChangeListAdapter extends BaseAdapter {

		protected Context mContext;

		public ContactChangeListAdapter(Context context) {
			this.mContext = context;

		}

		@Override
		public int getCount() {
			// A count of zero also decides, in loadData, whether the activity reports "already
			// synced" and returns.
			return mListArray != null ? mListArray.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mListArray == null ? null : mListArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills one row: change icon, direction icon, photo, name and summary. An empty array
		 * returns before any view is touched.
		 */
		private void initViewHolder(ViewHolder holder, int position) {
			if (mListArray.size() == 0) {
				return;
			}
			ListArrayItem item = mListArray.get(position);
			int resId = 0;
			// Only update rows get their detail list; each entry becomes a child view appended to
			// the row's layout. Because getView inflates a fresh row each time, children do not
			// pile up across redraws.
			if (item.getChangeType() == ListArrayItem.UPDATE_CHANGE) {
				if (item.getDetailList().size() > 0) {
					int size = item.getDetailList().size();
					for (int i = 0; i < size; i++) {
						ChangeItemData data = item.getDetailList().get(i);
						View dview = createItemView(data);

						holder.mLinearLayout.addView(dview);
					}
					holder.mLinearLayout.setVisibility(View.VISIBLE);
				}
				resId = R.drawable.sync_icon_update;
			} else if (item.getChangeType() == ListArrayItem.DELETE_CHANGE) {
				holder.mLinearLayout.setVisibility(View.GONE);
				resId = R.drawable.sync_icon_delete;
			} else if (item.getChangeType() == ListArrayItem.ADD_CHANGE) {
				holder.mLinearLayout.setVisibility(View.GONE);
				resId = R.drawable.sync_icon_add;
			}

			int syncTypeId = 0;
			if (ListArrayItem.SYNC_FROM_LOCAL == item.getSyncType()) {
				syncTypeId = R.drawable.sync_up_btn;
			} else if (ListArrayItem.SYNC_FROM_SERVER == item.getSyncType()) {
				syncTypeId = R.drawable.sync_down_btn;
			} else if (ListArrayItem.SYNC_CRASH == item.getSyncType()) {
				syncTypeId = R.drawable.sync_crash_btn;
			}

			// Falls back from local to server to an empty ContactStruct so the code below never
			// reads a null contact; for example a local delete whose raw contact is gone shows the
			// server copy.
			ContactStruct contact = item.getContactLocal();
			if (contact == null) {
				contact = item.getContactServer(); // delete
				Log.d(TAG, "Can't get the local contact by mapping ID");
				if (contact == null) {
					contact = new ContactStruct();
					Log.d(TAG, "Also can't get the server contact by mapping ID");
				}
			}
			byte[] data = null;
			// Only the first photo is used as the row icon.
			if (contact.getPhotoList() != null
					&& contact.getPhotoList().size() > 0)
				data = contact.getPhotoList().get(0).photoBytes;

			Bitmap bitmap = null;
			if (data != null) {
				try {
					// Undecodable bytes make decodeByteArray return null and an OutOfMemoryError
					// is swallowed, so both cases end with the default icon.
					bitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length, null);
				} catch (OutOfMemoryError ex) {
				}
			}

			if (bitmap == null) {
				holder.mContactIcon
						.setBackgroundResource(R.drawable.sync_contact_default_icon);
			} else {
				holder.mContactIcon.setImageBitmap(bitmap);
			}
			holder.mChangeTypeIcon.setBackgroundResource(resId);

			holder.mSyncTypeBtn.setBackgroundResource(syncTypeId);

			// Local delete rows show the display name queried in createItem with an empty summary;
			// all others show last name then first name with no separator, e.g. "Smith" + "Ann"
			// gives "SmithAnn".
			if (item.getChangeType() == ListArrayItem.DELETE_CHANGE
					&& item.getSyncType() == ListArrayItem.SYNC_FROM_LOCAL) {
				holder.mContactName.setText(contact.getDisplayName() == null ? ""
						: contact.getDisplayName());
				holder.mSummary.setText("");
			} else {
				holder.mContactName.setText((contact.getLastName() == null ? ""
						: contact.getLastName())
						+ (contact.getFirstName() == null ? "" : contact
								.getFirstName()));
				// Shown when the phone list is null or empty; otherwise each non-null number is
				// followed by ";", e.g. "111;222;".
				String phone = "no phone number";
				if (contact.getPhoneList() != null
						&& contact.getPhoneList().size() > 0) {
					phone = "";
					for (int i = 0; i < contact.getPhoneList().size(); i++) {
						if (contact.getPhoneList().get(i) != null) {
							phone += contact.getPhoneList().get(i).data + ";";
						}
					}

				}
				holder.mSummary.setText(phone);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// convertView is ignored and a new row is inflated on every call, so initViewHolder
			// always starts from an empty details layout.
			View view = mInflater.inflate(R.layout.sync_contact_detail_list_item,
					parent, false);
			holder = new ViewHolder(view);

			initViewHolder(holder, position);
			view.setTag(holder);

			return view;
		}

	}

	private class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Turns off background mode, registers mCallBack, and maps a nonzero sync status to
			// WORKING and zero to IDLE. Any exception, including RemoteException, is only printed
			// and leaves the status unchanged.
			mService = ISyncMLService.Stub.asInterface(service);
			try {
				mService.setInBackground(false);
				mService.registerCallBack(mCallBack);
				if (mService.getSyncStatus() != 0) {
					setStatus(STATUS_WORKING);
				} else {
					setStatus(STATUS_IDLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Rebinds with the same connection and flags 0; without BIND_AUTO_CREATE the binding
			// resumes only when the service is running again.
			setStatus(STATUS_IDLE);
			mService = null;
			bindService((new Intent(ContactSyncPreviewActivity.this,
					SyncMLService.class)), mConnection, 0);
		}

	}

	/** get change item list */
	public List<ChangeItemData> getChangeItem(ListArrayItem item) {
		// Compares the two contacts field group by field group in a fixed order (photo, birthday,
		// organization, name, postal, website, phone) and adds one ChangeItemData per difference
		// found. Entries within a group are paired by their type value. When the local list of a
		// group is non-empty, only local entries drive the loop, so server entries whose type has
		// no local counterpart are not listed.
		ContactStruct cLocal = item.getContactLocal();
		ContactStruct cServer = item.getContactServer();
		List<ChangeItemData> itemList = new ArrayList<ChangeItemData>();

		// A row missing either side (such as an add or a delete) gets no detail list.
		if (cServer == null || cLocal == null) {
			return itemList;
		}

		// Reused by every group; each group assigns them before use, and postal resets both to
		// empty before its loop.
		String localData = "";
		String serverData = "";

		/** photo */
		List<PhotoData> plocalList = cLocal.getPhotoList();
		List<PhotoData> pserverList = cServer.getPhotoList();

		// A same-type pair yields an entry only when the objects differ and their bytes differ,
		// e.g. local type 1 bytes A against server type 1 bytes B gives one entry (A, B). A local
		// photo with no server photos at all gives a local-only entry; one with no same-type
		// server photo, while others exist, gives nothing.
		if (plocalList != null && plocalList.size() > 0) {
			int lSize = plocalList.size();
			for (int i = 0; i < lSize; i++) {
				PhotoData localPhoto = plocalList.get(i);
				if (pserverList != null && pserverList.size() > 0) {
					int sSize = pserverList.size();

					for (int j = 0; j < sSize; j++) {
						PhotoData serverPhoto = pserverList.get(j);

						if (localPhoto.type == serverPhoto.type) {
							if (localPhoto.equals(serverPhoto)) {
								continue;
							} else {
								if (!Arrays.equals(localPhoto.photoBytes,
										serverPhoto.photoBytes)) {
									ChangeItemData iData = getItemData(
											localPhoto.photoBytes,
											serverPhoto.photoBytes,
											item.getSyncType(), CONTACT_PHOTO);
									itemList.add(iData);
								}
							}
						}
					}// for

				} else {
					ChangeItemData iData = getItemData(localPhoto.photoBytes,
							null, item.getSyncType(), CONTACT_PHOTO);
					itemList.add(iData);
				}
			}// for

		} else if (pserverList != null && pserverList.size() > 0) {
			int sSize = pserverList.size();
			for (int i = 0; i < sSize; i++) {
				PhotoData serverPhoto = pserverList.get(i);
				ChangeItemData iData = getItemData(null,
						serverPhoto.photoBytes, item.getSyncType(),
						CONTACT_PHOTO);
				itemList.add(iData);
			}

		}

		/** birthday */
		String lBirthday = cLocal.getBirthday();
		String sBirthday = cServer.getBirthday();
		// An empty string counts as no birthday. A set local value that differs from the server's
		// (including a null server value) gives one pair entry; an unset local value with a set
		// server value gives a server-only entry.
		if (lBirthday != null && !"".equals(lBirthday)) {
			if (!lBirthday.equals(sBirthday)) {
				localData = lBirthday;
				serverData = sBirthday;
				ChangeItemData iData = getItemData(localData, serverData,
						item.getSyncType(), CONTACT_BIRTHDAY);
				itemList.add(iData);
			}

		} else if (sBirthday != null && !"".equals(sBirthday)) {
			localData = null;
			serverData = sBirthday;
			ChangeItemData iData = getItemData(localData, serverData,
					item.getSyncType(), CONTACT_BIRTHDAY);
			itemList.add(iData);
		}

		/** organization */
		List<OrganizationData> olocalList = cLocal.getOrganizationList();
		List<OrganizationData> oserverList = cServer.getOrganizationList();
		// isAdd becomes true when the server has organizations and false again once one of the
		// same type is found. A same-type unequal pair contributes only the parts that are set
		// locally and differ: local ("A Co", "Dev") against server ("A Co", "Lead") gives " Dev"
		// and " Lead".
		if (olocalList != null && olocalList.size() > 0) {
			int lSize = olocalList.size();
			for (int i = 0; i < lSize; i++) {
				OrganizationData localOrganization = olocalList.get(i);
				boolean isAdd = false;
				if (oserverList != null && oserverList.size() > 0) {
					isAdd = true;
					int sSize = oserverList.size();
					for (int j = 0; j < sSize; j++) {
						OrganizationData serverOrganization = oserverList
								.get(j);
						if (localOrganization.type == serverOrganization.type) {
							isAdd = false;
							if (localOrganization.equals(serverOrganization)) {
								continue;
							} else {
								localData = "";
								serverData = "";
								if (localOrganization.companyName != null
										&& !localOrganization.companyName
												.equals(serverOrganization.companyName)) {
									localData += localOrganization.companyName;
									serverData += serverOrganization.companyName;
								}

								if (localOrganization.positionName != null
										&& !localOrganization.positionName
												.equals(serverOrganization.positionName)) {
									localData += (" " + localOrganization.positionName);
									serverData += (" " + serverOrganization.positionName);
								}
								// Nothing is added when no part qualified, e.g. a null local
								// company name with equal position names.
								if (!"".equals(localData) || !"".equals(serverData)) {
									ChangeItemData iData = getItemData(localData,
											serverData, item.getSyncType(),
											CONTACT_ORGANIZATION);
									itemList.add(iData);
								}
							}
						}
					}
					// No server organization of this type: the local company and position are
					// joined with no separator into a local-only entry.
					if (isAdd) {
						localData = localOrganization.companyName
								+ localOrganization.positionName;
						serverData = null;
						ChangeItemData iData = getItemData(localData,
								serverData, item.getSyncType(),
								CONTACT_ORGANIZATION);
						itemList.add(iData);
					}
				} else {
					localData = localOrganization.companyName
							+ localOrganization.positionName;
					serverData = null;
					ChangeItemData iData = getItemData(localData, serverData,
							item.getSyncType(), CONTACT_ORGANIZATION);
					itemList.add(iData);
				}

			}
		} else if (oserverList != null && oserverList.size() > 0) {
			int sSize = oserverList.size();
			for (int i = 0; i < sSize; i++) {
				OrganizationData serverOrganization = oserverList.get(i);
				localData = null;
				serverData = serverOrganization.companyName
						+ serverOrganization.positionName;

				ChangeItemData iData = getItemData(localData, serverData,
						item.getSyncType(), CONTACT_ORGANIZATION);
				itemList.add(iData);
			}

		}

		/** name */
		String lName = cLocal.getLastName();
		String sName = cServer.getLastName();
		String lFirstName = cLocal.getFirstName();
		String sFirstName = cServer.getFirstName();
		// Last name then first name, nulls read as empty, with no separator: "Li" + "Wei" gives
		// "LiWei".
		String localName = (lName == null ? "" : lName)
				+ (lFirstName == null ? "" : lFirstName);
		String serverName = (sName == null ? "" : sName)
				+ (sFirstName == null ? "" : sFirstName);

		// Despite its name, true means a name entry is added. Last names are checked first, with
		// empty treated as unset, and first names only when the last names match: local ("Li",
		// "Wei") against server ("Li", "Wen") gives ("LiWei", "LiWen").
		boolean noNeedAddName = false;
		if (lName != null && !"".equals(lName)) {
			if (!lName.equals(sName))
				noNeedAddName = true;
		} else if (sName != null && !"".equals(sName)) {
			noNeedAddName = true;
		}

		if (!noNeedAddName) {
			if (lFirstName != null && !"".equals(lFirstName)) {
				if (!lFirstName.equals(sFirstName))
					noNeedAddName = true;
			} else if (sFirstName != null && !"".equals(sFirstName)) {
				noNeedAddName = true;
			}

		}

		if (noNeedAddName) {
			ChangeItemData iData = getItemData(localName, serverName,
					item.getSyncType(), CONTACT_NAME);
			itemList.add(iData);
		}

		/** postal */
		List<PostalData> postalLocalList = cLocal.getPostalList();
		List<PostalData> postalServerList = cServer.getPostalList();
		serverData = "";
		localData = "";

		if (postalLocalList != null && postalLocalList.size() > 0) {
			int lSize = postalLocalList.size();
			for (int i = 0; i < lSize; i++) {
				PostalData localPostal = postalLocalList.get(i);
				if (postalServerList != null && postalServerList.size() > 0) {
					// Starts true and turns false as soon as a server address of the same type
					// appears, so true after the loop means no same-type server address and leads
					// to a local-only entry. isAdd marks a differing same-type pair for the check
					// right after it.
					boolean noNeedAddPostal = true;
					boolean isAdd = false;
					int sSize = postalServerList.size();

					for (int j = 0; j < sSize; j++) {
						PostalData serverPostal = postalServerList.get(j);
						if (localPostal.type == serverPostal.type) {
							noNeedAddPostal = false;
							if (localPostal.equals(serverPostal)) {
								continue;
							} else {
								// Addresses are shown as country, region, street and postal code
								// run together with no separators, nulls read as empty.
								localData = (localPostal.country == null ? ""
										: localPostal.country)
										+ (localPostal.region == null ? ""
												: localPostal.region)
										+ (localPostal.street == null ? ""
												: localPostal.street)
										+ (localPostal.postalCode == null ? ""
												: localPostal.postalCode);

								serverData = (serverPostal.country == null ? ""
										: serverPostal.country)
										+ (serverPostal.region == null ? ""
												: serverPostal.region)
										+ (serverPostal.street == null ? ""
												: serverPostal.street)
										+ (serverPostal.postalCode == null ? ""
												: serverPostal.postalCode);

								// Only parts set locally are compared, so a street present on the
								// server but null locally, with the other parts equal, adds no
								// entry.
								if (((localPostal.country != null && !localPostal.country
										.equals(serverPostal.country))
										|| (localPostal.region != null && !localPostal.region
												.equals(serverPostal.region))
										|| (localPostal.street != null && !localPostal.street
												.equals(serverPostal.street)) || (localPostal.postalCode != null && !localPostal.postalCode
										.equals(serverPostal.postalCode)))) {
									isAdd = true;
									noNeedAddPostal = false;

								}
							}

						}
						// Checked inside the server loop and reset at once, so each differing
						// same-type server address adds its own entry.
						if (isAdd) {
							isAdd = false;
							ChangeItemData iData = getItemData(localData,
									serverData, item.getSyncType(),
									CONTACT_POSTAL);
							itemList.add(iData);
						} // update
					} // for

					if (noNeedAddPostal) {
						localData = (localPostal.country == null ? ""
								: localPostal.country)
								+ (localPostal.region == null ? ""
										: localPostal.region)
								+ (localPostal.street == null ? ""
										: localPostal.street)
								+ (localPostal.postalCode == null ? ""
										: localPostal.postalCode);

						noNeedAddPostal = false;
						// && binds tighter than ||, so this reads "any part is non-null and
						// non-empty"; an address whose parts are all empty adds nothing.
						if (localPostal.country != null
								&& !"".equals(localPostal.country)
								|| localPostal.region != null
								&& !"".equals(localPostal.region)
								|| localPostal.street != null
								&& !"".equals(localPostal.street)
								|| localPostal.postalCode != null
								&& !"".equals(localPostal.postalCode)) {
							noNeedAddPostal = true;
						}

						if (noNeedAddPostal) {
							ChangeItemData iData = getItemData(localData, null,
									item.getSyncType(), CONTACT_POSTAL);
							itemList.add(iData);
						}

					} // add

				} else {

					// The server has no addresses at all, so every non-empty local address becomes
					// a local-only entry.
					localData = (localPostal.country == null ? ""
							: localPostal.country)
							+ (localPostal.region == null ? ""
									: localPostal.region)
							+ (localPostal.street == null ? ""
									: localPostal.street)
							+ (localPostal.postalCode == null ? ""
									: localPostal.postalCode);
					boolean noNeedAddPostal = false;

					if (localPostal.country != null
							&& !"".equals(localPostal.country)
							|| localPostal.region != null
							&& !"".equals(localPostal.region)
							|| localPostal.street != null
							&& !"".equals(localPostal.street)
							|| localPostal.postalCode != null
							&& !"".equals(localPostal.postalCode)) {
						noNeedAddPostal = true;
					}

					if (noNeedAddPostal) {
						ChangeItemData iData = getItemData(localData, null,
								item.getSyncType(), CONTACT_POSTAL);
						itemList.add(iData);
					}
				}
			}// for

		} else if (postalServerList != null && postalServerList.size() > 0) {
			// No local addresses: each server address with at least one non-empty part becomes a
			// server-only entry.
			int sSize = postalServerList.size();
			boolean noNeedAddPostal = false;
			localData = null;

			for (int i = 0; i < sSize; i++) {
				PostalData serverPostal = postalServerList.get(i);
				serverData = (serverPostal.country == null ? ""
						: serverPostal.country)
						+ (serverPostal.region == null ? ""
								: serverPostal.region)
						+ (serverPostal.street == null ? ""
								: serverPostal.street)
						+ (serverPostal.postalCode == null ? ""
								: serverPostal.postalCode);

				noNeedAddPostal = false;
				if (serverPostal.country != null
						&& !"".equals(serverPostal.country)
						|| serverPostal.region != null
						&& !"".equals(serverPostal.region)
						|| serverPostal.street != null
						&& !"".equals(serverPostal.street)
						|| serverPostal.postalCode != null
						&& !"".equals(serverPostal.postalCode)) {
					noNeedAddPostal = true;
				}

				if (noNeedAddPostal) {
					ChangeItemData iData = getItemData(localData, serverData,
							item.getSyncType(), CONTACT_POSTAL);
					itemList.add(iData);
				}

			}
		}

		/** website */
		List<WebsiteData> wlocalList = cLocal.getWebsiteList();
		List<WebsiteData> wserverList = cServer.getWebsiteList();

		// Same pairing as for phones: a same-type pair with different data gives a pair entry, and
		// a local website with no same-type server entry gives a local-only entry.
		if (wlocalList != null && wlocalList.size() > 0) {
			int lSize = wlocalList.size();
			for (int i = 0; i < lSize; i++) {
				WebsiteData localWbesite = wlocalList.get(i);
				if (wserverList != null && wserverList.size() > 0) {
					boolean isAdd = true;
					int sSize = wserverList.size();
					for (int j = 0; j < sSize; j++) {
						WebsiteData serverWebsite = wserverList.get(j);

						if (localWbesite.type == serverWebsite.type) {
							isAdd = false;
							if (localWbesite.data.equals(serverWebsite.data)) {
								continue;
							} else {
								localData = localWbesite.data;
								serverData = serverWebsite.data;
								ChangeItemData iData = getItemData(localData,
										serverData, item.getSyncType(),
										CONTACT_WEBSITE);
								itemList.add(iData);
							}
						}
					}
					if (isAdd) {
						localData = localWbesite.data;
						serverData = null;
						ChangeItemData iData = getItemData(localData,
								serverData, item.getSyncType(), CONTACT_WEBSITE);
						itemList.add(iData);
					}

				} else {
					localData = localWbesite.data;
					serverData = null;
					ChangeItemData iData = getItemData(localData, serverData,
							item.getSyncType(), CONTACT_WEBSITE);
					itemList.add(iData);
				}

			}
		} else if (wserverList != null && wserverList.size() > 0) {
			int sSize = wserverList.size();
			for (int i = 0; i < sSize; i++) {
				WebsiteData serverWebsite = wserverList.get(i);
				serverData = serverWebsite.data;
				localData = null;
				ChangeItemData iData = getItemData(localData, serverData,
						item.getSyncType(), CONTACT_WEBSITE);
				itemList.add(iData);
			}

		}

		/** phone */
		List<PhoneData> phLocalList = cLocal.getPhoneList();
		List<PhoneData> phServerList = cServer.getPhoneList();

		// Example: local mobile "111" against server mobile "222" and home "333" gives one entry
		// ("111", "222"); the server's home number is not listed because it has no local
		// counterpart while the local list is non-empty.
		if (phLocalList != null && phLocalList.size() > 0) {
			int lSize = phLocalList.size();
			for (int i = 0; i < lSize; i++) {
				PhoneData localPhone = phLocalList.get(i);
				if (phServerList != null && phServerList.size() > 0) {
					boolean isAdd = true;
					int sSize = phServerList.size();
					for (int j = 0; j < sSize; j++) {
						PhoneData serverPhone = phServerList.get(j);

						if (localPhone.type == serverPhone.type) {
							isAdd = false;
							if (localPhone.data.equals(serverPhone.data)) {
								continue;
							} else {
								localData = localPhone.data;
								serverData = serverPhone.data;
								ChangeItemData iData = getItemData(localData,
										serverData, item.getSyncType(),
										CONTACT_PHONE);
								itemList.add(iData);
							}
						}
					}
					if (isAdd) {
						localData = localPhone.data;
						serverData = null;
						ChangeItemData iData = getItemData(localData,
								serverData, item.getSyncType(), CONTACT_PHONE);
						itemList.add(iData);
					}

				} else {
					localData = localPhone.data;
					serverData = null;
					ChangeItemData iData = getItemData(localData, serverData,
							item.getSyncType(), CONTACT_PHONE);
					itemList.add(iData);
				}

			}

		} else if (phServerList != null && phServerList.size() > 0) {
			int sSize = phServerList.size();
			for (int i = 0; i < sSize; i++) {
				PhoneData serverPhone = phServerList.get(i);
				localData = null;
				serverData = serverPhone.data;
				ChangeItemData iData = getItemData(localData, serverData,
						item.getSyncType(), CONTACT_PHONE);
				itemList.add(iData);
			}

		}

		return itemList;
	}

	/**
	 * The byte overload fills the byte fields of ChangeItemData and is used for photos only; the
	 * string overload below fills the text fields.
	 */
	private ChangeItemData getItemData(byte[] localData, byte[] serverData,
			int syncType, int type) {
		ChangeItemData item = new ChangeItemData(localData, syncType,
				serverData, type);
		return item;
	}

	private ChangeItemData getItemData(String localData, String serverData,
			int syncType, int type) {
		ChangeItemData item = new ChangeItemData(localData, syncType,
				serverData, type);
		return item;
	}

	/**
	 * Holds one field difference as either text or bytes: each constructor fills one pair and
	 * leaves the other pair null. mDataType is a CONTACT_* code and mSyncType a ListArrayItem sync
	 * type.
	 */
	private class ChangeItemData {
		String mLocalData;
		byte[] mLocalByte;
		String mServerData;
		byte[] mServerByte;
		int mSyncType;
		int mDataType;

		ChangeItemData(String localData, int syncType, String serverData,
				int type) {
			this.mServerData = serverData;
			this.mSyncType = syncType;
			this.mLocalData = localData;
			this.mDataType = type;
		}

		ChangeItemData(byte[] localData, int syncType, byte[] serverData,
				int type) {
			this.mServerByte = serverData;
			this.mSyncType = syncType;
			this.mLocalByte = localData;
			this.mDataType = type;
		}
	}

	/**
	 * Builds one detail line with the server value in the left column and the local value in the
	 * right. Null values show as empty text, and the arrow and highlight color follow the sync
	 * direction; a conflict highlights both sides.
	 */
	private View createItemView(ChangeItemData item) {
		String serverData = item.mServerData;
		String localData = item.mLocalData;

		int syncType = item.mSyncType;
		int type = item.mDataType;
		byte[] serverByte = item.mServerByte;
		byte[] localByte = item.mLocalByte;

		View view = mInflater.inflate(R.layout.sync_contact_detail_list_item_item,
				null);
		TextView mLeftText = (TextView) view.findViewById(R.id.text_left);
		TextView mRightText = (TextView) view.findViewById(R.id.text_right);
		ImageView mForward = (ImageView) view
				.findViewById(R.id.change_forward_icon);
		ImageView mType = (ImageView) view.findViewById(R.id.data_type_icon);

		if (localData == null)
			localData = "";
		if (serverData == null)
			serverData = "";

		// Server on the left, local on the right: SYNC_FROM_LOCAL points the arrow right and
		// highlights the local text, SYNC_FROM_SERVER the reverse.
		mLeftText.setText(serverData);
		mRightText.setText(localData);

		if (syncType == ListArrayItem.SYNC_FROM_LOCAL) {
			mForward.setBackgroundResource(R.drawable.sync_ic_arrow_right);
			mRightText.setTextColor(getResources().getColor(R.color.change));
			mLeftText.setTextColor(getResources().getColor(R.color.nor));
		} else if (syncType == ListArrayItem.SYNC_FROM_SERVER) {
			mForward.setBackgroundResource(R.drawable.sync_ic_arrow_left);
			mLeftText.setTextColor(getResources().getColor(R.color.change));
			mRightText.setTextColor(getResources().getColor(R.color.nor));
		} else if (syncType == ListArrayItem.SYNC_CRASH) {
			mLeftText.setTextColor(getResources().getColor(R.color.change));
			mRightText.setTextColor(getResources().getColor(R.color.change));
			mForward.setBackgroundResource(R.drawable.sync_crash_btn);
		}

		// A local value of exactly "other" collapses the line to one centered "other" label,
		// hiding the right text and the arrow.
		if ("other".equals(localData)) {
			mLeftText.setText("other");
			mLeftText.setTextColor(getResources().getColor(R.color.change));
			RelativeLayout.LayoutParams arParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			arParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			mLeftText.setLayoutParams(arParams);
			mRightText.setVisibility(View.GONE);
			mForward.setVisibility(View.GONE);
		}

		if (type == CONTACT_WEBSITE) {
			mType.setBackgroundResource(R.drawable.sync_website_icon);
		} else if (type == CONTACT_PHONE) {
			mType.setBackgroundResource(R.drawable.sync_phone_icon);
		} else if (type == CONTACT_POSTAL) {
			mType.setBackgroundResource(R.drawable.sync_address_icon);
		} else if (type == CONTACT_PHOTO) {
			// Photo entries use the name icon and replace both texts with two images, server left
			// and local right; a failed decode leaves that side's image empty.
			mType.setBackgroundResource(R.drawable.sync_name_icon);

			mRightText.setVisibility(View.GONE);
			mLeftText.setVisibility(View.GONE);
			ImageView mLeftPhoto = (ImageView) view.findViewById(R.id.left_icon);
			ImageView mRightPhoto = (ImageView) view
					.findViewById(R.id.right_icon);
			mLeftPhoto.setVisibility(View.VISIBLE);
			mRightPhoto.setVisibility(View.VISIBLE);
			Bitmap serverBitmap = null;
			Bitmap localBitmap = null;
			try {
				if (serverByte != null) {
					serverBitmap = BitmapFactory.decodeByteArray(serverByte, 0,
							serverByte.length, null);
				}
				if (localByte != null) {
					localBitmap = BitmapFactory.decodeByteArray(localByte, 0,
							localByte.length, null);
				}
			} catch (OutOfMemoryError e) {
			}
			if (serverBitmap != null)
				mLeftPhoto.setImageBitmap(serverBitmap);
			if (localBitmap != null)
				mRightPhoto.setImageBitmap(localBitmap);
		} else if (type == CONTACT_IM) {
			mType.setBackgroundResource(R.drawable.sync_im_icon);
		} else if (type == CONTACT_NAME) {
			mType.setBackgroundResource(R.drawable.sync_name_icon);
		} else if (type == CONTACT_EMAIL) {
			mType.setBackgroundResource(R.drawable.sync_email_icon);
		} else if (type == CONTACT_BIRTHDAY) {
			mType.setBackgroundResource(R.drawable.sync_birthday_icon);
		} else if (type == CONTACT_ORGANIZATION) {
			mType.setBackgroundResource(R.drawable.sync_company_icon);
		} else if (type == CONTACT_OTHER) {
			// Only this kind hides the type icon.
			mType.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Runs the change-log collection over raw contacts with mapping prefix "0:". Local adds go
	 * straight into mListArray; deletes and edits go into mListMap keyed by raw id so the server
	 * pass can match them. Each key must be numeric, since it is also parsed with Long.valueOf.
	 */
	private void initLocalChangeList() {
		ListArrayItem localItem;
		ChangeLogCollection logCollection = new ChangeLogCollection(
				getContentResolver());

		ContactsVCardOperator contactOper = new ContactsVCardOperator(true);

		mSelection = logCollection.executeChangeCollection(
				new ContactsInterface(getContentResolver(),
						(PimSyncmlInterface) contactOper, "text/x-vcard", "0:",
						RawContacts.CONTENT_URI), 1);

		/** local added */
		List<SyncLogItem> addedLocalList = mSelection.getAdded();

		/** local deleted */
		List<SyncLogItem> deletedLocalList = mSelection.getDeleted();

		/** local modified */
		List<SimpleEntry<SyncLogItem, SyncLogItem>> modifiedLocalList = mSelection
				.getModified();

		if (addedLocalList.size() > 0) {
			for (int i = 0; i < addedLocalList.size(); i++) {
				SyncLogItem item = addedLocalList.get(i);
				// "0:" + key rebuilds the mapping id in the "prefix:id" form that parseMappingId
				// splits.
				localItem = createItem("0:" + item.getKey(),
						ListArrayItem.SYNC_FROM_LOCAL,
						ListArrayItem.ADD_CHANGE, Long.valueOf(item.getKey()));
				mListArray.add(localItem);

			}
		}

		/** local delete operation */
		if (deletedLocalList.size() > 0) {
			for (int i = 0; i < deletedLocalList.size(); i++) {
				SyncLogItem item = deletedLocalList.get(i);
				localItem = createItem("0:" + item.getKey(),
						ListArrayItem.SYNC_FROM_LOCAL,
						ListArrayItem.DELETE_CHANGE,
						Long.valueOf(item.getKey()));
				mListMap.put(item.getKey(), localItem);

			}
		}

		/** local update operation */
		if (modifiedLocalList.size() > 0) {
			for (int i = 0; i < modifiedLocalList.size(); i++) {
				SimpleEntry<SyncLogItem, SyncLogItem> en = modifiedLocalList
						.get(i);
				// For an edit the first item of the pair supplies the raw id.
				SyncLogItem preItem = en.getKey();
				localItem = createItem("0:" + preItem.getKey(),
						ListArrayItem.SYNC_FROM_LOCAL,
						ListArrayItem.UPDATE_CHANGE,
						Long.valueOf(preItem.getKey()));
				mListMap.put(preItem.getKey(), localItem);

			}
		}

	}

	/**
	 * Fetches and parses the server's changes, processing added, deleted and updated arrays in
	 * that order. An empty response sets mError and shows the loading-error dialog. A missing key
	 * throws JSONException, which stops parsing; rows added before that remain in the list.
	 */
	private void initServerChangeList() {
		ListArrayItem serverItem;
		try {

			String resultString = Transmission
					.getResponseString(getChangeDetailUrl());

			if (resultString == null || "".equals(resultString)) {
				mError = true;
				sendError(ERROR_LOADING_DATA);
				return;
			}

			JSONObject jSonObject = new JSONObject(resultString);

			String action = jSonObject.getString("action");

			if (SYNC_ACTION.equals(action)) {
				JSONObject jSonObjectData = jSonObject.getJSONObject("data");
				JSONArray addedArray = jSonObjectData.getJSONArray("added");
				JSONArray deletedArray = jSonObjectData.getJSONArray("deleted");
				JSONArray modifiedArray = jSonObjectData.getJSONArray("updated");

				/** server add */
				if (addedArray != null) {
					int size = addedArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject contactObj = addedArray.getJSONObject(i);

						String mapId = contactObj.getString("mapping_id");
						serverItem = createItem(mapId,
								ListArrayItem.SYNC_FROM_SERVER,
								ListArrayItem.ADD_CHANGE, contactObj);
						if (serverItem != null)
							mListArray.add(serverItem);

					}
				}

				/** server delete */
				if (deletedArray != null) {
					int size = deletedArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject contactObj = deletedArray.getJSONObject(i);
						String mapId = contactObj.getString("mapping_id");
						// The part after the colon matches the mListMap keys, e.g. "0:42" gives
						// "42"; ids not made of exactly two parts are skipped.
						String[] tokens = mapId.split(":");
						if (tokens.length != 2) {
							continue;
						}
						String key = tokens[1];
						ListArrayItem item = mListMap.get(key);

						// A pending local delete or edit also deleted on the server becomes an
						// update conflict with recomputed details. It is moved from the map to the
						// array so initCrashChangeList does not add it a second time.
						if (item != null) {
							item.setChangeType(ListArrayItem.UPDATE_CHANGE);
							item.setSyncType(ListArrayItem.SYNC_CRASH);
							List<ChangeItemData> changeDetailList = getChangeItem(item);
							item.setDetailList(changeDetailList);

							mListArray.add(item);
							mListMap.remove(key);
						} else {
							// No local counterpart: a plain server delete row.
							serverItem = createItem(mapId,
									ListArrayItem.SYNC_FROM_SERVER,
									ListArrayItem.DELETE_CHANGE, contactObj);
							if (serverItem != null)
								mListArray.add(serverItem);

						}

					}
				}

				/** server update */
				if (modifiedArray != null) {
					int size = modifiedArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject contactObj = modifiedArray.getJSONObject(i);
						String mapId = contactObj.getString("mapping_id");
						String[] tokens = mapId.split(":");
						if (tokens.length != 2) {
							continue;
						}
						String key = tokens[1];
						ListArrayItem item = mListMap.get(key);
						// Same conflict handling as for deletes: the local row, still holding the
						// contacts loaded in createItem, is turned into a crash row and removed
						// from the map.
						if (item != null) {
							item.setChangeType(ListArrayItem.UPDATE_CHANGE);
							item.setSyncType(ListArrayItem.SYNC_CRASH);
							List<ChangeItemData> changeDetailList = getChangeItem(item);
							item.setDetailList(changeDetailList);

							mListArray.add(item);

							mListMap.remove(key);
						} else {
							serverItem = createItem(mapId,
									ListArrayItem.SYNC_FROM_SERVER,
									ListArrayItem.UPDATE_CHANGE, contactObj);
							if (serverItem != null)
								mListArray.add(serverItem);

						}
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the local deletes and edits that no server change matched into mListArray, keeping
	 * their SYNC_FROM_LOCAL type. The map is copied first so entries can be removed from mListMap
	 * while iterating; the appended order follows HashMap iteration, which is unspecified.
	 */
	private void initCrashChangeList() {
		Map<String, ListArrayItem> crashMap = new HashMap<String, ListArrayItem>();
		crashMap.putAll(mListMap);
		Set<Map.Entry<String, ListArrayItem>> entrySet = crashMap.entrySet();
		for (Map.Entry<String, ListArrayItem> entry : entrySet) {

			String key = entry.getKey();
			ListArrayItem value = entry.getValue();
			mListArray.add(value);
			mListMap.remove(key);

		}

		crashMap.clear();
	}

	private class AccountCheckTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the login id off the UI thread; any non-null id counts as signed in.
			String account = AccountAdapter.getLoginID(mContext);
			if (account != null) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Without an account the activity finishes directly, without calling callInformation.
			if (!result) {
				Log.d(TAG, "there is not a Accout on you phone");
				Toast.makeText(ContactSyncPreviewActivity.this,
						mContext.getString(R.string.change_request_no_account),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				loadData();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * onPreExecute resets the lists and shows the loading dialog; the background steps must run in
	 * this order, because the server pass reads the map the local pass fills and the crash pass
	 * flushes what is left over. onPostExecute then binds the service and shows the list or
	 * returns.
	 */
	private void loadData() {
		mLoadChangelogTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				initLocalChangeList();

				initServerChangeList();

				initCrashChangeList();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (mProgressDialogWait.isShowing()) {
					mProgressDialogWait.dismiss();
				}

				if (mConnection == null) {
					mConnection = new MyServiceConnection();
					bindService(
							(new Intent(ContactSyncPreviewActivity.this,
									SyncMLService.class)),
							mConnection, 0);
				}

				// An empty list without an error returns at once with the "already synced" toast;
				// with an error the empty list is still set, and the loading-error dialog sent
				// from the background decides how the screen ends.
				if (mChangeListAdapter.getCount() == 0 && !mError) {
					Toast.makeText(ContactSyncPreviewActivity.this,
							mContext.getString(R.string.change_request_already_sync_info),
							Toast.LENGTH_LONG).show();
					callInformation();
				} else {
					mListView.setAdapter(mChangeListAdapter);
					// The sync button is enabled only when rows exist; later service status
					// changes can switch it again through setStatus.
					if (mListArray.size() > 0) {
						mSyncButton.setEnabled(true);
					}

				}

			}

			@Override
			protected void onPreExecute() {
				if (mProgressDialogWait.isShowing()) {
					mProgressDialogWait.dismiss();
				}
				mProgressDialogWait.setMessage(getString(R.string.sync_list_loading));
				mProgressDialogWait.setIndeterminate(true);

				mProgressDialogWait.show();
				setProgressBarIndeterminateVisibility(true);

				// A new adapter is made for each load, and the lists are cleared before
				// doInBackground refills them.
				mChangeListAdapter = new ContactChangeListAdapter(mContext);
				mSyncButton.setEnabled(false);
				mListMap.clear();
				mListArray.clear();
			}

		};
		mLoadChangelogTask.execute();
	}

	private class MyOnAccountsUpdateListener implements
			OnAccountsUpdateListener {

		/**
		 * Captured when the listener is constructed; each callback compares it with the current
		 * login id.
		 */
		private String mAccountId = AccountAdapter
				.getLoginID(ContactSyncPreviewActivity.this);

		@Override
		public void onAccountsUpdated(Account[] accounts) {
			String oldAccountId = mAccountId;
			mAccountId = AccountAdapter.getLoginID(ContactSyncPreviewActivity.this);
			// Only a change between no login and some login acts: sign-in and sign-out both finish
			// the activity, and updates that keep the same state are ignored.
			if (mAccountId != null && oldAccountId == null) {
				onSignIn();
			} else if (mAccountId == null && oldAccountId != null) {
				onSignOut();
			}
		}

	}

	private void sendError(int eid) {
		// Posted through mHandler instead of calling showDialog directly, because callers include
		// the background load task.
		Message msg = Message.obtain();
		msg.what = eid;
		mHandler.sendMessage(msg);
	}

	/**
	 * Created as a field initializer while the activity is constructed, so its messages run on the
	 * thread that built the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(msg.what);
		}
	};

	/**
	 * @return the local contact for the mappingId
	 */
	private ContactStruct getLocalContact(String mapId) {

		// A raw id of 0, from an empty or malformed mapping id, returns null without touching the
		// contacts provider.
		long raw_id = parseMappingId(mapId);
		ContactStruct conInfo = null;
		if (raw_id != 0) {
			conInfo = ContactOperator.load(raw_id,
					mContext.getContentResolver());
		}
		return conInfo;
	}

	/**
	 * @return the server contact for the mappingId
	 */
	private ContactStruct getServerContact(String mapId) {

		// Performs a network query; returns null for an empty or ":" id, an empty response, a
		// different action, or a JSON error.
		if (mapId == null || "".equals(mapId) || ":".equals(mapId))
			return null;

		ContactStruct conInfo = null;
		try {
			String resultString = Transmission
					.getResponseString(getChangeContactUrl(mapId));

			if (resultString == null || "".equals(resultString)) {
				return null;
			}

			JSONObject jSonObject = new JSONObject(resultString);

			String action = jSonObject.getString("action");

			if (QUERY_ACTION.equals(action)) {
				JSONObject jSonObjectData = jSonObject.getJSONObject("data");
				String contactsString = jSonObjectData.getString("contact");

				JContactConverter converter = new JContactConverter();
				JContact contact = JContact.fromJsonString(contactsString);

				conInfo = converter.convertToContactStruct(contact);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return conInfo;

	}

	private long parseMappingId(String mapId) {
		// "0:42" gives 42; "42" or "a:b:c" give 0. A non-numeric second part makes Long.valueOf
		// throw NumberFormatException.
		long raw_id = 0;
		if (mapId == null || "".equals(mapId) || ":".equals(mapId))
			return raw_id;
		String[] tokens = mapId.split(":");
		if (tokens.length != 2) {
			return raw_id;
		}

		raw_id = Long.valueOf(tokens[1]);

		return raw_id;
	}

	private String queryContactDisplayName(long mRawContactId) {
		Uri uri = ContentUris.withAppendedId(RawContacts.CONTENT_URI,
				mRawContactId);
		// Looks up the raw contact row by id and returns its first column, or null when no row is
		// found.
		Cursor cursor = getContentResolver().query(uri,
				new String[] { Contacts.DISPLAY_NAME }, null, null, null);
		String displayName = null;
		try {
			if (cursor != null && cursor.moveToNext()) {
				displayName = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return displayName;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Loading error: both OK and cancel return the result and finish. Sync error: cancel
		// returns, while OK only dismisses and leaves the user on the list. Any other id creates
		// no dialog.
		switch (id) {
		case ERROR_LOADING_DATA:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.sync_list_loading_false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.error_dialog_context)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									callInformation();
								}
							})
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									callInformation();
								}
							}).create();
		case ERROR_SYNC:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.change_log_sync_false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.error_dialog_context)
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									callInformation();
								}
							})
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();

		}
		return null;

	}

	private void startSync(int mode) {
		// Sends the default profile id, the mode and a one-element items array holding 0 to the
		// service through startService, separately from the bound connection that carries the
		// callback.
		long profile_id = SyncProfile.defaultProfile(mContext);

		Intent syncIntent = new Intent(mContext, SyncMLService.class);
		syncIntent.putExtra("oms.android.syncml.profile", profile_id);
		syncIntent.putExtra("oms.android.syncml.mode", mode);
		int[] items = new int[1];
		items[0] = 0;
		syncIntent.putExtra("oms.android.syncml.items", items);
		mContext.startService(syncIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback is unregistered while the binder is still reachable, before the connection
		// is unbound.
		if (mService != null) {
			try {
				mService.unregisterCallBack(mCallBack);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (mConnection != null)
			unbindService(mConnection);
		if (mAccountCheckTask != null) {
			mAccountCheckTask.cancel(true);
		}
		if (mAccountListener != null) {
			AccountManager.get(this).removeOnAccountsUpdatedListener(
					mAccountListener);
		}
		// The load task is cancelled only while still running, so a finished task is left alone.
		if (mLoadChangelogTask != null
				&& mLoadChangelogTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadChangelogTask.cancel(true);
		}
	}

	private void setStatus(int status) {
		// Acts only on a real change; the list, multiple choice and the sync button are enabled
		// only while idle.
		if (mStatus != status) {
			mStatus = status;
			mListView.setEnabled(mStatus == STATUS_IDLE);
			mListView.setChoiceMode(mStatus == STATUS_IDLE ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
			mSyncButton.setEnabled(mStatus == STATUS_IDLE);
		}

	}

	/**
	 * Finishes without setting a result, the same as onSignOut.
	 */
	private void onSignIn() {
		finish();
	}

	private void onSignOut() {
		finish();
	}

	/**
	 * For canceling the activity,while pressing back button
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key sets the result and finishes; super.onKeyDown then handles the key as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callInformation();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
