/*
 * Lets the signed-in user compare the account profile with suggested names, phones and emails,
 * then save the chosen result back to the account service. onCreate starts LoadProfileTask, which
 * fetches the profile on a background thread and fills mProfile, mContactInfo and mLoginDataList.
 * Its onPostExecute then builds one ProfileItemEditView per kind from the suggestion string in the
 * "DATA" extra and enables the save button. Saving runs UpdateProfileTask, which reads those views
 * and mContactInfo through buildUpdateParam, posts the update, then sends an ignore-suggestion
 * request. A failed load and every save end with a toast and finish().
 */
package com.welrerio.contacts.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.account.AccountClient;
import com.welrerio.common.account.AccountException;
import com.welrerio.common.account.ProfileContactInfo;
import com.welrerio.common.account.ProfileInfo;
import com.welrerio.common.transport.SimpleHttpClient;
import com.welrerio.common.util.BLog;
import com.welrerio.contacts_plus.R;
import com.welrerio.json.JSONArray;
import com.welrerio.json.JSONException;
import com.welrerio.json.JSONObject;
import com.welrerio.profile.model.ContactProfileStruct;
import com.welrerio.profile.model.ContactsProfileOperator;
import com.welrerio.sync.client.profilesuggestion.IgnoreItem;
import com.welrerio.sync.client.profilesuggestion.IntegrationProfileItem;
import com.welrerio.sync.client.profilesuggestion.IntegrationProfileName;
import com.welrerio.sync.client.profilesuggestion.ProfileSuggestionParser;
import com.welrerio.sync.client.transport.ContactServiceClient;
import com.welrerio.sync.client.transport.Transmission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

public class ProfileChangeActivity extends Activity {
    
    private static final String TAG = "ProfileChangeActivity";
    
    private LinearLayout mEditLayout;
    private TextView mTitle;
    private TextView mSubmit;
    /**
     * Raw response text from getProfile: a JSON array whose first object holds the names, login
     * values, image_url and contact_info.
     */
    private String mProfile;
    /**
     * The contact_info object turned back into text at load time. buildUpdateParam parses it again
     * to learn which contact fields the account already has, so removed values are blanked only
     * for those fields.
     */
    private String mContactInfo;
    
    private LoadProfileTask mLoadTask;
    private UpdateProfileTask mUpdateTask;
    
    /**
     * Edit views in the order they were added: the name first, then phones and emails when
     * suggestions exist. buildUpdateParam walks this list.
     */
    private List<ProfileItemEditView> mViewChildList;
    
    /**
     * Non-empty values of the six login_* fields, filled during the background load and handed to
     * the phone and email views.
     */
    private List<String> mLoginDataList;// login info(email, eg)
    
    /**
     * Filled by buildUpdateParam with one entry per phone or email view, each listing the values
     * the user removed.
     */
    private List<IgnoreItem> mIgnoreList;
    
