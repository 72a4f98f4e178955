/*
 * A dashboard screen for managing the user's contacts. It shows the user's own profile card, taken
 * from the local profile raw contact when the platform supports it and fetched from the server
 * otherwise. It also offers entry points for sync, merge, import and card exchange, a "you may
 * know" friends slider, a marker for unsynced contacts, and a banner that appears when the server
 * reports a profile change request. onCreate wires the views, handles a launching notification and
 * starts the card load. onResume starts the change check, and onPause cancels both background
 * tasks. ContactLock gates merge, import and local deletion, and the static mProfileSuggestMsg
 * carries the fetched change data from the background check to the edit screen.
 */
package com.welrerio.contacts.manage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.AccountClient;
import com.welrerio.common.account.AccountException;
import com.welrerio.common.account.ProfileInfo;
import com.welrerio.common.contact.ContactsHelper;
import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.common.util.BLog;
import com.welrerio.contacts.app.ApplicationGlobals;
import com.welrerio.contacts.manage.imports.activity.ImportContactMainActivity;
import com.welrerio.contacts.manage.merge.MergeHandlerFactory;
import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.contacts.manage.merge.activity.ContactFriendActivity;
import com.welrerio.contacts.manage.merge.activity.ContactMergeActivity;
import com.welrerio.contacts.manage.sync.SyncMainActivity;
import com.welrerio.contacts_plus.R;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;
import com.welrerio.profile.model.ContactProfileStruct;
import com.welrerio.profile.model.ContactsProfileOperator;
import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.profilesuggestion.ProfileSuggestionParser;
import com.welrerio.sync.client.transport.ContactServiceClient;
import com.welrerio.sync.client.transport.Transmission;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * One onClick implementation dispatches every dashboard item tap by view id.
 */
