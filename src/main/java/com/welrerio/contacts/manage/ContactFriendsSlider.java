/*
 * Shows a horizontal strip of thumbnails for contacts who are not yet connected, and lets the user
 * send each one a card-exchange request. loadInBackground clears the strip and starts a Loader.
 * The loader fetches IDs from the contact service, fills names from local raw contacts, renders
 * once, then fetches server profiles and renders again in onPostExecute. Each thumbnail carries
 * its BuddyData as its tag, which both onClick and onDataChange read. The optional callback runs
 * after each render that has at least one item.
 */
package com.welrerio.contacts.manage;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.AccountClient;
import com.welrerio.common.account.AccountException;
import com.welrerio.common.transport.HttpRequestExecutor;
import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.contacts_plus.R;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;
import com.welrerio.sync.client.transport.ContactServiceClient;
import com.welrerio.sync.client.transport.Transmission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ContactFriendsSlider extends HorizontalScrollView implements View.OnClickListener {
    /**
     * Filled on the loader's background thread and read on the UI thread; loadInBackground clears
     * it before each load.
     */
    private List<BuddyData> mBuddyData;
    private LinearLayout mContainer;
    private Runnable mCallback;
    /**
     * Non-null while a load is running; loadInBackground ignores calls during that time.
     */
    private Loader mLoader;

    public ContactFriendsSlider(Context context) {
        super(context);
        init();
    }

    public ContactFriendsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactFriendsSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The tag is how onClick and later refreshes find the data behind a view.
     */
    private View createBuddyItem(BuddyData data) {
        View buddyInfoView = LayoutInflater.from(getContext()).inflate(R.layout.contact_item_thumbnail, null);
        buddyInfoView.setOnClickListener(this);
        buddyInfoView.setTag(data);
        setBuddyItem(buddyInfoView, data);
        return buddyInfoView;
    }

    @Override
    public void onClick(final View v) {
        final BuddyData data = (BuddyData) v.getTag();
        if (data != null) {
            final View tipview = LayoutInflater.from(getContext())
                    .inflate(R.layout.contact_friend_exchange_tip, null);

            TextView body = (TextView) tipview.findViewById(R.id.message_body);
            body.setText(getContext().getString(R.string.contact_friends_exchange_card, data.mName));

            (new AlertDialog.Builder(getContext())).setTitle(data.mName)
                    .setView(tipview).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exchangeCard(data, v);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create().show();
        }
    }

    /**
     * The result handler is posted to this view so the toast and view removal run on the UI
     * thread. Success is judged only by a null exception; then the tapped thumbnail v is removed
     * from the strip.
     */
    private void exchangeCard(final BuddyData data, final View v) {
        AccountClient client = new AccountClient(getContext(), SimpleHttpClient.get());
        String sid = AccountAdapter.getSessionId(getContext()) ;
        final String target = data.mName;
        client.requestExchangeCard(sid, data.mWelrerioId, "", new HttpRequestExecutor.OnResultCallback<Boolean>(){

            @Override
            public void onResult(Boolean result, final Exception e) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            Toast.makeText(getContext(), target + ":" +e.getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getContext(), target + ":" + getContext().getString(R.string.contact_friends_exchange_request_sending), Toast.LENGTH_SHORT).show();
                            mContainer.removeView(v);
                        }
                    }
                });
            }
            
        });
    }

    private void init() {
        mBuddyData = new ArrayList<BuddyData>();
        mContainer = new LinearLayout(getContext());
        addView(mContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sends all IDs in one request, joined by commas, so IDs "a" and "b" become "a,b". Each
     * returned card is matched by user_id to the first item with that ID, which gets the photo and
     * a possible new name via setName. Any I/O, account or JSON error is printed and stops the
     * loop, so items handled before it keep their updates. Photos are fetched one per card on the
     * calling thread.
     */
    private void loadSocialCard(List<BuddyData> data) {
        Context context = getContext();
        StringBuilder idsb = new StringBuilder();

        for (BuddyData item : data) {
            if (idsb.length() > 0) {
                idsb.append(",");
            }
            idsb.append(item.mWelrerioId);
        }

        AccountClient service = new AccountClient(context, SimpleHttpClient.get());
        try {
            String res = service.getBaseProfileInfo(idsb.toString(), AccountAdapter.getSessionId(context));
            JSONArray cards = new JSONArray(res);

            for (int i = 0; i < cards.length(); i++) {
                JSONObject elem = cards.getJSONObject(i);
                String uid = elem.getString("user_id");
                String name = elem.getString("display_name");
                Bitmap photo = Transmission.returnBitMap(elem.getString("large_image_url"));

                for (BuddyData item : data) {
                    if (item.mWelrerioId.equals(uid)) {
                        item.mPhoto = photo;
                        setName(item, name);
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AccountException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one item per array element; if an I/O or JSON error occurs, items added before it stay
     * in the list.
     */
    private void loadUnconnectedIds(List<BuddyData> result) {
        ContactServiceClient client = new ContactServiceClient(getContext(), SimpleHttpClient.get());
        String userId = AccountAdapter.getUserID(getContext());
        try {
            String items = client.getUnconnectedContacts(userId);
            JSONArray array = new JSONArray(items);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                BuddyData bd = new BuddyData();
                bd.mServerId = object.getLong("contact_id");
                bd.mWelrerioId = object.getString("welrerio_id");
                result.add(bd);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the display name of the first raw contact whose sourceid equals the server ID, and
     * returns "" when there is none.
     */
    private String nameById(long serverId) {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
            "display_name"
        }, "sourceid=?", new String[] {String.valueOf(serverId)}, null);

        try {
            if (cur.moveToFirst()) {
                return cur.getString(0);
            }
        } finally {
            cur.close();
        }

        return "";
    }

    /**
     * Called from the loader thread; posting moves the render onto the UI thread.
     */
    private void notifyDataChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                onDataChange();
            }
        });
    }

    private void onDataChange() {
        // Views are created only on the first render; later renders just refresh photo and name on
        // the existing views, so the set of thumbnails is fixed once built.
        if (mContainer.getChildCount() == 0) {
            for (BuddyData data : mBuddyData) {
                View buddyInfoView = createBuddyItem(data);
                mContainer.addView(buddyInfoView);
            }
        } else {
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                View buddyInfoView = mContainer.getChildAt(i);
                setBuddyItem(buddyInfoView, (BuddyData) buddyInfoView.getTag());
            }
        }

        if (mCallback != null && mBuddyData.size() > 0) {
            mCallback.run();
        }
    }

    /**
     * A null photo or name leaves that part of the view as it is.
     */
    private void setBuddyItem(View buddyInfoView, BuddyData buddy) {
        if (buddy.mPhoto != null) {
            ImageView photoView = ((ImageView) (buddyInfoView.findViewById(R.id.card_photo)));
            photoView.setImageBitmap(buddy.mPhoto);
        }

        if (buddy.mName != null) {
            ((TextView) buddyInfoView.findViewById(R.id.card_name)).setText(buddy.mName);
        }
    }

    /**
     * Replaces the name only when the current one does not pass isChineseName and the new one
     * does. A local "Tom" with server "王小明" becomes "王小明", while a local "李四" is kept.
     */
    private void setName(BuddyData buddy, String name) {
        if (!isChineseName(buddy.mName) && isChineseName(name)) {
            buddy.mName = name;
        }
    }

    /**
     * True only when every character lies in U+4E00 to U+9FA5 and the length is 2 to 4. "张三"
     * passes, a five-character name fails, and an empty string fails on length.
     */
    boolean isChineseName(String name) {
        if (name == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        for (int i=0; i < name.length(); i++) {
            if (!pattern.matcher(String.valueOf(name.charAt(i))).find()) {
                return false;
            }
        }

        return name.length() >=2 && name.length() <= 4;
    }

    private final class BuddyData {
        private String mWelrerioId;
        private long mServerId;
        private String mName;
        private Bitmap mPhoto;
    }

    /**
     * The callback is stored only when a new load actually starts.
     */
    public void loadInBackground(Runnable cb) {
        if (mLoader == null) {
            mCallback = cb;
            mBuddyData.clear();
            mContainer.removeAllViews();
            mLoader = new Loader();
            mLoader.execute();
        }
    }

    private class Loader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            loadUnconnectedIds(mBuddyData);
            // Items with a server ID of 0 or below keep a null name until a profile may supply
            // one.
            if (mBuddyData.size() > 0 && !isCancelled()) {
                for (BuddyData data : mBuddyData) {
                    if (data.mServerId > 0) {
                        data.mName = nameById(data.mServerId);
                    }
                }

                // Renders local names right away, before the slower profile and photo download.
                notifyDataChanged();

                if (!isCancelled()) {
                    loadSocialCard(mBuddyData);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread to show the photos and names from the profile fetch, then
            // clears mLoader so a later loadInBackground can start again.
            if (!isCancelled()) {
                onDataChange();
            }
            mLoader = null;
        }
    }
}
