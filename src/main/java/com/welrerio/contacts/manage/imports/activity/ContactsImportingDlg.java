/*
 * Dialog fragment that runs a contact import and shows its progress and outcome. onCreateView
 * takes the import lock. It also builds the importer, with this fragment as the filter and,
 * through AsyncContactImportListener, as the listener. onResume starts the import from either the
 * accounts or the ID list in the shared ImportContactCondition, but only when the importer is in
 * STATE_NONE. Progress callbacks update the bar and the text. onFinished or onError release the
 * lock and allow cancelling, and onDestroy releases it again and interrupts an import that has not
 * returned to STATE_NONE. The hosting activity must implement ImporterResultLisener, because
 * onFinished casts to it.
 */
package com.welrerio.contacts.manage.imports.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrerio.contacts.manage.imports.AsyncContactImportListener;
import com.welrerio.contacts.manage.imports.WelrerioContactsImporter;
import com.welrerio.contacts.manage.imports.IContactImportFilter;
import com.welrerio.contacts.manage.imports.IContactImportListener;
import com.welrerio.contacts.manage.imports.SysContactsReader;
import com.welrerio.contacts.manage.imports.SysContactsWriter;
import com.welrerio.contacts.manage.merge.DuplicateAnalyzeTask;
import com.welrerio.contacts.manage.merge.activity.ContactMergeActivity;
import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;

/**
 * as contacts' importer ui.
 */