public class ContactManagementActivity extends FragmentActivity implements
        View.OnClickListener {

    /**
     * The erase item is added first and with the lower order, so it is the item at index 0 that
     * onPrepareOptionsMenu enables or disables.
     */
    private static final int MENU_ITEME_ERASE = 1;
    private static final int MENU_ITEME_SETTINGS = 2;

    /**
     * Extra key that notificationAction writes and initFromItent reads, holding one of the
     * ApplicationGlobals notification ids.
     */
    private static final String FROM_NOTIFICATION_ID = "from_nf_id";

    /**
     * Non-null only between onCreate starting a server load and onPause cancelling it.
     */
    private ProfileLoader mCardLoader;
    /**
     * Taken from the launching intent's "MergeList" extra and passed unchanged to the merge
     * screen; it may be null when the extra is absent.
     */
    private ArrayList<String> mMergeList;
    /**
     * Null means runTasks will create and start a fresh check, and onPause resets it to null.
     */
    private ProfileChangeCheckingTask mProfileChangeCheck;

    /**
     * Hides the exchange item when no activity resolves the vCard exchange action. exchangeCard is
     * then unreachable, so its startActivity cannot hit a missing handler.
     */
    private void adjustLayout() {
        Intent vcardExchangIntent = new Intent(
                "android.intent.action.SHOW_VCARD_EXCHANGE");
        if (getPackageManager().resolveActivity(vcardExchangIntent, 0) == null) {
            BLog.d("Not found!!");
            findViewById(R.id.contacts_exchange_card).setVisibility(View.GONE);
        }
    }

    /**
     * Appends one inflated row per email, each with the localized email label, a tab, then the
     * address. An empty list adds nothing, and existing rows are kept, so callers clear cardDetail
     * first.
     */
    private void bindEmailDetail(ViewGroup cardDetail, ArrayList<String> emails) {
        for (String email : emails) {
            LayoutInflater re = LayoutInflater.from(this);
            String mail = getString(R.string.contact_merge_contacts_email)
                    + "\t";
            TextView tv = (TextView) re.inflate(R.layout.contact_info_item,
                    null);
            tv.setText(mail + email);
            cardDetail.addView(tv);
        }
    }

    /**
     * Same row building as bindEmailDetail, using the phone label; for example, "555" becomes
     * label + "\t" + "555" in its own row.
     */
    private void bindPhoneDetail(ViewGroup cardDetail, ArrayList<String> phones) {
        for (String phone : phones) {
            LayoutInflater re = LayoutInflater.from(this);
            String label = getString(R.string.contact_merge_contacts_phone)
                    + "\t";
            TextView tv = (TextView) re.inflate(R.layout.contact_info_item,
                    null);
            tv.setText(label + phone);
            cardDetail.addView(tv);
        }
    }

    /**
     * Only refreshes the unsynced-contacts marker.
     */
    private void buildDashboard() {
        updateUnsyncContactsIdentifier();
    }

    /**
     * Import opens only while ContactLock is idle; otherwise the lock's own error message is shown
     * as a long toast.
     */
    private void doImport() {
        if (ContactLock.isInIdle())
            ImportContactMainActivity.actionShow(this);
        else
            Toast.makeText(this, ContactLock.getErrorMsg(this),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Merge is gated by the lock like import and receives the merge list captured from the launch
     * intent.
     */
    private void doMerge() {
        if (ContactLock.isInIdle())
            ContactMergeActivity.actionShow(this, mMergeList);
        else
            Toast.makeText(this, ContactLock.getErrorMsg(this),
                    Toast.LENGTH_LONG).show();

    }

    /**
     * Unlike merge and import, sync opens without checking ContactLock.
     */
    private void doSync() {
        SyncMainActivity.actionShow(this);
    }

    /**
     * Opens the platform viewer on the user's profile raw contact, and does nothing when
     * getMyPeopleId finds none (-1).
     */
    private void doView() {

        long rawContactId = getMyPeopleId();
        if (rawContactId != -1) {
            Uri rawContactUri = ContentUris.withAppendedId(
                    Profile.CONTENT_RAW_CONTACTS_URI, rawContactId);
            Intent intent = new Intent(Intent.ACTION_VIEW, rawContactUri);
            startActivity(intent);
        }
    }

    private void exchangeCard() {
        Intent intent = new Intent("android.intent.action.SHOW_VCARD_EXCHANGE");
        startActivity(intent);
    }

    /**
     * Runs on the change-check worker thread. It asks the contact service for the change request
     * of the stored user id, parses the reply as JSON and returns its "changerequest_data" string.
     * An empty reply returns null and leaves mProfileSuggestMsg untouched. Network failures
     * propagate to the caller.
     */
    private String fetchChangeRequest() throws ClientProtocolException,
            IOException {
        String requestData = null;
        String welrerioId = AccountAdapter.getUserData(this, "welrerio_uid");
        ContactServiceClient client = new ContactServiceClient(this,
                SimpleHttpClient.get());
        String changeRequestString = client.fetchChangeRequest(welrerioId);
        if (TextUtils.isEmpty(changeRequestString)) {
            BLog.d("ContactManagementActivity", "Profile change request get NULL data!");
        } else {
            // A JSON error leaves requestData null, so a non-empty but malformed reply stores null
            // into mProfileSuggestMsg.
            try {
                JSONObject data = new JSONObject(changeRequestString);
                requestData = data.getString("changerequest_data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            BLog.d("ContactManagementActivity", "Profile change request data = " + requestData);
            mProfileSuggestMsg = requestData;
        }
        return requestData;
    }

    /**
     * Looks up the non-deleted profile raw contact of the logged-in account with type "com.welrerio".
     * Returns the first match, or -1 when there is none or the query returns no cursor.
     */
    private long getMyPeopleId() {
        Cursor meCursor = getContentResolver().query(
                Profile.CONTENT_RAW_CONTACTS_URI, new String[] { RawContacts._ID },
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
                + RawContacts.DELETED + "=?",
                new String[] { AccountAdapter.getLoginID(this), "com.welrerio",
                        "0" }, null);
        // The finally block closes the cursor on both the early return and the fall-through path.
        try {
            if (meCursor != null && meCursor.moveToFirst()) {
                return meCursor.getLong(0);
            }
        } finally {
            if (meCursor != null)
                meCursor.close();
        }
        return -1;
    }

    // show the profile suggestion UI.
    private void goProfileEditView() {
        ProfileChangeActivity.actionShow(this, mProfileSuggestMsg);
    }

    /**
     * Clicks are disabled before the slide-out starts so a tap during the animation cannot reopen
     * the edit screen. GONE is set at once, so the container takes no layout space while
     * animating.
     */
    private void hideSuggestionView() {
        mContainer.setClickable(false);
        mContainer.startAnimation(mFloatOut);
        mContainer.setVisibility(View.GONE);
    }

    /**
     * Fills the card from the local profile raw contact and returns true. It returns false on
     * platforms without SDK 4.0 support or when no profile raw contact exists, which makes
     * onCreate fall back to the server load. It returns true even when the profile has no phones,
     * emails or photo.
     */
    private boolean initCardByCacheData() {
        if (!ContactsHelper.isSDK4_0Available())
            return false;

        ContactsProfileOperator profileOperator = new ContactsProfileOperator(
                this);
        if (getMyPeopleId() == -1) {
            return false;
        } else {
            ContactProfileStruct profile = (ContactProfileStruct) profileOperator
                    .load(getMyPeopleId());
            ViewGroup cardDetail = (ViewGroup) findViewById(R.id.card_detail);
            // Clears rows from an earlier binding so the card never shows duplicates.
            cardDetail.removeAllViews();
            if (profile.getPhoneList().size() > 0) {
                List<ContactStruct.PhoneData> phones = profile
                        .getPhoneList();
                ArrayList<String> p = new ArrayList<String>();
                for (ContactStruct.PhoneData phone : phones) {
                    p.add(phone.data);
                }
                bindPhoneDetail(cardDetail, p);
            }

            if (profile.getEmailList().size() > 0) {
                List<ContactStruct.EmailData> emails = profile.getEmailList();
                ArrayList<String> e = new ArrayList<String>();
                for (ContactStruct.EmailData email : emails) {
                    e.add(email.data);
                }
                bindEmailDetail(cardDetail, e);
            }

            // Only the first stored photo is decoded for the thumbnail.
            if (profile.getPhotoList().size() > 0) {
                ImageView photoView = (ImageView) findViewById(R.id.card_thumbnail);
                byte[] value = profile.getPhotoList().get(0).photoBytes;
                Bitmap thumbnail = BitmapFactory.decodeByteArray(value, 0,
                        value.length);
                photoView.setImageBitmap(thumbnail);
            }
            return true;
        }
    }

    /**
     * The slider loads in the background and then runs the callback. The callback reveals the
     * friends container and turns the summary text into a link to ContactFriendActivity, so until
     * it runs the container keeps its layout-defined visibility.
     */
    private void initFriendsView() {
        ContactFriendsSlider slider = (ContactFriendsSlider) findViewById(R.id.contact_friends_slider);
        slider.loadInBackground(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.contacts_friends_container).setVisibility(
                        View.VISIBLE);
                TextView frriendsSummaryText = (TextView) findViewById(R.id.contact_in_account_summary);
                frriendsSummaryText.setText(R.string.contact_you_may_know_title);
                frriendsSummaryText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactFriendActivity.show(ContactManagementActivity.this);
                    }
                });
            }

        });
    }

    /**
     * Reads the merge list, then acts on the notification id. The merge notification opens the
     * merge screen directly without the lock check that doMerge applies, and the import
     * notification opens import. The sync notification and a missing id (-1) only leave the
     * dashboard showing.
     */
    private void initFromItent() {
        Intent intent = getIntent();
        mMergeList = intent.getStringArrayListExtra("MergeList");
        if (intent != null) {
            int requestId = intent.getIntExtra(FROM_NOTIFICATION_ID, -1);
            if (requestId == ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE)
                ContactMergeActivity.actionShow(this,mMergeList);
            else if (requestId == ApplicationGlobals.NOTIFICATION_ID_NEED_SYNC) {
                // nothing to open for the sync notification
            } else if (requestId == ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT) {
                ImportContactMainActivity.actionShow(this);
            }
        }
    }

    /**
     * Caches the banner container and its two animations, which showSuggestionView and
     * hideSuggestionView depend on. It runs in onCreate, before onResume can start a check whose
     * result touches mContainer. Closing only hides the banner, while tapping its text hides it
     * and opens the edit screen.
     */
    private void initSuggestionView() {
        mContainer = (ViewGroup) findViewById(R.id.msg_for_suggestion_view);
        mFloatIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.suggestion_slide_in);
        mFloatOut = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.suggestion_slide_out);
        View closeButton = findViewById(R.id.close_suggestion_view);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideSuggestionView();
            }
        });
        View contextView = findViewById(R.id.suggestion_text_view);
        contextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hideSuggestionView();
                goProfileEditView();
            }
        });
    }

    /**
     * The dashboard is a top-level screen, so the title bar's back key is hidden.
     */
    private void initTitlebar() {
        TextView tv = (TextView) findViewById(R.id.head_title);
        tv.setText(R.string.contact_manage_title);
        findViewById(R.id.back_key).setVisibility(View.GONE);
    }

    /**
     * Runs on the card loader's worker thread. It reads the stored user id and session and fetches
     * the profile detail. IO and account errors are printed and turned into a null result, which
     * ProfileLoader treats as nothing to show.
     */
    private ProfileInfo loadCard() {
        ProfileInfo profile = null;

        String userId = AccountAdapter.getUserData(this, "welrerio_uid");
        String welrerioSession = AccountAdapter.getUserData(this, "welrerio_session");
        try {
            AccountClient client = new AccountClient(this,
                    SimpleHttpClient.get());
            profile = client.getProfileDetailAsObject(userId,
                    welrerioSession);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AccountException e) {
            e.printStackTrace();
        }

        return profile;
    }

    /**
     * Intent used by notifications. CLEAR_TOP finishes any activities above an existing instance
     * in the task, and the notification id tells initFromItent which screen to open.
     */
    public static Intent notificationAction(Context context,
            int notificationId) {
        Intent intent = new Intent(context, ContactManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(FROM_NOTIFICATION_ID, notificationId);
        return intent;
    }

    /**
     * Starts at most one change check per resume cycle, because a non-null task blocks a second
     * start until onPause clears it. When Utils.isSDKAvailable() holds, the task goes to the
     * thread-pool executor so it can run alongside the card loader. Otherwise it uses execute().
     */
    private void runTasks() {
        if (mProfileChangeCheck == null) {
            mProfileChangeCheck = new ProfileChangeCheckingTask();
            if (Utils.isSDKAvailable()) {
                mProfileChangeCheck.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                mProfileChangeCheck.execute();
            }
        }
    }

    public static void showActivity(Activity activity) {
        Intent intent = new Intent(activity, ContactManagementActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Asks for confirmation before deleting local contacts. The dialog cannot be dismissed by back
     * or an outside tap, so only OK or Cancel closes it.
     */
    private void showContactDeletionConfirmDlg() {

        AlertDialog mAlert = new AlertDialog.Builder(this)
                .setMessage(R.string.contact_delete_local_warn).setCancelable(false)
                .setPositiveButton(R.string.contact_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The lock is checked again at confirm time because it may have changed
                        // since the menu item was enabled. Locking with DELETE_LOCAL before
                        // starting DelTask makes import, merge and this menu item report busy
                        // while deletion runs.
                        if (ContactLock.isInIdle()) {
                            // lock the contacts while deleting
                            ContactLock.lockStatus(ContactLock.DELETE_LOCAL);
                            if (Utils.isSDKAvailable()) 
                            {
                                new DelTask().executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            } 
                            else
                            {
                                new DelTask().execute();
                            }

                        } else {
                            // The busy case goes through mHandler and shows the same lock toast
                            // the handler builds.
                            Message msg = ContactManagementActivity.this.mHandler
                                    .obtainMessage(CONTACT_LOCK_ERROR);
                            ContactManagementActivity.this.mHandler.sendMessage(msg);
                        }
                    }
                })
                .setNegativeButton(R.string.contact_btn_canel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                }).create();

        mAlert.show();
    }

    /**
     * Toggles rather than only showing. If a check reports a change while the banner is already
     * visible, for example after a pause and resume, the banner is hidden instead.
     */
    private void showSuggestionView() {
        if (mContainer.getVisibility() == View.GONE) {
            mContainer.setVisibility(View.VISIBLE);
            mContainer.startAnimation(mFloatIn);
            mContainer.setClickable(true);
        } else {
            hideSuggestionView();
        }
    }

    /**
     * Shows a bare "!" whenever at least one contact has changed and not synced. A count of 3
     * still shows "!" and a count of 0 hides the marker.
     */
    private void updateUnsyncContactsIdentifier() {
        int count = ContactsHelper.getChangedContactsCount(this);
        View unsyncView = findViewById(R.id.contact_unsync_ind);
        if (count > 0) {
            TextView message = (TextView) findViewById(R.id.contact_unsync_ind_text);
            message.setText("!");
            unsyncView.setVisibility(View.VISIBLE);
        } else {
            unsyncView.setVisibility(View.GONE);
        }

    }

    /**
     * Viewing the card needs the profile raw-contact API, so taps do nothing on platforms without
     * SDK 4.0 support.
     */
    private void viewCard() {
        if (ContactsHelper.isSDK4_0Available()) {
            doView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.contacts_sync_item:
            doSync();
            break;

        case R.id.contacts_merge_item:
            doMerge();
            break;

        case R.id.contacts_import_item:
            doImport();
            break;

        case R.id.card_id:
            viewCard();
            break;

        case R.id.contacts_exchange_card:
            exchangeCard();
            break;

        default:
            break;
        }

    }

    /**
     * requestWindowFeature must come before setContentView, because the platform rejects window
     * features once content is set. initFromItent may immediately launch merge or import on top of
     * the dashboard. The server load starts only when the local profile could not fill the card.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.contacts_manage);
        findViewById(R.id.card_id).setOnClickListener(this);
        findViewById(R.id.contacts_sync_item).setOnClickListener(this);
        findViewById(R.id.contacts_import_item).setOnClickListener(this);
        findViewById(R.id.contacts_merge_item).setOnClickListener(this);
        findViewById(R.id.contacts_exchange_card).setOnClickListener(this);

        initTitlebar();
        initFriendsView();
        buildDashboard();
        initFromItent();
        initSuggestionView();

        if (!initCardByCacheData()) {
            mCardLoader = new ProfileLoader();
            if (Utils.isSDKAvailable()) {
                mCardLoader.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                mCardLoader.execute();
            }
        }

        // Runs last and hides the exchange item only if nothing can handle its intent.
        adjustLayout();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Order values 1 and 2 keep the erase item first, matching the index 0 used in
        // onPrepareOptionsMenu.
        menu.add(0, MENU_ITEME_ERASE, 1, R.string.contact_menu_delete_local_contact);
        menu.add(0, MENU_ITEME_SETTINGS, 2, R.string.contact_menu_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ITEME_ERASE) {
            showContactDeletionConfirmDlg();
        } else if (item.getItemId() == MENU_ITEME_SETTINGS) {
            SettingsActivity.showSettingActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels both tasks with interruption and drops the references so onResume starts a fresh
     * check. The card loader is only ever started in onCreate, so a server load cancelled here is
     * not restarted on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mCardLoader != null) {
            mCardLoader.cancel(true);
            mCardLoader = null;
        }
        if (mProfileChangeCheck != null) {
            mProfileChangeCheck.cancel(true);
            mProfileChangeCheck = null;
        }
    }

    /**
     * Runs each time the menu is shown, so the erase item's enabled state follows the current lock
     * state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (ContactLock.isInIdle()) {
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        runTasks();
    }

    private ViewGroup mContainer;
    private Animation mFloatIn;
    private Animation mFloatOut;
    /**
     * Static, so the value persists across activity instances. It is written on the change-check
     * worker thread and read when the banner text is tapped.
     */
    private static String mProfileSuggestMsg;
    private static final int CONTACT_LOCK_ERROR = 0;

    /**
     * Created while the activity is constructed on the main thread, so messages run on the main
     * looper where toasts may be shown.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CONTACT_LOCK_ERROR:
                Toast.makeText(ContactManagementActivity.this,
                        ContactLock.getErrorMsg(ContactManagementActivity.this),
                        Toast.LENGTH_LONG).show();
                break;

            default:
                break;
            }
        }
    };

    /*
     * Call the check profile change API
     */
    private class ProfileChangeCheckingTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String data = fetchChangeRequest();
                return ProfileSuggestionParser.parse(data).hasChange();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Once cancel has been called, AsyncTask calls onCancelled instead of this method, so a
         * check cancelled in onPause never toggles the banner.
         */
        @Override
        protected void onPostExecute(Boolean hasChange) {
            BLog.d("ContactManagementActivity", "Profile is changed: " + hasChange);
            if (hasChange)
                showSuggestionView();
        }
    }

    /*
     * Load the user profile from server
     */
    private class ProfileLoader extends AsyncTask<Void, Void, ProfileInfo> {

        @Override
        protected ProfileInfo doInBackground(Void... params) {
            return loadCard();
        }

        /**
         * Also cancels the nested thumbnail loader so a cancelled card load cannot later set the
         * image.
         */
        @Override
        protected void onCancelled() {
            mThumbnailLoader.cancel(true);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ProfileInfo profileInfo) {
            // A null profile, meaning a failed load, leaves the card exactly as the layout or an
            // earlier binding left it.
            if (!isCancelled() && profileInfo != null) {
                if (Utils.isSDKAvailable()) {
                    mThumbnailLoader.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[] {
                        profileInfo.get_image_url()
                    });
                }
                else {
                    mThumbnailLoader.execute(profileInfo.get_image_url());
                }
                
                ViewGroup cardDetail = (ViewGroup) findViewById(R.id.card_detail);
                // The rows are cleared and rebuilt only when contact info is present; otherwise
                // the current rows stay.
                if (profileInfo.getAccountContactInfo() != null) {
                    cardDetail.removeAllViews();
                    bindPhoneDetail(cardDetail, profileInfo.getAccountContactInfo().getPhones());
                    bindEmailDetail(cardDetail, profileInfo.getAccountContactInfo().getEmails());
                }
            }
        }

        /**
         * A new thumbnail loader is created with each ProfileLoader instance. An AsyncTask can be
         * executed only once, so each card load gets exactly one download.
         */
        AsyncTask<String, Void, Bitmap> mThumbnailLoader = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                String url = params[0];
                return Transmission.returnBitMap(url);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // A cancelled or failed download keeps the current thumbnail, such as one decoded
                // from the local profile.
                if (!isCancelled() && result != null) {
                    ImageView imageView = (ImageView) findViewById(R.id.card_thumbnail);
                    imageView.setImageBitmap(result);
                }
            }

        };
    }

    /**
     * Deletes local contacts off the main thread, with start and finish toasts shown on the main
     * thread around the work.
     */
    private class DelTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {

            Toast.makeText(ContactManagementActivity.this,
                    R.string.contact_delete_local_finish_toast,
                    Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(ContactManagementActivity.this,
                    R.string.contact_delete_local_begin_toast, Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only contacts the merge handler classes as not social are deleted; the choice is
            // made inside deleteNotSocialContacts.
            MergeHandlerFactory
                    .newInstanceContactMergeHandler(ContactManagementActivity.this)
                    .deleteNotSocialContacts();
            return null;
        }

    }
}
