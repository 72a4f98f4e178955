package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.data.ContactSelf;
import com.welrerio.richmessage.data.RecipientIdCache;
import com.welrerio.richmessage.data.VCardItemCache;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.WelrerioMediaFile;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.xmessage.ZipUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.Iterator;

/**
 * Helpers for files, dialogs, cursors, system properties and message type checks.
 */
public class MessageUtils {
    private static String sPhoneNumber = null;

    /**
     * Deletes contents recursively. Subdirectories are always removed, and the top directory only
     * when DeleteDir is true. DeleteDir is unboxed, so it must not be null. Individual delete
     * failures are ignored.
     */
    public static void ClearFolder(String Path, Boolean DeleteDir) {
        if (!TextUtils.isEmpty(Path)) {
            File tmpDir = new File(Path);
            if (tmpDir.exists()) {
                File[] tmpFiles = tmpDir.listFiles();
                if (tmpFiles != null) {
                    for (int i = 0; i < tmpFiles.length; i++) {
                        if (tmpFiles[i].isDirectory())
                            MessageUtils.ClearFolder(tmpFiles[i].toString(), true);
                        else
                            tmpFiles[i].delete();
                    }
                }
                if (DeleteDir)
                    tmpDir.delete();
            }
        }
    }

    public static Uri createTmpFile(Context context, String fileName, byte[] bytes,
            String tmpPath) {
        Uri uri = null;
        // Returns null when there are no bytes or no name, and also when the file cannot be
        // created or written.
        if ((bytes == null) || (fileName == null)) {
            return uri;
        }

        // The name is cleaned so it stays a single entry inside dirPath, e.g. "a/b&c.jpg" becomes
        // "abac.jpg".
        String tmpFileName = fileName;
        if (tmpFileName.contains("&"))
            tmpFileName = tmpFileName.replace("&", "a");
        if (tmpFileName.contains("/"))
            tmpFileName = tmpFileName.replace("/", "");
        String dirPath = tmpPath;
        if (dirPath.contains("file:///"))
            dirPath = dirPath.replace("file:///", "/");

        File tmpFile = new File(dirPath, tmpFileName);
        // An existing file of the same name is replaced, not appended to.
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        try{
            tmpFile.createNewFile();
        } catch (Exception e){
            Log.e("MessageUtils", "create file fail " + e);
            return uri;
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(tmpFile);
        } catch (FileNotFoundException e) {
            Log.e("MessageUtils", "uri not exist " + e);
        }
        try {
            out.write(bytes);
            // Mode 00744 is octal: the owner may read, write and execute, and everyone else may
            // only read. Passing -1 for uid and gid leaves ownership unchanged.
            setFilePermissions(tmpFile.getPath(), 00744, -1, -1);
            uri = Uri.fromFile(tmpFile);
        } catch (IOException e) {
            Log.e("MessageUtils", " write file " + tmpFile + " exception :" + e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                Log.e("MessageUtils", " stream close error: " + e);
            }
        }
        return uri;
    }

    public static String formatTimeStampString(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.set(System.currentTimeMillis());
        String formattedDate = null;
        // Same local calendar day shows only the time, and any other day shows only the date. For
        // example, a message from 23:59 yesterday shows a date.
        if (then.year != now.year || then.month != now.month || then.monthDay != now.monthDay) {
            Date date = new Date(when);
            java.text.DateFormat df = DateFormat.getDateFormat(context);
            formattedDate = df.format(date);

        } else {
            java.text.DateFormat df = DateFormat.getTimeFormat(context);
            formattedDate = df.format(new Date(when));
        }
        return formattedDate;
    }

