/*
 * Shows a contact's request to change the user's own account profile, lets the user accept chosen
 * items, and sends the accepted fields to the server. On create, InitDetailTask loads the sender's
 * profile, icon and change request in the background. It builds a ChangeDetail from the request
 * and the current account data, then adds one row view per change item to the detail layout.
 * Accept runs UpdateAccountTask, which turns the accepted rows into a field map, merges
 * contact-info fields into the server's current contact_info and posts the update. Background
 * results reach the main thread through sendError and mHandler, and closing the screen marks the
 * notification row processed in the provider. The update depends on mShowDetail, mChangeDetail and
 * mMessageId, which the loading task sets.
 */
package com.welrerio.sync.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.AccountClient;
import com.welrerio.common.account.AccountException;
import com.welrerio.common.account.AccountInfo;
import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.contacts_plus.R;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;
import com.welrerio.sync.client.transport.ContactServiceClient;
import com.welrerio.sync.client.transport.Transmission;
import com.welrerio.syncml.ds.imp.common.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

public class ContactChangeInfoActivity extends Activity {
	private static final String TAG = "RequestDetailsActivity";
	
	private static final String AUTHORITY = "com.welrerio.qiupu.provider.inforprovider";
    /**
     * Table of notification rows; dismissNotifyById appends the message id to this URI as a path
     * segment.
     */
    private static final Uri CONTENT_URI_WITHOUT_NOTIFY =
                    Uri.parse("content://" + AUTHORITY + "/" +"notification_without_notify");
	private static final String PROCESSED = "processed";
	private static final String U_ID = "u_id";

	/**
	 * Starts as an empty holder from onCreate and is replaced by the loaded result only when the
	 * request has changes; UpdateAccountTask reads its row views.
	 */
	private ShowDetail mShowDetail;
	private Button mOKButton;
	private Button mAccept;
	private LinearLayout mDetailLayout;
	private InitDetailTask mInitDetailTask;
	private UpdateAccountTask mUpdateAccountTask;

	/**
	 * One progress dialog is shared by both tasks; cancelling it cancels whichever tasks exist and
	 * closes the screen.
	 */
	private ProgressDialog mLoadingDetail;
	Properties mConfigProperties;
	private Intent mIntent;
	/**
	 * Taken from the MSG_ID extra in the background load; it is -1 when the extra is missing.
	 */
	private long mMessageId;
	/**
	 * parseAccountInfo reads the three name parts from this object rather than from the accepted
	 * row.
	 */
	private ChangeDetail mChangeDetail;
	private Context mContext;
	
	/**
	 * These codes are both handler message codes and dialog ids for showDialog and createDialog.
	 */
	private static final int ERROR_LOADING_DATA = 0;
	private static final int ERROR_UPDATE = 1;
	private static final int ERROR_DATA_NO_CHANGE = 2;
	
	/**
	 * The activity creates this handler on the main thread, so dialogs and view changes made here
	 * run on that thread. Code 0 uses a managed dialog with fixed text, while code 1 builds a new
	 * dialog each time that carries the message text.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case ERROR_DATA_NO_CHANGE:
				onNoDataChange();
				break;
			case ERROR_LOADING_DATA:
				showDialog(msg.what);
				break;
			case ERROR_UPDATE:
				Dialog dialog = createDialog(msg.what, msg.obj.toString());
				dialog.show();
				break;
			}
			
		}
	};

	/**
	 * Result contract: null means there was nothing to update; otherwise element 0 is the message
	 * text and element 1 is a Boolean success flag.
	 */
	private class UpdateAccountTask extends AsyncTask<Void, Void, Object[]> {