    /**
     * Starts this screen with data as the "DATA" extra. That string is what buildProfile hands to
     * ProfileSuggestionParser, so it must be in the form that parser reads.
     */
    public static void actionShow(Context context,String data){
        Intent intent = new Intent(context,ProfileChangeActivity.class);
        intent.putExtra("DATA", data);
        context.startActivity(intent);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_edit_view);
        mEditLayout = (LinearLayout) findViewById(R.id.content_view);
        mViewChildList = new ArrayList<ProfileItemEditView>();
        mLoginDataList = new ArrayList<String>();
        mIgnoreList = new ArrayList<IgnoreItem>();
        mTitle = (TextView)findViewById(R.id.head_title);
        setHeadTitle(R.string.profile_edit_title);
        mSubmit = (TextView)findViewById(R.id.submit_btn);
        mSubmit.setText(R.string.contact_btn_save);
        mSubmit.setVisibility(View.VISIBLE);
        // Save stays disabled until LoadProfileTask succeeds, because buildUpdateParam needs
        // mContactInfo and the views built from the loaded profile.
        mSubmit.setEnabled(false);
        mSubmit.setClickable(true);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A new task is made per click because an AsyncTask instance can be executed only
                // once.
                mUpdateTask = new UpdateProfileTask();
                mUpdateTask.execute();
            }
        });
        mLoadTask = new LoadProfileTask();
        mLoadTask.execute();
    }
    
    /**
     * The title is set in a posted Runnable, so it runs on a later pass of the main loop; when the
     * header view is missing it falls back to the window title. This method also wires the back
     * key, so the layout must contain back_key or the listener call throws.
     */
    protected void setHeadTitle(final int resid) {
        new Handler().post(new Runnable() {
            
            @Override
            public void run() {
                if(mTitle != null){
                    mTitle.setText(resid);
                }else{
                    setTitle(resid);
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
    
    /**
     * Fetches and parses the profile off the main thread, then either shows the editor or reports
     * the error and closes. Its result is a six-slot array of success flag, error text, phone map,
     * email map, name and icon. onPostExecute and buildProfile read it by position, so both sides
     * must change together.
     */
    private class LoadProfileTask extends AsyncTask<Void, Void, Object[]>{

        @Override
        protected void onPreExecute() {
            // Hides the form and shows the loading text until onPostExecute decides what to show.
            findViewById(R.id.scroll_view).setVisibility(View.GONE);
            findViewById(R.id.lable_msg).setVisibility(View.GONE);
            findViewById(R.id.load_text_view).setVisibility(View.VISIBLE);
        }
        
        @Override
        protected Object[] doInBackground(Void... params) {
            boolean isSuc = false;
            String errorMsg = "";
            // Both maps go from a value to the contact_info field that held it. Keying by value
            // makes duplicates collapse: "123" in both mobile and mobile_2 ends as "123" ->
            // mobile_2_telephone_number, the later key.
            Map<String,String> phoneMap = Collections.synchronizedMap(new HashMap<String,String>());
            Map<String,String> emailMap = Collections.synchronizedMap(new HashMap<String,String>());
            IntegrationProfileName name = new IntegrationProfileName();
            Bitmap icon = null;
            try {
                mProfile = getProfile();
                // isSuc depends on a non-empty profile string coming back and parsing without error.
                if(TextUtils.isEmpty(mProfile)){
                    isSuc = false;
                }else{
                    isSuc = true;
                }
                // Only the first array element is used. An empty array, or any field read with
                // getString that is absent, raises JSONException and the load fails.
                JSONArray array = new JSONArray(mProfile);
                JSONObject object = array.getJSONObject(0);
                JSONObject contactInfo = object.getJSONObject("contact_info");
                mContactInfo = contactInfo.toString();
                String mUrl = object.getString("image_url");
                icon = Transmission.returnBitMap(mUrl);
                String[] phoneKey = {
                        "mobile_telephone_number",
                        "mobile_2_telephone_number",
                        "mobile_3_telephone_number"
                };
                for(String key : phoneKey){
                    // optString lets absent contact fields be skipped, while the names and login
                    // fields below use getString and so must be present.
                    String value = contactInfo.optString(key);
                    if(!TextUtils.isEmpty(value)){
                        phoneMap.put(value,key);
                    }
                }
                String[] emailKey = {"email_address","email_2_address","email_3_address"};
                for(String key:emailKey){
                    String value = contactInfo.optString(key);
                    if(!TextUtils.isEmpty(value)){
                        emailMap.put(value, key);
                    }
                }
                String first_name = object.getString("first_name");
                String middle_name = object.getString("middle_name");
                String las_name = object.getString("last_name");
                name.setFirstName(first_name);
                name.setMiddleName(middle_name);
                name.setLastName(las_name);
                String[] loginKey = {
                        "login_email1",
                        "login_email2",
                        "login_email3",
                        "login_phone1",
                        "login_phone2",
                        "login_phone3"
                };
                for(String key:loginKey){
                    String value = object.getString(key);
                    if(!TextUtils.isEmpty(value)){
                        mLoginDataList.add(value);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // When getProfile throws, isSuc has not been set yet and stays false; the
                // exception message becomes the toast text.
                errorMsg = e.getMessage();
            } catch (AccountException e) {
                e.printStackTrace();
                errorMsg = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error after a non-empty response must clear the flag that was already
                // set to true.
                isSuc = false;
                errorMsg  = e.getMessage();
            } 
            
            Object[] result = {isSuc,errorMsg,phoneMap,emailMap,name,icon};
            return result;
        }
        
        @Override
        protected void onPostExecute(Object[] result) {
            // result[0] holds a Boolean that is compared through its text, so only "true" counts
            // as success.
            if(Boolean.valueOf(String.valueOf(result[0]))){
                findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
                findViewById(R.id.lable_msg).setVisibility(View.VISIBLE);
                findViewById(R.id.load_text_view).setVisibility(View.GONE);
                buildProfile(result);
                mSubmit.setEnabled(true);
            }else{
                String errorMsg = String.valueOf(result[1]);
                Toast.makeText(ProfileChangeActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                // Closing on failure leaves no half-built form, and the save button was never
                // enabled.
                finish();
            }
            
        }
        
    }
    
    /**
     * Reads the suggestions from the intent and adds the name view, then the phone and email
     * views. This order fixes the order of mViewChildList.
     */
    private void buildProfile(Object[] result){
        final ProfileSuggestionParser parser = ProfileSuggestionParser.parse(getIntentString());
        buildName(parser,(IntegrationProfileName)result[4],(Bitmap)result[5]);
        buildPhone(parser, (Map<String, String>) result[2]);
        buildEmail(parser, (Map<String, String>) result[3]);
    }
    
    private void buildName(final ProfileSuggestionParser parser,final IntegrationProfileName name,final Bitmap icon){
        ProfileItemEditView nameView = new ProfileItemEditView(this);
        List<IntegrationProfileName> nameList = parser.getNewNames();
        // The loaded account name is appended after the suggested names, in the list the parser
        // returned. The list goes to the view with type 5, the code buildUpdateParam checks for
        // names.
        nameList.add(name);
        nameView.setNameData(nameList,icon,this,5);
        mEditLayout.addView(nameView);
        mViewChildList.add(nameView);
    }
    
    private void buildPhone(final ProfileSuggestionParser parser,Map<String,String> phoneMap){
        ProfileItemEditView phoneView = new ProfileItemEditView(this);
        List<IntegrationProfileItem> phoneList = parser.getNewPhones();
        // The phone view is added only when there are suggested phones, so with none its values
        // are left out of the update. Type 1 marks it as phones in buildUpdateParam.
        if(!phoneList.isEmpty()){
            phoneView.setContactData(phoneMap,phoneList, this,1,mLoginDataList);
            mEditLayout.addView(phoneView);
            mViewChildList.add(phoneView);
        }
    }
    
    private void buildEmail(final ProfileSuggestionParser parser,Map<String,String> emailMap){
        ProfileItemEditView emailView = new ProfileItemEditView(this);
        List<IntegrationProfileItem> emailList = parser.getNewEmails();
        // Built like the phone view, with type 4 marking emails.
        if(!emailList.isEmpty()){
            emailView.setContactData(emailMap,emailList, this,4,mLoginDataList);
            mEditLayout.addView(emailView);
            mViewChildList.add(emailView);
        }
    }
    
    /**
     * Reads the stored uid and session from the account adapter and asks the account service for
     * the profile and login contact text. Failures propagate to LoadProfileTask.
     */
    private String getProfile() throws IOException, AccountException{
        String uid = AccountAdapter.getUserData(this, "welrerio_uid");
        String sessionTicket = AccountAdapter.getUserData(this, "welrerio_session");
        AccountClient client = new AccountClient(this, SimpleHttpClient.get());
        return client.getProfileLoginContactInfo(uid, sessionTicket);
    }
    
    /**
     * Sends the ignore request for this uid and returns the response text. It returns null when
     * the response is empty or the service raises AccountException, which is only logged.
     * UpdateProfileTask does not use the return value.
     */
    private String  ignoreSuggestion()throws ClientProtocolException, IOException{
        String rid = AccountAdapter.getUserData(this, "welrerio_uid");
        ContactServiceClient client = new ContactServiceClient(this, SimpleHttpClient.get());
        try {
            String result = client.ignoreSuggestion(rid);
            if(TextUtils.isEmpty(result)){
                return null;
            }else{
                return result;
            }
        } catch (AccountException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Sends the edited profile and reports the outcome. The string result is an error message, and
     * empty means success.
     */
    private class UpdateProfileTask extends AsyncTask<Void, Void, String>{

        @Override
        protected void onPreExecute() {
            findViewById(R.id.scroll_view).setVisibility(View.GONE);
            findViewById(R.id.lable_msg).setVisibility(View.GONE);
            findViewById(R.id.load_text_view).setVisibility(View.VISIBLE);
        }
        
        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                // buildUpdateParam runs here on the background thread and reads the views; the
                // server response is only logged.
                BLog.d(TAG,update(buildUpdateParam()));
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                result = e.getMessage();
            } catch (AccountException e) {
                e.printStackTrace();
                result = e.getMessage();
            }
            // The ignore request is sent only when the update raised nothing. Its own network
            // errors are logged without changing the result, so the success toast still shows.
            if(!TextUtils.isEmpty(result)){
                return result;
            }else{
                try {
                    ignoreSuggestion();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            if(TextUtils.isEmpty(result)){
                Toast.makeText(ProfileChangeActivity.this,R.string.profile_edit_success, Toast.LENGTH_SHORT).show();
            }else{
                // The failure text is the localized prefix followed by the exception message.
                result = getString(R.string.profile_edit_failed) + result;
                Toast.makeText(ProfileChangeActivity.this,result, Toast.LENGTH_SHORT).show();
            }
            // The activity closes after either outcome.
            finish();
        }
    }

    /**
     * Turns the edit views into the map sent to updateAccount. Name parts become top-level
     * entries, and phones and emails are merged into one contact_info JSON string.
     */
    private Map<String,String> buildUpdateParam(){
        Map<String,String> updateInfo = new HashMap<String,String>();
        JSONObject objectInfo;
        try {
            JSONObject contactInfo = new JSONObject(mContactInfo);
            // mKeyList records the fields the loaded contact_info already had. The loop guard
            // tolerates a null names().
            JSONArray keyArray = contactInfo.names();
            List<String> mKeyList = new ArrayList<String>();
            for(int i=0;keyArray != null && i<keyArray.length();i++){
                String key = keyArray.getString(i);
                mKeyList.add(key);
            }
            objectInfo = new JSONObject();
            for(ProfileItemEditView view:mViewChildList){
                int type = view.getDataType();
                if(type == 5){
                    if(view.getName() != null){
                        // Null name parts are sent as empty strings.
                        updateInfo.put("first_name", view.getName().getFirstName()==null?"":view.getName().getFirstName());
                        updateInfo.put("middle_name", view.getName().getMiddleName()==null?"":view.getName().getMiddleName());
                        updateInfo.put("last_name", view.getName().getLastName() == null ? "":view.getName().getLastName());
                    }
                }else if(type == 1){
                    Map<String, String> dataList = view.getDataList();
                    Map<String, String> removeList = view.getRemoveList();
                    // Each entry's key is written as the value under the field named by the
                    // entry's value. A removed entry is written as "" only when that field existed
                    // in the loaded contact_info: removing "111" held in mobile_telephone_number
                    // sends mobile_telephone_number="". A removed entry for a field that was not
                    // there is dropped.
                    for(Map.Entry<String, String> entry:dataList.entrySet()){
                        if(!removeList.containsKey(entry.getKey())){
                            objectInfo.put(entry.getValue(), entry.getKey());
                        }else{
                            if(mKeyList.contains(entry.getValue())){
                                objectInfo.put(entry.getValue(), "");
                            }
                        }
                    }
                    // Removed phone values are also recorded as an ignore item of type 1.
                    IgnoreItem item = new IgnoreItem();
                    item.setType(1);
                    Set<String> keySet = view.getRemoveList().keySet();
                    List<String> valueList = new ArrayList<String>();
                    for(String s:keySet){
                        valueList.add(s);
                    }
                    item.setValues(valueList);
                    mIgnoreList.add(item);
                }else if(type == 4){
                    Map<String, String> dataList = view.getDataList();
                    Map<String, String> removeList = view.getRemoveList();
                    for(Map.Entry<String, String> entry:dataList.entrySet()){
                        if(!removeList.containsKey(entry.getKey())){
                            objectInfo.put(entry.getValue(), entry.getKey());
                        }else{
                            if(mKeyList.contains(entry.getValue())){
                                objectInfo.put(entry.getValue(), "");
                            }
                        }
                    }
                    IgnoreItem item = new IgnoreItem();
                    // Email removals use ignore type 2, unlike the view type 4.
                    item.setType(2);
                    Set<String> keySet = view.getRemoveList().keySet();
                    List<String> valueList = new ArrayList<String>();
                    for(String s:keySet){
                        valueList.add(s);
                    }
                    item.setValues(valueList);
                    mIgnoreList.add(item);
                }
            }
            // contact_info is sent only when some phone or email field was set or cleared.
            if(objectInfo.length() != 0){
                updateInfo.put("contact_info", objectInfo.toString());
            }
        } catch (JSONException e2) {
            // A JSONException stops the walk, and the map built so far is still returned, so the
            // result is never null.
            e2.printStackTrace();
        } 
        BLog.d(TAG, "build update param = " + updateInfo.toString());
        return updateInfo;
    }
    
    private String getSessionTicket(){
        return AccountAdapter.getUserData(this, "welrerio_session");
    }
    
    /**
     * A null map returns null without a request; otherwise the session ticket authorizes
     * updateAccount.
     */
    private String update(Map<String,String> updateParam)throws ClientProtocolException, IOException,
    AccountException{
        if(updateParam == null){
            return null;
        }
        String sessionTicket = getSessionTicket();
        AccountClient client = new AccountClient(this, SimpleHttpClient.get());
        return client.updateAccount(sessionTicket, updateParam);
    }
    
    private String getIntentString(){
        return getIntent().getStringExtra("DATA");
    }
    
    /**
     * Rebuilds the device contact for this account from info, only on SDK level 14 or higher.
     */
    private void updateWelrerioAccountContactProfile(ProfileInfo info) {
        if (isSDKAvailable()) {
            updateProfile(info);
        }
    }
    
    private void updateProfile(ProfileInfo info) {
        // The large image is fetched only when a URL is given; without one the contact gets no
        // photo.
        String mUrl = info.get_large_image_url();

        // get image
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(mUrl)) {
            bitmap = Transmission.returnBitMap(mUrl);
        }

        // get ContactIds corresponding with account at local phone
        ContactsProfileOperator profileOperator = new ContactsProfileOperator(
                this);
        long[] contantIds = null;
        // Every local contact under this login and the "com.welrerio" account type is deleted, then
        // one contact is created. This replaces the contact rather than merging into it.
        contantIds = profileOperator.getCurrentItems(AccountAdapter.getLoginID(this), "com.welrerio");

        if (null != contantIds) {
            for (long contactId : contantIds) {
                profileOperator.delete(contactId);
            }
        }

        // create a contact for the welrerio account
        ContactProfileStruct contactStruct = new ContactProfileStruct();
        // The new contact is tied to the login ID and the "com.welrerio" account type, the same
        // pair used to find the old ones.
        contactStruct.setAccount(AccountAdapter.getLoginID(this),"com.welrerio");
        if (null != info) {
            String firstName = info.get_first_name();
            // Empty values are skipped so no blank fields are written.
            if (!TextUtils.isEmpty(firstName)) {
                contactStruct.setGivenName(firstName);
            }
            String middleNmae = info.get_middle_name();
            if (!TextUtils.isEmpty(middleNmae)) {
                contactStruct.setMiddleName(middleNmae);
            }
            String lastName = info.get_last_name();
            if (!TextUtils.isEmpty(lastName)) {
                contactStruct.setFamilyName(lastName);
            }

            ProfileContactInfo contactInfo = info.getAccountContactInfo();
            List<String> phones = contactInfo.getPhones();
            for (String phone : phones) {
                // Phones and emails are added with type 0 and no label.
                contactStruct.addPhone(0, phone,
                        null, false);
            }

            List<String> emails = contactInfo.getEmails();
            for (String email : emails) {
                contactStruct.addEmail(0, email,
                        null, false);
            }

            String birthday = info.get_birthday();
            if (!TextUtils.isEmpty(birthday)) {
                contactStruct.setBirthday(birthday);
            }

            String company = info.get_company();
            if (!TextUtils.isEmpty(company)) {
                contactStruct.addOrganization(0,
                        company, null, null, true);
            }

            List<List<String>> addr = info.get_address();
            if (null != addr) {
                for (List<String> address : addr) {
                    contactStruct.addPostal(0,
                            address, null, true);
                }
            }
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is re-encoded as PNG; PNG is lossless, so the quality argument has no
                // effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] photoBytes = baos.toByteArray();

                if (photoBytes != null) {
                    contactStruct.addPhotoBytes(null, photoBytes);
                }
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        profileOperator.add(contactStruct);
    }

    private boolean isSDKAvailable() {
        int sdkVersion = 0;
        try {
            // Build.VERSION.SDK is the API level as a string. Text that does not parse counts as 0
            // and so as unavailable.
            sdkVersion = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException nfe) {
            sdkVersion = 0;
        }
        if (sdkVersion >= 14) {
            return true;
        }
        return false;
    }

}
