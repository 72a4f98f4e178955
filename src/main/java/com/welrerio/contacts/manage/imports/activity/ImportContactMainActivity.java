/*
 * Shows the accounts whose contacts can be imported and starts an import of the ticked ones.
 * onCreate builds the AccountInfo array from AccountMgr and ContactsReader, resolving each label
 * and icon, then binds it to the list through AccountSelector. Checkbox changes write back into
 * the shared AccountInfo objects and turn the submit button on or off. Submit copies the ticked
 * accounts and the phone filter into the ImportContactCondition instance, then sends a message
 * whose handler checks ContactLock before showing ContactsImportingDlg.
 */
package com.welrerio.contacts.manage.imports.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.contacts.manage.imports.AccountMgr;
import com.welrerio.contacts.manage.imports.ContactsReader;
import com.welrerio.contacts.manage.imports.SysContactsReader;
import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;

/**
 * Lists each non-Welrerio account that has contacts with a checkbox and a phone-number filter, then
 * opens the importing dialog for the selected accounts.
 */
public class ImportContactMainActivity extends FragmentActivity
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ContactsImportingDlg.ImporterResultLisener {

	public static final String Tag = "importcontact";
	/**
	 * The what code handled by mHandler; arg1 carries the import type.
	 */
	private static final int SHOW_CONTACT_IMPORT_DIALOG = 1;
	private AccountInfo[] mAccounts;
	private int mAccountCount;
	
	private CheckBox mChkbox;
	private ListView mListView;
	private TextView mTvImport;
	
	/**
	 * Opens this screen with an explicit intent built on the given context.
	 */
	public static void actionShow(Context context) {
		Intent intent = new Intent(context, ImportContactMainActivity.class);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set or Android throws, so
		// this comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.contacts_import_main);

		initTitlebar();
		// Account data must exist before initView, which decides from mAccounts whether to show
		// the list or hide the account and filter sections.
		initAccountData();
		initView();
	}
	
	private void initTitlebar() { 
		((TextView) findViewById(R.id.head_title)).setText(R.string.contact_import_main_title); 
		// The back key in the title bar acts like the system Back button.
		findViewById(R.id.back_key).setOnClickListener(new View.OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					onBackPressed(); 
				} 
		 }); 
		((TextView) findViewById(R.id.submit_btn)).setText(R.string.contact_import_ok); 
	}

	/**
	 * mAccounts is sized to every account, but only the first mAccountCount slots are filled.
	 * Example: 4 accounts, one Welrerio and one empty, give length 4, count 2 and slots 2 and 3 null.
	 * The array is null when none qualify.
	 */
	private void initAccountData() {
		AccountMgr accMgr = new AccountMgr(this);
		
		int i = 0;
		Account[] accounts = accMgr.getAllAccounts();
		if (accounts != null) {
			// Sized for every account because how many qualify is only known after the loop.
			mAccounts = new AccountInfo[accounts.length];
			ContactsReader contactsReader = new ContactsReader(new SysContactsReader(this));
		
			for (Account account : accounts) {
				// Accounts that AccountMgr reports as Welrerio accounts are skipped, as are
				// accounts with no contact ids below.
				if (accMgr.isWelrerioAccount(account))
					continue;
				
				long[] contactsIDs = contactsReader.getContactsIDs(account);
				if (contactsIDs == null || contactsIDs.length == 0) {
					continue;
				}
				
				mAccounts[i] = new AccountInfo();
				mAccounts[i].mAccount = account;
				mAccounts[i].mCount = contactsIDs.length;
				
				// Fills label and icon; the icon can stay null.
				getAccountInfo(mAccounts[i]);
				i++;
			}
		}
		
		mAccountCount = i;
		// A null array tells initView there is nothing to import.
		if (mAccountCount == 0)
			mAccounts = null;
	}
	
	private void initView() {
		findViewById(R.id.import_specific_people_view).setOnClickListener(this);
		mTvImport = (TextView) findViewById(R.id.submit_btn);
		mTvImport.setVisibility(View.VISIBLE);
		mTvImport.setOnClickListener(this);
		
		if (mAccounts != null) {
			((TextView) findViewById(R.id.cimp_main_list_hint)).setVisibility(View.GONE);
			mListView = (ListView) findViewById(R.id.cimp_account_list);
			// More than five accounts cap the list at 300 pixels, since LayoutParams heights are
			// in pixels; with five or fewer the layout's own height stays.
			if (mAccountCount > 5) {
				ViewGroup.LayoutParams lp = mListView.getLayoutParams();
				lp.height = 300;
				mListView.setLayoutParams(lp);
			}
			mListView.setAdapter(new AccountSelector());
			mChkbox = (CheckBox) findViewById(R.id.cimp_filter_chkbox);
		} else {
			// With no account to import the button stays disabled, so buildImportConditions is
			// only reached from it when the list and filter checkbox exist.
			mTvImport.setEnabled(false);
			findViewById(R.id.cimp_main_ll_account).setVisibility(View.GONE);
			findViewById(R.id.cimp_main_ll_filter).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit_btn) {
			// Conditions are written before the import is requested, since the dialog only opens
			// once the sent message is handled.
			buildImportConditions();
			startImporting();
		} else if (v.getId() == R.id.cimp_filter_chkbox) {
			mChkbox.setChecked(!mChkbox.isChecked()); 
		} else if(v.getId() == R.id.import_specific_people_view){
			ImportSpecificContactActivity.actionShow(this);
		}
	}

	/**
	 * Goes through the handler so the lock check and dialog run as a posted message; the import
	 * type reaches the dialog via arg1.
	 */
	private void startImporting() {
		showImportProgress(ContactsImportingDlg.TYPE_IMPORT_BY_ACCOUNT);
	}

	/**
	 * Value handed to setFilterField when the filter checkbox is ticked.
	 */
	private static final int Only_With_Phone_No = 1; 
	private void buildImportConditions() {
		ImportContactCondition condition = ImportContactCondition.getInstance();
		// Clearing the instance from getInstance first keeps accounts and filters from an earlier
		// submit out of this one.
		condition.removeAllAccount();
		for (int i = 0; i < mAccountCount; i++) {
			if (mAccounts[i].mChecked) {		
				ImportContactCondition.getInstance().addAccount(mAccounts[i].mAccount);
			}
		}
		condition.clearFilters();
		if (mChkbox.isChecked()) {
			condition.setFilterField(Only_With_Phone_No);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag is the AccountInfo bound in getView, so the ticked state lives in the data, not
		// in the reused row.
		AccountInfo info = (AccountInfo) buttonView.getTag();
		if (info != null) {
			info.mChecked = isChecked;
		}

		// Ticking always enables submit; unticking scans every account and keeps it enabled only
		// if one is still ticked. Example: two accounts both ticked, untick the first: its
		// mChecked is already false, the scan finds the second, so submit stays enabled; untick
		// the second too and it turns off.
		boolean enable = isChecked;
		if (!enable) {
			AccountSelector adapter = (AccountSelector) mListView.getAdapter();
			int i = 0;
			for (; i < adapter.getCount(); i++) {
				if (((AccountInfo) adapter.getItem(i)).mChecked) {
					enable = true;
					break;
				}
			}
		}
		mTvImport.setEnabled(enable);
	}

	private class AccountInfo {
		public String mLable;
		public Drawable mIcon;
		public Account mAccount;
		public int mCount;
		/**
		 * Starts true, so every listed account is selected and submit is enabled on first show.
		 */
		public boolean mChecked = true;
	}

	private void getAccountInfo(AccountInfo accInfo) {
		if (accInfo == null)
			return;
			
		// The finally block runs on every exit, including the early returns and the caught
		// exceptions, so a missing or empty label always falls back to the account name, while the
		// icon may remain null.
		try {
			String accountType = accInfo.mAccount.type ;
			// The local phone account uses this app's own icon and its account name as label.
			if ("phone.local".equals(accountType)) {
                accInfo.mIcon = getResources().getDrawable(R.drawable.account_phone_icon_big);
                accInfo.mLable = accInfo.mAccount.name;
				return;
            }
			
			// Other types take icon and label from the authenticator with the same type, read
			// through a context for that authenticator's package.
			AuthenticatorDescription[] auths = AccountManager.get(this).getAuthenticatorTypes();
			for (int i = 0; i < auths.length; i++) {
				if (!auths[i].type.equals(accInfo.mAccount.type))
					continue;
				
				Context otherCxt = createPackageContext(auths[i].packageName, 0);

				accInfo.mIcon = otherCxt.getResources().getDrawable(auths[i].iconId);
				CharSequence label = otherCxt.getResources().getText(auths[i].labelId);
				if (label != null)
					accInfo.mLable = label.toString();
				return;
			}

		} catch (PackageManager.NameNotFoundException e) {
            // fall through
		} catch (Resources.NotFoundException e) {
			// fall through
		} finally {
			// fall back to the account name when no label was found
			if (accInfo.mLable == null || accInfo.mLable.length() == 0)
				accInfo.mLable = accInfo.mAccount.name;
		}
	}

	private class AccountSelector extends BaseAdapter {

		@Override
		public int getCount() {
			// Uses mAccountCount rather than the array length, so the null tail slots are never
			// requested.
			return mAccountCount;
		}

		@Override
		public Object getItem(int position) {
			return mAccounts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			 
			// Rows are inflated once and reused; the AccountItem in the view tag keeps the child
			// views so later binds skip findViewById.
			if (view == null) {
				AccountItem ai = new AccountItem();
				LayoutInflater infater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = infater.inflate(R.layout.contact_import_account_list_item, null, false);
						
				ai.mChkBox = (CheckBox)view.findViewById(R.id.cimp_account_item_chkbox);
				ai.mChkBox.setOnCheckedChangeListener(ImportContactMainActivity.this);
				ai.mTvTitle = (TextView)view.findViewById(R.id.cimp_account_item_name);
				ai.mTvCount = (TextView)view.findViewById(R.id.cimp_account_contacts_count);
				ai.mIcon = (ImageView)view.findViewById(R.id.cimp_account_item_icon);
				
				view.setTag(ai);
			}
			
			final AccountItem accItem = (AccountItem)view.getTag();
			AccountInfo info = (AccountInfo) getItem(position);
			if (accItem != null && info != null) {
				accItem.mTvTitle.setText(info.mLable);
				accItem.mTvCount.setText(String.format("%d", info.mCount));
				if (info.mIcon != null) {
					accItem.mIcon.setBackgroundDrawable(info.mIcon);
				}
				// The tag is set before setChecked because setChecked on a reused row can fire
				// onCheckedChanged, which must update this row's AccountInfo, not the one shown
				// before.
				accItem.mChkBox.setTag(info);
				accItem.mChkBox.setChecked(info.mChecked);
			}
			
			return view;
		}
	}
	
	private class AccountItem {
		public CheckBox mChkBox;
		public TextView mTvTitle;
		public TextView mTvCount;
		public ImageView mIcon;
	}
	
	/**
	 * Sending instead of calling defers the lock check and dialog to handleMessage, after the
	 * current click has returned.
	 */
	private void showImportProgress(int importType) {
		Message msg = mHandler.obtainMessage();
		msg.what = SHOW_CONTACT_IMPORT_DIALOG;
		msg.arg1 = importType;
		mHandler.sendMessage(msg);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_CONTACT_IMPORT_DIALOG:
				// While ContactLock is not idle, the user gets its error message as a toast and no
				// dialog opens.
				if (!ContactLock.isInIdle()) {
					Toast.makeText(ImportContactMainActivity.this, ContactLock.getErrorMsg(ImportContactMainActivity.this), Toast.LENGTH_LONG).show();
					break;
				}
				
				FragmentManager fm = getSupportFragmentManager();
		    	FragmentTransaction ft = fm.beginTransaction(); 
		    	// Added to the back stack so Back dismisses the dialog by popping this
		    	// transaction.
		    	ft.addToBackStack(null);
		    	new ContactsImportingDlg(msg.arg1).show(ft, "contact importing");
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onFinished(String lastErrorMessage) {
		
	}
	
}
