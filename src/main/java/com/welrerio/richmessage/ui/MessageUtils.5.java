package com.welrerio.richmessage.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.android.drm.mobile1.DrmRawContent;
import com.welrerio.richmessage.http.IpSmsMessageSender;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessageSender;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.transaction.MmsMessageSender;
import com.welrerio.richmessage.transaction.SmsMessageSender;
import com.welrerio.richmessage.util.Attachment;
import com.welrerio.richmessage.util.WelrerioMediaFile;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.xmessage.ImTransport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MessageUtils {
	/**
	 * A null value yields an empty string.
	 */
	private static String extractEncStr(Context context, EncodedStringValue value) {
		if (value != null) {
			return value.getString();
		}
		return "";
	}

	/**
	 * Keeps the span order. A null array throws.
	 */
	public static ArrayList<String> extractUris(URLSpan[] spans) {
		int size = spans.length;
		ArrayList<String> accumulator = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			accumulator.add(spans[i].getURL());
		}
		return accumulator;
	}

	static public int getIconByContentType(String ct_tp) {
		return getIconForMimeType(ct_tp);
	}
	
	public static int getIconForMimeType(String mime_type) {
		return WelrerioMediaFile.getIconFromMimeType(mime_type);
	}

	/**
	 * Runs the query and send on a new thread so the caller is not blocked. ifContainOutbox
	 * selects type 6 instead of type 4.
	 */
	public static void sendAllPendingSmsMessage(final Context context, final boolean ifContainOutbox) {
		Thread sendPendingSmsMsgRunnable = new Thread(new Runnable() {
			public void run() {
				final String[] SMS_PROJECTION = new String[] { 
						"_id", "thread_id", "address", "body"};
				
				String select;
				if (ifContainOutbox) {
					select = "type=6";
				} else {
					select = "type=4";
				}
				Cursor pduCursor = SqliteWrapper.query(context,  							
						context.getContentResolver(),
						TelephonyConstant.Sms.CONTENT_URI,
						SMS_PROJECTION,
						select,
						null,
						null);
				
				if (pduCursor == null) {
					Log.w("MessageUtils", "There's NO undelivered short message.");
				} else {
					try {
						// Only the first matching row is handled in each call. It is sent and then
						// deleted by its _id.
						if (pduCursor.moveToNext()) {
							final long msgid = pduCursor.getLong(0);
							long threadid =  pduCursor.getLong(1);
							// Column 2 is the address, and it becomes the single destination.
							String text = pduCursor.getString(2);
							String[] destas = {text};
							String content = pduCursor.getString(3);
							
							new SmsMessageSender(context, destas, 
									content, threadid).sendMessage(threadid);
							
							Uri readOnlyUri = ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, msgid);
							context.getContentResolver().delete(readOnlyUri, null, null);
						}
					} catch (MmsException e) {
						Log.e("MessageUtils", e.getMessage());
					}
					
					if (pduCursor != null) {
						pduCursor.close();
					}
				}
			}
		});
		sendPendingSmsMsgRunnable.start();
	}
	
	
	
	public static void deleteRawMessageOutOfDate(Context context) {
		// raw messages older than seven days (dates are in milliseconds)
		final long out_of_date_time = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
		Uri rawSmsUri = Uri.withAppendedPath(TelephonyConstant.Sms.CONTENT_URI, "raw");
		
		String whereClause = " date <  " + out_of_date_time;
		
		SqliteWrapper.delete(context, context.getContentResolver(), rawSmsUri, whereClause, null);
		
	}

	/**
	 * Reloads the message by type and id and resends it on the path for that type. Nothing happens
	 * unless exactly one row is found.
	 */
	public static void retryToSendMessage(final Context context, int type, long msg_id) {
		final int msg_t = type;
		Uri reUri = TelephonyConstant.MessageSummary.getMessageUri(type, msg_id);
		
		Cursor c = null;
		try {
			c = SqliteWrapper.query(context, context.getContentResolver(), reUri, null, null, null, null);
			
			if (c == null) {
				return;
			}
			
			if (!c.moveToFirst() || c.getCount() != 1) {
				return;
			}
			
			long threadid = 0;
			// Type 2 rows are not read for thread_id, so threadid stays 0 for them.
			if (type != 2) {
				threadid = c.getLong(c.getColumnIndexOrThrow("thread_id"));			
			}

			// A type 0 body recognised as an IP SMS, failed or not, goes through
			// IpSmsMessageSender and skips the regular switch below.
			if (type == 0) {
				// resend xmessage
				String content = c.getString(c.getColumnIndexOrThrow("body"));
				if (isFailedIpSmsMessage(content) || isIpSmsMessage(content)) {
					IpSmsMessageSender msgSender = new IpSmsMessageSender(context, reUri, c);
					try {
						msgSender.sendMessage(threadid);
					} catch (Exception e) {
						Log.e("MessageUtils", "sendIpSmsMessage()", e);
					}
					return;
				}
			}
			
			switch (type) {
			case 3: {
				retrySendIm(context, msg_id);
				break;
			}
			case 1:
				retrySendmms(context, threadid, msg_id);
				break;
			case 0:
			case 2:
				retrySendSms(context, c, reUri, threadid, msg_t);
				break;
			default:
				Log.e("MessageUtils", "retryToSendMessage error msg_t:" + msg_t);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private static void retrySendSms(Context context, final Cursor c,
			Uri reUri, long threadid, int msg_t) {
		String text = null;
		String content = null;
		
		long tmpDate = 0;
		int tmpType = -1;
		long androidThreadID = threadid;
		long mainThreadId = TelephonyConstant.MainThreads.switch2MainThreadId(context, threadid);
		
		text = getAddressByAndroidThreadId(context, androidThreadID);
		String address = null;
		boolean isBroad = false;
		if (!TextUtils.isEmpty(text) && text.split(",").length > 1) {
			isBroad = true;
		}
		// A thread with more than one comma-separated address is treated as a broadcast. Each
		// recipient then has its own row, and the rows are grouped by sharing type, date and
		// thread.
		if (isBroad) {
			tmpType = c.getInt(c.getColumnIndexOrThrow("type"));
			tmpDate = c.getLong(c.getColumnIndexOrThrow("date"));
			
			StringBuilder sWhere = new StringBuilder();

			sWhere.append(("type = " + tmpType))
					.append(" AND date = " + tmpDate)
					.append(" AND thread_id = " + androidThreadID);

			// Rows are ordered by _id so the rebuilt address list keeps the original recipient
			// order.
			Cursor subCursor = context.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI,
					null, sWhere.toString(), null, "_id");
			
			try {
				if (subCursor != null && subCursor.moveToFirst()) {
					if (TextUtils.isEmpty(content)) {
						content = subCursor.getString(subCursor
								.getColumnIndex("body"));
					}
					// Joins the trimmed addresses into one comma-separated list, for example
					// "a,b,c", which is split again for the sender.
					StringBuilder str = new StringBuilder();
			        do {
			        	if (TextUtils.isEmpty(str)) {
			        		str.append(subCursor.getString(subCursor.getColumnIndex("address")).trim());  
			        	} else {
			        		str.append(",").append(subCursor.getString(subCursor.getColumnIndex("address")).trim());
			        	}
			        } while (subCursor.moveToNext());
			        address = str.toString();
				} else {
					Log.e("MessageUtils", String.format("retry to send message failure for sms broadcast, uri:%s; threadId:%s; msg_t:%s", 
							reUri.toString(), threadid, msg_t));
					return;
				}
			} finally {
				if (subCursor != null) {
					subCursor.close();
				}
			}

		} else {
			address = c.getString(c
					.getColumnIndexOrThrow("address"));
			content = c.getString(c.getColumnIndexOrThrow("body"));
		}

		try {
			// Sends under the main thread id, not the Android thread id that was used to look up
			// the addresses.
			MessageSender smssender = new SmsMessageSender(context, address.split(","), content, mainThreadId);
			
			smssender.sendMessage(mainThreadId);

			// Originals are removed only after sendMessage returns. If it throws MmsException, the
			// failed rows stay in place. Broadcast rows are found through the summary table by
			// main thread, date and msg_box, and deleted by their mid.
			if (isBroad) {
				StringBuilder smswhereClause = new StringBuilder();
				smswhereClause.append("thread_id = " + mainThreadId)
						.append(" AND date = " + tmpDate)
						.append(" AND msg_box = " + tmpType);

				Cursor cursor = context.getContentResolver().query(
						TelephonyConstant.MessageSummary.SMS_CONTENT_URI,
						null, smswhereClause.toString(), null, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						String ret = cursor.getString(cursor.getColumnIndexOrThrow("mid"));
						Uri smsuri = Uri.parse(
								"content://mms-sms-im/sms").buildUpon()
								.appendQueryParameter("mids", ret).build();
						context.getContentResolver().delete(smsuri, null, null);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				context.getContentResolver().delete(reUri, null, null);
			}
		} catch (MmsException e) {
			Log.e("MessageUtils", e.getMessage());
		}
	}

	private static void retrySendmms(Context context, long threadid, long msg_id) {
		Uri mmsUri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, msg_id);
		// The query only checks that the message row exists. MmsMessageSender works from the Uri
		// itself.
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), mmsUri, null, null, null, null);
		if (c != null) {
			try {
				MessageSender mmssender = new MmsMessageSender(context, mmsUri);
				mmssender.sendMessage(threadid);
			} catch (MmsException e) {
				Log.e("MessageUtils", e.getMessage());
			} finally {
				c.close();
			}
		}
	}

	private static void retrySendIm(Context context, long msg_id) {
		if (!MessageUtils.isIMSettingOn(context)) {
			// can not resend im: IM not available
			MessageUtils.showToast(context, R.string.can_not_resend_ip_message_reason);
		} else {
			Uri imResendUri = Uri.withAppendedPath(TelephonyConstant.IM.CONTENT_URI, String.valueOf(msg_id));
			Cursor cursor = context.getContentResolver().query(imResendUri, new String[] { "address", "file_uri" }, null, null, null);
			
			try {
			
				if (cursor != null && cursor.moveToFirst()) {
					String address = cursor.getString(0);
					String fileUri = cursor.getString(1);
					// A row with no file_uri is resent as text, and any other row as a file.
					if (TextUtils.isEmpty(fileUri)) {
						ImTransport.getInstance(context).sendText(imResendUri);
					} else {
						ImTransport.getInstance(context).sendFile(imResendUri);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Return the Content Type Of the Part Uri 
	 */
	public static String getContentType(Context context, Uri partUri, String defContentType) {
		// A null part Uri returns null rather than the default type.
		if (partUri == null) {
			return null;
		}
		String contentType = defContentType;

		// For DRM types the inner content type is read from the stream. If parsing fails, the
		// default passed in is kept.
		if (ContentType.isDrmType(contentType)) {
			InputStream in = null;
			try {
				in = context.getContentResolver().openInputStream(partUri);
				DrmRawContent content = new DrmRawContent(in, in.available(), "application/vnd.oma.drm.content");
				contentType = content.getContentType();
			} catch (DrmException e) {
				Log.e("MessageUtils", "android.drm.mobile1.DrmException");    // do nothing, use default content type
			} catch (IOException e) {
				Log.e("MessageUtils", "java.io.IOException");
			} 
		}
		
		return contentType;
	}

	public static String getContentType(Context context,String path) {
		Attachment att=new Attachment(context,path,null);
		// An attachment with no type falls back to application/octet-stream before the DRM check.
		if(att.type==null){
			att.type="application/octet-stream";
		}

		String contentType = att.type;
		
		if (ContentType.isDrmType(att.type)) {
			
			File drmFile = new File(path);
			
			FileInputStream in = null;
			try {
				in = new FileInputStream(drmFile);
				DrmRawContent content = new DrmRawContent(in, in.available(), "application/vnd.oma.drm.content");
				contentType = content.getContentType();
			} catch (DrmException e) {
				Log.e("MessageUtils", "android.drm.mobile1.DrmException");    // do nothing, use default content type
			} catch (IOException e) {
				Log.e("MessageUtils", "java.io.IOException");
			} 
		}
		
		return contentType;
		
	}
	
	/**
	 * Types 0, 2 and 3 share the SMS icons. Any other type passes a null name to the theme
	 * manager.
	 */
	public static Drawable getIcon(int type, int status, int read, int msg_box) {
		String name = null;
		switch (type) {
		case 0:
		case 2:
		case 3: {
			name = getSmsIconName(msg_box, read);
			break;
		}
		case 1:
			name = getMmsIconName(msg_box, status, read);
			break;
		default:
			break;
		}
		return ThemeManager.getInstance().getThemeDrawable(name);
	}

	private static String getSmsIconName(int msg_box, int read) {
		String name = null;
		switch (msg_box) {
		case 1:
			if (read == 1) {  // the msg is viewed
				name = "art_list_message_readsms";
			} else { 
				name = "art_list_message_unreadsms";
			}
			break;
		case 2:
			name = "art_list_sms_sent";
			break;
		case 3:
			name = "art_list_message_draftbox_sms";
			break;
		// Boxes 4 and 6 both show the sending icon.
		case 4:
		case 6:
			name = "art_list_sms_sending";
			break;
		case 5:
			name = "art_list_message_sms_unsend";
			break;
		default:
			name = "art_list_message_normal";
			break;
		
		}
		return name;
	}
	
	private static String getMmsIconName(int msg_box, int status, int read) {
		String name = null;
		switch (msg_box) {
		case 1:
			if (read == 1) {
				name = "art_list_message_readmms";
			} else {
				name = "art_list_message_unreadmms";
			}
			break;
		case 2:
			name = "art_list_mms_sent";
			break;
		case 3:
			name = "art_list_message_draftbox_mms";
			break;
		case 4:
			// An outbox MMS with status 130 shows the normal icon instead of the sending one.
			if (status == 130) {
				name = "art_list_message_normal";
			} else {
				name = "art_list_mms_sending";
			}
			break;
		default:
			name = "art_list_message_normal";
			break;
		}
		return name;
	}
	
	public static void updateNotification(Context c) {
		if (c == null) {
			Log.e("MessageUtils", "context is null");
			return;
		}
		// Uses the application context so no caller's activity context is held by the notification
		// code.
		Context context = c.getApplicationContext();
		
		// Cancels notification 100123 before the indicators below are recomputed.
		MessagingNotification.cancelNotification(context, 100123);
		
		MessagingNotification.updateNewMessageIndicator(context);
        MessagingNotification.updateDownloadFailedNotification(context);
        MessagingNotification.updateSendFailedNotification(context);
        MessagingNotification.updateSimSendFailedNotification(context);
	}
	
	/**
	 * Two separate updates: st 132 becomes 133 for m_type 130, and st 129 becomes 130 for m_type
	 * 128.
	 */
	public static void resetAllMmsSRState(Context context) {
		{
			ContentValues values = new ContentValues(1);
			values.put("st", 133);
			
			String where = "st=132 and m_type=130";
			
			context.getContentResolver().update(
					TelephonyConstant.Mms.CONTENT_URI, values, where, null);
		}
		
		{
			ContentValues values = new ContentValues(1);
			values.put("st", 130);
			
			String where = "st=129 and m_type=128";
			
			context.getContentResolver().update(
					TelephonyConstant.Mms.CONTENT_URI, values, where, null);
		}
	}

	/**
	 * These limits stay 0 until initPrefs runs.
	 */
	public static int IMAGE_WIDTH_LIMIT = 0;
	public static int IMAGE_HEIGHT_LIMIT = 0;
	public static int MESSAGE_SIZE_LIMIT = 0;
	static int MMS_SIZE_LIMIT = 0;
	static int RECIPIENT_LIMIT = 0;
	
	public static void initPrefs(Context context) {
		IMAGE_WIDTH_LIMIT = MmsConfig.getMaxImageWidth();
		IMAGE_HEIGHT_LIMIT = MmsConfig.getMaxImageHeight();
		MESSAGE_SIZE_LIMIT = MmsConfig.getMaxMessageSize();   // in kilobyte
		RECIPIENT_LIMIT = MmsConfig.getRecipientLimit();
		
		// Converts kilobytes to bytes by shifting left 10 bits. Example: 300 << 10 = 307200.
		MMS_SIZE_LIMIT = MESSAGE_SIZE_LIMIT << 10;   // change to byte
		
		updateAcraEbable(context);
	}

	private static void updateAcraEbable(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		String serialNumber = getSerialNumber(context);
		// Crash reporting is enabled only when the signing certificate serial equals this value. A
		// null serial from a failed lookup disables it.
		if ("13748371785813379814".equals(serialNumber)) {
			editor.putBoolean("acra.enable", true);
		} else {
			editor.putBoolean("acra.enable", false);			
		}
		editor.commit();
	}

	public static long getAcraReportTime(Context context) {
		// Reads the preferences file by name, while the save methods below write through the
		// default shared preferences. Both must resolve to the same file for saved values to be
		// read back.
		SharedPreferences sp = context.getSharedPreferences(
				"com.welrerio.richmessage_preferences", Context.MODE_PRIVATE);
		long acraReportTime = sp.getLong("acra_report_time", 0l);
		return acraReportTime;
	}
	
	public static int getAcraReportCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"com.welrerio.richmessage_preferences", Context.MODE_PRIVATE);
		int acraReportCount = sp.getInt("acra_report_count", 0);
		return acraReportCount;
	}
	
	public static void saveAcraReportTime(Context context, long reportTime) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		editor.putLong("acra_report_time", reportTime);
		editor.commit();
	}
	
	public static void saveAcraReportCount(Context context, int count) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		editor.putInt("acra_report_count", count);
		editor.commit();
	}
	
	/**
	 * Uses only the first signing certificate. Any failure is logged and returns null.
	 */
	private static String getSerialNumber(Context context) {
		String serialNumber = null;
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(
					"com.welrerio.richmessage", PackageManager.GET_SIGNATURES);
			Signature s = info.signatures[0];
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(s
							.toByteArray()));
			serialNumber = cert.getSerialNumber().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return serialNumber;
	}
	
	public static int getListItemLimit(int baseCount) {
		return -1;
	}
	
    /**
     * The three lists are filled in step, so index i in each describes the same message. Their
     * order is the map's iteration order.
     */
    public static void confirmReadReportDialog(Context context, Map<String, ReadReport> requestAddressList) {
        ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<String> mmsIds = new ArrayList<String>();
        ArrayList<Integer> statuses = new ArrayList<Integer>();
        
        Iterator it = requestAddressList.entrySet().iterator();
        while(it.hasNext()) {
        	Map.Entry<String, ReadReport> entry = (Map.Entry<String, ReadReport>)it.next();
        	ReadReport rr = (ReadReport) entry.getValue();
        	addresses.add(rr.from);
        	mmsIds.add(entry.getKey());
        	statuses.add(rr.status);
        }
        
        Intent readReportDialog = new Intent();
        readReportDialog.setClass(context, ReadReportConfirmDialogActivity.class);
        readReportDialog.putStringArrayListExtra("unread_mms_id_list", mmsIds);
        readReportDialog.putStringArrayListExtra("unread_mms_address_list", addresses);
        readReportDialog.putIntegerArrayListExtra("read_report_status_list", statuses);
        // NEW_TASK is required because the context may not be an activity.
        readReportDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(readReportDialog);
    }
    
    static class ReadReport {
    	public String from;
    	public int status;
    	public String subject;
    }
    
    /**
     * Compares a dialed number against one fixed-dialing entry and returns true when the entry
     * matches a prefix of the dialed number. Example: dialing "5551234w99" against "555N" compares
     * only "5551234", and "N" accepts the '1', so it matches. Null arguments are not accepted.
     */
    public static boolean matchedFDNNumber(final String dialNumber,
			final String fdnNumber) {
    	boolean matched = false;
    	int endIndex = dialNumber.length();
    	int fdnNumberLen = fdnNumber.length();
    	char c;
    	// A wait ('w'/'W') or pause ('p'/'P') character ends the part being compared, so anything
    	// dialed after it never affects the result.
    	for (int i = 0; i < endIndex; i++) {
    		c = dialNumber.charAt(i);
    		if (c == 'w' || c == 'W' || c == 'p' || c == 'P') { // Waittime 'w'/'W' or pauser 'p'/'P'
    			endIndex = i;  // only the part before it is compared
    			break;
    		}
    	}
    	// An entry longer than the compared part can never match, so the result stays false.
    	if (endIndex >= fdnNumberLen) {
    		int i = 0;
    		int j = 0;
    		char c1;
    		char c2;
			for (; i < endIndex && j < fdnNumberLen; i++, j++) {
				c1 = dialNumber.charAt(i);
				c2 = fdnNumber.charAt(j);
				if (c1 != c2) {
					// 'N'/'n' in the FDN number matches any digit, ',' matches a pause
					if (c2 != 'N' && c2 != 'n') {
						if (c1 == 'p' || c1 == 'P') {
							if (c2 != ',') {
								break;
							}
						} else {
							break;
						}
					}
				}					
			}

			// Every entry character must have been consumed. Extra dialed digits after the entry
			// are allowed, so "555" matches "5551234".
			if (j == fdnNumberLen) {
				if (i <= endIndex) {
					matched = true;
				}
			}
    	}
    	return matched;
    }
    

	public static boolean checkRingtoneExist(Context context, String path) {
		boolean result = false;
		if (!TextUtils.isEmpty(path)) {
			// Can be pre-defined uri or SD-card uri
			Uri uri = Uri.parse(path);
			String scheme = uri.getScheme();
			
			String filePath = uri.getPath();
			
			String[] projections = { "audio._id AS _id", "_data", "title" };
			Cursor c = null;
			try {
				// A file Uri is looked up by its path in internal media first, then external
				// media. Any other Uri is queried directly.
				if ("file".equals(scheme)) {   // sd uri
					// Check whether it's default ringtone
					c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							projections, 
							"_data=?", 
							new String[] { filePath }, 
							null);
					
					if (c == null || c.getCount() <= 0) {
						if (c != null) {
							c.close();
						}
						// Check whether it's download ringtones
						c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								projections, 
								"_data=?", 
								new String[] { filePath }, 
								null);
					}
				} else {
					c = context.getContentResolver().query(uri, 
							projections, 
							null, 
							null, 
							null);
					
				}

				if (c != null && c.moveToFirst()) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				Log.w("MessageUtils", "Database error");
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		
		return result;
	}

	public static String getTmpDir(Context ctx) {
		String tmpDirPath = ctx.getFilesDir().getParent() + "/" + "mmstmp";
		File tmpDir = new File(tmpDirPath);
		// The directory is created and restricted to mode 0700, owner only, only when it does not
		// already exist.
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
			setFilePermissions(tmpDir.getPath(), 0700, -1, -1);
		}
		return tmpDir.getPath();
	}
}
