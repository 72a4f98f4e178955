/*
 * Shows the people the signed-in user may know, fetched from network services in background tasks.
 * ContactFriendsLoader gathers candidate ids from two data-mining queries and drops existing
 * friends and the user's own id. It then fetches basic profiles into mPeopleMayKnow, sorts them,
 * installs the adapter and starts ContactsFriendRealNameFinder, and downloads thumbnails one at a
 * time, refreshing the list after each. The finder fills in real names on the same profile objects
 * and refreshes once. Both tasks are cancelled when the activity is destroyed.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.AccountClient;
import com.welrerio.common.account.AccountException;
import com.welrerio.common.account.ProfileInfo;
import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.common.util.BLog;
import com.welrerio.contacts_plus.R;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;
import com.welrerio.sync.client.transport.ContactDataMiningService;
import com.welrerio.sync.client.transport.ContactServiceClient;
import com.welrerio.sync.client.transport.Transmission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactFriendActivity extends Activity implements AdapterView.OnItemClickListener {
    private ContactFriendsLoader mLoader;
    private ContactsFriendRealNameFinder mRealNameFinder;

    /**
     * The adapter receives this same list object, so a row position also indexes this list in
     * onItemClick; both background tasks write into its elements.
     */
    private ArrayList<ContactFriendProfile> mPeopleMayKnow = new ArrayList<ContactFriendProfile>();

    /**
     * Joins the ids with commas and no spaces, so {"a", "b", "c"} becomes "a,b,c"; when given a
     * HashSet, the order follows the set's iteration.
     */
    private String buildString(Iterable<String> ids) {
        StringBuffer s = new StringBuffer();

        for (String eid : ids) {
            if (s.length() > 0) {
                s.append(",");
            }
            s.append(eid);
        }

        return s.toString();
    }

    private void initTitleBar() {
        setHeadTitle(R.string.contact_exchange_cards);

        View back = findViewById(R.id.back_key);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactFriendActivity.this.onBackPressed();
            }
        });

    }

    /**
     * Any running loader is cancelled, which interrupts its thread if it is running, before a new
     * loader starts, so only the newest one gets past its cancellation checks.
     */
    private void loadFriendsList() {
        if (mLoader != null) {
            mLoader.cancel(true);
        }
        mLoader = new ContactFriendsLoader();
        mLoader.execute();
    }

    /**
     * Posted to the UI thread because the loader calls it from its background thread. The list
     * already has a ContactsFriendAdapter by then, since setListViewAdapter posts its runnable
     * before any refresh is posted.
     */
    private void notificationDataChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final ListView listView = (ListView) findViewById(android.R.id.list);
                ContactsFriendAdapter adapter = (ContactsFriendAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Posted to the UI thread because the loader calls this from doInBackground.
     */
    private void setListViewAdapter(final List<ContactFriendProfile> profiles) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final ListView listView = (ListView) findViewById(android.R.id.list);
                listView.setAdapter(new ContactsFriendAdapter(profiles));
            }
        });
    }

    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, ContactFriendActivity.class));
    }

    /**
     * Follows the same cancel-then-restart pattern as loadFriendsList.
     */
    private void startRealNameFindingTask() {
        if (mRealNameFinder != null) {
            mRealNameFinder.cancel(true);
        }
        mRealNameFinder = new ContactsFriendRealNameFinder();
        mRealNameFinder.execute();
    }

    private void viewFriend(String mWelrerioId) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("welrerio://profile/details").buildUpon()
                .appendQueryParameter("uid", mWelrerioId)
                .appendQueryParameter("tab", "2")
                .build();
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_friends);
        initTitleBar();
        final ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        loadFriendsList();
    }

    @Override
    protected void onDestroy() {
        if (mLoader != null) {
            mLoader.cancel(true);
        }
        if (mRealNameFinder != null) {
            mRealNameFinder.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The position maps straight into mPeopleMayKnow because the adapter shows that same list in
     * the same order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactFriendProfile profile = mPeopleMayKnow.get(position);
        if (profile != null) {
            viewFriend(profile.welrerio_id);
        }
    }

    /**
     * Falls back to the window title when the layout has no head_title view.
     */
    protected void setHeadTitle(int resId) {
        /* set title text */
        final TextView head_title = (TextView) this.findViewById(R.id.head_title);
        if (head_title != null) {
            head_title.setText(resId);
        } else {
            this.setTitle(resId);
        }
    }

    private class ContactsFriendAdapter extends BaseAdapter {

        private List<ContactFriendProfile> mProfiles;

        private ContactsFriendAdapter(List<ContactFriendProfile> profiles) {
            mProfiles = profiles;
        }

        @Override
        public int getCount() {
            return mProfiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mProfiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new row is inflated only when none is offered.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(ContactFriendActivity.this);
                view = inflater.inflate(R.layout.contact_friends_item, null);
            }

            ContactFriendProfile profile = (ContactFriendProfile) getItem(position);

            ImageView thumbnail = (ImageView) view.findViewById(R.id.contacts_friends_thumbnail);
            if (profile.thumbnail != null) {
                thumbnail.setImageBitmap(profile.thumbnail);
            } else {
                thumbnail.setImageDrawable(null);
            }

            TextView displayName = (TextView) view.findViewById(R.id.contacts_real_name);
            // Once the finder has filled in a real name, it replaces the display name here. The
            // display name still appears in parentheses in contacts_welrerio_name.
            if (TextUtils.isEmpty(profile.real_name)) {
                displayName.setText(profile.display_name);
            } else {
                displayName.setText(profile.real_name);
            }

            TextView welrerioName = (TextView) view.findViewById(R.id.contacts_welrerio_name);
            welrerioName.setText("(" + profile.display_name + ")");

            TextView connected = (TextView) view.findViewById(R.id.connect_by);
            // A profile still at -1 matches neither mode, so this text is not set for it.
            if (profile.inMyContact == ContactFriendProfile.MODE_IN_CIRCLE) {
                connected.setText(R.string.contact_connect_by_your_contact);
            } else if (profile.inMyContact == ContactFriendProfile.MODE_HAVE_ME) {
                connected.setText(R.string.contact_connect_by_his_contact);
            }

            return view;
        }
    }

    /**
     * Fetches real names for all loaded profiles in one request and, on success, refreshes the
     * list from onPostExecute.
     */
    private class ContactsFriendRealNameFinder extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // There is nothing to query when the loader added no profiles; returning false skips
            // the refresh.
            if (mPeopleMayKnow.size() == 0) {
                return false;
            }

            ContactServiceClient client = new ContactServiceClient(ContactFriendActivity.this, SimpleHttpClient.get());
            List<String> ids = new ArrayList<String>();
            for (ContactFriendProfile profile : mPeopleMayKnow) {
                ids.add(profile.welrerio_id);
            }
            try {
                // The ids go as one comma-separated string, and the reply is read as a JSON object
                // keyed by welrerio id.
                String realNameString = client.queryRealNames(buildString(ids));
                JSONObject realNames = new JSONObject(realNameString);
                // A JSONException from any lookup is caught below. Profiles before it keep their
                // new names, but the task returns false and no refresh is posted.
                for (ContactFriendProfile profile : mPeopleMayKnow) {
                    profile.real_name = realNames.getString(profile.welrerio_id);
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AccountException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Runs on the UI thread, and the isCancelled check skips the refresh after onDestroy or a
         * restart.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (isCancelled()) {
                return;
            }

            if (result) {
                notificationDataChanged();
            }
        }

    }

    /**
     * The loader, the finder and the adapter read and write these fields directly; thumbnail and
     * real_name start as null and are filled in later.
     */
    private static final class ContactFriendProfile {

        public static final int MODE_IN_CIRCLE = 1;
        public static final int MODE_HAVE_ME = 0;

        String welrerio_id;
        String display_name;
        Bitmap thumbnail;
        String real_name;
        /**
         * -1 means neither mode; doInBackground sets the value only after all thumbnails have
         * loaded.
         */
        int inMyContact = -1;

        ContactFriendProfile(String id, String name) {
            welrerio_id = id;
            display_name = name;
            thumbnail = null;
            real_name = null;
        }

    }

    private class ContactFriendsLoader extends AsyncTask<Void, Void, List<ContactFriendProfile>> {

        /**
         * Fills mPeopleMayKnow from a single profile-info request and shows the list before any
         * thumbnails arrive, then loads the thumbnails. It returns null only when cancelled; after
         * an IOException or JSONException it returns the profiles added so far.
         */
        private List<ContactFriendProfile> loadBaseProfile(Set<String> contactsList) {
            try {
                String session = AccountAdapter.getUserData(ContactFriendActivity.this, "welrerio_session");
                AccountClient client = new AccountClient(ContactFriendActivity.this, SimpleHttpClient.get());
                String friendsStr = client.getProfileInfo(buildString(contactsList), session, "user_id,display_name,image_url,contact_info");
                JSONArray friends = new JSONArray(friendsStr);
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    String display_name = friend.getString("display_name");
                    String user_id = friend.getString("user_id");
                    mPeopleMayKnow.add(new ContactFriendProfile(user_id, display_name));
                }

                // This check runs before the list is shown, so a cancelled loader installs no
                // adapter and starts no finder.
                if (isCancelled()) {
                    return null;
                }

                sort(mPeopleMayKnow);
                setListViewAdapter(mPeopleMayKnow);
                // AsyncTask.execute must be called on the UI thread, so the finder is started
                // through runOnUiThread, and only if this loader is still not cancelled when the
                // runnable runs.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            startRealNameFindingTask();
                        }
                    }
                });

                // Walks the same JSON array a second time. A thumbnail is downloaded only when
                // image_url is non-empty, and it is assigned to each profile that has that user
                // id.
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    String imageUrl = friend.getString("image_url");
                    String userId = friend.getString("user_id");
                    Bitmap thumbnail = null;
                    if (!TextUtils.isEmpty(imageUrl)) {
                        thumbnail = Transmission.returnBitMap(imageUrl);
                    }
                    for (ContactFriendProfile profile : mPeopleMayKnow) {
                        if (profile.welrerio_id.equals(userId)) {
                            profile.thumbnail = thumbnail;
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }
                    // Each thumbnail triggers its own refresh, so rows fill in one at a time.
                    notificationDataChanged();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return mPeopleMayKnow;
        }

        // Names containing Chinese characters come first; each group is ordered by name.
        private void sort(List<ContactFriendProfile> users) {
            final Pattern p = Pattern.compile("[\\u4e00-\\u9fa5]");
            Collections.sort(users, new Comparator<ContactFriendProfile>() {

                @Override
                public int compare(ContactFriendProfile lhs,
                        ContactFriendProfile rhs) {
                    Matcher mName1 = p.matcher(lhs.display_name);
                    Matcher mName2 = p.matcher(rhs.display_name);
                    // A name with a character in the range sorts before one without, for example
                    // before "Alice", because only lhs matches and -1 is returned; when both names
                    // match or neither does, String.compareTo decides.
                    if (mName1.find()) {
                        if (mName2.find()) {
                            return lhs.display_name.compareTo(rhs.display_name);
                        }
                        return -1;
                    }
                    if (mName2.find()) {
                        return 1;
                    }
                    return lhs.display_name.compareTo(rhs.display_name);

                }
            });

        }

        @Override
        protected List<ContactFriendProfile> doInBackground(Void... params) {
            // The candidates are the union of both data-mining lists, minus the ids already in the
            // friend list and the user's own id.
            ContactDataMiningService service = new ContactDataMiningService(ContactFriendActivity.this, SimpleHttpClient.get());
            String myUid = AccountAdapter.getUserData(ContactFriendActivity.this, "welrerio_uid");

            Set<String> contactsList = new HashSet<String>();
            List<String> knowAbout = null;
            List<String> iKnow = null;
            try {
                knowAbout = service.findProfileIdKnowAbout(myUid);
                iKnow = service.findProfileIdIKnow(myUid);

                AccountClient accountClient = new AccountClient(ContactFriendActivity.this, SimpleHttpClient.get());
                String session = AccountAdapter.getUserData(ContactFriendActivity.this, "welrerio_session");
                List<ProfileInfo> profiles = accountClient.retrieveFriendList(myUid, session, "user_id");

                // The set is filled only after all three calls succeed, so a failure in any of
                // them leaves contactsList empty.
                contactsList.addAll(knowAbout);
                contactsList.addAll(iKnow);

                BLog.d("Size of total profile : " + contactsList.size());
                for (ProfileInfo profile : profiles) {
                    String user_id = profile.get_user_id();
                    contactsList.remove(user_id);
                }
                contactsList.remove(myUid);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AccountException e) {
                e.printStackTrace();
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }

            BLog.d("Size of may_know is " + contactsList.size());

            // A null here means the loader was cancelled.
            List<ContactFriendProfile> result = loadBaseProfile(contactsList);
            if (result == null) {
                return null;
            }
            // An id found in both lists ends up as MODE_IN_CIRCLE because the iKnow check runs
            // second.
            for (ContactFriendProfile profile : result) {
                if (knowAbout != null && knowAbout.contains(profile.welrerio_id)) {
                    profile.inMyContact = ContactFriendProfile.MODE_HAVE_ME;
                }
                if (iKnow != null && iKnow.contains(profile.welrerio_id)) {
                    profile.inMyContact = ContactFriendProfile.MODE_IN_CIRCLE;
                }
            }

            return result;
        }

        /**
         * Shows either the empty-state message or the list. AsyncTask sends a cancelled task to
         * onCancelled instead, and the isCancelled check also guards this path.
         */
        @Override
        protected void onPostExecute(List<ContactFriendProfile> result) {
            if (isCancelled()) {
                return;
            }

            if (result.size() == 0) {
                findViewById(android.R.id.list).setVisibility(View.GONE);
                findViewById(R.id.loading_status).setVisibility(View.VISIBLE);
                findViewById(R.id.loading_progress).setVisibility(View.GONE);
                TextView message = (TextView) findViewById(R.id.loading_message);
                message.setText(R.string.contact_friends_loading_empty);
            } else {
                findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                findViewById(R.id.loading_status).setVisibility(View.GONE);
            }
        }

        /**
         * Runs on the UI thread before doInBackground: it hides the list and shows the progress
         * indicator with the loading message.
         */
        @Override
        protected void onPreExecute() {
            findViewById(android.R.id.list).setVisibility(View.GONE);
            findViewById(R.id.loading_status).setVisibility(View.VISIBLE);
            findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
            TextView message = (TextView) findViewById(R.id.loading_message);
            message.setText(R.string.contact_friends_loading);
        }
    }
}
