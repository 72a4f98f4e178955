/*
 * Shows a one-row list for contacts and lets the user start a sync when local or server contact
 * changes exist. After onCreate returns, a posted runnable registers an account listener and runs
 * AccountCheckTask. When signed in, that task calls checkChange, which computes isLocalChanged()
 * || isServerChanged() off the UI thread, installs a SyncListAdapter, and on a change enables the
 * sync button and binds to SyncMLService once. The service connection registers mCallBack, whose
 * phase events move the progress bar and whose syncEnd re-runs checkChange. mStatus, mService and
 * mHasChange are shared across these callbacks, and a sign-in or sign-out transition finishes the
 * activity.
 */
package com.welrerio.sync.client.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.Configuration;
import com.welrerio.contacts_plus.R;
import com.welrerio.sync.changelog.ChangeLogCollection;
import com.welrerio.sync.changelog.OrderedObjectSelection;
import com.welrerio.sync.changelog.SimpleEntry;
import com.welrerio.sync.client.common.SyncDeviceContext;
import com.welrerio.sync.client.transport.Transmission;
import com.welrerio.sync.client.vdata.PimSyncmlInterface;
import com.welrerio.sync.client.vdata.card.ContactsVCardOperator;
import com.welrerio.sync.ds.config.StoredataSetting;
import com.welrerio.sync.ds.config.SyncProfile;
import com.welrerio.sync.ds.datastore.contacts.ContactsInterface;
import com.welrerio.sync.provider.SyncMLDb;
import com.welrerio.sync.service.ISyncMLCallBack;
import com.welrerio.sync.service.ISyncMLService;
import com.welrerio.sync.service.LocalSyncMLProvider;
import com.welrerio.sync.service.SyncMLProvider;
import com.welrerio.sync.service.SyncMLService;
import com.welrerio.syncml.ds.imp.common.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAppListActivity extends ExtendListActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * mStatus starts at STATUS_NONE, so the first setStatus call with IDLE or WORKING always
     * differs from it and applies the list settings.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_IDLE = 1;
    private static final int STATUS_WORKING = 2;

    private Context mContext;
    private int mStatus;
    private ISyncMLService mService;
    private ServiceConnection mConnection;
    private LayoutInflater mInflater;
    private MyOnAccountsUpdateListener mAccountListener;
    private AccountCheckTask mAccountCheckTask;
    private AsyncTask<Void, Void, Boolean> mLoadSyncListTask;
    private ListView mListView;
    private View mHeaderView;
    private View mProgressLayout;
    private Button mSyncButton;
    private ProgressBar mProgress;
    private boolean mHasChange;
    /**
     * Progress lookup used by setProgressBar: phase p sets primary progress to entry p-1 and
     * secondary progress to entry p. Phases 1 to 6 stay inside the array.
     */
    private int[] mPhaseValue = { 0, 10, 20, 40, 70, 100, 100 };

    public static final String SYNC_ACTION = "query_change_count";

    public ChangeAppListActivity() {
    	super();
        mStatus = STATUS_NONE;
        mConnection = null;
        mAccountListener = null;
        mAccountCheckTask = null;
        mLoadSyncListTask = null;
        mListView = null;
        mHeaderView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.sync_list);
        mContext = this.getApplicationContext();
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mHeaderView = null;
        mListView = getListView();
        mProgressLayout = findViewById(R.id.sync_layout);        
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mSyncButton = (Button) findViewById(R.id.sync_btn);
        mSyncButton.setEnabled(false);
        mSyncButton.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The mode value 200 is passed unchanged to the service as the
                // "oms.android.syncml.mode" extra by startSync.
                startSync(200);
            }
            
        });
        
        setTitleView(R.layout.sync_actionbar,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        
        // Runs on the main looper after onCreate returns. The listener is built before
        // registration, so it captures the current login ID first. With updateImmediately set to
        // true, the immediate callback then sees no null/non-null transition and does not finish
        // the activity.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mAccountListener = new MyOnAccountsUpdateListener();
                AccountManager.get(ChangeAppListActivity.this)
                        .addOnAccountsUpdatedListener(mAccountListener, null,
                                true);

                mAccountCheckTask = new AccountCheckTask();
                mAccountCheckTask.execute();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each of these resources is created lazily, so each is released only if it was set: the
        // binding, both tasks and the account listener.
        if (mConnection != null) {
            unbindService(mConnection);
        }
        if (mAccountCheckTask != null) {
            mAccountCheckTask.cancel(true);
        }
        if (mAccountListener != null) {
            AccountManager.get(this).removeOnAccountsUpdatedListener(
                    mAccountListener);
        }
        if (mLoadSyncListTask != null) {
            mLoadSyncListTask.cancel(true);
        }
        
        super.onDestroy();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	        long id) {
	}

	private class MyOnAccountsUpdateListener implements
	        OnAccountsUpdateListener {
	    private String mAccountId;
	
	    public MyOnAccountsUpdateListener() {
	        mAccountId = AccountAdapter.getLoginID(ChangeAppListActivity.this);
	    }
	
	    @Override
	    public void onAccountsUpdated(Account[] accounts) {
	        // Only a null to non-null change (sign in) or a non-null to null change (sign out)
	        // triggers a callback. Moving from one non-null ID to another does nothing.
	        String accountId = mAccountId;
	        mAccountId = AccountAdapter.getLoginID(ChangeAppListActivity.this);
	        if (mAccountId != null && accountId == null) { // sign in
	            onSignIn();
	        } else if (mAccountId == null && accountId != null) { // sign out
	            onSignOut();
	        }
	    }
	
	}

	private class AccountCheckTask extends AsyncTask<Void, Void, Boolean> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	
	    @Override
	    protected Boolean doInBackground(Void... params) {
	        if (AccountAdapter.getLoginID(mContext) == null) {
	            return Boolean.FALSE;
	        } else {
	            return Boolean.TRUE;
	        }
	    }
	
	    @Override
	    protected void onPostExecute(Boolean isSignedIn) {
	        // When not signed in, sign-in is requested instead of checking changes. A later
	        // sign-in reaches onSignIn through the account listener, which finishes this activity.
	        if (!isSignedIn) {
	            AccountAdapter.requestAccountSignin(ChangeAppListActivity.this,
	                    null, null, null);
	        } else {
	        	checkChange();
	        }
	    }
	}

	private void onSignIn() {
		finish();
	}
	
	private void onSignOut() {
		finish();
	}
	
	/**
	 * The list is enabled and allows multiple choice only while idle. Repeating the same status is
	 * ignored.
	 */
	private void setStatus(int status) {
	    if (mStatus != status) {
	        mStatus = status;
	        mListView.setEnabled(mStatus == STATUS_IDLE);
	        mListView.setChoiceMode(mStatus == STATUS_IDLE ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
	    }
	}
	
	private class MyServiceConnection implements ServiceConnection {
	
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Turns the binder into the service interface, marks the client as in the foreground
	        // and registers mCallBack. A non-zero getSyncStatus() is treated as a sync in
	        // progress.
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
	    public void onServiceDisconnected(ComponentName className) {
	        // Drops the dead interface and rebinds with the same mConnection and flags 0, so
	        // onServiceConnected runs again when the service returns.
	        setStatus(STATUS_IDLE);
	        mService = null;
	        bindService(new Intent(ChangeAppListActivity.this,
	                SyncMLService.class), mConnection, 0);
	    }
	
	}

	/**
	 * Callback the service invokes for alerts, sync phases and the start and end of a sync. Only
	 * these five handlers act: handleAlertMsg, handleSyncPhase, syncBegin, syncEnd and
	 * updateSyncItemStatus's siblings are empty.
	 */
	private ISyncMLCallBack.Stub mCallBack = new ISyncMLCallBack.Stub() {
	
	    @Override
	    public void handleAlertMsg(String msg) throws RemoteException {
	        Toast.makeText(ChangeAppListActivity.this, msg, Toast.LENGTH_LONG)
	                .show();
	    }
	
	    @Override
	    public void handleCallBack(String message) throws RemoteException {
	    }
	
	    @Override
	    public void handleRegisterCallBack(String message, boolean registered)
	            throws RemoteException {
	    }
	
	    @Override
	    public void handleSyncPhase(int phase) throws RemoteException {
	        setProgressBar(phase);
	        Log.d("handleSyncPhase","##############################phase:"+phase);
	    }
	
	    @Override
	    public void updateSyncItemStatus(int mode, int status)
	            throws RemoteException {
	    }
	
	    @Override
	    public void syncBegin() throws RemoteException {
	        int i = 0;
	
	        // Resets both progress levels to 0, makes the bar determinate, then advances it by 1,
	        // so the bar shows 1 before the first phase arrives.
	        setStatus(STATUS_WORKING);
	        Util.clearFilterString();
	        mProgressLayout.setVisibility(View.VISIBLE);
	        mProgress.setProgress(i);
	        mProgress.setSecondaryProgress(i);
	        mProgress.setIndeterminate(false);
	        mProgress.incrementProgressBy(1);
	    }
	
	    @Override
	    public void syncEnd() throws RemoteException {
	        mProgressLayout.setVisibility(View.GONE);
	        // Rebuilds the list, then sets the button from a fresh local-or-server check, so the
	        // button turns off when nothing is left to sync.
	        checkChange();

	        mSyncButton.setEnabled( isLocalChanged() || isServerChanged() );
	    }
	};

	private void setProgressBar(int type) {
	    // Phase 0 leaves the bar alone. For example, phase 3 sets progress to mPhaseValue[2] = 20
	    // and secondary progress to mPhaseValue[3] = 40.
	    if (type != 0) {
	        mProgress.setProgress(mPhaseValue[type - 1]);
	        mProgress.setSecondaryProgress(mPhaseValue[type]);
	    }
	}

	private void startSync(int action) {
	    // Starts SyncMLService with the default profile, the given mode and a one-element items
	    // array holding 0.
	    long profile = SyncProfile.defaultProfile(mContext);
	    Intent intent = new Intent(mContext, SyncMLService.class);
	    intent.putExtra("oms.android.syncml.profile", profile);
	    intent.putExtra("oms.android.syncml.mode", action);
	    int items[] = new int[1];
	    items[0] = 0;
	    intent.putExtra("oms.android.syncml.items", items);
	    mContext.startService(intent);
	}
	
	private void checkChange(){
		mLoadSyncListTask = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected void onPreExecute() {
	            // While loading, the list has no adapter and shows a freshly inflated header. Any
	            // earlier header is removed first so that headers do not stack.
	            setProgressBarIndeterminateVisibility(true);
	            if (mHeaderView != null) {
	                mListView.removeHeaderView(mHeaderView);
	            }
	            mHeaderView = buildHeaderView();
	            mListView.setAdapter(null);
	            mListView.addHeaderView(mHeaderView);
	        }
	
	        @Override
	        protected Boolean doInBackground(Void... params) {
	             // Short-circuits: the network query runs only when no local change is found.
	             return isLocalChanged() || isServerChanged();
	        }
	
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	// The adapter constructor takes its row flag from this result.
	        	mHasChange = result;
	        	SyncListAdapter adapter = new SyncListAdapter(mContext);
	            mListView.setAdapter(adapter);
	            if( result ){//There is change to sync
	            	mSyncButton.setEnabled(true);
	            	// Binding happens only on the first positive check. Later checks reuse
	            	// mConnection.
	            	if (mConnection == null) {
		                mConnection = new MyServiceConnection();
		                bindService(new Intent(ChangeAppListActivity.this,
		                        SyncMLService.class), mConnection, 0);
		            }
	            	// The header is removed only when there are changes. With no changes it stays
	            	// above the row.
	            	if( mHeaderView != null ){
		                mListView.removeHeaderView(mHeaderView);
		                mHeaderView = null;
	            	}
	            } 
	        }
	    }.execute();
	}
	
	/**
	 * Builds host +
	 * "/WebAgentServer/query?action=query_change_count&uid=<uid>&last_sync=<anchor>&device_id=<id>".
	 * The values are concatenated as-is, without URL encoding.
	 */
	private String getChangeCountUrl() {
		SyncDeviceContext syncDeviceContext = new SyncDeviceContext(this);
		String url = Configuration.getWebAgentServerHost(mContext)+"/WebAgentServer/query?action="+SYNC_ACTION;		
		String uid = AccountAdapter.getUserData(this, "welrerio_uid");
		
		url += "&uid="+uid;
		
		getContactStoreDataSetting();
		
		url += "&last_sync="+syncDeviceContext.getLastAnchor();
		
		String device_id = syncDeviceContext.getDeviceId();
		url += "&device_id="+device_id;
		
		Log.d("URL Count Query","############################"+url);
			
		return url;
	}
	
	private StoredataSetting getContactStoreDataSetting(){
		// Reads the "contact" datastore ID from profile row 1 and closes LocalSyncMLProvider in
		// finally, even if the query or read throws. It expects row 1 to exist.
		SyncMLProvider localSyncProvider = new SyncMLProvider();
		localSyncProvider.onCreate();
		
		Uri uri = ContentUris.withAppendedId(SyncMLDb.ProfileTable.CONTENT_URI, 1L);
		Log.d("DB", "################################:"+uri);
		try {
			Cursor cur = LocalSyncMLProvider.query(uri,
					new String[] { "_id", "contact" },
					null, null, null);

			cur.moveToFirst();
			long contactDsId = cur.getLong(cur
					.getColumnIndexOrThrow("contact"));
			cur.close();

			return new StoredataSetting(contactDsId);
		} finally {
			LocalSyncMLProvider.close();
		}		
	}
	
	private boolean isLocalChanged(){//from anchor to local
		boolean retVal = false;
		
		// Builds a contacts datastore backed by a vCard operator and collects changes against ID
		// 1. Any non-empty added, deleted or modified list means a local change, and a null list
		// counts as empty.
		ChangeLogCollection manager = new ChangeLogCollection(getContentResolver());
		
		PimSyncmlInterface op = new ContactsVCardOperator(true);
		
		ContactsInterface contactsInterface = new ContactsInterface(getContentResolver(), op,
				"text/x-vcard", "0:", ContactsContract.RawContacts.CONTENT_URI);		

		OrderedObjectSelection changeList = manager.executeChangeCollection(contactsInterface, 1L);
		
		List added = changeList.getAdded();
		List deleted = changeList.getDeleted();
		List<SimpleEntry> modified = changeList.getModified();
		
		if( (added != null && added.size() > 0 ) || (deleted != null && deleted.size() > 0) || (modified != null && modified.size() > 0) ){
			retVal = true;
		}
		
		return retVal;
	}

	private boolean isServerChanged(){
		boolean retVal = false;
		
		try {
			// Expects a JSON reply such as
			// {"action":"query_change_count","data":{"added":2,"deleted":0,"updated":1}}, whose
			// counts sum to 3 and give true. A null or empty reply, another action value, or a
			// JSONException all give false.
			String response = Transmission.getResponseString(getChangeCountUrl());
			if( response != null && !"".equals(response)  ){
				JSONObject object;
	

				object = new JSONObject(response);
				String action = object.getString("action");
				if ( SYNC_ACTION.equals(action) ) {
					JSONObject jsonObject = object.getJSONObject("data");
					int added = jsonObject.getInt("added");
					int deleted = jsonObject.getInt("deleted");
					int modified = jsonObject.getInt("updated");
					int total = added + deleted + modified;
					
					if( total > 0 ){
						retVal = true;
					}					
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return retVal;
	}

	private View buildHeaderView(){
		return mInflater.inflate(R.layout.sync_contact_detail_list_item_item_header, null, false);
	}
	
	/**
	 * Adapter that always holds exactly one row describing the contacts app. The row's change flag
	 * is read from mHasChange when the adapter is constructed.
	 */
	class SyncListAdapter extends BaseAdapter {
		private class ArrayItem{//A row in the list
			private Drawable mIcon;
			private String mLastSyncTime;
			private String mSummary;
			private boolean mIsChange;
			public Drawable getmIcon() {
				return mIcon;
			}
			public String getmLastSyncTime() {
				return mLastSyncTime;
			}
			public String getmSummary() {
				return mSummary;
			}
			public boolean ismIsChange() {
				return mIsChange;
			}
			public void setmIcon(Drawable mIcon) {
				this.mIcon = mIcon;
			}
			public void setmIsChange(boolean mIsChange) {
				this.mIsChange = mIsChange;
			}
			public void setmLastSyncTime(String mLastSyncTime) {
				this.mLastSyncTime = mLastSyncTime;
			}
			public void setmSummary(String mSummary) {
				this.mSummary = mSummary;
			}
			
		}
		
		
		
		protected ArrayList<ArrayItem> mList;// List item.
		protected Context mContext;// Context.

		public SyncListAdapter(Context context) {//create SyncListAdapter with a single contacts item
			mContext = context;
			SyncDeviceContext syncDeviceContext = new SyncDeviceContext(context);
			mList = new ArrayList<ArrayItem>();
			ArrayItem item = new ArrayItem();
			Drawable icon;
			// The icon defaults to this app's launcher image and is replaced by the contacts
			// package icon when that package is found. mLastSyncTime receives the package label,
			// while the summary carries the last-sync text built from the anchor.
			String lasySyncTime = Util.getTimeStr(syncDeviceContext.getLastAnchor(), mContext);//Anchor
			PackageManager pm = getPackageManager();
			ApplicationInfo info;
			String LastSyncTime = "";
			
			icon = getResources().getDrawable(R.drawable.sync_ic_launcher);
			
			try {
				info = pm.getApplicationInfo("com.android.contacts", 0);
				icon = info.loadIcon(pm);
				LastSyncTime = info.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			item.setmIcon(icon);
			item.setmLastSyncTime(LastSyncTime);
			item.setmSummary(getString(R.string.last_sync)+lasySyncTime);
			item.setmIsChange( mHasChange );
			
			mList.add(item);
			
		}
		
		/*
		 * Go to preview activity.
		 * */
		private void goToDetail(){
			// The adapter is given the application context from checkChange, and starting an
			// activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
			Intent intent = new Intent();
			intent.setClass( mContext, ContactSyncPreviewActivity.class );
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			mContext.startActivity(intent);
			
		}
		
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public ArrayList<ArrayItem> getList() {
			return mList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and ignores convertView, so no view is recycled.
			View itemView = mInflater.inflate(R.layout.sync_list_item,
					parent, false);
			ViewHolder vh = new ViewHolder(itemView);
		
			if (mList.size() != 0) {
				ArrayItem item = mList.get(position);
				
				vh.mIcon.setBackgroundDrawable(item.getmIcon());
				vh.mLastSyncTime.setText(item.getmLastSyncTime());
				vh.mSummary.setText(item.getmSummary());
				// The change icon and the detail button are both shown only when the row was built
				// while changes existed.
				vh.mIsChange.setVisibility(item.ismIsChange() ? View.VISIBLE	: View.GONE);
				vh.mToDetails.setVisibility(item.ismIsChange() ? View.VISIBLE	: View.GONE);
			}

			final ImageButton imgButton = (ImageButton) itemView.findViewById(R.id.show_detail);
			imgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToDetail();
				}
			});						

			itemView.setTag(vh);
			return itemView;
		}

		public void setList(ArrayList<ArrayItem> list) {
			mList = list;
			notifyDataSetChanged();
		}

	}
	
	/**
	 * Caches the row's child views. getView attaches one to each row as its tag.
	 */
	private static class ViewHolder {
		private ImageView mIcon; // To show app icon.
		private TextView mLastSyncTime; 
		private TextView mSummary;
		private ImageView mIsChange; // change icon.
		private ImageButton mToDetails;
		public ViewHolder(View v) {
			mIcon = (ImageView) v.findViewById(R.id.app_icon);
			mLastSyncTime = (TextView) v.findViewById(R.id.last_sync_time);
			mSummary = (TextView) v.findViewById(R.id.sync_summary);
			mIsChange = (ImageView) v.findViewById(R.id.show_change);
			mToDetails = (ImageButton) v.findViewById(R.id.show_detail);
		}

	}

	@Override
	public void onClick(View v) {
		
	}
}
