package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.TempFileProvider;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.model.ImageModel;
import com.welrerio.richmessage.plugin.Constant;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.Attachment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageUtils {

	/**
	 * Limit in kilobytes; every use multiplies it by 1024. It stays 0 until assigned, and with 0
	 * any non-empty media or image counts as too large.
	 */
	public static int MESSAGE_SIZE_LIMIT;

	/**
	 * @param addresses
	 * @return an array with the valid phone numbers and e-mail addresses
	 *         (spaces removed); an empty array if addresses is null or none
	 *         is valid.
	 */
	public static String[] getValidRecipients(String[] addresses) {
		String[] result = null;
		if (addresses == null) {
			return new String[] {};
		} else {
			ArrayList<String> valid = new ArrayList<String>();
			int length = addresses.length;
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					// Null and empty entries are skipped. The result is never null.
					if (!TextUtils.isEmpty(addresses[i])) {
						// Spaces are stripped before validation, so "138 0013 8000" is checked and
						// returned as "13800138000".
						String address = addresses[i].replace(" ", "");
						if (RecipientList.Recipient.isPhoneNumber(address) || TelephonyConstant.Mms.isEmailAddress(address)) {
							valid.add(address);
						}
					}
				}
			}
			if (valid.size() > 0) {
				result = valid.toArray(new String[] {});
			} else {
				result = new String[] {};
			}
		}
		return result;
	}

	/**
	 * Get attachment count from the mms uri
	 * 
	 * @param context
	 * @param mmsUri
	 * @return
	 */
	static int getAttachmentCount(Context context, Uri mmsUri) {
		int count = 0;
		Uri uri = Uri.parse(mmsUri.toString() + "/part");
		String[] projection = new String[] { "ct", "cl", "_data", "_id" };
		// Counts every part except SMIL, text, html and xhtml. Text or html parts count only when
		// both text and chset are null.
		String selection = "(ct!=\"application/smil\" AND ct!=\"text/plain\" AND ct!=\"text/html\" AND ct!=\"application/vnd.wap.xhtml+xml\") OR "
				+ "(ct=\"text/plain\" AND text is null AND chset is null) OR " + "(ct=\"text/html\" AND text is null AND chset is null)";

		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, projection, selection, null, null);
		if (null != cursor) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * Returns false when the message cannot be loaded or is not a notification.
	 */
	static boolean isMmsAtExpiry(Context ctx, Uri uri) {
		boolean result = false;
		try {
			final PduPersister p = PduPersister.getPduPersister(ctx);
			GenericPdu pdu = p.load(uri);
			// 130: notification indication
			if (pdu.getMessageType() != 130) {
				Log.w("MessageUtils", "Not MMS Notification!");
			} else {
				long expiry = ((NotificationInd) pdu).getExpiry();
				// The current time is converted to seconds to match the unit of the expiry value.
				// An expiry equal to now is not yet expired.
				long now = System.currentTimeMillis() / (1000);
				result = (expiry < now);
			}
		} catch (Exception e) {
			Log.e("MessageUtils", "Can not load MMS: " + uri, e);
		}
		return result;
	}

	/**
	 * Request codes not listed return false, so they are never reported as too large.
	 */
	static boolean isTooLargeFile(Context ctx, Uri uri, int requestcode) {
		boolean result = false;
		switch (requestcode) {
		case 1:
		case 10:
			result = isTooLargeImage(ctx, uri);
			break;
		case 3:
		case 5:
			// Converts the kilobyte limit to bytes. For example, 300 gives 307,200.
			result = isTooLargeMedia(ctx, uri, MESSAGE_SIZE_LIMIT * 1024);
			break;
		case 9:
		case 15:
			String contentType = getContentTypeFromUri(ctx, uri);
			if (contentType.contains("image")) {
				result = isTooLargeImage(ctx, uri);
			} else {
				result = isTooLargeMedia(ctx, uri, MESSAGE_SIZE_LIMIT * 1024);
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Content uris read "ct" for MMS parts and "mime_type" otherwise. An empty or missing row
	 * gives "". Other uris go through Attachment, defaulting to "application/octet-stream".
	 */
	private static String getContentTypeFromUri(Context ctx, Uri uri) {
		String type = "";
		if (uri.toString().contains("content://")) {
			final Cursor c = SqliteWrapper.query(ctx, ctx.getContentResolver(), uri, null, null, null, null);
			if (c != null && c.getCount() != 0 && c.moveToFirst()) {
				if (ImageModel.isMmsUri(uri)) {
					type = c.getString(c.getColumnIndexOrThrow("ct"));
				} else {
					type = c.getString(c.getColumnIndexOrThrow("mime_type"));
				}
			}
			if (c != null) {
				c.close();
			}
		} else {
			Attachment attch = new Attachment(ctx, uri.getSchemeSpecificPart(), null);
			if (attch.type == null) {
				attch.type = "application/octet-stream";
			}
			type = attch.type;
		}
		return type;
	}

	static boolean isTooLargeImage(Context ctx, Uri uri) {
		boolean result = false;
		InputStream input = null;
		try {
			input = ctx.getContentResolver().openInputStream(uri);
			// The stream's available() count is divided by 20 before the comparison, so images may
			// be much larger than media. With MESSAGE_SIZE_LIMIT 300, the image limit is 300 *
			// 1024 * 20 = 6,144,000 bytes.
			if (input.available() / 20 > MESSAGE_SIZE_LIMIT * 1024) {
				result = true;
			}
		} catch (Exception e) {
			Log.e("MessageUtils", e.getMessage(), e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				Log.e("MessageUtils", e.getMessage(), e);
			}
		}
		return result;
	}

	public static boolean isTooLargeMedia(Context ctx, Uri uri, int size) {
		boolean result = false;
		InputStream input = null;
		try {
			input = ctx.getContentResolver().openInputStream(uri);
			if (input.available() > size) {
				result = true;
			}
		} catch (Exception e) {
			Log.e("MessageUtils", e.getMessage(), e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				Log.e("MessageUtils", e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Audio and video are checked before image. Any other type is accepted as valid.
	 */
	static boolean isValidMediaFile(Context ctx, Uri uri, int requestcode) {
		boolean result = false;
		switch (requestcode) {
		case 1:
		case 2:
			result = isValidImage(ctx, uri);
			break;
		case 3:
		case 5:
		case 6:
			result = isValidSoundOrVideo(ctx, uri);
			break;
		default:
			Attachment attch = new Attachment(ctx, uri.getSchemeSpecificPart(), null);
			if (attch.type == null) {
				attch.type = "application/octet-stream";
			}
			String adType = "";
			// For DRM types, a second content type is looked up so the media kind can be detected.
			if (ContentType.isDrmType(attch.type)) {
				adType = MessageUtils.getContentType(ctx, uri.getSchemeSpecificPart());
			}
			if (attch.type.contains("audio") || adType.contains("audio") || attch.type.contains("video") || adType.contains("video")) {
				result = isValidSoundOrVideo(ctx, uri);
			} else if (attch.type.contains("image") || adType.contains("image")) {
				result = isValidImage(ctx, uri);
			} else {
				result = true;
			}
			break;
		}
		return result;
	}

	private static boolean isValidImage(Context ctx, Uri uri) {
		// A null thumbnail marks the image invalid.
		Bitmap btm = createThumbnailFromUri(ctx, uri, 200 * 200);
		return btm != null;
	}

	private static boolean isValidSoundOrVideo(Context ctx, Uri uri) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		boolean result = true;
		try {
			mmr.setDataSource(ctx, uri);
		} catch (Exception e) {
			Log.e("MessageUtils", "uri = " + uri, e);
			result = false;
		} finally {
			// Released in finally so the retriever is freed when setDataSource throws too.
			mmr.release();
		}
		return result;
	}

	public static void recordSound(Context context, int requestCode, long sizeLimit) {
		// startActivityForResult needs an Activity, so other contexts do nothing.
		if (context instanceof Activity) {
			Intent recordSound = new Intent("android.provider.MediaStore.RECORD_SOUND");
			recordSound.addCategory("android.intent.category.DEFAULT");
			recordSound.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, sizeLimit);
			((Activity) context).startActivityForResult(recordSound, requestCode);
			((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
		}
	}

	public static void selectAudio(Context context, int requestCode) {
		if (context instanceof Activity) {
			Intent audio = new Intent(Intent.ACTION_GET_CONTENT);
			audio.setType("audio/*");
			((Activity) context).startActivityForResult(audio, requestCode);
			((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
		}
	}

	public static void selectVideo(Context context, int requestCode) {
		selectMediaByType(context, requestCode, "video/*");
	}

	public static void recordVideo(Context context, int requestCode, long sizeLimit) {
		if (context instanceof Activity) {
			int durationLimit = getVideoCaptureDurationLimit();
			Intent recordVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Quality 0 requests the low-quality capture. The result is written to the scrap uri
			// given as EXTRA_OUTPUT.
			recordVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			recordVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
			recordVideo.putExtra("android.intent.extra.durationLimit", durationLimit);
			recordVideo.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
			recordVideo.putExtra("mms", true);
			((Activity) context).startActivityForResult(recordVideo, requestCode);
			((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
		}
	}

	/**
	 * Record a video for im, limited to the configured im message duration.
	 * 
	 * @param context
	 * @param requestCode
	 * @param sizeLimit
	 */
	public static void recordVideoForIm(Context context, int requestCode, long sizeLimit) {
		if (context instanceof Activity) {
			// The duration comes from the configured message duration instead of the camcorder
			// profile.
			int durationLimit = MmsConfig.mMaxXMessageDuraion;
			Intent recordVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			recordVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			recordVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
			recordVideo.putExtra("android.intent.extra.durationLimit", durationLimit);
			recordVideo.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
			recordVideo.putExtra("mms", true);
			((Activity) context).startActivityForResult(recordVideo, requestCode);
			((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
		}
	}

	public static void selectVCard(Context context, int requestCode) {
		Intent selectVCard = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
		selectVCard.putExtra("5d755dfd-c40a-4d8d-adc5-92a93d8daa63", "Select contacts");
		selectVCard.setType("vnd.android.cursor.dir/contact");
		selectVCard.putExtra("com.android.contacts.extra.TITLE_EXTRA", R.string.select_vcard_phone);
		((Activity) context).startActivityForResult(selectVCard, requestCode);
		((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
	}

	/**
	 * Duration comes from the camcorder profile. With no profile it is 0.
	 */
	private static int getVideoCaptureDurationLimit() {
		CamcorderProfile camcorder = CamcorderProfile.get(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
		if (camcorder != null) {
			return camcorder.duration;
		}
		return 0;
	}

	public static void selectImage(Context context, int requestCode) {
		selectMediaByType(context, requestCode, "image/*");
	}

	private static void selectMediaByType(Context context, int requestCode, String mimeType) {
		// Non-Activity contexts do nothing. A missing picker is only logged.
		if (context instanceof Activity) {
			Intent media = new Intent(Intent.ACTION_GET_CONTENT);
			media.setType(mimeType);
			media.addCategory("android.intent.category.OPENABLE");
			try {
				((Activity) context).startActivityForResult(media, requestCode);
				((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
			} catch (ActivityNotFoundException e) {
				String err = "Can NOT pick media, mime type: " + mimeType + "\nNo Activity found to handle this action.";
				Log.e("MessageUtils", err, e);
			}
		}
	}

	/**
	 * Open the atachment by get the uri of the Mms Content
	 */
	public static void openAttachment(Context context, Uri uri, String mime) {

		// The storage check comes first and applies to every uri, including non-content ones.
		if (!hasSDCard()) {
			showToast(context, R.string.no_external_storage);
			return;
		}

		// Uris that are not content uris are viewed directly, and only when a mime type is given.
		// A null mime does nothing.
		if (!uri.toString().contains("content://")) {
			if (mime != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, mime);
					context.startActivity(intent);
				} catch (Exception exception) {
					Log.e("MessageUtils", "Can NOT open attachment!!!", exception);
					showErrorDialog(context, R.string.menu_open_attachment, R.string.fail_to_open_attachment);
				}
			}
			return;
		}

		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		if (c == null) {
			Log.e("MessageUtils", "Query on " + uri + " returns null result.");
			return;
		} else if ((c.getCount() != 1) || !c.moveToFirst()) {
			c.close();
			Log.e("MessageUtils", "Query on " + uri + " returns 0 or multiple rows.");
			return;
		}

		try {
			String contentType = c.getString(c.getColumnIndexOrThrow("ct"));
			String fileName = getAttachmentFileName(c);
			if ("application/oct-stream".equalsIgnoreCase(contentType)) {
				String extension = null;
				int index = fileName.lastIndexOf('.');
				if (index != -1) {
					extension = fileName.substring(index + 1, fileName.length());
				}
				if (!TextUtils.isEmpty(extension)) {
					contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}
			}

			// Text parts are copied to a temp file and that file is viewed. Other parts are viewed
			// by their content uri with a read grant.
			if (ContentType.isTextType(contentType)) {
				if (!checkFileExist(context, fileName)) {
					createAttachmentTmpDir(context);
				}
				InputStream inputStream = null;
				byte[] attachmentTemp = null;
				try {
					inputStream = context.getContentResolver().openInputStream(uri);
					attachmentTemp = new byte[inputStream.available()];
					inputStream.read(attachmentTemp);
				} catch (Exception e) {
					Log.e("MessageUtils", "openInputStream failed" + e.getMessage());
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				uri = MessageUtils.createTmpFile(context, fileName, attachmentTemp, getAttachmentTmpDir(context));
				if (uri == null) {
					Log.e("MessageUtils", "Can't get the uri of mime.");
					// A null temp uri is turned into FileNotFoundException so the outer catch
					// shows the no-space toast.
					throw new FileNotFoundException("Can't get the uri of mime.");
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The viewer is given "audio/amr" in place of "audio/ptt".
					if ("audio/ptt".equals(contentType)) {
						contentType = "audio/amr";
					}
					intent.setDataAndType(uri, contentType);
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e("MessageUtils", "Can NOT open attachment!!!", e);
					showErrorDialog(context, R.string.menu_open_attachment, R.string.fail_to_open_attachment);
				}
			} else {
				// The type is read from the "ct" column again here, so a type guessed from the
				// file extension above is not used for non-text parts.
				contentType = c.getString(c.getColumnIndexOrThrow("ct"));
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra("SingleItemOnly", true);
					intent.setDataAndType(uri, contentType);
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e("MessageUtils", "Can NOT open attachment!!!", e);
					showErrorDialog(context, R.string.menu_open_attachment, R.string.fail_to_open_attachment);
				}
			}
		} catch (FileNotFoundException e) {
			showToast(context, R.string.no_space_left_fail_to_open_attachment);
			Log.e("MessageUtils", "file exception e:" + e);
			return;
		} finally {
			c.close();
		}
	}

	/**
	 * Support to open attachement by intent
	 * 
	 * @param context
	 * @param uri
	 * @param mime
	 *            content type
	 */
	public static void viewAttachement(Context context, Uri uri, String mime) {
		if (mime != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra("SingleItemOnly", true).setDataAndType(uri, mime);
				context.startActivity(intent);
			} catch (Exception e) {
				Log.e("MessageUtils", "Can NOT open attachment!!!", e);
				showErrorDialog(context, R.string.menu_open_attachment, R.string.fail_to_open_attachment);
			}
		}
	}

	/**
	 * Save the custom image as the wallpaper
	 * 
	 * @param context
	 *            the context used to save the wallpaper
	 * @param bm
	 *            the wallpaper bitmap
	 * @return true if succeed, for example, the wallpaper is saved successed
	 *         otherwise, the save wallpaper process failed
	 */
	public static boolean saveCustomWallpaper(Context context, Bitmap bm) {
		File customFile = new File(Constant.WALLPAPER_PATH + "custom_wallpaper.png");
		try {
			// createNewFile returns false for an existing file. FileOutputStream then overwrites
			// it.
			customFile.createNewFile();
		} catch (IOException e2) {
			Log.e("MessageUtils", "Create custom wallpaper file error" + e2.getMessage());
			return false;
		}
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(customFile);
		} catch (FileNotFoundException e1) {
			Log.e("MessageUtils", "Create file out put stream failed" + e1.getMessage());
			return false;
		}
		// Returns true once compress has run. A failing flush or close is only logged.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			Log.e("MessageUtils", "IO error" + e.getMessage());
		}
		return true;
	}

	private static boolean saveFile(String fileName, Context context, Uri uri, String originalMime) throws IOException {
		FileInputStream fin = null;
		InputStream input = context.getContentResolver().openInputStream(uri);
		if (input instanceof FileInputStream) {
			fin = (FileInputStream) input;
		}
		File originalFile = new File(fileName);
		String name = originalFile.getName();
		// Files are saved to the public Downloads directory. getUniqueDestination keeps existing
		// files from being overwritten.
		String downLoadFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";

		File file = getUniqueDestination(downLoadFilePath + name, originalMime);
		File dir = file.getParentFile();
		// Returns false when the Downloads directory is missing and cannot be created.
		if (dir.exists() || dir.mkdirs()) {
			FileOutputStream fout = new FileOutputStream(file);
			byte[] buffer = new byte[8000];
			int size = 0;
			while ((size = fin.read(buffer)) != -1) {
				fout.write(buffer, 0, size);
			}
			// The media scanner broadcast makes the saved file visible to other apps.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			return true;
		} else {
			Log.e("MessageUtils", "[MMS] copyPart: mkdirs for " + dir.getPath() + " failed!");
			return false;
		}
	}

	private static File getUniqueDestination(String fileName, String mime) {

		int index = TextUtils.isEmpty(fileName) ? -1 : fileName.lastIndexOf('.');
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);

		// With no extension known for the mime type, the file's own extension is kept and split
		// off so the numbered suffix goes before it.
		if (TextUtils.isEmpty(extension)) {
			if (index != -1) {
				extension = fileName.substring(index + 1, fileName.length());
				fileName = fileName.substring(0, index);
			} else {
				Log.w("MessageUtils", "Can not find extension from mime type, extension is null, and there is no extension in original file name.");
			}
		} else {
			// The extension is dropped from the base name only when it matches the extension for
			// the mime type, so "photo.jpg" with image/jpeg does not become "photo.jpg.jpg".
			if (index != -1 && extension.equalsIgnoreCase(fileName.substring(index + 1, fileName.length()))) {
				fileName = fileName.substring(0, index);
			}
		}
		File file = new File(fileName + "." + extension);
		// Numbering starts at 2 so the first copy reads "name(2).ext". For example, an existing
		// "photo.jpg" leads to "photo(2).jpg", then "photo(3).jpg".
		for (int i = 2; file.exists(); i++) {
			file = new File(fileName + "(" + i + ")" + "." + extension);
		}
		return file;
	}

	public static void saveAttachment(Context context, String filename, Uri uri, String contentType) throws IOException {
		boolean saved = saveFile(filename, context, uri, contentType);
		// An IOException from saveFile propagates, and no toast is shown.
		Toast.makeText(context, saved ? R.string.save_to_download_folder_successfully : R.string.fail_to_save_attachment, Toast.LENGTH_SHORT).show();
	}

	private static String getAttachmentFileName(Cursor c) {
		String name = new File(getPartName(c)).getName();
		// getName() keeps only the last path segment. Empty, "." and ".." become "unknown", so the
		// temp file name is always a plain file name.
		if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
			name = "unknown";
		}
		return name;
	}

	/**
	 * The name is taken from the first non-empty of "cl", "cid" without its angle brackets, and
	 * "name", falling back to "unknown". For example, cid "<img01>" gives "img01".
	 */
	public static String getPartName(Cursor c) {
		String fileName = c.getString(c.getColumnIndexOrThrow("cl"));
		if (TextUtils.isEmpty(fileName)) {
			String contentId = c.getString(c.getColumnIndexOrThrow("cid"));
			if (!TextUtils.isEmpty(contentId) && (contentId.charAt(0) == '<') && contentId.charAt(contentId.length() - 1) == '>') {
				fileName = contentId.substring(1, contentId.length() - 1);
			}
		}
		if (TextUtils.isEmpty(fileName)) {
			fileName = c.getString(c.getColumnIndexOrThrow("name"));
		}

		if (TextUtils.isEmpty(fileName)) {
			fileName = "unknown";
		}
		// The chosen name is passed through EncodedStringValue before it is returned.
		EncodedStringValue fileNameValue = new EncodedStringValue(PduPersister.getBytes(fileName));
		fileName = fileNameValue.getString();
		return fileName;
	}

}