    public static void showErrorDialog(Context context, int title, int message) {
        if (context != null) {
            Intent intent = new Intent(context, ErrorDialogActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            context.startActivity(intent);
        }
    }

    public static void showErrorDialog(Context context, String title, String message,
            DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallow the search key while the dialog is shown
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        };
        builder.setIcon(R.drawable.art_dialog_notice);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, positiveListener);
        // The dialog cannot be cancelled with back or an outside touch. Only the positive button
        // closes it.
        builder.setCancelable(false);
        builder.setOnKeyListener(dialogKeyListener);
        builder.show();
    }

    public static String getLocalNumber(Context context) {
        // The number is cached for the life of the process once it has been read as non-null. A
        // null result is queried again on the next call.
        if (sPhoneNumber == null) {
            TelephonyManager telephonyManager =
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            sPhoneNumber = telephonyManager.getLine1Number();
        }
        return sPhoneNumber;
    }


    public static boolean isExistApp(Context ctx, String packname) {
        boolean isExist = false;
        if (ctx != null && !TextUtils.isEmpty(packname)) {
            // The application context is used for the package lookup rather than ctx itself.
            PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
            try {
                packageManager.getPackageInfo(packname, 0);
                isExist = true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MessageUtils", "package is " + packname + " not found:" + e.getMessage());
                isExist = false;
            }
        }
        return isExist;

    }

    public static boolean isLocalNumber(Context ctx, String number) {
        // True when the number matches the line number or is one of the user's own contact
        // numbers.
        return (PhoneNumberUtils.compare(number, MessageUtils.getLocalNumber(ctx)) ||
                ContactSelf.isContactSelfNumber(number));
    }

    public static boolean isNumberSavedInContact(Context context, String number) {
        if (TextUtils.isEmpty(number) || 0 >= number.length()) return false;

        ContactList contactList = ContactList.getByNumbers(number, true, true, 1);
        Iterator<Contact> iterator = contactList.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            // One matching contact stored in the contacts database is enough.
            if (contact.isSavedInContactDB()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNoSim(Context context) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return !mTelephonyMgr.hasIccCard();
    }

    public static boolean supportMMI() {
        return true;
    }
    private static boolean isPureAndroid = false;

    public static boolean isPureAndroidPhone() {
        // This field is private and only ever set to false, so the method always returns false.
        return isPureAndroid;
    }

    public static boolean isNetworkAvl(Context context) {
        if( context != null ) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // Returns false for a null context or when there is no active network.
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }


    public static boolean isWalkieTalkieMessage(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // The match is exact and case-sensitive.
        return mimeType.equals("audio/ptt");
    }

    /**
     * Whether this IpSms body carries a walkie-talkie message.
     */
    public static boolean isIpSmsWalkieTalkieMessage(String body) {
        // Both must hold: the body carries the share marker, and it starts with one of the two
        // prefixes.
        return isIpSmsMessage(body) &&
               (body.startsWith("/*语音*/") || body.startsWith("/*Walkie talkie*/"));
    }

    public static boolean isIpSmsMessage(String body) {
        // The body matches if it contains either marker string.
        return !TextUtils.isEmpty(body)
                && (body.contains(" 来自播思消息的分享文件 ") || body
                        .contains(" Share file from Rich-Message "));
    }

    public static boolean isFailedIpSmsMessage(String body) {
        // Only an exact match with one of the two strings counts. A longer body does not.
        return !TextUtils.isEmpty(body)
                && (body.equals("这是一条失败的IP短信") || body.equals("It is a failed ip sms message"));
    }

    public static void showToast(Context context, int resId) {
        if (context != null) {
            Intent in = new Intent("com.welrerio.richmessage.show_toast");
            in.putExtra("resId", resId);
            context.sendBroadcast(in);
        }
    }

    public static void dumpThreadsTable(Context context) {
        Uri sAllThreadsUri = TelephonyConstant.Threads.CONTENT_URI.buildUpon().
            appendQueryParameter("simple", "true").build();
        // The simple query parameter is appended to the threads URI, and rows are listed oldest
        // first.
        Cursor c = context.getContentResolver().query(sAllThreadsUri,
                null, null, null, "date ASC");
        try {
            for(c.moveToPosition(-1); c.moveToNext();) {
                String snippet = extractEncStrFromCursor(c, "snippet", "snippet_cs");

                Log.d("MessageUtils", "dumpThreadsTable " + "threadId: " + c.getLong(c.getColumnIndexOrThrow("_id"))
                        + " date : " + c.getLong(c.getColumnIndexOrThrow("date"))
                        + " message_count : " + c.getInt(c.getColumnIndexOrThrow("message_count"))
                        + " snippet : " + snippet
                        + " read : " + c.getInt(c.getColumnIndexOrThrow("read"))
                        + " error : " + c.getInt(c.getColumnIndexOrThrow("error"))
                        + " has_attachment : " + c.getInt(c.getColumnIndexOrThrow("has_attachment"))
                        + " recipient_ids : " + c.getString(c.getColumnIndexOrThrow("recipient_ids")));
            }

        } finally {
            c.close();
        }
    }

    public static void dumpSmsTable(Context context) {
        Cursor c = context.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI,
                null, null, null, "_id DESC");
        try {
            // Prints at most 20 rows, starting from the highest _id. The position check follows
            // moveToNext, so the loop stops before index 20.
            for(c.moveToPosition(-1); c.moveToNext() && c.getPosition() < 20;) {
                String body = c.getString(c.getColumnIndexOrThrow("body"));

                Log.d("MessageUtils", "dumpSmsTable " + "_id: " + c.getLong(c.getColumnIndexOrThrow("_id"))
                        + " thread_id : " + c.getLong(c.getColumnIndexOrThrow("thread_id"))
                        + " address : " + c.getString(c.getColumnIndexOrThrow("address"))
                        + " body : " + body.substring(0, Math.min(body.length(), 8))
                        + " date : " + c.getLong(c.getColumnIndexOrThrow("date"))
                        + " type : " + c.getInt(c.getColumnIndexOrThrow("type"))
                        );
            }

        } finally {
            c.close();
        }
    }

    public static void dumpInternalTables(final Context context) {
        // The dumps run on a new thread, so the provider queries never block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecipientIdCache.dump();
                dumpThreadsTable(context);
                dumpSmsTable(context);
                dumpContactCache();
                DraftCache.getInstance().dump();
                VCardItemCache.dump();
            }
        }).start();
    }

    public static void dumpContactCache() {
        Contact.dumpContact();
    }

    public static String extractEncStrFromCursor(Cursor cursor,
            String columnNameRawBytes, String columnNameCharset) {
        // Charset 0 means the column already holds usable text. Any other charset means the text
        // holds raw bytes, which are recovered with PduPersister.getBytes and decoded in that
        // charset. An empty or null column gives "".
        String rawBytes = cursor.getString(cursor.getColumnIndexOrThrow(columnNameRawBytes));
        int charset = cursor.getInt(cursor.getColumnIndexOrThrow(columnNameCharset));

        if (TextUtils.isEmpty(rawBytes)) {
            return "";
        } else if (charset == 0) {
            return rawBytes;
        } else {
            EncodedStringValue v = new EncodedStringValue(charset,
                    PduPersister.getBytes(rawBytes));
            return v.getString();
        }
    }

    /**
     * If Android can't identify the mime type for given uri, try to resolve it.
     */
    public static String getRealMimeType(Context ctx, String path) {
        if(path == null) {
            Log.d("MessageUtils", "path is null");
            return null;
        }
        
        if (ctx == null) {
            Log.d("MessageUtils", "context is null, call 'getMimeType(path)'");
            return getMimeType(path);
        }
        
        ContentResolver resolver = ctx.getContentResolver();
        if (resolver == null) {
            Log.d("MessageUtils", "ContentResolver is null, call 'getMimeType(path)'");
            return getMimeType(path);
        }
        
        String mimeType = null;
        if(!path.startsWith("content")){
            // A file: URI is reduced to its path so it can match the DATA column, which holds
            // plain paths.
            if(path.startsWith("file"))
                path = Uri.parse(path).getPath();
            // escape single quotes for the SQL literal below
            if (path.contains("'"))
                path = path.replaceAll("'", "''");
            Uri uri;
            // Paths under external storage are looked up in the external volume and everything
            // else in the internal one.
            if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                
            // The path is spliced into the selection as a quoted literal, so it must already have
            // each single quote doubled, e.g. it's.mp4 becomes it''s.mp4. The audio query below
            // builds its selection the same way.
            Cursor c = resolver.query(uri,
                                new String[] {MediaStore.Video.Media.MIME_TYPE}, 
                                MediaStore.Video.Media.DATA + "=" + "'" + path + "'",
                                null, 
                                null);
            try {
                if(c == null || c.getCount() == 0){
                    Log.d("MessageUtils", "###### Item is not in 'Video' table, will lookup it in 'Audio' table");
                }else{
                    if(c.moveToFirst()){
                        mimeType = c.getString(0);
                        Log.d("MessageUtils", "###### Video mimetype:" + mimeType);
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            
            // The audio lookup always runs, even after a video match. An audio row replaces the
            // video result, and an empty audio result returns the extension-based type instead.
            if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            
            c = resolver.query(uri,
                               new String[] {MediaStore.Audio.Media.MIME_TYPE}, 
                               MediaStore.Audio.Media.DATA + "=" + "'" + path + "'",
                               null, 
                               null);
            try {
                if(c == null || c.getCount() == 0){
                    Log.d("MessageUtils", "###### there is no such item in the audio_meta table, try lookup it in static mime table");
                    return getMimeType(path);
                }else{
                    if(c.moveToFirst()){
                        mimeType = c.getString(0);
                        Log.d("MessageUtils", "###### Audio mimetype:" + mimeType);
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            
            return mimeType;
        }else{
            // For content URIs there is no fallback to the extension table. A null cursor, no rows
            // or no mime_type column all give null.
            Cursor c = resolver.query(Uri.parse(path),
                               null, 
                               null,
                               null, 
                               null);
            
            if (c == null) {
                return null;
            }
            
            try {
                if(c.moveToFirst()) {
                    try{
                        mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                    }catch(IllegalArgumentException e){
                        Log.e("MessageUtils", "column 'mime_type' does not exist");
                    }
                    Log.d("MessageUtils", "###### mimetype:" + mimeType);
                }
            } finally {
                if (c != null) c.close();
            }
        }
        
        return mimeType;
    }
    
    /**
     * Resolve the MIME type of a file from its path.
     * @param path  file path
     * @return  MIME type of the file, or application/octet-stream if unknown
     */
    private static String getMimeType(String path){
        String mimeType = WelrerioMediaFile.getMimeType(path);
        
        if(TextUtils.isEmpty(mimeType))
            mimeType = "application/octet-stream";
        
        return mimeType;
    }

    /**
     * Ask the data monitor to recrawl the message data.
     * @param ctx context used to send the broadcast
     * @return true if the broadcast was sent, false otherwise
     */
    public static boolean syncDbByDatamonitor(final Context ctx) {
        Log.d("MessageUtils", "syncDbByDatamonitor");
        boolean result = false;
        final String monitorPkgName = "com.welrerio.richmessage";
        if (MessageUtils.isExistApp(ctx, monitorPkgName)) {
            try {
                final String RECRAWLER_INTENT = "com.welrerio.richmessage.intent.action.recrawl";
                final String mime = "message";
                Intent intent = new Intent(RECRAWLER_INTENT);
                intent.putExtra("mime", mime);
                intent.putExtra("flag", true);
                // The explicit class name limits the broadcast to that one receiver. It is sent
                // only when the package is installed, and true means only that it was sent.
                intent.setClassName(monitorPkgName, "com.welrerio.monitor.MonitorReceiver");
                ctx.sendBroadcast(intent);
                result = true;
            } catch (Exception e) {
                Log.d("MessageUtils", "syncDbByDatamonitor Exception:" + e);
            }
        }
        return result;
    }

    //0: land, 1: port
    public static int ScreenOrient(Activity activity) {
    int orient = 0;
    int w, h;
    w = activity.getWindowManager().getDefaultDisplay().getWidth();
    h = activity.getWindowManager().getDefaultDisplay().getHeight();
    // A square display counts as portrait, since w == h gives 1.
    orient = (w > h)? 0 : 1;
    return orient;
    }

    /**
     * Returns the first non-empty element. A null array, an empty array or all-empty elements give
     * null.
     */
    public static String getFirstVaildFromArray(String[] arg) {
        if (null != arg) {
            for (String a : arg) {
                if (!TextUtils.isEmpty(a)) {
                    return a;
                }
            }
            return null;
        }
        return null;
    }

    public static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(status);
    }

    public static boolean hasImageOrVideo(MessageItem msgItem) {
        // The message must be an MMS, IM or IpSms message and also carry an image or video MIME
        // type.
        return (msgItem.isMms() || msgItem.isIM() || msgItem.isIpSms()) && (ContentType.isImageType(msgItem.mMimeType) ||
        ContentType.isVideoType(msgItem.mMimeType));
    }

    public static boolean isAndroidStyle() {
        // A missing or empty property counts as android style, because the default is "android".
        return "android".equals(getSystemProperties("sys.theme.default", "android"));
    }

    public static void updateUnreadCount(Context context) {
        Intent intent = new Intent("com.welrerio.richmessage.UPDATE_UNREAD_COUNT");
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

     /**
      * Reads the property through reflection. Any failure, or an empty value, yields def.
      */
     public static String getSystemProperties(String key, String def) {
        String value = def;
        try
        {
            Class rSystemProperties = Class.forName("android.os.SystemProperties");
            Class[] paras = {String.class};
            Method get = rSystemProperties.getMethod("get", paras);
            get.setAccessible(true);

            value = (String)get.invoke(null, new Object[]{key});
        }
        catch(Exception e)
        {
            Log.e("MessageUtils", "when getsystem properties, get error=" + e.toString());
        }

        if (!TextUtils.isEmpty(value)){
            return value;
        } else {
            return def;
        }
    }

    /**
     * Returns 0 both when the call fails and when the call itself returns 0, so a 0 result cannot
     * tell the two apart.
     */
    public static int setFilePermissions(String file, int mode, int uid, int gid)
    {
        int result = 0;
        try
        {
            Class rFileUtils = Class.forName("android.os.FileUtils");
            Class[] paras = {String.class, int.class, int.class, int.class};
            Method get = rFileUtils.getMethod("setPermissions", paras);

            // mode is a Unix permission value and is normally written in octal.
            result = (Integer)get.invoke(null, new Object[]{file, mode, uid, gid});
        }
        catch(Exception e)
        {
            Log.e("MessageUtils", "when SmsMessage.createFromPdu, get error=" + e.toString());
            result = 0;
        }
        return result;
    }

    public static String getImAttSavePath(Context ctx, Uri file_uri) throws IOException {

        if (file_uri == null) {
            return null;
        }

        if (file_uri.toString().startsWith("content")) {

            ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = resolver.query(file_uri, null, null, null, null);
            try {
                // Only a first row that passes one of the media checks produces a name. Other rows
                // fall through to null.
                if (cursor != null && cursor.moveToFirst()) {
                    if (isValidSoundOrVideo(ctx, file_uri) || isValidImage(ctx, file_uri)) {
                        String mime_type = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                        // The extension comes from the MIME subtype, e.g. "image/jpeg" gives
                        // "jpeg".
                        String file_extra = mime_type.substring(mime_type.lastIndexOf("/") + 1);
                        String display_name = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                        // Only the text after the last dot is kept, e.g. "IMG_1.jpg" gives "jpg".
                        // A name with no dot is kept whole.
                        display_name = display_name.substring(display_name.lastIndexOf(".") + 1);
                        return ZipUtils.getFileName(display_name, file_extra);
                    }
                }
            } catch (Exception e) {
                Log.e("MessageUtils", "query file fail " + e.getMessage());
            } finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        } else {
            String file_path = file_uri.toString();
            // A non-content URI without a dot gives null. Otherwise "jpg" maps to photo, "3gp"
            // maps to video, and every other extension maps to audio.
            if (file_path.contains(".")) {
                String file_extra = file_path.substring(file_path.lastIndexOf(".") + 1);
                String file_name;
                if (file_extra.equals("jpg")) {
                    file_name = "photo";
                } else if (file_extra.equals("3gp")) {
                    file_name = "video";
                } else {
                    file_name = "audio";
                }
                return ZipUtils.getFileName(file_name, file_extra);
            }
        }
        return null;
    }
}
