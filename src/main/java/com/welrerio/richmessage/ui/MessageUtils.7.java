package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.providers.NumberLocationProvider;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.sn.SpecialNumberFunc;
import com.welrerio.richmessage.xmessage.ImTransport;
import com.welrerio.richmessage.xmessage.ZipUtils;
import com.welrerio.scimitar.blockerfilter.smscontent.SmartBlockUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageUtils {

    public static int NORMAL_NUMBER_LENTH = 11;
    private static int[] sPhoneHeightAndWidth = { 0, 0 };
    private static int sStatusBarHeight = 0;

    /**
     * copy attachment to specified path
     * @param uri_attachment attachment to copy
     * @param a_attachmentDir path of the destination file
     * @return uri parsed from the destination path, or null
     */
    public static Uri copyUriToFile(Context context, Uri uri_attachment,
            String a_attachmentDir) {

        Uri destUri = null;
        // An empty destination path or a null uri returns null with nothing created.
        if (TextUtils.isEmpty(a_attachmentDir) || uri_attachment == null) {
            return destUri;
        }

        File destFile = new File(a_attachmentDir);
        // Any existing file at the destination is replaced.
        if (destFile.exists()) {
            destFile.delete();
        }
            
        try {
            destFile.createNewFile();
        } catch (Exception e){
            Log.e("MessageUtils", "create file fail "+e);
            return null;
        }
      
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri_attachment);
            outputStream = new FileOutputStream(destFile);
        } catch (FileNotFoundException e) {
            Log.e("MessageUtils", "uri not exist "+e);
            return null;
        } catch (SecurityException e) {
            return destUri;
        }
        
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        BufferedOutputStream mBufferedOutputStream = new BufferedOutputStream(outputStream);
        byte[] c = new byte[1024];

        int slen = 0;

        try {
            while ((slen = bufferedInputStream.read(c)) != -1) {
                try{
                    mBufferedOutputStream.write(c, 0, slen);
                } catch (IOException e) {
                    Log.e("MessageUtils", " write tmp file exception :"+e);
                    // A partly written copy is removed so no truncated attachment is left behind.
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    return destUri;
                }
            }
            // rw-rw---- on the copied file
            setFilePermissions(destFile.getPath(), 0660, -1, -1);
        } catch (IOException e) {
            Log.e("MessageUtils", " read file "+uri_attachment+" exception :"+e);
            return  destUri;
        } finally {
            // the path is returned whenever the streams close cleanly
            try {

                if (mBufferedOutputStream != null) {
                    
                    mBufferedOutputStream.flush();
                    mBufferedOutputStream.close();
                }

                if (bufferedInputStream != null) {
                    
                    bufferedInputStream.close();
                }
                return Uri.parse(destFile.getAbsolutePath());
            } catch (Exception e2) {
                Log.e("MessageUtils", " stream close error: " + e2);
            }
        }
        return null;
    }

    public static String saveImInfoFile(String path, String mAttachmentMimeType) {
        // The info file is always named imInfo.txt and sits in the same directory as path,
        // replacing any earlier one. Its absolute path is returned even if writing failed.
        String atttachmentParent = new File(path).getParent();
        String infoFilePath = atttachmentParent + "/" + "imInfo.txt";
        File imInfoFile = new File(infoFilePath);
        if(imInfoFile.exists()){
            imInfoFile.delete();
        }
        try {
            imInfoFile.createNewFile();
        } catch (Exception e){
            Log.e("MessageUtils", "create file fail "+e);
        }
        
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imInfoFile);
        } catch (FileNotFoundException e1) {
            Log.e("MessageUtils", "imInfoFile not exist "+e1);
        } catch (SecurityException e) {
        }
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            writer.write("mimietype" + ":" + mAttachmentMimeType);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            if (writer != null) {
                try {

                    writer.close();
                } catch (Exception e2) {
                    Log.e("MessageUtils", "writer close exception " + e2);
                }
            }
        }
        return imInfoFile.getAbsolutePath();
    }

    public static String getIMmimeType(Context context, String mId) {
        String mimeType = null;
        String[] PROJECTION = new String[] { "mimetype" };
        Cursor cursor = context.getContentResolver().query(
                TelephonyConstant.IM.CONTENT_URI, PROJECTION, "_id=" + mId, null, null);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }

            if (null != cursor && cursor.moveToFirst()) {
                mimeType = cursor.getString(cursor
                        .getColumnIndexOrThrow("mimetype"));
            }
            return mimeType;

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }
    public static void scanFileToMediaCenter(Context context, String filePath) {
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                        + filePath)));
    }

    /**
     * return the path of zip file
     * @param fileUrl
     * @param imInfoPath
     * @return <p>null: fileUrl empty or missing, or zip operation fail</p>
     */
    public static String getImZipFilePath(String fileUrl, String imInfoPath) {
        String zipFilePath = null;
        File zipFile, imInfoFile = null, tmpFile = null;
        try {
            // mediaFile for attachment
            File mediaFile;
            if (!TextUtils.isEmpty(fileUrl)) {
                mediaFile = new File(fileUrl);
            } else {
                Log.d("MessageUtils", "file_path =" + fileUrl);
                return zipFilePath;
            }
            if(!mediaFile.exists()){
                Log.d("MessageUtils", "mediaFile "+mediaFile +" do not exist");
                return zipFilePath;
            }
            ArrayList<File> fileList = new ArrayList<File>();
            fileList.add(mediaFile);
            // The media file is always the first entry in the zip, and the info file, when given,
            // is the second.
            if (imInfoPath != null) {
                imInfoFile = new File(imInfoPath);
                tmpFile = imInfoFile;                
                fileList.add(imInfoFile);
            }
            zipFile = getImZipFileIsPrepared();
            if(zipFile == null){
                return null;
            }
            ZipUtils.zipFiles(fileList, zipFile);
            if (zipFile != null) {
                zipFilePath = zipFile.getPath();
            }    
        } catch (Exception e) {
            Log.e("MessageUtils", ""+e.getMessage());
        } finally {
            // The info file is deleted whether or not zipping succeeded, so it must not be needed
            // after this call.
            if(tmpFile != null){
                tmpFile.delete();
            }                 
        }    
        if(zipFilePath == null){
            return null;
        }
        return zipFilePath;
    }

    
    private static File getImZipFileIsPrepared() {
        File file;
        // target file for the zip
        try {
            // A failure to get a file name gives null, which the caller treats as a failed zip.
            String zipFileName = ZipUtils.getFileName("zip", "zip");
            file = new File(zipFileName);
        } catch (IOException e) {
            Log.e("MessageUtils", ""+e.getMessage());
            return null;
        }
        return file;
    }

    public static boolean isIMSettingOn(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // IM is off until the preference is set.
        return sp.getBoolean("pref_key_im_on", false);
    }

    public static String getLocaleLanguage() {
        String language = Locale.getDefault().getLanguage();
        return language;
    }

    /**
     * translate +86number [new number] to norma mumber [old number]
     * @param address
     * @return
     */
    public static String getNormalPhoneNumber(String address) {
        // A leading "+86" is removed, so a 14-character number becomes 11 characters and matches
        // NORMAL_NUMBER_LENTH. Null or empty input becomes "", never null.
        if(!TextUtils.isEmpty(address) && address.startsWith("+86")){
            address = address.substring(3);
       } else if(TextUtils.isEmpty(address)){
           address = "";
       }
       return address;
    }

    /**
     * 
     * @return true if language is chinese
     */
    public static boolean isChineseEnv() {
        String language = getLocaleLanguage();
        // Any "zh" language counts, whatever the region.
        return language != null && language.startsWith("zh");
    }
    
    public static int getVoiceMode(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        String vocieMode = sp.getString("pref_key_voice_mode", String.valueOf(1));
        // Any stored value other than 1 is reported as mode 2.
        if(1 == Integer.valueOf(vocieMode)){
            return 1;
        }
        return 2;
    }
    
    /**
     * This toggles the stored mode between 1 and 2. commit writes synchronously, so a following
     * getVoiceMode sees the new value.
     */
    public static void setReverseVoiceMode(Context context) {
        int reversedMode = getVoiceMode(context);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (1 == reversedMode) {
            edit.putString("pref_key_voice_mode",String.valueOf( 2));
        } else {
            edit.putString("pref_key_voice_mode",String.valueOf( 1));
        }
        edit.commit();
    }
    
    public static File getTempDir(Context context) {
        File tmpDir = null;            
        // The internal cache is used when external storage is not mounted or has no cache
        // directory, so the result does not depend on an SD card.
        if (!Environment.getExternalStorageState().equals(  
                Environment.MEDIA_MOUNTED)) {  
            Log.v("MessageUtils", " The device's sdcard can not use." + "state=" + Environment.getExternalStorageState());  
            tmpDir = context.getCacheDir();
        } else {
            tmpDir = context.getExternalCacheDir();
            if(tmpDir == null){
                Log.v("MessageUtils", " The external cache folder can not used");  
                tmpDir = context.getCacheDir();
            }
        }        
        return tmpDir;
    }

    public static int[] getPhoneHeightAndWidth(Context context) {
        // The result is cached in a shared static array and computed only once both entries are
        // nonzero. Entry 0 is the portrait height and entry 1 the portrait width, whatever the
        // current orientation. The context must be an Activity, or the cast fails. The array
        // itself is returned, so a caller that writes into it changes the cache for everyone.
        if (sPhoneHeightAndWidth[0] == 0 || sPhoneHeightAndWidth[1] == 0) {
            Display display = ((Activity) context).getWindowManager()
                    .getDefaultDisplay();
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sPhoneHeightAndWidth[0] = display.getWidth();
                sPhoneHeightAndWidth[1] = display.getHeight();
            } else {
                sPhoneHeightAndWidth[0] = display.getHeight();
                sPhoneHeightAndWidth[1] = display.getWidth();
            }
        }
        return sPhoneHeightAndWidth;
    }
    
    public static int getSubMenuHeight(Context context) {
        // This is 31% of the portrait height, truncated. For example, 1280 * 0.31 = 396.8, which
        // gives 396.
        int height = (int) (getPhoneHeightAndWidth(context)[0] * 0.31);
        return height;
    }
    
    public static int getStatusBarHeight(Context context) {
        // If the reflective lookup fails, the value stays 0 and is tried again on the next call.
        if (sStatusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                sStatusBarHeight = context.getResources()
                        .getDimensionPixelSize(x);
            } catch (Exception e) {
                 Log.e("MessageUtils", "Get status bar height fail");
            }
        }
        return sStatusBarHeight;
    }

    public static void stopSearch(Context context) {
        Intent intent = new Intent("com.welrerio.action.STOP_SEARCH");
        intent.putExtra("name", "mms");
        context.sendBroadcast(intent);
    }

    public static void startSearch(Context context) {
        Intent intent = new Intent("com.welrerio.action.START_SEARCH");
        intent.putExtra("name", "mms");
        context.sendBroadcast(intent);
    }
    
    public static void setImEnabled(Context context, boolean value) {
        SharedPreferences settingsSharedPref = context
                .getSharedPreferences(
                        "com.welrerio.richmessage_preferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsSharedPref.edit();
        // The preference is stored before the transport is switched.
        editor.putBoolean("pref_key_im_on", value);
        editor.commit();
        ImTransport.getInstance(context.getApplicationContext()).setImEnable(value);
    }
    
    public static boolean isNeedPopupWindow(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appTask = activityManager
                .getRunningTasks(1);
        String pkgName = null;
        // When the top task belongs to this app and is not PopupMessageActivity, no popup is
        // shown. Otherwise the user setting decides.
        if (appTask != null) {
            pkgName = appTask.get(0).topActivity.getPackageName();
        }
        if (!TextUtils.isEmpty(pkgName)
                && pkgName.startsWith("com.welrerio.richmessage")
                && !appTask.get(0).topActivity.getClassName().equals(
                        "com.welrerio.richmessage.ui.PopupMessageActivity")) {
            return false;
        }
        return isPopupWindowEnabled(context);
    }

    public static boolean isPopupWindowEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Popups are off by default.
        return preferences.getBoolean(
                "pref_key_enable_popup_window_for_new_message",
                false);
    }

    
    private static class MyChoiceOnClickListener implements DialogInterface.OnClickListener {
        private int mSeletion = 0;

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // This keeps only the index of the most recent click.
            mSeletion = whichButton;
        }
    }

    private static class DeleteMessageListener implements
            DialogInterface.OnClickListener {
        private int mType = 0;        
        private long mId;
        private String mMids = null;
        private Context mContext;
        private Handler mHandler;

        public DeleteMessageListener(Context context, int type, long messageId, 
                String mids, Handler handler) {
            mType = type;
            mId = messageId;
            mMids = mids;
            mContext = context;
            mHandler = handler;
        }

        @Override
        public void onClick (DialogInterface dialog, int whichButton) {
            switch (mType) {
                case 0: // sms
                    if(mMids==null){
                        Uri uri = ContentUris.withAppendedId(
                                TelephonyConstant.Sms.CONTENT_URI, mId);
                        mContext.getContentResolver().delete(uri, null, null);
                        
                    } else {
                        String[] mMidsList = mMids.split(",");
                        if (mMidsList.length > 1) {
                            Uri smsuri = Uri.parse(
                                    "content://mms-sms-im/sms").buildUpon()
                                    .appendQueryParameter("mids", mMids)
                                    .build();
                            mContext.getContentResolver().delete(smsuri, null, null);    
                        } else{
                            Uri uri = ContentUris.withAppendedId(
                                    TelephonyConstant.Sms.CONTENT_URI, mId);
                            mContext.getContentResolver().delete(uri, null, null);  
                        }
                    }
                    break;
                case 1: // mms
                    Uri mmsUri = ContentUris.withAppendedId(
                            TelephonyConstant.Mms.CONTENT_URI, mId);
                    mContext.getContentResolver().delete(mmsUri, null, null);
                    break;
                case 2: // sim sms
                    Uri simSmsUri = ContentUris.withAppendedId(
                            TelephonyConstant.SimSms.CONTENT_URI, mId);
                    mContext.getContentResolver().delete(simSmsUri, null, null);
                    break;
                case 3: // im
                    Uri imUri = ContentUris.withAppendedId(
                            TelephonyConstant.IM.CONTENT_URI, mId);
                    mContext.getContentResolver().delete(imUri, null, null);
                    break;
                case 4: // spam
                    Uri spamUri = ContentUris.withAppendedId(
                            TelephonyConstant.SPAM.CONTENT_URI, mId);
                    mContext.getContentResolver().delete(spamUri, null, null);
                    break;
                default:
                    Log.d("MessageUtils", " unknow type : mType = "+ mType);
                    break;
                }
            // This runs for every type, even an unknown one, so the notification and the 2011
            // message follow each click.
            MessageUtils.updateNotification(mContext);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(2011);
            }
        }
    }

    static class ReadReport {
        public String from;
        public String subject;
        public int status;
    }

    public static String getAppVersionName(Context context) {
        String verName = ""; 
        try { 
            PackageManager manager = context.getPackageManager(); 
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            verName = info.versionName;
            int verCode = info.versionCode;
            // A missing or empty version name, or a lookup failure, gives "".
            if(verName!=null && verName.length()>0){
                return verName;
            }
        } catch(Exception e) { 
            Log.e("VersionInfo", "Exception", e); 
        } 
        return "";
    } 
    
    public static boolean isSpamMessage(Context context, String sender,
            String body) {
        ContactList a_contacts = null;
        // A sender whose first matching contact exists in the database is never treated as spam.
        // The whitelist is checked next. Only then is the body run through the content filter.
        ContactList contactList = ContactList.getByNumbers(sender, true, true, 1);
        if(contactList.size()>0) {
            a_contacts = contactList;
        }
        if (null != a_contacts && a_contacts.size() > 0) {
            if(a_contacts.get(0).existsInDatabase()) {
                return false;
            }
        }
        boolean isSpam = SpecialNumberFunc.existInwhileList(context, sender);
        if(isSpam) {
            return false;
        }
        isSpam = SmartBlockUtils.isMatchedAndInitFilterContent(context, body);
        return isSpam;
    }
    
    public static boolean isFilterSpamEnabled(Context context) {
        // Spam filtering is on until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(
                        "pref_key_sms_spam_messages",
                        true);
    }
    
    public static int getSpamMessageCount(Context context) {
        Cursor cursor = context.getContentResolver().query(
                TelephonyConstant.SPAM.CONTENT_URI,
                null, null, null, null);
        try {
            // A null cursor counts as 0, and every spam row is counted.
            if(cursor != null){
               return  cursor.getCount();
            }
            return 0;
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
    }
    
    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String exec(String[] args) {

        String result = "";

        ProcessBuilder processBuilder = new ProcessBuilder(args);

        Process process = null;
        InputStream errIs = null;
        InputStream inIs = null;

        try {

            int read = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            process = processBuilder.start();

            errIs = process.getErrorStream();

            // The output holds all of stderr, then a newline, then all of stdout, decoded with the
            // platform default charset. If the process cannot start or a read fails, the result is
            // "".
            while ((read = errIs.read()) != -1) {

                baos.write(read);

            }

            baos.write('\n');

            inIs = process.getInputStream();

            while ((read = inIs.read()) != -1) {

                baos.write(read);

            }

            byte[] data = baos.toByteArray();

            result = new String(data);
        } catch (IOException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            try {

                if (errIs != null)
                    errIs.close();

                if (inIs != null)
                    inIs.close();

            } catch (IOException e) {

                e.printStackTrace();

            }

            if (process != null) {

                process.destroy();

            }
        }

        return result;

    }
    
    /**
     * convert dp to px
     * @param a_roomContext
     * @param dp
     * @return
     */
    public static int dp2Px(Context a_roomContext, float dp) {
        final float scale = a_roomContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative values. For example, 3
        // dp at density 1.5 is 4.5 + 0.5 = 5.0, which gives 5 px.
        return (int) (dp * scale + 0.5f);
    }

    public static String getLocationByNumber(String a_number, Context res) {
        String contactLocation = null;
        String tmpNumber = MessageUtils.getNormalPhoneNumber(a_number);
        Cursor cus = null;
        Uri uriTmp = NumberLocationProvider.uri;
        try {
            // Only numbers of exactly NORMAL_NUMBER_LENTH characters after "+86" is removed are
            // looked up. Any other length returns null. Only the first column of the first row is
            // used.
            if (tmpNumber != null && tmpNumber.length() == NORMAL_NUMBER_LENTH) {
                Uri uri = Uri.withAppendedPath(uriTmp, tmpNumber);
                cus = res.getContentResolver().query(uri, null, null, null,
                        null);
                if (cus != null && (cus.moveToNext())) {
                    contactLocation = cus.getString(0);
                }
            }
        } catch (Exception e) {
            Log.d("MessageUtils", "exception when get location of sender");
        } finally {
            if (cus != null) {
                cus.close();
            }
        }

        if (contactLocation != null && contactLocation.contains(".")) {
            // make location format like: 辽宁·大连
            contactLocation = contactLocation.substring(contactLocation
                    .indexOf(".") + 1)
                    + "·"
                    + contactLocation.substring(0, contactLocation.indexOf(".") - 1);
        }
        return contactLocation;
    }

    interface ResizeImageResultCallback {
        void onResizeResult(Uri uri);
    }
}