		@Override
		protected void onPostExecute(Object[] result) {
			// Accept is enabled again on every outcome. Success or nothing-to-update closes the
			// screen; a failure keeps it open behind an error dialog so the user can retry.
			if(mLoadingDetail.isShowing()) {
				mLoadingDetail.dismiss();
			}
			mAccept.setEnabled(true);
			if (result == null){
				Toast.makeText(ContactChangeInfoActivity.this,
						R.string.change_request_no_btn, Toast.LENGTH_SHORT).show();
				clearInformation();
			}
			else {
				// Exception messages can be null; this substitutes the generic update-failed text
				// before the toast and the dialog use it.
				if (result[0] == null) result[0] = getString(R.string.change_request_update_false);
				Toast.makeText(ContactChangeInfoActivity.this,
						result[0].toString(), Toast.LENGTH_SHORT).show();
				if((Boolean) result[1]) {
					clearInformation();
				}
				else {
					sendError(ERROR_UPDATE, result[0].toString());
				}
			}
		}

		@Override
		protected void onPreExecute(){
			// The dialog is dismissed before its message changes so it can be shown again with the
			// updating text; disabling Accept stops a second update from starting while this one
			// runs.
			if(mLoadingDetail.isShowing()) {
				mLoadingDetail.dismiss();
			}
			mLoadingDetail.setMessage(mContext.getString(R.string.change_request_updating));
			mLoadingDetail.show();
			mAccept.setEnabled(false);
		}
		
		/**
		 * Written only by getUpdateParaments on the background thread and read right after it in
		 * doInBackground.
		 */
		private Exception mError;

		/**
		 * Every exception gives null and is kept in mError, which doInBackground reports as a
		 * failure; a null without an error means nothing to update.
		 */
		private Map<String, String> getUpdateParaments(Map<String, String> accountData) {
			Map<String, String> update = null;
			try {
	            update = getUpdateParamter(accountData);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mError = e;
            } catch (IOException e) {
                e.printStackTrace();
                mError = e;
            } catch (AccountException e) {
                e.printStackTrace();
                mError = e;
            } catch (JSONException e) {
                e.printStackTrace();
                mError = e;
            }
			return update;
		}
		@Override
		protected Object[] doInBackground(Void... paramet) {
			Object[] result = null;
			Map<String, String> updateData = getUpdateParaments(
							parseAccountInfo(mShowDetail.getListView()));
			// For example, if no row is accepted, the map is empty, getUpdateParamter returns null
			// without setting mError, and the task returns null; onPostExecute then toasts and
			// closes.
			if (updateData == null) return mError == null ? null : new Object[]{mError.getMessage(), false};
			// Every branch and catch below overwrites both elements, so this default only sets up
			// the array.
			result  = new Object[]{getString(R.string.change_request_update_succ), true};
			
			try {
	            String response = doUpdate(updateData);
	            if(response != null && !"".equals(response)){
	            	JSONObject json = new JSONObject(response);
	            	// "result" is checked before "error_code". For example, {"result":"true"}
	            	// means success, {"result":"false"} means failure, and
	            	// {"error_code":1,"error_msg":"x"} means failure with the text followed by " :
	            	// x".
	            	if(json.has("result")){
	            		if("true".equals(json.getString("result"))){
	            			result[1] = true;
	            			result[0] = getString(R.string.change_request_update_succ);
	            		}
	            		else{
	            			result[1] = false;
	            			result[0] = getString(R.string.change_request_update_false);
	            		}
	            	}
	            	else if(json.has("error_code")){
	            		result[1] = false;
            			result[0] = getString(R.string.change_request_update_false)
            			+ " : " + json.optString("error_msg");
	            	}
	            	else{
	            		// If neither key is present, it is reported as failure with the
	            		// update-failed text.
	            		result[1] = false;
	            		result[0] = getString(R.string.change_request_update_false);
	            	}
	            }
	            else{
	            	// A null or empty server response counts as failure and uses the general error
	            	// text.
	            	result[1] = false;
        			result[0] = getString(R.string.error_dialog_context);
	            }
            } catch (JSONException e) {
				// Each exception becomes a failure that carries the exception's message.
				e.printStackTrace();
				result[1] = false;
				result[0] = e.getMessage();
			} catch (ClientProtocolException e) {
	            e.printStackTrace();
	            result[1] = false;
				result[0] = e.getMessage();
            } catch (IOException e) {
	            e.printStackTrace();
	            result[1] = false;
				result[0] = e.getMessage();
            } catch (AccountException e) {
	            e.printStackTrace();
	            result[1] = false;
				result[0] = e.getMessage();
            }
			return result;
		}
	}

