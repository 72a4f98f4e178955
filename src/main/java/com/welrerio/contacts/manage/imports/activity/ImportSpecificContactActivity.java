/*
 * Lists the device's named raw contacts from accounts other than the one excluded in the query,
 * lets the user tick some of them, and passes the ticked raw contact ids to the import dialog.
 * onCreate starts ImportTask, which loads them through getContactInfos, sorts them by name and
 * installs an adapter; LoadIconTask then fills in contact photos. The filter checkboxes update the
 * shared ImportContactCondition and run FilterTask over the cached full list. Selection is held
 * both in each ContactLookup.isSelected and in mIsSelected, keyed by list position. On submit, the
 * true positions become raw ids, and a posted message opens ContactsImportingDlg only while
 * ContactLock is idle.
 */
package com.welrerio.contacts.manage.imports.activity;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.contacts.manage.imports.activity.ContactsImportingDlg.ImporterResultLisener;
import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity that used to import specific Contact from another account manually.
 */
public class ImportSpecificContactActivity extends FragmentActivity implements OnClickListener,
        ImporterResultLisener {

    /**
     * Log tag for every Log.d call in this class, including the timing lines in getContactInfos.
     */
    public static final String Tag = "importcontact";

    /**
     * Value of Message.what that mHandler acts on; showImportProgress is the only sender.
     */
    private static final int SHOW_CONTACT_IMPORT_DIALOG = 1;

    private ListView mListView;

    private ImportContactAdapter mAdapter;

    private ImportContactCondition mImportCondition;

    private TextView mSelAllView;

    private TextView mSubmitView;

    private View mProgressBarView;

    private CheckBox mFilterEmail;

    private CheckBox mFilterPhone;

    private CheckBox mFilterContact;

    /**
     * Every AsyncTask this activity starts (load, filter, icon) is added here so that onDestroy
     * can cancel them all.
     */
    private List<AsyncTask> mTaskList;

    /**
     * Maps a position in the adapter's current list to whether that row is ticked.
     * buildImportConditions turns the true entries into raw ids, so the keys are only meaningful
     * against the list that mAdapter holds now.
     */
    private Map<Integer, Boolean> mIsSelected;

    /**
     * Unfiltered result of the last getContactInfos call. FilterTask always starts from this list,
     * so clearing a filter brings back rows that an earlier filter dropped.
     */
    private List<ContactLookup> mAccountAllListData;

    /**
     * Starts this activity from any context; no extras are passed.
     */
    public static void actionShow(Context ctx) {
        Intent it = new Intent(ctx, ImportSpecificContactActivity.class);
        ctx.startActivity(it);
    }

    /**
     * Opens the import dialog from a posted message rather than directly from the click handler.
     * The import type travels in arg1.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_CONTACT_IMPORT_DIALOG:
                // The dialog is shown only while ContactLock reports idle; otherwise the lock's
                // error text is shown as a long toast and nothing is imported.
                if (ContactLock.isInIdle()) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // Putting the transaction on the back stack lets the back key dismiss the
                    // dialog.
                    ft.addToBackStack(null);
                    // arg1 carries the import type that startImporting passes.
                    ContactsImportingDlg cid = new ContactsImportingDlg(msg.arg1);
                    cid.show(ft, "contact importing");
                } else {
                    Toast.makeText(ImportSpecificContactActivity.this,
                            ContactLock.getErrorMsg(ImportSpecificContactActivity.this),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_import_view);

        mTaskList = new ArrayList<AsyncTask>();

        // The condition is fetched through getInstance and reset at once, so filter fields and
        // import lists left from earlier use are cleared before this screen sets new ones.
        mImportCondition = ImportContactCondition.getInstance();
        mImportCondition.reset();

        mIsSelected = Collections.synchronizedMap(new HashMap<Integer, Boolean>());

        mProgressBarView = findViewById(R.id.import_progress);

        mSubmitView = (TextView) findViewById(R.id.submit_btn);
        // Submit and select-all stay disabled until a load or filter task finishes with a
        // non-empty list.
        mSubmitView.setEnabled(false);
        mSelAllView = (TextView) findViewById(R.id.selecte_all_btn);
        mSelAllView.setEnabled(false);

        mListView = (ListView) findViewById(R.id.import_list_view);
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCheckBoxClicked(position);
                // Invalidating the adapter redraws the rows, so the checkbox picks up the
                // isSelected value that onCheckBoxClicked just flipped.
                mAdapter.notifyDataSetInvalidated();
            }
        });

        mFilterEmail = (CheckBox) findViewById(R.id.filter_email_checkbox);
        mFilterEmail.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Each filter box sets or clears its own filter field, then rebuilds the list from
                // the full data.
                if (isChecked) {
                    mImportCondition.setFilterField(ImportContactCondition.FILTER_FIELD_EMAIL);
                } else {
                    mImportCondition.clearFilterField(ImportContactCondition.FILTER_FIELD_EMAIL);
                }
                filter();
            }
        });

        mFilterPhone = (CheckBox) findViewById(R.id.filter_phone_checkbox);
        mFilterPhone.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    mImportCondition.setFilterField(ImportContactCondition.FILTER_FIELD_NUMBER);
                } else {
                    mImportCondition.clearFilterField(ImportContactCondition.FILTER_FIELD_NUMBER);
                }
                filter();
            }
        });

        mFilterContact = (CheckBox) findViewById(R.id.filter_contact_checkbox);
        mFilterContact.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    mImportCondition.setFilterField(ImportContactCondition.FILTER_FIELD_CONTACT_INFORMATION);
                } else {
                    mImportCondition.clearFilterField(ImportContactCondition.FILTER_FIELD_CONTACT_INFORMATION);
                }
                filter();
            }
        });

        initTitlebar();

        // The task is registered before it starts, so onDestroy can cancel it even if the activity
        // closes mid-load.
        ImportTask task = new ImportTask();
        mTaskList.add(task);

        // When Utils.isSDKAvailable is true, the task runs on the shared thread pool and can
        // overlap other tasks; otherwise it uses plain execute.
        if (Utils.isSDKAvailable()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute();
        }

    }

    /**
     * Finds the authenticator whose type equals accountType and loads its icon from that
     * authenticator's package resources. It returns null when no authenticator matches or when the
     * package or resource lookup fails, and getView then uses a default icon.
     */
    private Drawable getAccountIconByNameType(String accountType, String accountName) {
        AccountManager mManager = AccountManager.get(this);
        AuthenticatorDescription[] mArrayDes = mManager.getAuthenticatorTypes();

        try {
            for (int i = 0; i < mArrayDes.length; i++) {
                if (mArrayDes[i].type.equals(accountType)) {
                    // A package context for the authenticator's package is needed because iconId
                    // is a resource id inside that package, not inside this app.
                    return createPackageContext(mArrayDes[i].packageName, 0).getResources()
                            .getDrawable(mArrayDes[i].iconId);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Resources.NotFoundException e) {
        }
        return null;
    }

    /*
     * Loads the named raw contacts outside the welrerio account together with
     * their account icon, phone numbers and emails.
     */
    private List<ContactLookup> getContactInfos() {
        // Runs on ImportTask's background thread. It returns contacts in HashMap order; the caller
        // sorts them.
        long t1 = System.currentTimeMillis();
        List<ContactLookup> datalist = new ArrayList<ContactLookup>();
        String[] projectionRaw = new String[] { RawContacts._ID, Contacts.DISPLAY_NAME,
                RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME };
        // Keeps only raw contacts that are not marked deleted and whose account type differs from
        // the literal here, or is null. The null case is spelled out because a plain != comparison
        // in SQL does not match NULL.
        String whereCluseRaw = RawContacts.DELETED + "=0 and (" + RawContacts.ACCOUNT_TYPE
                + " !='com.welrerio' or " + RawContacts.ACCOUNT_TYPE + " is null)";
        Cursor cursorRaw = this.getContentResolver().query(RawContacts.CONTENT_URI, projectionRaw,
                whereCluseRaw, null, null);
        long t2 = System.currentTimeMillis();
        Log.d(Tag, "Get all contact from DB spend time : " + (t2 - t1));
        long rawId;
        List<Long> rawContactIds = new ArrayList<Long>();
        Map<Long, ContactLookup> rawContacts = new HashMap<Long, ContactLookup>();
        // Rows with an empty display name are skipped before their id is collected, so they are
        // absent from the result and from the phone and email queries below.
        for (int i = 0; i < cursorRaw.getCount(); i++) {
            ContactLookup cl = new ContactLookup();
            cursorRaw.moveToPosition(i);
            cl.displayname = cursorRaw.getString(cursorRaw.getColumnIndex(Contacts.DISPLAY_NAME));
            if (TextUtils.isEmpty(cl.displayname)) {
                continue;
            }
            cl.contactId = cursorRaw.getLong(cursorRaw.getColumnIndex(RawContacts.CONTACT_ID));
            cl.rawId = cursorRaw.getLong(cursorRaw.getColumnIndex(RawContacts._ID));
            cl.accountType = cursorRaw.getString(cursorRaw.getColumnIndex(RawContacts.ACCOUNT_TYPE));
            cl.accountName = cursorRaw.getString(cursorRaw.getColumnIndex(RawContacts.ACCOUNT_NAME));
            cl.accountIcon = getAccountIconByNameType(cl.accountType, cl.accountName);
            // The raw contact ids feed the IN clause below.
            rawContactIds.add(cl.rawId);
            rawContacts.put(cl.rawId, cl);
        }

        cursorRaw.close();

        // Joins the collected ids with commas for the IN clauses; for ids 12, 15 and 20 the string
        // is "12,15,20".
        String rawIds = "";
        boolean first = true;
        for (long id : rawContactIds) {
            if (first) {
                rawIds += id;
                first = false;
            } else {
                rawIds += "," + id;
            }
        }

        long t3 = System.currentTimeMillis();
        Log.d(Tag, "Deal all contact from this account spend time : " + (t3 - t2));

        // Inquiry the phone number for this Account
        Cursor phonePointer = this.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.NUMBER, Phone.RAW_CONTACT_ID },
                "raw_contact_id in ( " + rawIds + " )", null, "raw_contact_id");
        // Rows arrive sorted by raw_contact_id, and numbers are gathered until the id changes. For
        // rows (5,a), (5,b), (7,c): a and b are collected, then at c contact 5 gets [a,b]; c is
        // the last row, so contact 7 gets [c]. Every number passes through
        // Utils.formatPhoneNumber.
        rawId = 0;
        List<String> phoneNumberList = new ArrayList<String>();
        while (phonePointer.moveToNext()) {
            long thisId = phonePointer.getLong(phonePointer.getColumnIndex(Phone.RAW_CONTACT_ID));
            String thisNumber = phonePointer.getString(phonePointer.getColumnIndex(Phone.NUMBER));
            // rawId 0 means no group has started yet, so the first row's id opens the first group.
            if (rawId == 0)
                rawId = thisId;
            // The id changed, so the numbers gathered so far belong to the previous raw contact
            // and are written to it as an array.
            if (thisId != rawId) {
                ContactLookup mData = rawContacts.get(rawId);
                mData.phoneNumber = new String[phoneNumberList.size()];
                for (int i = 0; i < phoneNumberList.size(); i++) {
                    mData.phoneNumber[i] = phoneNumberList.get(i);
                }
                phoneNumberList.clear();
                // If the row that started a new id is also the last row, no later row will flush
                // it, so it is stored at once as a one-element array.
                if (!phonePointer.isLast()) {
                    phoneNumberList.add(Utils.formatPhoneNumber(thisNumber));
                } else {
                    mData = rawContacts.get(thisId);
                    mData.phoneNumber = new String[1];
                    mData.phoneNumber[0] = Utils.formatPhoneNumber(thisNumber);
                }
                rawId = thisId;
            } else if ((thisId == rawId) && phonePointer.isLast()) {
                // Last row of an ongoing group: it is added and the whole group is written,
                // because the loop ends after this row.
                phoneNumberList.add(Utils.formatPhoneNumber(thisNumber));
                ContactLookup mData = rawContacts.get(rawId);
                mData.phoneNumber = new String[phoneNumberList.size()];
                for (int i = 0; i < phoneNumberList.size(); i++) {
                    mData.phoneNumber[i] = phoneNumberList.get(i);
                }
                phoneNumberList.clear();
            } else {
                // Same id and more rows to come: keep collecting.
                phoneNumberList.add(Utils.formatPhoneNumber(thisNumber));
            }
        }

        phonePointer.close();

        t2 = System.currentTimeMillis();
        Log.d(Tag, "Get phone data spend time : " + (t2 - t3));

        // Inquiry the email account for this Account
        Cursor EmailPointer = this.getContentResolver().query(Email.CONTENT_URI,
                new String[] { Email.DATA, Email.RAW_CONTACT_ID },
                "raw_contact_id in( " + rawIds + ")", null, "raw_contact_id");
        // The email pass reuses the phone grouping logic and the phoneNumberList buffer, which is
        // emptied first. Addresses are stored unformatted.
        rawId = 0;
        phoneNumberList.clear();
        while (EmailPointer.moveToNext()) {
            long thisId = EmailPointer.getLong(EmailPointer.getColumnIndex(Email.RAW_CONTACT_ID));
            String thisData = EmailPointer.getString(EmailPointer.getColumnIndex(Email.DATA));
            if (rawId == 0)
                rawId = thisId;
            if (thisId != rawId) {
                ContactLookup mData = rawContacts.get(rawId);
                mData.emailAccount = new String[phoneNumberList.size()];
                for (int i = 0; i < phoneNumberList.size(); i++) {
                    mData.emailAccount[i] = phoneNumberList.get(i);
                }
                phoneNumberList.clear();
                if (!EmailPointer.isLast()) {
                    phoneNumberList.add(thisData);
                } else {
                    mData = rawContacts.get(thisId);
                    mData.emailAccount = new String[1];
                    mData.emailAccount[0] = thisData;
                }
                rawId = thisId;
            } else if ((thisId == rawId) && EmailPointer.isLast()) {
                phoneNumberList.add(thisData);
                ContactLookup mData = rawContacts.get(rawId);
                mData.emailAccount = new String[phoneNumberList.size()];
                for (int i = 0; i < phoneNumberList.size(); i++) {
                    mData.emailAccount[i] = phoneNumberList.get(i);
                }
                phoneNumberList.clear();
            } else {
                phoneNumberList.add(thisData);
            }
        }

        EmailPointer.close();

        // Builds the result from the map values, so only contacts kept by the raw cursor loop
        // appear, in no fixed order.
        for (Map.Entry<Long, ContactLookup> entry : rawContacts.entrySet()) {
            datalist.add(entry.getValue());
        }

        t2 = System.currentTimeMillis();
        Log.d(Tag, "Total spend time : " + (t2 - t1));

        // Cached for FilterTask. This is the same list object that ImportTask then sorts in place.
        mAccountAllListData = datalist;

        return datalist;
    }

    /**
     * One raw contact outside the welrerio account. phoneNumber and emailAccount stay null when the
     * contact has no such rows. isSelected is what the row checkbox shows.
     */
    public class ContactLookup {
        public String displayname;

        public long contactId;

        public long rawId;

        public String[] emailAccount;

        public String[] phoneNumber;

        public String accountType;

        public String accountName;

        public Drawable accountIcon;

        public boolean isSelected = false;

        /**
         * Contact photo decoded by LoadIconTask; it stays null until that task reaches this
         * contact, and getView shows a default image meanwhile. accountIcon is the account's icon,
         * not the person's photo.
         */
        public Bitmap mIcon;

        /**
         * Joins all phone numbers and then all emails with newlines. For phones [111, 222] and
         * email [x@y] it returns "111\n222\nx@y", and an empty string when both arrays are null.
         */
        public String getContactInfo() {
            String buffer = "";
            if (phoneNumber != null) {
                for (String phone : phoneNumber) {
                    if (TextUtils.isEmpty(buffer)) {
                        buffer += phone;
                    } else {
                        buffer += "\n" + phone;
                    }
                }
            }

            if (emailAccount != null) {
                for (String email : emailAccount) {
                    if (TextUtils.isEmpty(buffer)) {
                        buffer += email;
                    } else {
                        buffer += "\n" + email;
                    }
                }
            }

            return buffer;
        }

        public String getDisplayname() {
            return displayname;
        }

        public void setDisplayname(String displayname) {
            this.displayname = displayname;
        }
    }

    /**
     * Loads and sorts the contacts off the UI thread, then installs the list and starts photo
     * loading on the UI thread.
     */
    private class ImportTask extends AsyncTask<Void, Void, List<ContactLookup>> {

        @Override
        protected List<ContactLookup> doInBackground(Void... params) {
            Log.d(Tag, "Import task do in background");
            List<ContactLookup> cl = getContactInfos();
            // The sort runs in the background and reorders the list in place.
            comparatorByName(cl);
            return cl;
        }

        @Override
        protected void onPostExecute(List<ContactLookup> result) {
            // The adapter must exist before LoadIconTask starts, because that task reads
            // mAdapter's list.
            initListView(result);

            LoadIconTask task = new LoadIconTask();
            if (Utils.isSDKAvailable()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                task.execute();
            }
            mTaskList.add(task);

            mProgressBarView.setVisibility(View.GONE);
            // An empty result shows the hint view instead of the list and leaves submit and
            // select-all disabled from onPreExecute.
            if (!result.isEmpty()) {
                mSubmitView.setEnabled(true);
                mSelAllView.setEnabled(true);
                mListView.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.cimp_list_hint).setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
            Log.d(Tag, "Import task post");
        }

        @Override
        protected void onPreExecute() {
            Log.d(Tag, "Import task preExecute");
            mListView.setVisibility(View.GONE);
            findViewById(R.id.cimp_list_hint).setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.VISIBLE);
            mSubmitView.setEnabled(false);
            mSelAllView.setEnabled(false);
        }

    }

    /**
     * Decodes each listed contact's photo in the background, then refreshes the list once. Each
     * filter run starts another of these for its new adapter.
     */
    private class LoadIconTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... avoids) {

            // Walks the adapter's current list by contact id and writes each decoded bitmap
            // straight into its ContactLookup.
            for (ContactLookup cl : mAdapter.getListData()) {
                Uri clUri = ContentUris
                        .withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI,
                                cl.contactId);
                InputStream iconIputStream = Contacts.openContactPhotoInputStream(
                        getContentResolver(), clUri);

                cl.mIcon = BitmapFactory.decodeStream(iconIputStream);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A single refresh after all photos are decoded makes the rows pick up the new mIcon
            // values.
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Wraps one sorted or filtered list. Constructing it resets mIsSelected to that list's
     * positions.
     */
    private class ImportContactAdapter extends BaseAdapter {
        private List<ContactLookup> mList;

        public ImportContactAdapter(List<ContactLookup> list) {
            mList = list;
            // positions of a previous list must not carry over; each new position takes its contact's flag
            mIsSelected.clear();
            for (int i = 0; i < getCount(); i++) {
                mIsSelected.put(i, mList.get(i).isSelected);
            }
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position; selection is tracked by position in the same way.
            return position;
        }

        public List<ContactLookup> getListData() {
            return mList;
        }

        /**
         * Reuses the ViewHolder cached in the recycled view's tag, so the child views are looked
         * up only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layoutView = convertView;
            ViewHolder holder;
            if (layoutView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layoutView = inflater.inflate(R.layout.contacts_import_list_item, null, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) layoutView.findViewById(R.id.contact_display_name);
                holder.infoText = (TextView) layoutView.findViewById(R.id.contact_datail_info);
                holder.selectCheck = (CheckBox) layoutView.findViewById(R.id.contact_import_check);
                holder.iconView = (ImageView) layoutView.findViewById(R.id.contact_icon);

                layoutView.setTag(holder);
            }
            holder = (ViewHolder) layoutView.getTag();
            ContactLookup cl = (ContactLookup) getItem(position);
            holder.nameText.setText(cl.displayname);

            Drawable mIcon = cl.accountIcon;
            if (mIcon == null)
                mIcon = getResources().getDrawable(R.drawable.account_phone_icon_big);
            // Compound drawables are not drawn without bounds, so the account icon is given a 38
            // by 38 box and placed to the right of the name.
            mIcon.setBounds(0, 0, 38, 38);
            holder.nameText.setCompoundDrawables(null, null, mIcon, null);
            holder.nameText.setCompoundDrawablePadding(10);
            holder.infoText.setText(cl.getContactInfo());
            holder.contactId = cl.contactId;
            // The checkbox only mirrors cl.isSelected; row clicks go through onCheckBoxClicked,
            // which changes the model.
            holder.selectCheck.setChecked(cl.isSelected);

            if (cl.mIcon != null) {
                holder.iconView.setImageBitmap(cl.mIcon);
            } else {
                holder.iconView.setImageResource(R.drawable.contact_default_user_icon);
            }

            layoutView.setTag(holder);
            return layoutView;
        }

        /**
         * Returns true when no contact in this adapter's list is ticked, including when the list
         * is empty.
         */
        public boolean isSelectNull() {
            for (ContactLookup cl : mList) {
                if (cl.isSelected) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Caches one row's child views in the row's tag.
     */
    class ViewHolder {
        public TextView nameText;

        public TextView infoText;

        public CheckBox selectCheck;

        public ImageView iconView;

        public long contactId;
    }

    /**
     * Wires the title, the back key, submit and select-all. It runs after the buttons are found in
     * onCreate.
     */
    private void initTitlebar() {
        TextView tv = (TextView) findViewById(R.id.head_title);
        tv.setText(R.string.contact_import_main_title);
        findViewById(R.id.back_key).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSubmitView.setText(R.string.contact_import_ok);
        mSubmitView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The import list has to be written to the condition before the dialog is
                // requested.
                buildImportConditions();
                startImporting();

            }
        });

        mSelAllView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's current label decides the direction: the select-all label ticks
                // every row in the current list and the deselect label clears them, and then the
                // label switches.
                String selecteAll = mSelAllView.getText().toString();
                String SEL_ALL = getString(R.string.contact_import_select_all);
                String DESELECT = getString(R.string.contact_import_deselect);

                if (selecteAll.equals(SEL_ALL)) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        mAdapter.getListData().get(i).isSelected = true;
                        mIsSelected.put(i, true);
                    }
                    mSelAllView.setText(DESELECT);
                } else if (selecteAll.equals(DESELECT)) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        mAdapter.getListData().get(i).isSelected = false;
                        mIsSelected.put(i, false);
                    }
                    mSelAllView.setText(SEL_ALL);
                }
                // Redraws all rows so their checkboxes match the new flags.
                mAdapter.notifyDataSetInvalidated();

            }
        });
    }

    /**
     * Clears the condition's accounts and import list, then collects the raw id of every position
     * marked true in mIsSelected. Positions index mAdapter's current list, so after a filter only
     * visible contacts can be chosen.
     */
    private void buildImportConditions() {
        mImportCondition.removeAllAccount();
        mImportCondition.removeImportList();
        List<Long> selectList = new ArrayList<Long>();
        for (Map.Entry<Integer, Boolean> entry : mIsSelected.entrySet()) {
            int position = entry.getKey();
            boolean isSelect = entry.getValue();
            if (isSelect) {
                selectList.add(mAdapter.getListData().get(position).rawId);
            }
        }
        mImportCondition.setImportList(selectList);

    }

    /**
     * Manual imports always use the selected-contacts type.
     */
    private void startImporting() {
        showImportProgress(ContactsImportingDlg.TYPE_IMPORT_BY_SELECTED);
    }

    /**
     * The dialog opens on a later turn of the message loop, through mHandler.
     */
    private void showImportProgress(int importType) {
        Message msg = mHandler.obtainMessage();
        msg.what = SHOW_CONTACT_IMPORT_DIALOG;
        msg.arg1 = importType;
        mHandler.sendMessage(msg);
    }

    /**
     * Flips the row's flag, then rescans the whole list: with nothing ticked, submit is disabled
     * and the button offers select-all; otherwise submit is enabled and it offers deselect.
     */
    private void onCheckBoxClicked(int position) {
        ContactLookup cl = (ContactLookup) mAdapter.getItem(position);
        cl.isSelected = !cl.isSelected;
        if (mAdapter.isSelectNull()) {
            mSubmitView.setEnabled(false);
            mSelAllView.setText(getString(R.string.contact_import_select_all));
        } else {
            mSubmitView.setEnabled(true);
            mSelAllView.setText(getString(R.string.contact_import_deselect));
        }
        // Keeps the position map in step with the flag that buildImportConditions will read.
        mIsSelected.put(position, cl.isSelected);
    }

    /**
     * Each call replaces the adapter, which rebuilds mIsSelected from the contacts' own flags.
     * Ticks survive a filter because the ContactLookup objects are shared.
     */
    private void initListView(List<ContactLookup> sortedData) {
        mAdapter = new ImportContactAdapter(sortedData);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Sorts in place by the displayname field in ascending order, using ImportComparator.
     */
    private void comparatorByName(List<ContactLookup> sortedData) {
        String[] orderKey = new String[] { "displayname" };
        ImportComparator mComparatorName = new ImportComparator(orderKey, ImportComparator.ORDER_ASC);
        Collections.sort(sortedData, mComparatorName);
    }

    /**
     * This activity-level click callback has no body; each button sets its own listener in
     * initTitlebar.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Callback from the importer dialog; nothing is done here when an import finishes.
     */
    @Override
    public void onFinished(String currentAccount) {
    }

    /**
     * Ignored until the first load has produced data. Each run installs a new adapter, which
     * rebuilds the position map from the contacts' selection flags.
     */
    private void filter() {
        // A filter run is started only when the cached list has data; it is registered so
        // onDestroy can cancel it.
        if (mAccountAllListData != null && !mAccountAllListData.isEmpty()) {
            FilterTask task = new FilterTask();
            if (Utils.isSDKAvailable()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                task.execute();
            }
            mTaskList.add(task);
        }
    }

    /**
     * With none of the three filter boxes checked it returns originList itself, not a copy.
     * Otherwise it keeps each contact for which isFilterContact is false.
     */
    private List<ContactLookup> getFilterList(List<ContactLookup> originList) {
        List<ContactLookup> cons = originList;
        if (mFilterEmail.isChecked() || mFilterPhone.isChecked() || mFilterContact.isChecked()) {
            List<ContactLookup> result = new ArrayList<ContactLookup>();
            for (ContactLookup cl : originList) {
                if (!mImportCondition.isFilterContact(cl)) {
                    result.add(cl);
                }
            }
            cons = result;
        }
        return cons;
    }

    /**
     * Rebuilds the displayed list from the cached full list using the current filter fields. It
     * shows the progress view while it runs, like ImportTask.
     */
    private class FilterTask extends AsyncTask<Void, Void, List<ContactLookup>> {

        @Override
        protected List<ContactLookup> doInBackground(Void... params) {
            // With no filter checked this sorts mAccountAllListData in place, since getFilterList
            // returns that same list.
            List<ContactLookup> cl = getFilterList(mAccountAllListData);
            comparatorByName(cl);
            return cl;
        }

        @Override
        protected void onPostExecute(List<ContactLookup> result) {
            initListView(result);

            LoadIconTask task = new LoadIconTask();
            if (Utils.isSDKAvailable()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                task.execute();
            }
            mTaskList.add(task);

            mProgressBarView.setVisibility(View.GONE);

            if (!result.isEmpty()) {
                mSubmitView.setEnabled(true);
                mSelAllView.setEnabled(true);
                mListView.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.cimp_list_hint).setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the list and hint and disables the buttons until the result is shown.
         */
        @Override
        protected void onPreExecute() {
            mListView.setVisibility(View.GONE);
            findViewById(R.id.cimp_list_hint).setVisibility(View.GONE);
            mProgressBarView.setVisibility(View.VISIBLE);
            mSubmitView.setEnabled(false);
            mSelAllView.setEnabled(false);
        }

    }

    /**
     * Cancels every task still in mTaskList so none of them touches the views after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mTaskList.isEmpty()) {
            for (int i = 0; i < mTaskList.size(); i++) {
                AsyncTask task = mTaskList.get(i);
                if (!task.isCancelled()) {
                    // Passing true also interrupts a task whose background work is still running.
                    task.cancel(true);
                }
            }

        }
    }
}