public class ContactsImportingDlg extends DialogFragment implements
		IContactImportFilter, IContactImportListener, View.OnClickListener,
		DuplicateAnalyzeTask.IOnAnalyzeFinshed {
	/**
	 * Selects what onResume passes to the importer: the account array, or the selected ID list.
	 */
	public static final int TYPE_IMPORT_BY_ACCOUNT = 0;
	public static final int TYPE_IMPORT_BY_SELECTED = 1;

	private ImportContactCondition mFilter;

	private WelrerioContactsImporter mImporter;

	private ProgressBar mProgressBar;
	private TextView mProgressTv;
	private LinearLayout mLLayout;
	private Button mBtnMerge;
	private Activity mContext;
	private ArrayList<String> mDuplicatedList;
	private String mStrFormat;
	private ImportingInfo mImportInfo;
	/**
	 * Kept across re-creation through onSaveInstanceState; the no-argument constructor leaves it
	 * 0, which is TYPE_IMPORT_BY_ACCOUNT.
	 */
	private int mImportType;

	public interface ImporterResultLisener {
		public void onFinished(String result);
	}

	public ContactsImportingDlg() {
	}

	public ContactsImportingDlg(int type) {
		mImportType = type;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("import_type", mImportType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mImportType = savedInstanceState.getInt("import_type", mImportType);
		// The dialog cannot be cancelled while importing; onFinished and onError turn cancelling
		// back on.
		this.setCancelable(false);
		setStyle(R.style.contact_dialog,
				android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

	}

	@Override
	public void onResume() {
		super.onResume();
		// importer state 0: not running
		if (mImportType == TYPE_IMPORT_BY_ACCOUNT) {
			// The state check means that resuming after the import has started does not launch a
			// second import. It relies on onCreateView, which runs before onResume, having set
			// mImporter and mFilter.
			if (mImporter
					.getState() == WelrerioContactsImporter.STATE_NONE) {
				Log.i("import", "onResume 2");
				mImporter.importContacts(mFilter.getAccounts(),//
						new SysContactsReader(mContext),
						new SysContactsWriter(mContext));
			}
		} else if (mImportType == TYPE_IMPORT_BY_SELECTED) {
			if (mImporter
					.getState() == WelrerioContactsImporter.STATE_NONE) {
				Log.i("import_part", "onResume 3");
				mImporter.importContacts(mFilter.getImportList(),//
						new SysContactsReader(mContext),
						new SysContactsWriter(mContext));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The import lock is taken here and released in onFinished, onError and onDestroy, so it can
		// be released more than once.
		ContactLock.lockStatus(ContactLock.IMPORT);
		View view = inflater.inflate(R.layout.contacts_import_progress_dlg,
				container, false);
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.cimp_progress_bar);
		mProgressBar.setVisibility(View.GONE);
		mProgressTv = (TextView)  view
				.findViewById(R.id.cimp_progress_prompt_tv);
		mProgressTv.setVisibility(View.GONE);
		mStrFormat = getResources().getString(R.string.cimp_progress_prompt);

		mLLayout = (LinearLayout) view
				.findViewById(R.id.cimp_progress_ll_end);
		mLLayout.setVisibility(View.GONE);
		mBtnMerge = (Button) view
				.findViewById(R.id.cimp_main_merge_check);
		mBtnMerge.setOnClickListener(this);
		Button btnBack = (Button) view
				.findViewById(R.id.cimp_main_back);
		btnBack.setOnClickListener(this);

		// init filter
		mFilter = ImportContactCondition.getInstance();
		mImporter = new WelrerioContactsImporter(mContext, this, //
				new AsyncContactImportListener(mContext, this));
		Log.i("import", "onCreate view");
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Window dialogWindow = getDialog().getWindow();
		// The current attributes are kept; only x and y change.
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		lp.x = 0; // 新位置X坐标
		lp.y = 0; // 新位置Y坐标

		dialogWindow.setAttributes(lp);
	}

	/**
	 * Hands the importer the shared condition's verdict; true leaves the contact out.
	 */
	public boolean filterContact(ContactStruct contact) {
		return mFilter.isFilterContact(contact);
	}

	public void onFinished(ImportingInfo result) {
		Log.i("import", "onFinshed");
		ContactLock.unLockStatus(ContactLock.IMPORT);
		
		mImportInfo = result;
		setCancelable(true);

		mProgressBar.setVisibility(View.GONE);
		mProgressTv.setVisibility(View.VISIBLE);
		mLLayout.setVisibility(View.VISIBLE);
		// A nonzero added count shows the formatted count; zero shows the no-contacts text. Each
		// branch passes the same text to the host activity.
		if (mImportInfo.mAddedCount!=0) {
			String strFormat = getResources().getString(
						R.string.contact_import_done_promt_no_merge);
				mProgressTv.setText(String.format(strFormat,//
						mImportInfo.mAddedCount));
			((ImporterResultLisener) mContext).onFinished(String.format(strFormat,//
					mImportInfo.mAddedCount));
		}
		else
		{
			mProgressTv.setText(getString(R.string.contact_import_none_contact));
			((ImporterResultLisener) mContext).onFinished(getString(R.string.contact_import_none_contact));
		}

	}

	public void onStart(ImportingInfo result) {
		mImportInfo = result;
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setMax(100);

		mProgressTv.setText(getString(R.string.contact_import_analysis));
		mProgressTv.setVisibility(View.VISIBLE);
	}

	public void onError(int errorState) {
		ContactLock.unLockStatus(ContactLock.IMPORT);
		Log.i("import", "importing error:" + errorState);
		setCancelable(true);
        mProgressBar.setVisibility(View.GONE);
        mProgressTv.setText(this.getResources().getString(R.string.contact_import_error));
	}

	public void onImporting(ImportingInfo currentImportingInfo) {
		// Percentage processed, clamped to 1..100 and truncated; for example index 37 of 200 gives
		// 18.5, shown as 18. With a zero count, a positive index gives infinity, which clamps to
		// 100, while 0/0 gives NaN, which passes both tests and casts to 0.
		double progress = (double) currentImportingInfo.mCurrentContactIndex
				/ (double) currentImportingInfo.mContactsCount * 100;
		if (progress < 1)
			progress = 1;
		if (progress > 100)
			progress = 100;
		int per = (int) (progress);
		mProgressBar.setProgress(per);
		mProgressTv.setText(String.format(mStrFormat, per));
	}
	
	@Override
	public void onDestroy() {
		Log.i("import", "onDestroy view");
		
		// Releases the lock again even if onFinished or onError already did, then interrupts an
		// import still running when the dialog goes away.
		ContactLock.unLockStatus(ContactLock.IMPORT);
		
		if (mImporter.getState() != WelrerioContactsImporter.STATE_NONE)
			mImporter.interrupt();
		
		super.onDestroy();
	}

	@Override
	public void onAnalyzeFinshed(ArrayList<String> result) {
		mDuplicatedList = result;
		if (mImportInfo.mAddedCount!=0) {
			if (result!=null &&result.size()>0) {
				String strFormat = getResources().getString(
						R.string.contact_import_done_promt_merge);
				mProgressTv.setText(String.format(strFormat,//
						mImportInfo.mAddedCount, result.size()));
				getView().setVisibility(View.VISIBLE);
			}
			else
			{
				finishedNoMerge();
			}
		}
		else
		{
			mProgressTv.setText(getString(R.string.contact_import_none_contact));
		}
		
	}
	
	private void finishedNoMerge()
	{
		String strFormat = getResources().getString(
				R.string.contact_import_done_promt_no_merge);
		mProgressTv.setText(String.format(strFormat,//
				mImportInfo.mAddedCount));
		mBtnMerge.setVisibility(View.GONE);
		getView().setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Merge opens the merge screen with the stored duplicate list and closes the dialog; back
		// only closes it.
		if (v.getId() == R.id.cimp_main_merge_check) {
			ContactMergeActivity.actionShow(mContext, mDuplicatedList);
			dismiss();
		} else if (v.getId() == R.id.cimp_main_back) {
			dismiss();
		}
	}
}