	/**
	 * Returns null on any load failure, which leads to the loading-error dialog; it returns a
	 * holder with mChange false when the request holds no changes.
	 */
	private class InitDetailTask extends AsyncTask<Void, Void, ShowDetail> {


		@Override
		protected void onPostExecute(ShowDetail result) {
			super.onPostExecute(result);
			if(mLoadingDetail.isShowing()) {
				mLoadingDetail.dismiss();
			}
			if(result == null){
				sendError(ERROR_LOADING_DATA, mContext.getString(R.string.error_dialog_context));
			}
			else{
				// The sender header is filled in before the change check, so the sender still
				// appears when there is nothing to change.
				ImageView headerIcon = (ImageView) findViewById(R.id.sender_icon_image);
	            // The layout's default icon stays when the download gave no bitmap.
	            if(result.getHeaderIconBitmap() != null){
	                headerIcon.setImageBitmap(result.getHeaderIconBitmap());
	            }
	            
	            TextView mSendeValidTime = (TextView) findViewById(R.id.sender_request_time_text);
	            String time = Util.getPassTime(result.getRequestTime(), mContext);
	            mSendeValidTime.setText(time);
	            
	            TextView mSenderName = (TextView)findViewById(R.id.sender_name);
	            mSenderName.setText(result.getSenderName());
	            
	            // With no changes, the row views are not attached and mShowDetail keeps its empty
	            // holder; the handler swaps Accept for OK.
	            if(!result.mChange){
	            	sendError(ERROR_DATA_NO_CHANGE, null);
	            	return;
	            }
	            TextView summary = (TextView) findViewById(R.id.sender_request_summary);
	            summary.setText(R.string.change_request_detail_summary);
	            
				mShowDetail = result;
				// Old rows are removed first so repeated results do not duplicate views.
				mDetailLayout.removeAllViews();
				for(View v: mShowDetail.listView){
					mDetailLayout.addView(v);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the loading message that onCreate set on the shared dialog.
			mLoadingDetail.show();
		}

		@Override
		protected ShowDetail doInBackground(Void... param) {
			ShowDetail result = new ShowDetail();
			// Reads the MSG_ID, SENDER_ID and WHEN extras (MSG_ID defaults to -1, WHEN to 0),
			// which is why onCreate sets mIntent before starting this task.
			mMessageId = mIntent.getLongExtra("MSG_ID", -1);
			String friendId = mIntent.getStringExtra("SENDER_ID");
			try {
				AccountClient client = new AccountClient(mContext, SimpleHttpClient.get());
				String details = client.getBaseProfileInfo(friendId, getSessionTicket());
				// An empty profile response makes the task return null, so the loading-error
				// dialog appears.
				if(details == null || "".equals(details)) return null;
				Log.d(TAG, "Sender account details: " + details);
				// The profile reply is a JSON array whose first element is used; getString throws
				// JSONException when a key is missing, which counts as a load failure.
				JSONObject json = new JSONArray(details).getJSONObject(0);
				String name = json.getString(ShowDetail.DISPLAY_NAME);
				String imgUrl = json.getString(ShowDetail.IMAGE_URL);
				Log.d(TAG, "Image icon: " + imgUrl);
				String gender = json.getString(ShowDetail.GENDER);
				result.setSenderName(name);
				// The icon is downloaded here, off the main thread, together with the other
				// network calls.
				result.setHeaderIconBitmap(Transmission.returnBitMap(imgUrl));
				result.setSenderGender(gender);
				long when = mIntent.getLongExtra("WHEN", 0);
				result.setRequestTime(when);
				String changeRequestDetail = fetchChangeRequest(friendId);
				// The change request reply is an object whose "changerequest_data" string is
				// compared with the stored account info to produce the change items.
				json = new JSONObject(changeRequestDetail);
				String changeRequestData = json.getString("changerequest_data");
				String currAccountData = AccountInfo.getAccountInfo(ContactChangeInfoActivity.this);
				mChangeDetail = new ChangeDetail(changeRequestData, ContactChangeInfoActivity.this, currAccountData);
				List<ChangeItem> changeList = mChangeDetail.getChangeItemList();
				// An empty item list returns early without building views.
				if(changeList.size() == 0){
					result.mChange = false;
					return result;
				}
				Log.d(TAG, "change request detail : " + changeRequestData);
				result.setListView(createItemViews(changeList));
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			} catch (AccountException e) {
				e.printStackTrace();
				result = null;
			}		

			return result;
		}

	}
	
	/**
	 * Only rows whose tagged ChangeItemBaseView reports isAccept add entries. Every row view must
	 * carry that tag, as the rows from createItemViews do. A later row with the same key
	 * overwrites an earlier one, and field ids not listed below are skipped.
	 */
	private Map<String, String> parseAccountInfo(List<View> changeItemViews){
		Map<String, String> newInfo = new HashMap<String, String>();
		for(View v : changeItemViews){
			ChangeItemBaseView changeView = (ChangeItemBaseView)v.getTag();
			ChangeItem changeItem = changeView.mChangeData;
			if(!changeView.isAccept()){
				continue;
			}
			switch(changeItem.getFieldId()){
			// An accepted name row writes all three name parts taken from mChangeDetail.
			case ChangeItem.FIELD_NAME:
				newInfo.put("first_name", mChangeDetail.getFirstName());
				newInfo.put("middle_name", mChangeDetail.getMiddleName());
				newInfo.put("last_name", mChangeDetail.getLastName());
				break;
			case ChangeItem.FIELD_PHONE:
				newInfo.put(changeItem.getItemType(), changeItem.getItemValue().toString());
				break;
			case ChangeItem.FIELD_EMAIL:
				newInfo.put(changeItem.getItemType(), changeItem.getItemValue().toString());
				break;
			case ChangeItem.FIELD_ORHER:
				// Other-field types are turned into server keys through AccountInfo.OTHER_MATCHER.
				newInfo.put(AccountInfo.OTHER_MATCHER.get(changeItem.getItemType()), changeItem.getItemValue().toString());
				break;
			}
		}
		return newInfo;
	}
	
	/**
	 * Add changes become AddedItemView rows and update changes become UpdatedItemView rows. Any
	 * other change type logs a stack trace and is left out, so the list can be shorter than its
	 * input.
	 */
	private List<View> createItemViews(List<ChangeItem> list){
		List<View> views = new ArrayList<View>();
		for(ChangeItem item : list){
			View v = null;
			if(item.getChangeType() == ChangeItem.ADD_CHANGE){
				AddedItemView itemView = new AddedItemView(mContext, item);
				v = itemView.getLayoutView();
			}
			else if(item.getChangeType() == ChangeItem.UPDATE_CHANGE){
				UpdatedItemView itemView = new UpdatedItemView(mContext, item);
				v = itemView.getLayoutView();
			}
			else{
				new Throwable().printStackTrace();
			}
			if(v != null ) views.add(v);
		}
		return views;
	}

	/**
	 * The same session ticket is used by the profile fetch, the profile read and the account
	 * update.
	 */
	private String getSessionTicket(){
		return AccountAdapter.getUserData(this, "welrerio_session");
	}

	/**
	 * clearInformation : closes this screen and marks the current
	 * notification as processed in the database
	 */
	private void clearInformation(){
		ContactChangeInfoActivity.this.finish();
		// finish only schedules the close, so this provider update still runs here on the main
		// thread.
		dismissNotifyById(this, mMessageId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sync_request_detail_view);
		// The base context is used for strings and network clients inside the background tasks.
		mContext = getBaseContext();
		mDetailLayout = (LinearLayout) findViewById(R.id.detail_view_layout);
		
		mShowDetail = new ShowDetail();
		mLoadingDetail = new ProgressDialog(this); 
		mLoadingDetail.setMessage(getString(R.string.sync_list_loading));
		mLoadingDetail.setIndeterminate(true);
		mLoadingDetail.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(mInitDetailTask != null){
					mInitDetailTask.cancel(true);
				}
				if(mUpdateAccountTask != null){
					mUpdateAccountTask.cancel(true);
				}
				dialog.dismiss();
				ContactChangeInfoActivity.this.finish();
			}
		});
		
		mAccept   = (Button) findViewById(R.id.yes_btn);
		mAccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSelfAccount();
			}
		});
		mOKButton = (Button) findViewById(R.id.ok_btn);
		mOKButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearInformation();
			}
		});
		
		// This must be set before initDetail, because the loading task reads its extras from
		// mIntent.
		mIntent = getIntent();
		
		initDetail();
	}
	
	/**
	 * Builds a new, unmanaged dialog carrying the caller's text on each call. On the loading
	 * error, both OK and cancel close the screen; on the update error, OK only dismisses so the
	 * user can retry, while cancel closes.
	 */
	protected Dialog createDialog(int id, String errorMsg) {
		Dialog result = null;
		switch (id) {
		case ERROR_LOADING_DATA:
			result = new AlertDialog.Builder(this)
			.setTitle(R.string.sync_list_loading_false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(errorMsg).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					ContactChangeInfoActivity.this.finish();
				}
			}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContactChangeInfoActivity.this.finish();
				}
			}).create();
			break;
		case ERROR_UPDATE:
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.change_request_update_false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(errorMsg)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							ContactChangeInfoActivity.this.finish();
						}
					})
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.create();
			break;
		}
		return result;
	}
	
	/**
	 * Posting through the handler shows the dialog or layout change after the current
	 * onPostExecute returns.
	 */
	private void sendError(int id, String msg){
		Message m = Message.obtain();
		m.what = id;
		m.obj  = msg;
		mHandler.sendMessage(m);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case ERROR_LOADING_DATA:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.sync_list_loading_false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.error_dialog_context)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					ContactChangeInfoActivity.this.finish();
				}
			}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ContactChangeInfoActivity.this.finish();
				}
			}).create();
			break;
		case ERROR_UPDATE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.change_request_update_false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.error_dialog_context)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					ContactChangeInfoActivity.this.finish();
				}
			}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			break;
		}
		return dialog;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) also interrupts a running task, and the progress dialog is dismissed so no
		// window remains after the activity is gone.
		if(mInitDetailTask != null){
			mInitDetailTask.cancel(true);
		}
		if(mUpdateAccountTask != null){
			mUpdateAccountTask.cancel(true);
		}
		if(mLoadingDetail.isShowing()) mLoadingDetail.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen here and is still passed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private String fetchChangeRequest(String uid) throws ClientProtocolException, IOException{
		return new ContactServiceClient(mContext, SimpleHttpClient.get()).fetchChangeRequest(uid);
	}
	
	/**
	 * Returns the server's raw response text; doInBackground treats null or empty as failure.
	 */
	private String doUpdate(Map<String, String> update) throws ClientProtocolException, IOException, AccountException{
		if(update == null) return null;
		String sessionTicket = getSessionTicket();
		
		AccountClient client = new AccountClient(mContext, SimpleHttpClient.get());
		return client.updateAccount(sessionTicket, update);
	}
	
	/**
	 * Returns null for an empty input or an empty server profile. Keys that
	 * AccountInfo.isInContactInfo accepts overwrite a copy of the server's contact_info, which is
	 * then sent whole as one "contact_info" string; other keys are sent as they are. For example,
	 * {a:1, b:2} where only a is a contact-info key gives {b:2, contact_info:"{...existing
	 * fields..., a:1}"}.
	 */
	private Map<String, String> getUpdateParamter(Map<String, String> update) throws 
			ClientProtocolException, IOException, AccountException, JSONException{
		if(update.size() == 0) return null;
		
		String myId = AccountAdapter.getUserData(this, "welrerio_uid");
		String sessionTicket = AccountAdapter.getUserData(this, "welrerio_session");
		Map<String, String> fillUpdate = new HashMap<String, String>();
		AccountClient client = new AccountClient(mContext, SimpleHttpClient.get());
		String accountDetail = client.getProfileContactInfo(myId, sessionTicket);
		if(TextUtils.isEmpty(accountDetail)){
			return null;
		}
		JSONObject json = new JSONArray(accountDetail).getJSONObject(0);
		// Re-parsing the string gives a separate object that can be edited before it is serialised
		// again.
		String contactInfo = json.getJSONObject("contact_info").toString();
		JSONObject jsonContactInfo = new JSONObject(contactInfo);
		Log.d(TAG, "Server return contact_info : " + jsonContactInfo);
		boolean updateContactInfo = false;
		Set<String> keySet = update.keySet();
		for(String key : keySet){
			if(AccountInfo.isInContactInfo(key)){
				jsonContactInfo.remove(key);
				jsonContactInfo.put(key, update.get(key));
				updateContactInfo = true;
			}else{
				fillUpdate.put(key, update.get(key));
			}
		}
		contactInfo = jsonContactInfo.toString();
		if(updateContactInfo){
			fillUpdate.put("contact_info", contactInfo);
		}
		Log.d(TAG, "updated parameters:" + fillUpdate.toString());
		return fillUpdate;
	}

	private void initDetail(){
		// Each call creates a new task, since an AsyncTask runs only once; the field keeps the
		// latest one so onDestroy and the dialog's cancel listener can stop it.
		mInitDetailTask = new InitDetailTask();
		mInitDetailTask.execute();
	}

	private void updateSelfAccount(){
		mUpdateAccountTask = new UpdateAccountTask();
		mUpdateAccountTask.execute();
	}
	
	/**
	 * Replaces Accept with OK, and OK then closes the screen and marks the notification processed.
	 */
	private void onNoDataChange(){
		mAccept.setVisibility(View.GONE);
		mOKButton.setVisibility(View.VISIBLE);
		TextView summary = (TextView) findViewById(R.id.sender_request_summary);
		summary.setText(R.string.change_request_detail_summary_nochange);
	}
	
	/**
	 * Sets processed to true on the row with this id, only where u_id equals the current account's
	 * uid. Returns whether any row changed, which clearInformation ignores.
	 */
	private boolean dismissNotifyById(Context context,
			long id) {
		ContentValues values = new ContentValues();
		values.put(PROCESSED, true);
		int res = context.getContentResolver()
				.update(ContentUris.withAppendedId(CONTENT_URI_WITHOUT_NOTIFY, id), values,
						U_ID + "=?", new String[] { AccountAdapter.getUserData(context, "welrerio_uid") });
		return res > 0;
	}

	/**
	 * Holds what InitDetailTask loads for display; its constants are the JSON keys read from the
	 * sender's profile.
	 */
	class ShowDetail {
		public static final String GENDER = "gender";
		public static final String IMAGE_URL = "large_image_url";
		public static final String DISPLAY_NAME = "display_name";

		private String senderName;
		private Bitmap headerIconBitmap;
		private String senderGender;
		private long requestTime;
		
		/**
		 * Starts true and is cleared only when the request yields no change items.
		 */
		private boolean mChange = true;
		
		public Bitmap getHeaderIconBitmap() {
			return headerIconBitmap;
		}

		public List<View> getListView() {
			return listView;
		}

		/**
		 * Stays null until setListView runs, which happens only when there are changes.
		 */
		private List<View> listView;		

		public long getRequestTime() {
			return requestTime;
		}

		public String getSenderGender() {
			return senderGender;
		}

		public String getSenderName() {
			return senderName;
		}

		public void setHeaderIconBitmap(Bitmap headerIconBitmap) {
			this.headerIconBitmap = headerIconBitmap;
		}

		public void setListView(List<View> listView) {
			this.listView = listView;
		}

		public void setRequestTime(long requestTime) {
			this.requestTime = requestTime;
		}

		public void setSenderGender(String senderGender) {
			this.senderGender = senderGender;
		}
		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}
	}
}
