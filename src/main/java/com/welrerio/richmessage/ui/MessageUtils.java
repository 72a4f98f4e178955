/*
 * Static helpers for a messaging app, reached through the ContentResolver and message provider
 * URIs. They decode, shrink and round-corner images and video frames; check, open and save MMS
 * attachments; move SMS between the phone, SIM and spam stores; and build message-detail text.
 * They also collect read reports, resend failed SMS, MMS and IM messages, and wrap files,
 * preferences and hidden platform calls by reflection. Shared static state covers the SIM sync
 * status guarded by mLock, the new-image flag set by sImageObserver, and the size limits filled by
 * initPrefs. It also covers cached phone number, screen size and status bar height. Until
 * initState and initPrefs run, isPureAndroidPhone returns false and the image, message and
 * recipient limits read zero.
 */
package com.welrerio.richmessage.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.TempFileProvider;
import com.welrerio.richmessage.android.drm.mobile1.DrmException;
import com.welrerio.richmessage.android.drm.mobile1.DrmRawContent;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.data.ContactSelf;
import com.welrerio.richmessage.data.RecipientIdCache;
import com.welrerio.richmessage.data.VCardItemCache;
import com.welrerio.richmessage.http.IpSmsMessageSender;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.MultimediaMessagePdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.model.ImageModel;
import com.welrerio.richmessage.model.TMobileContentRestriction;
import com.welrerio.richmessage.plugin.Constant;
import com.welrerio.richmessage.providers.NumberLocationProvider;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.sn.SpecialNumberFunc;
import com.welrerio.richmessage.transaction.MessageSender;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.transaction.MmsMessageSender;
import com.welrerio.richmessage.transaction.SmsMessageSender;
import com.welrerio.richmessage.util.AddressUtils;
import com.welrerio.richmessage.util.Attachment;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.util.HexDump;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.util.WelrerioMediaFile;
import com.welrerio.richmessage.xmessage.ImTransport;
import com.welrerio.richmessage.xmessage.ZipUtils;
import com.welrerio.scimitar.blockerfilter.smscontent.SmartBlockUtils;
import com.welrerio.syncclient.utils.StreamUtils;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageUtils {
    private static final String TAG = "MessageUtils";
    private static final boolean LOCAL_LOGV = true;

    public static final String CONVERSATION_LIST = "1";

    /**
     * The same digits appear as a literal in updateAcraEbable, where the app's signing-certificate
     * serial from getSerialNumber is compared with them to decide the acra.enable preference.
     */
    private static final String RELEASE_SERIAL_NUMBER = "13748371785813379814";

    public static final String CHINESE = "zh";
    public static final String ENGLISH = "en";

    public static final String MESSAGE_PKG_NAME = "com.welrerio.richmessage";
    public static final String FILEMANAGER_PKG_NAME = "com.welrerio.filemanager";
    public static final String PLUGIN_PKG_NAME = "com.welrerio.richmessage.plugin";
    public static final String NUMBER_AVATAR_PKG_NAME = "com.welrerio.richmessage.plugin.numberavatar";
    public static final String VIDEO_CALL_PKG_NAME = "com.welrerio.videocall";
    public static final String GOOGLE_SERVICE_PKG_NAME = "com.google.android.gms";
    /**
     * startMapDialog builds its Play Store and market URIs from string literals with the same text
     * rather than from these constants.
     */
    public static final String GOOGLE_PLAY_URI = "http://play.google.com/store/apps/details?id="
            + GOOGLE_SERVICE_PKG_NAME;
    public static final String GOOGLE_MARKET_URI = "market://details?id=" + GOOGLE_SERVICE_PKG_NAME;
    private static final String MONITOR_PKGNAME = "com.welrerio.monitor";
    private static final String MONITOR_PKGNAME_CLASSNAME = "com.welrerio.monitor.MonitorReceiver";
    public static final String RICHMESSAGE_MARKET_URI = "https://play.google.com/store/apps/details?id="
            + MESSAGE_PKG_NAME;

    public static final String GOOGLE_MARKET_PKG_NAME = "com.android.vending";

    static final String CALENDAR_PKG_NAME = "com.welrerio.calendar";
    static final String CONTACT_PKG_NAME = "com.android.contacts";
    static final String SEARCH_PKG_NAME = "com.welrerio.richmessage";

    public static final String INTENT_ACTION_MAIN_SCREEN_REFRESH = "com.welrerio.richmessage.intent.pluin.refresh";
    public static final String UPDATE_UNREAD_COUNT = "com.welrerio.richmessage.UPDATE_UNREAD_COUNT";

    /**
     * CONFIRM_READ_REPORT is the what value of the Message that both handleReadReport overloads
     * send; FINISH_ACTIVITY is the empty message DeleteMessageListener sends after a delete click.
     */
    static final int CONFIRM_READ_REPORT = 1000;
    public static final int FINISH_ACTIVITY = 2011;
    static final int LIST_ITEM_LIMIT_DEFAULT_ENTRY = 50;
    static final String LIST_ITEM_LIMIT_DEFAULT_ENTRY_VALUE = "5";

    /**
     * The two states of mImageStatus: sImageObserver sets HAS_NEW_IMAGE, and updateRecentImage
     * resets it to NO_NEW_IMAGE on its next call.
     */
    private static final int HAS_NEW_IMAGE = 0;
    private static final int NO_NEW_IMAGE = 1;
    /**
     * Values markAsRead writes into the read and seen columns of a main thread row.
     */
    private static final int READ_THREAD = 1;
    private static final int SEEN_THREAD = 1;

    /**
     * States of mSyncStatus used by loadAllMessagesFromSim to decide whether a SIM load still has
     * to run.
     */
    public static final int SYNC_FAIL = 0;
    public static final int SYNC_DONE = 1;
    public static final int SYNC_PROGRESSING = 2;

    /**
     * Pixel budgets for computeSampleSize rather than byte sizes: 40000 is about 200x200 pixels,
     * 80000 about 283x283 and 250000 about 500x500.
     */
    public static final int THUMBNAIL_IM_PIX_SIZE = 40000;
    public static final int THUMBNAIL_SMALL_PIX_SIZE = 40000;
    public static final int THUMBNAIL_MIDDLE_PIX_SIZE = 80000;
    public static final int THUMBNAIL_LARGE_PIX_SIZE = 250000;

    /**
     * POSIX mode bits written in octal, the form setFilePermissions expects; each RWX value is the
     * OR of its three single bits, for example 0400|0200|0100 gives 0700.
     */
    public static final int S_IRUSR = 00400;
    public static final int S_IWUSR = 00200;
    public static final int S_IXUSR = 00100;
    public static final int S_IRWXU = 00700;
    public static final int S_IRGRP = 00040;
    public static final int S_IWGRP = 00020;
    public static final int S_IXGRP = 00010;
    public static final int S_IRWXG = 00070;
    public static final int S_IROTH = 00004;
    public static final int S_IWOTH = 00002;
    public static final int S_IXOTH = 00001;
    public static final int S_IRWXO = 00007;

    /**
     * Kept in seconds because updateRecentImage compares it with MediaStore date_added, which is
     * seconds since the epoch: 2*60*60 is 7200.
     */
    private static final long RECENT_PHOTO_INTERVAL = 2 * 60 * 60L; // 2hours

    /**
     * Cache filled by getLocalNumber; it stays null, and is queried again, while the telephony
     * service reports no line number.
     */
    private static String sPhoneNumber;
    /**
     * Cache for getStatusBarHeight; zero means not read yet or the last read failed, so the next
     * call tries again.
     */
    private static int sStatusBarHeight;
    /**
     * Filled by initPrefs from MmsConfig and zero until then; MESSAGE_SIZE_LIMIT is in kilobytes,
     * so the size checks multiply it by 1024.
     */
    public static int IMAGE_WIDTH_LIMIT = 0;
    public static int IMAGE_HEIGHT_LIMIT = 0;
    public static int MESSAGE_SIZE_LIMIT = 0;
    /**
     * Byte form of MESSAGE_SIZE_LIMIT, set together with it in initPrefs.
     */
    static int MMS_SIZE_LIMIT = 0;
    static int RECIPIENT_LIMIT = 0;

    /**
     * Written by loadAllMessagesFromSim, setSyncStatus and SimMessageObserver;
     * loadAllMessagesFromSim reads it outside mLock to skip a load that is running or done.
     */
    private static int mSyncStatus = MessageUtils.SYNC_FAIL;
    /**
     * Held for the whole SIM load so two loads cannot clear and refill the SIM sync table at the
     * same time.
     */
    private static Object mLock = new Object();
    public static Object LockInsert = new Object();
    /**
     * Starts at NO_NEW_IMAGE, so updateRecentImage does no query until sImageObserver has seen a
     * change.
     */
    private static int mImageStatus = NO_NEW_IMAGE;
    /**
     * getLocationByNumber only looks up numbers of exactly this many characters after the +86
     * prefix is removed.
     */
    public static int NORMAL_NUMBER_LENTH = 11;
    /**
     * Cached screen size, index 0 and 1 as filled by getPhoneHeightAndWidth; both zero means not
     * measured yet.
     */
    private static int[] sPhoneHeightAndWidth = new int[2];

    /**
     * Any change on the observed SIM content drops the status to SYNC_FAIL, so the next
     * loadAllMessagesFromSim call reloads from the SIM instead of returning early.
     */
    public static final ContentObserver SimMessageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {
            Log.d(TAG, "The sim card message has been delete for other app");
            MessageUtils.setSyncStatus(SYNC_FAIL);
        }
    };

    /**
     * Arms updateRecentImage: after this runs, the next updateRecentImage call queries MediaStore
     * once for the newest picture.
     */
    public static final ContentObserver sImageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {
            MessageUtils.mImageStatus = HAS_NEW_IMAGE;
        }
    };

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private MessageUtils() {
    }

    /**
     * Set to true by initState when the SIM insert method is missing and read back by
     * isPureAndroidPhone.
     */
    private static boolean isPureAndroid = false;

    // A phone without the vendor SIM message API is treated as pure Android.
    public static void initState(Context context) {
        // Only the lookup matters; the method found is never invoked. Any exception, including one
        // from getDefault or a NoSuchMethodException, sets the flag and ends the method.
        try {
            SmsManager.getDefault();
            @SuppressWarnings("rawtypes")
            Class[] paras = new Class[] {
                    byte[].class, byte[].class, int.class
            };
            SmsManager.class.getDeclaredMethod("insertMessageToIcc", paras);
        } catch (Exception e) {
            Log.e(TAG, "This is the Pure Android Phone.");
            isPureAndroid = true;
            return;
        }

    }

    /**
     * Decides whether a part row is shown as a separate attachment: false for SMIL, XHTML, image,
     * video and audio parts and for text/plain that carries a text block or a charset, true for
     * everything else.
     */
    public static boolean isOtherAttachment(Cursor cursor, String type, String blocks,
            boolean isCharSetNull) {

        // A generic binary type is replaced by the type MimeTypeMap gives for the file extension,
        // for example photo.jpg becomes an image type and returns false below.
        if ("application/oct-stream".equalsIgnoreCase(type)) {
            String extension = null;
            String name = MessageUtils.getPartName(cursor);
            int dotLoc = name.lastIndexOf('.');
            if (dotLoc != -1) {
                extension = name.substring(dotLoc + 1, name.length());
            }
            // Without an extension the type stays application/oct-stream and the method returns
            // true.
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                type = mimeMap.getMimeTypeFromExtension(extension);
            }
        }

        // An unknown extension leaves type null; the ContentType checks then see null and the part
        // counts as an attachment.
        if ("application/vnd.wap.xhtml+xml".equalsIgnoreCase(type)
                || "application/smil".equalsIgnoreCase(type) || ContentType.isImageType(type)
                || ContentType.isVideoType(type) || ContentType.isAudioType(type)) {
            return false;
        } else if ("text/plain".equalsIgnoreCase(type)) {
            // text/plain with text in blocks or a non-null charset is message body text; only a
            // bare text file with neither reaches the log line and returns true.
            if (!TextUtils.isEmpty(blocks) || !isCharSetNull) {
                return false;
            }
            Log.d(TAG, "This is a txt files");
        }
        return true;
    }

    /**
     * The millisecond clock makes names from two calls differ unless they fall in the same
     * millisecond.
     */
    public static String generateTextModelSrc() {
        return "text_" + System.currentTimeMillis() + ".txt";
    }

    /**
     * Returns a new bitmap scaled by scale and recycles the source, or returns the source
     * unchanged when rounding leaves both sides the same; a null source gives null. Example:
     * 200x100 at 0.5 gives a new 100x50 bitmap.
     */
    public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        // The early return hands back the caller's own bitmap without recycling it, so callers
        // must not assume they always get a fresh object.
        if (width == bitmap.getWidth()
                && height == bitmap.getHeight()) {
            return bitmap;
        }
        // Bitmaps in some formats report a null config; ARGB_8888 is used then so createBitmap
        // gets a valid config.
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap target = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(target);
        // Scaling the canvas instead of the bitmap lets drawBitmap at 0,0 fill the whole smaller
        // target with filtered pixels.
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The source is recycled here, so after a resize the caller may only use the returned
        // bitmap.
        bitmap.recycle();
        return target;
    }

    /**
     * Encodes the whole bitmap to JPEG in memory at quality 100 so BitmapFactory can decode it
     * again with sampling options; JPEG keeps no alpha, so transparent pixels come back opaque.
     */
    private static InputStream Bitmap2IS(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Uses the TMobileContentRestriction image limits as the width and height bounds.
     */
    public static Bitmap createBitmapFromUri(Context context, Uri uri) {
        return createBitmapFromUri(context, uri, TMobileContentRestriction.IMAGE_WIDTH_LIMIT,
                TMobileContentRestriction.IMAGE_HEIGHT_LIMIT);
    }

    /**
     * UriImage writes a copy that fits within widthLimit by heightLimit and returns its URI; that
     * copy is decoded in full. Null comes back when no resized URI is produced or the stream
     * cannot be opened.
     */
    public static Bitmap createBitmapFromUri(Context context, Uri uri, int widthLimit,
            int heightLimit) {
        Bitmap bitmap = null;
        InputStream input = null;
        UriImage uriImage = new UriImage(context, uri);
        Uri tmpImgUri = uriImage.getResizedImageUri(context, widthLimit, heightLimit);
        if (tmpImgUri == null) {
            return bitmap;
        }
        try {
            input = context.getContentResolver().openInputStream(tmpImgUri);
            bitmap = BitmapFactory.decodeStream(input);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Picks BitmapFactory's inSampleSize so the decoded image has about maxNumOfPixels pixels or
     * fewer. Example: 1600x1200 with 80000 gives sqrt(24) = 4.9, floored to 4, returned as 4;
     * 4000x3000 gives sqrt(150) = 12.2, floored to 12, rounded up to 16.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // The square root turns the area ratio into a per-side ratio, because inSampleSize divides
        // each side.
        int lowerBound = (int) Math.floor(Math.sqrt(w * h / maxNumOfPixels));
        // Small factors are rounded up to the next power of two: a bound of 3 gives 4, a bound of
        // 0 or 1 gives 1.
        if (lowerBound <= 8) {
            int initialSize = 1;
            while (initialSize < lowerBound) {
                initialSize <<= 1;
            }
            return initialSize;
        } else {
            // Large factors are rounded up to a multiple of 8: 9 gives 16, 16 stays 16.
            return (lowerBound + 7) / 8 * 8;
        }
    }

    /**
     * Uses THUMBNAIL_MIDDLE_PIX_SIZE, about 80000 pixels.
     */
    public static Bitmap createThumbnailFromUri(Context context, Uri uri) {
        return createThumbnailFromUri(context, uri, THUMBNAIL_MIDDLE_PIX_SIZE);
    }

    /**
     * Two passes over the URI: a bounds-only decode to learn the size, then a sampled decode. Any
     * exception is logged and gives null.
     */
    public static Bitmap createThumbnailFromUri(Context context, Uri uri, int maxPixSize) {
        Bitmap bitmap = null;
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            // The first decode consumed the stream, so a fresh one is opened for the real decode.
            input = context.getContentResolver().openInputStream(uri);
            // A zero or negative budget falls back to the middle thumbnail size.
            options.inSampleSize = computeSampleSize(options, maxPixSize > 0 ? maxPixSize
                    : THUMBNAIL_MIDDLE_PIX_SIZE);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Same two-pass sampling as createThumbnailFromUri, but the source is a bitmap re-encoded as
     * JPEG for each pass. The source bitmap is recycled in every path, so the caller hands it
     * over.
     */
    public static Bitmap createThumbnailFromBitmap(Context context, Bitmap src, int maxPixSize) {
        Bitmap dst = null;
        // Bitmap2IS is called before the try, so a null src fails here instead of being caught.
        InputStream input = Bitmap2IS(src);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            // The bounds pass consumed the first stream, so the bitmap is encoded a second time.
            input = Bitmap2IS(src);
            // Only an exact zero falls back to the middle size here, unlike
            // createThumbnailFromUri, which also maps negatives.
            options.inSampleSize = computeSampleSize(options, maxPixSize == 0 ? THUMBNAIL_MIDDLE_PIX_SIZE
                    : maxPixSize);
            options.inJustDecodeBounds = false;
            dst = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Recycling happens even when decoding failed, so src is never usable after this call.
            if (src != null && !src.isRecycled()) {
                src.recycle();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return dst;
    }

    /**
     * The sampled thumbnail is passed with isRecycled true, so only the rounded copy survives; a
     * failed decode gives null.
     */
    public static Bitmap createRoundThumbnailFromUri(Context context, Uri uri, int maxPixSize) {
        Bitmap bitmap = createThumbnailFromUri(context, uri, maxPixSize);
        // Radius 10 pixels on both axes.
        bitmap = changeToRoundCorner(bitmap, 10, true);
        return bitmap;
    }

    /**
     * Keeps the caller's bitmap alive; use the three-argument form to have it recycled.
     */
    public static Bitmap changeToRoundCorner(Bitmap bitmap, int roundPx) {
        return changeToRoundCorner(bitmap, roundPx, false);
    }

    /**
     * Draws the source through a rounded-rectangle mask into a new ARGB_8888 bitmap of the same
     * size. Null or recycled input gives null, and any drawing failure also gives null.
     */
    public static Bitmap changeToRoundCorner(Bitmap bitmap, int roundPx, boolean isRecycled) {
        Bitmap output = null;
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            // ARGB_8888 gives the output an alpha channel, so pixels outside the rounded corners
            // stay transparent.
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Clears to fully transparent before the mask is drawn.
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            int color = 0xff424242;
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            paint.setColor(color);
            // The opaque rounded rectangle marks the pixels to keep; its colour never shows in the
            // result.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // SRC_IN keeps source pixels only where the mask already has alpha, so the corners are
            // cut out.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (Exception e) {
            Log.w(TAG, "Bitmap change to round corner failed.");
            e.printStackTrace();
            output = null;
        } finally {
            // With isRecycled true the caller gives up the source, and it is recycled even if
            // rounding failed.
            if (bitmap != null && isRecycled) {
                bitmap.recycle();
            }
        }
        return output;
    }

    /**
     * Grabs a frame, makes a mutable copy, draws the video overlay icon in its centre and rounds
     * the corners. Null comes back when no frame can be read.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri, int maxPixSize) {
        Bitmap bitmap = null;
        Bitmap frameBitmap = captureFrameFromVideo(context, uri, maxPixSize);
        // Frames from MediaMetadataRetriever may be immutable, and a Canvas needs a mutable
        // bitmap; the copy also recycles the original frame.
        frameBitmap = transformToDrawableBitmap(frameBitmap);
        if (frameBitmap != null) {
            Canvas canvas = new Canvas(frameBitmap);
            BitmapDrawable videoThumbnailDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_gallery_video_overlay);
            Bitmap videoThumbnailBitmap = videoThumbnailDrawable.getBitmap();
            // Centres the icon: a 200x150 frame with a 48x48 icon gives posX 100-24 = 76 and posY
            // 75-24 = 51.
            float posX = (float) ((frameBitmap.getWidth() / 2) - videoThumbnailBitmap.getWidth() / 2);
            float posY = (float) ((frameBitmap.getHeight() / 2) - videoThumbnailBitmap.getHeight() / 2);
            canvas.drawBitmap(videoThumbnailBitmap, posX, posY, null);
            // The framed copy is recycled by changeToRoundCorner, so only the rounded bitmap is
            // returned.
            bitmap = changeToRoundCorner(frameBitmap, 10, true);
        }
        return bitmap;
    }

    /**
     * Zero means no downsampling: the frame comes back at full size.
     */
    public static Bitmap captureFrameFromVideo(Context context, Uri uri) {
        return captureFrameFromVideo(context, uri, 0);
    }

    /**
     * Reads the frame MediaMetadataRetriever picks by default; a positive budget sends it through
     * createThumbnailFromBitmap, which recycles the full frame. Any failure is logged and gives
     * null.
     */
    public static Bitmap captureFrameFromVideo(Context context, Uri uri, int maxPixSize) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

            try {
                mediaMetadataRetriever.setDataSource(context, uri);
                // getFrameAtTime can return null; createThumbnailFromBitmap then fails inside its
                // try and returns null too.
                return maxPixSize > 0 ? createThumbnailFromBitmap(context,
                        mediaMetadataRetriever.getFrameAtTime(), maxPixSize)
                        : mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception ex) {
                Log.e("AttachmentListAdapter", "Fail to captureFrameFromVideo from " + uri.toString(),
                        ex);
            } finally {
                // The retriever is released whether or not a frame was read.
                mediaMetadataRetriever.release();
            }
            return null;
        } catch (IOException undeclared$) {
            // release() may throw a checked exception on newer platforms
            return null;
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy that can back a Canvas, and recycles the source; null input
     * or a failed copy gives null.
     */
    public static Bitmap transformToDrawableBitmap(Bitmap sourceBitmap) {
        Bitmap bitmap = null;
        if (sourceBitmap != null) {
            try {
                // copy with isMutable true gives a bitmap that can be drawn on.
                bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The source is recycled even when the copy failed, so the caller gives up the
                // source in every case.
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                }
            }
        }
        return bitmap;
    }

    /**
     * Receives the URI of the resized copy, or null when resizing failed.
     */
    interface ResizeImageResultCallback {
        void onResizeResult(Uri resizedUri);
    }

    /**
     * Runs on the calling thread and calls cb before returning; it does not start any background
     * work itself.
     */
    public static void resizeImageAsync(Context context, Uri imageUri, ResizeImageResultCallback cb) {
        Uri result = null;
        try {
            UriImage uriImg = new UriImage(context, imageUri);
            result = uriImg.getResizedImageUri(context,
                    TMobileContentRestriction.IMAGE_WIDTH_LIMIT,
                    TMobileContentRestriction.IMAGE_HEIGHT_LIMIT);
        } catch (Exception e) {
            Log.e(TAG, "Can not new UriImage from imageUri:" + imageUri);
        }
        // cb is called in every case, with null when UriImage could not be built or produced no
        // URI.
        cb.onResizeResult(result);
    }

    /**
     * Shrinks a bitmap to fit 100x62 while keeping its aspect ratio. Smaller bitmaps come back
     * unchanged; on failure the original is returned.
     */
    static Bitmap scaleToThumb(Bitmap bitmap) {
        int THUMB_WIDTH = 100;
        int THUMB_HEIGHT = 62;
        // Only bitmaps larger than the box on some side are scaled; a 90x60 bitmap returns as is.
        if (bitmap.getWidth() > THUMB_WIDTH || bitmap.getHeight() > THUMB_HEIGHT) {
            float bitmapRatio = ((float) THUMB_HEIGHT) / ((float) THUMB_WIDTH);
            float thumbRatio = ((float) bitmap.getHeight()) / ((float) bitmap.getWidth());
            Matrix mMatrix = new Matrix();
            // The side that overflows more sets the scale: 400x100 has ratio 0.25 below 0.62, so
            // scale 100/400 = 0.25 gives 100x25; 100x200 has ratio 2, so scale 62/200 = 0.31 gives
            // 31x62.
            float scale = bitmapRatio < thumbRatio ? THUMB_HEIGHT / ((float) bitmap.getHeight())
                    : THUMB_WIDTH / ((float) bitmap.getWidth());
            mMatrix.setScale(scale, scale);
            Log.e("AttachmentListAdapter", "begin to scale the bitmap");
            try {
                // createBitmap with the matrix returns the scaled copy; the source bitmap is not
                // recycled.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        mMatrix, false);
            } catch (Exception e) {
                Log.e("AttachmentListAdapter", "fail to scale the bitmap");
            }
        }

        return bitmap;
    }

    /**
     * Reads sub and sub_cs from the message row. A subject is built only when exactly one row
     * comes back and sub is not null; otherwise null.
     */
    public static EncodedStringValue getMessageSubject(ContentResolver cr, Uri msgUri) {
        EncodedStringValue subject = null;
        if (msgUri != null) {
            Cursor c = cr.query(msgUri, new String[] {
                    "sub", "sub_cs"
            }, null, null, null);
            if (c != null) {
                try {
                    // More than one row is treated like no row, so an ambiguous URI yields no
                    // subject.
                    if ((c.getCount() == 1) && c.moveToFirst()) {
                        String nullSubject = c.getString(0);
                        if (nullSubject != null) {
                            // sub_cs gives the charset; getBytes turns the stored string back into
                            // raw bytes so EncodedStringValue can decode them with that charset.
                            subject = new EncodedStringValue(c.getInt(1),
                                    PduPersister.getBytes(c.getString(0)));
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
        return subject;
    }

    /**
     * Collects sender or recipient strings into a set, so duplicates across To and Cc appear once.
     * Returns null, not an empty set, for message types other than MESSAGE_TYPE_SEND_REQ,
     * MESSAGE_TYPE_NOTIFICATION_IND and MESSAGE_TYPE_RETRIEVE_CONF.
     */
    public static HashSet<String> getAddress(GenericPdu pdu) {
        int mtype = pdu.getMessageType();
        // The set is created first, but the unsupported-type branch returns null instead of it.
        HashSet<String> recipients = new HashSet<String>();
        if (mtype == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) { // notification indication
            // A notification carries only the sender, so the set holds at most one entry.
            EncodedStringValue v = ((NotificationInd) pdu).getFrom();
            if (v != null) {
                recipients.add(v.getString());
            }
        } else if (mtype == PduHeaders.MESSAGE_TYPE_SEND_REQ) { // send request

            // To and Cc are merged; either list may be null, and null entries inside them are
            // skipped.
            EncodedStringValue[] tolist = ((SendReq) pdu).getTo();
            EncodedStringValue[] cclist = ((SendReq) pdu).getCc();
            if (tolist != null) {
                for (EncodedStringValue t : tolist) {
                    if (t != null) {
                        recipients.add(t.getString());
                    }
                }
            }
            if (cclist != null) {
                for (EncodedStringValue c : cclist) {
                    if (c != null) {
                        recipients.add(c.getString());
                    }
                }
            }
        } else if (mtype == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) { // retrieve confirmation
            EncodedStringValue csd = ((RetrieveConf) pdu).getFrom();
            if (csd != null) {
                recipients.add(csd.getString());
            }
        } else {
            // A PDU of another type, for example a delivery report, ends here.
            return null;
        }

        return recipients;
    }



	/**
	 * @param addresses
	 * @return an array with the valid phone numbers and e-mail addresses
	 *         (spaces removed); an empty array if addresses is null or none
	 *         is valid.
	 */
	public static String[] getValidRecipients(String[] addresses) {
		// Starts null but is always replaced by an array, empty or not, before the return.
		String[] result = null;
		if (addresses == null) {
			return new String[] {};
		} else {
			ArrayList<String> valid = new ArrayList<String>();
			int length = addresses.length;
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					if (!TextUtils.isEmpty(addresses[i])) {
						// Spaces are removed before the checks, so "138 0013 8000" is tested and
						// returned as 13800138000.
						String address = addresses[i].replace(" ", "");
						// An address is kept when it passes either the phone-number or the e-mail
						// check; null and empty entries are dropped before this.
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
		// Parts of an MMS live under its URI plus /part.
		Uri uri = Uri.parse(mmsUri.toString() + "/part");
		String[] projection = new String[] { "ct", "cl", "_data", "_id" };
		// Counts parts that are not SMIL, plain text, HTML or XHTML, plus plain-text or HTML parts
		// with neither text nor charset, which are stored files rather than message text.
		String selection = "(ct!=\"application/smil\" AND ct!=\"text/plain\" AND ct!=\"text/html\" AND ct!=\"application/vnd.wap.xhtml+xml\") OR "
				+ "(ct=\"text/plain\" AND text is null AND chset is null) OR " + "(ct=\"text/html\" AND text is null AND chset is null)";

		Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri, projection, selection, null, null);
		if (null != cursor) {
			// Counts rows only; no part content is read.
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * True only for a notification whose expiry lies in the past; a failed load, any other PDU
	 * type or a future expiry gives false.
	 */
	static boolean isMmsAtExpiry(Context ctx, Uri uri) {
		boolean result = false;
		try {
			final PduPersister p = PduPersister.getPduPersister(ctx);
			GenericPdu pdu = p.load(uri);
			// Only notification PDUs carry an expiry, so other types are logged and left false.
			if (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
				Log.w("MessageUtils", "Not MMS Notification!");
			} else {
				long expiry = ((NotificationInd) pdu).getExpiry();
				// The expiry is in seconds, so the clock is divided by 1000 before the comparison.
				long now = System.currentTimeMillis() / (1000);
				result = (expiry < now);
			}
		} catch (Exception e) {
			Log.e("MessageUtils", "Can not load MMS: " + uri, e);
		}
		return result;
	}

	/**
	 * Picks the size check by request code; a code not listed returns false without checking.
	 */
	static boolean isTooLargeFile(Context ctx, Uri uri, int requestcode) {
		boolean result = false;
		switch (requestcode) {
		// Codes 1 and 10 use the image check.
		case 1:
		case 10:
			result = isTooLargeImage(ctx, uri);
			break;
		// Codes 3 and 5 use the raw byte limit.
		case 3:
		case 5:
			result = isTooLargeMedia(ctx, uri, MESSAGE_SIZE_LIMIT * 1024);
			break;
		// Codes 9 and 15 choose a check by the content type looked up from the URI.
		case 9:
		case 15:
			// getContentTypeFromUri returns an empty string, not null, when nothing is found, so
			// contains is called on a non-null value.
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

	private static String getContentTypeFromUri(Context ctx, Uri uri) {
		String type = "";
		if (uri.toString().contains("content://")) {
			final Cursor c = SqliteWrapper.query(ctx, ctx.getContentResolver(), uri, null, null, null, null);
			if (c != null && c.getCount() != 0 && c.moveToFirst()) {
				// MMS part rows name the column ct, other providers mime_type;
				// getColumnIndexOrThrow fails when the chosen column is missing.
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

	/**
	 * Flags an image only when the stream reports more than 20 times the message limit, since
	 * images are resized before sending. With MESSAGE_SIZE_LIMIT 300, that is more than 6144000
	 * bytes.
	 */
	static boolean isTooLargeImage(Context ctx, Uri uri) {
		boolean result = false;
		InputStream input = null;
		try {
			input = ctx.getContentResolver().openInputStream(uri);
			// available() is the byte count the stream reports as readable without blocking.
			// Integer division by 20 rounds down, so 6144019 bytes gives 307200, which is not
			// above the 300 KB limit of 307200 bytes.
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

	/**
	 * True when the stream reports more than size bytes; an exact match is allowed, and an open
	 * failure returns false.
	 */
	public static boolean isTooLargeMedia(Context ctx, Uri uri, int size) {
		boolean result = false;
		InputStream input = null;
		try {
			input = ctx.getContentResolver().openInputStream(uri);
			// Relies on available(), which for a file stream is the bytes left to read.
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
	 * Checks that the content can be decoded: codes 1 and 2 decode an image, codes 3, 5 and 6 open
	 * the media, other codes choose by the type Attachment reports.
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
			// The default branch treats the URI as a file path, like getContentTypeFromUri does
			// for non-content URIs.
			Attachment attch = new Attachment(ctx, uri.getSchemeSpecificPart(), null);
			if (attch.type == null) {
				attch.type = "application/octet-stream";
			}
			String adType = "";
			// A DRM-wrapped file reports the DRM type, so the inner type is read from the file and
			// used for the audio, video and image tests.
			if (ContentType.isDrmType(attch.type)) {
				adType = MessageUtils.getContentType(ctx, uri.getSchemeSpecificPart());
			}
			// Audio and video are tested before image, so a type that mentions both goes to the
			// media check.
			if (attch.type.contains("audio") || adType.contains("audio") || attch.type.contains("video") || adType.contains("video")) {
				result = isValidSoundOrVideo(ctx, uri);
			} else if (attch.type.contains("image") || adType.contains("image")) {
				result = isValidImage(ctx, uri);
			} else {
				// Any other type, such as a vCard or text file, is accepted without decoding.
				result = true;
			}
			break;
		}
		return result;
	}

	/**
	 * A 200*200 = 40000 pixel budget keeps the test decode small; only success matters.
	 */
	private static boolean isValidImage(Context ctx, Uri uri) {
		return createThumbnailFromUri(ctx, uri, 200 * 200) != null;
	}

	/**
	 * True when MediaMetadataRetriever accepts the source; the media is never played or fully
	 * read.
	 */
	private static boolean isValidSoundOrVideo(Context ctx, Uri uri) {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		boolean result = true;
		try {
			// Any exception from setDataSource marks the media invalid.
			mmr.setDataSource(ctx, uri);
		} catch (Exception e) {
			Log.e("MessageUtils", "uri = " + uri, e);
			result = false;
		} finally {
			try {
				mmr.release();
			} catch (IOException e) {
				Log.e("MessageUtils", "uri = " + uri, e);
			}
		}
		return result;
	}

	/**
	 * Starts a sound recorder for a result only when context is an Activity; any other context
	 * does nothing.
	 */
	public static void recordSound(Context context, int requestCode, long sizeLimit) {
		if (context instanceof Activity) {
			// The action string is passed as a literal.
			Intent recordSound = new Intent("android.provider.MediaStore.RECORD_SOUND");
			recordSound.addCategory("android.intent.category.DEFAULT");
			// Asks the recorder to stop at sizeLimit bytes.
			recordSound.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, sizeLimit);
			((Activity) context).startActivityForResult(recordSound, requestCode);
			((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
		}
	}

	/**
	 * Picks any audio type through ACTION_GET_CONTENT; a missing picker app is not caught here,
	 * unlike selectMediaByType.
	 */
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

	/**
	 * Starts the camera for a video with low quality, a byte cap and a time cap; the result lands
	 * at TempFileProvider's scrap URI.
	 */
	public static void recordVideo(Context context, int requestCode, long sizeLimit) {
		if (context instanceof Activity) {
			// The duration cap comes from the back camera's camcorder profile, or 0 when none
			// exists.
			int durationLimit = getVideoCaptureDurationLimit();
			Intent recordVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Quality 0 asks the camera app for its low-quality setting.
			recordVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			recordVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
			recordVideo.putExtra("android.intent.extra.durationLimit", durationLimit);
			// The camera writes the video to the scrap URI instead of picking its own file, so the
			// caller reads it from there.
			recordVideo.putExtra(MediaStore.EXTRA_OUTPUT, TempFileProvider.SCRAP_CONTENT_URI);
			// Extra passed to the camera app unchanged; how it reacts is up to that app.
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
			// Uses the configured IM duration cap instead of the camcorder profile; everything
			// else matches recordVideo.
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

	/**
	 * Opens the contacts picker over the directory contact type, titled with the vCard prompt
	 * string. Context must be an Activity, because it is cast without a check.
	 */
	public static void selectVCard(Context context, int requestCode) {
		Intent selectVCard = new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
		selectVCard.putExtra("5d755dfd-c40a-4d8d-adc5-92a93d8daa63", "Select contacts");
		// setType replaces the data URI given in the constructor, because Intent.setType clears
		// any data set before.
		selectVCard.setType("vnd.android.cursor.dir/contact");
		// The title extra carries a string resource id, not the text.
		selectVCard.putExtra("com.android.contacts.extra.TITLE_EXTRA", R.string.select_vcard_phone);
		((Activity) context).startActivityForResult(selectVCard, requestCode);
		((Activity) context).overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
	}

	/**
	 * Returns the back camera profile's duration, or 0 when no profile exists.
	 */
	private static int getVideoCaptureDurationLimit() {
		// CamcorderProfile.get with one argument reads the default camera's high-quality profile;
		// the back-facing constant is passed as that argument.
		CamcorderProfile camcorder = CamcorderProfile.get(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
		if (camcorder != null) {
			return camcorder.duration;
		}
		return 0;
	}

	public static void selectImage(Context context, int requestCode) {
		selectMediaByType(context, requestCode, "image/*");
	}

	/**
	 * Opens the system picker for the given MIME pattern, limited to openable content. A missing
	 * picker is logged, and a non-Activity context does nothing.
	 */
	static void selectMediaByType(Context context, int requestCode, String mimeType) {
		if (context instanceof Activity) {
			Intent media = new Intent(Intent.ACTION_GET_CONTENT);
			media.setType(mimeType);
			// OPENABLE limits results to URIs that can be opened as a stream, which later copying
			// needs.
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

		// Without mounted external storage the user only sees a toast and nothing is opened.
		if (!hasSDCard()) {
			showToast(context, R.string.no_external_storage);
			return;
		}

		// Non-content URIs go straight to a viewer with the given type; a null mime does nothing.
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

		// The part row must exist alone; zero or several rows are logged and nothing opens.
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
			// The stored part type decides between the two paths below.
			String contentType = c.getString(c.getColumnIndexOrThrow("ct"));
			// A name with no usable file part becomes unknown, so it can serve as a temp file
			// name.
			String fileName = getAttachmentFileName(c);
			// A generic binary type takes the type of the file extension, for example notes.txt
			// becomes text/plain and takes the text path.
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

			// Text parts are copied into the app temp folder, and the viewer gets a file URI to
			// that copy instead of the provider URI.
			if (ContentType.isTextType(contentType)) {
				// The folder is made only when this name is not already there; createTmpFile later
				// replaces an existing file of the same name.
				if (!checkFileExist(context, fileName)) {
					createAttachmentTmpDir(context);
				}
				InputStream inputStream = null;
				byte[] attachmentTemp = null;
				try {
					inputStream = context.getContentResolver().openInputStream(uri);
					ByteArrayOutputStream attachmentBuffer = new ByteArrayOutputStream();
					// Reads in 8192-byte chunks into memory; the whole part is held at once before
					// writing.
					byte[] chunk = new byte[8192];
					int readLen;
					while ((readLen = inputStream.read(chunk)) != -1) {
						attachmentBuffer.write(chunk, 0, readLen);
					}
					attachmentTemp = attachmentBuffer.toByteArray();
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
				// A failed read leaves attachmentTemp null, createTmpFile then returns null, and
				// the exception below ends in the no-space toast.
				uri = MessageUtils.createTmpFile(context, fileName, attachmentTemp, getAttachmentTmpDir(context));
				if (uri == null) {
					Log.e("MessageUtils", "Can't get the uri of mime.");
					throw new FileNotFoundException("Can't get the uri of mime.");
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The viewer sees audio/amr instead of audio/ptt.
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
				// This path reads ct again, so the viewer gets the stored type even when an
				// extension-based type was found above.
				contentType = c.getString(c.getColumnIndexOrThrow("ct"));
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Lets the viewer app read the provider URI without its own permission for it.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Extra read by the viewer app; it does nothing inside this code.
					intent.putExtra("SingleItemOnly", true);
					intent.setDataAndType(uri, contentType);
					context.startActivity(intent);
				} catch (Exception e) {
					Log.e("MessageUtils", "Can NOT open attachment!!!", e);
					showErrorDialog(context, R.string.menu_open_attachment, R.string.fail_to_open_attachment);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing temp folder or a failed temp copy both land here and show the no-space
			// message.
			showToast(context, R.string.no_space_left_fail_to_open_attachment);
			Log.e("MessageUtils", "file exception e:" + e);
			return;
		} finally {
			// The cursor is closed on every path after the row check, including the early toast.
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
		// Only acts when mime is not null; a failed start shows the error activity.
		if (mime != null) {
			try {
				// Grants read access for the URI and passes the SingleItemOnly extra, like the
				// non-text path of openAttachment.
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
		// A picture that could not be read leaves the saved file as it was.
		if (bm == null) {
			return false;
		}
		// A fixed name means each call replaces the earlier custom wallpaper.
		File customFile = new File(Constant.WALLPAPER_PATH + "custom_wallpaper.png");
		try {
			// createNewFile returns false for an existing file. FileOutputStream then overwrites
			// it. The folder is made here when no download has made it yet.
			customFile.getParentFile().mkdirs();
			customFile.createNewFile();
		} catch (IOException e2) {
			Log.e("MessageUtils", "Create custom wallpaper file error" + e2.getMessage());
			return false;
		}
		FileOutputStream fOut;
		try {
			// Any failure before this point returns false and leaves no stream open.
			fOut = new FileOutputStream(customFile);
		} catch (FileNotFoundException e1) {
			Log.e("MessageUtils", "Create file out put stream failed" + e1.getMessage());
			return false;
		}
		// PNG is lossless, so the 100 quality value has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			Log.e("MessageUtils", "IO error" + e.getMessage());
		}
		// True is returned even if flush or close failed, since the failure is only logged.
		return true;
	}

	/**
	 * Copies the part into the public Downloads folder under a name that does not clash, then asks
	 * the media scanner to index it. Returns false when the folder cannot be made; IO errors
	 * propagate.
	 */
	private static boolean saveFile(String fileName, Context context, Uri uri, String originalMime) throws IOException {
		FileInputStream fin = null;
		// Opened before the try so the finally can close it; an open failure propagates to
		// saveAttachment.
		InputStream input = context.getContentResolver().openInputStream(uri);
		try {
			// The copy loop reads through fin, the FileInputStream view of input, which is set
			// only when the resolver returns that stream type.
			if (input instanceof FileInputStream) {
				fin = (FileInputStream) input;
			}
			File originalFile = new File(fileName);
			String name = originalFile.getName();
			// Only the last name segment of fileName is kept, so any directory in the stored name
			// is dropped.
			String downLoadFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";

			// getUniqueDestination fixes the extension from the MIME type and adds (2), (3) and so
			// on when needed.
			File file = getUniqueDestination(downLoadFilePath + name, originalMime);
			File dir = file.getParentFile();
			// exists is checked first, so a folder that is already there skips mkdirs.
			if (dir.exists() || dir.mkdirs()) {
				FileOutputStream fout = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8000];
					int size = 0;
					// Copies in 8000-byte blocks until end of stream.
					while ((size = fin.read(buffer)) != -1) {
						fout.write(buffer, 0, size);
					}
				} finally {
					fout.close();
				}
				// The scan broadcast makes the new file show up in media apps.
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
				return true;
			} else {
				Log.e("MessageUtils", "[MMS] copyPart: mkdirs for " + dir.getPath() + " failed!");
				return false;
			}
		} finally {
			// The provider stream is closed on success, on failure and on a thrown IOException.
			if (input != null) {
				input.close();
			}
		}
	}

	/**
	 * Builds a path whose extension comes from the MIME type when MimeTypeMap knows it, otherwise
	 * from the original name, and appends (2), (3) and so on until no file of that name exists.
	 */
	private static File getUniqueDestination(String fileName, String mime) {

		// An empty name has no dot to find, so -1 is used.
		int index = TextUtils.isEmpty(fileName) ? -1 : fileName.lastIndexOf('.');
		// The MIME type decides the extension when MimeTypeMap knows it.
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);

		// Unknown MIME type: the name's own extension is split off and reused.
		if (TextUtils.isEmpty(extension)) {
			if (index != -1) {
				extension = fileName.substring(index + 1, fileName.length());
				fileName = fileName.substring(0, index);
			} else {
				Log.w("MessageUtils", "Can not find extension from mime type, extension is null, and there is no extension in original file name.");
			}
		} else {
			// The name's extension is stripped only when it equals the MIME extension ignoring
			// case; a different extension stays part of the base name.
			if (index != -1 && extension.equalsIgnoreCase(fileName.substring(index + 1, fileName.length()))) {
				fileName = fileName.substring(0, index);
			}
		}
		// Example: name a.txt with the txt extension gives a.txt; with an unknown type and no dot
		// in the name the result ends in .null.
		File file = new File(fileName + "." + extension);
		// If a.txt exists the loop tries a(2).txt, then a(3).txt, and stops at the first free
		// name.
		for (int i = 2; file.exists(); i++) {
			file = new File(fileName + "(" + i + ")" + "." + extension);
		}
		return file;
	}

	/**
	 * Saves to Downloads and shows a success or failure toast; an IOException skips the toast and
	 * reaches the caller.
	 */
	public static void saveAttachment(Context context, String filename, Uri uri, String contentType) throws IOException {
		// saveFile returns false only when the target folder cannot be made.
		boolean saved = saveFile(filename, context, uri, contentType);
		Toast.makeText(context, saved ? R.string.save_to_download_folder_successfully : R.string.fail_to_save_attachment, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reduces the stored part name to a bare file name that can be used inside a folder.
	 */
	private static String getAttachmentFileName(Cursor c) {
		// File.getName drops any directory, so a/b/c.txt gives c.txt.
		String name = new File(getPartName(c)).getName();
		// Empty, . and .. would name the folder itself or its parent, so they become unknown.
		if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
			name = "unknown";
		}
		return name;
	}

	/**
	 * Tries the content location, then the content id, then the name column, and falls back to
	 * unknown. The chosen value is then decoded through EncodedStringValue.
	 */
	public static String getPartName(Cursor c) {
		// getColumnIndexOrThrow needs the cl, cid and name columns in the cursor, or it throws.
		String fileName = c.getString(c.getColumnIndexOrThrow("cl"));
		if (TextUtils.isEmpty(fileName)) {
			// The content id is used only when wrapped in angle brackets.
			String contentId = c.getString(c.getColumnIndexOrThrow("cid"));
			// Example: <img1> becomes img1; an id without both brackets is skipped.
			if (!TextUtils.isEmpty(contentId) && (contentId.charAt(0) == '<') && contentId.charAt(contentId.length() - 1) == '>') {
				fileName = contentId.substring(1, contentId.length() - 1);
			}
		}
		if (TextUtils.isEmpty(fileName)) {
			// The name column is the last stored source before the unknown fallback.
			fileName = c.getString(c.getColumnIndexOrThrow("name"));
		}

		if (TextUtils.isEmpty(fileName)) {
			fileName = "unknown";
		}
		// getBytes and EncodedStringValue decode the stored text again before it is returned.
		EncodedStringValue fileNameValue = new EncodedStringValue(PduPersister.getBytes(fileName));
		fileName = fileNameValue.getString();
		return fileName;
	}


    /**
     * Makes the attachment temp folder when missing and opens it to all users; a null path throws
     * FileNotFoundException.
     */
    private static void createAttachmentTmpDir(Context context) throws FileNotFoundException {
        String TmpFileDir = getAttachmentTmpDir(context);
        if (TmpFileDir == null) {
            Log.e("MessageUtils", "Can't get the attachment temp dif.");
            throw new FileNotFoundException("Can't get the attachment temp dif.");
        }

        File tmpDir = new File(TmpFileDir);
        // Permissions are set only when the folder is new; an existing folder keeps its mode.
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
            // Make the directory readable, writable and searchable by everyone.
            setFilePermissions(tmpDir.getPath(), 0777, -1, -1);
        }
    }

    /**
     * False for a null name, otherwise whether the name already exists in the attachment temp
     * folder.
     */
    private static boolean checkFileExist(Context context, String fileName) {
        boolean ret = false;
        if (fileName != null) {
            File tempFile = new File(getAttachmentTmpDir(context) + "/" + fileName);
            ret = tempFile.exists();
        }
        return ret;
    }

    /**
     * A subfolder of the private mmstmp folder; getTmpDir makes mmstmp if needed, but not this
     * subfolder.
     */
    static String getAttachmentTmpDir(Context context) {
        return getTmpDir(context) + "/mms_open_attch";
    }

    /**
     * True when the body needs more than one SMS: over 160 GSM septets, or over 140 UTF-16 bytes
     * when it cannot be GSM-encoded. A null body is never too long.
     */
    static boolean isSmsBodyTooLong(Context ctx, String body) {
        if (body != null) {
            int byte_len = 0;

            try {
                // With throwsException true, a character outside the GSM alphabet throws, which
                // sends the body to the UTF-16 test.
                int ret = countGsmSeptets(body, true);
                Log.d("MessageUtils", "septets: " + ret);
                // Example: 160 plain letters fit, 161 do not.
                if (ret > 160) {
                    return true;
                }
            } catch (Exception e) {
                try {
                    // UTF-16BE uses two bytes per character, so 140 bytes allows 70 characters; 71
                    // Chinese characters give 142 bytes and return true.
                    byte_len = body.getBytes("utf-16be").length;
                } catch (UnsupportedEncodingException e1) {
                    Log.e("MessageUtils", "Unsupported Encoding!", e1);
                }

                Log.d("MessageUtils", "bytes: " + byte_len);
                // If encoding fails byte_len stays 0 and the body is reported as not too long.
                if (byte_len > 140) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds up the GSM septet count of each character through the hidden GsmAlphabet class, called
     * by reflection. Any failure, including an unencodable character when throwsException is true,
     * is logged and rethrown.
     */
    static int countGsmSeptets(CharSequence s, boolean throwsException) throws Exception {
        int len = s.length();
        int ret = 0;
        int i = 0;
        try {
            // The class is internal to the platform, so it is looked up by name at run time.
            Class<?> mGsmAlphabet = Class.forName("com.android.internal.telephony.GsmAlphabet");
            Class<?>[] classArray = new Class<?>[2];
            classArray[0] = char.class;
            classArray[1] = boolean.class;
            for (i = 0; i < len; i++) {
                // The same method is looked up again for every character.
                Method m1 = mGsmAlphabet.getMethod("countGsmSeptets", classArray);
                m1.setAccessible(true);
                // The method is static, so the receiver is null; each call returns 1 or 2 septets
                // for one character.
                ret += ((Integer) m1.invoke(null, s.charAt(i), throwsException)).intValue();
            }
            return ret;
        } catch (Exception e1) {
            Log.e("MessageUtils", "when SmsMessage.createFromPdu, get error=" + e1.toString());
            // Rethrowing lets isSmsBodyTooLong switch to the byte-length test.
            throw e1;
        }
    }

    /**
     * Copies the first row of uri to the box chosen by viewID and returns the new URI, or null
     * when nothing was moved. The source is kept on every null path. With viewID -1, only SIM or
     * spam sources are copied, and any other source returns null. With viewID VIEW_SIM, no thread id is
     * set and a too-long body returns null.
     */
    static Uri moveSingleSms(final Context context, final Uri uri, final long viewID) {
        Uri ret = null;
        // All columns of the source row are read, and the same column names are copied into the
        // new row.
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                // Only the first row is moved, even if the URI matches several.
                if (c.moveToFirst()) {
                    String service_center = c.getString(c.getColumnIndex("service_center"));
                    String address = c.getString(c.getColumnIndex("address"));
                    String body = c.getString(c.getColumnIndex("body"));
                    long date = c.getLong(c.getColumnIndex("date"));
                    long date_sent = c.getLong(c.getColumnIndex("date_sent"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    int read = c.getInt(c.getColumnIndex("read"));
                    int reply_path_present = c.getInt(c.getColumnIndex("reply_path_present"));

                    ContentValues value = new ContentValues();
                    value.put("address", address);
                    // SIM rows have no thread, so only phone and spam targets get a thread id
                    // created or reused for the address.
                    if (viewID != MessageViewManager.VIEW_SIM) {
                        // For phone sms and spam sms, need setup thread id
                        value.put("thread_id", TelephonyConstant.Threads.getOrCreateThreadId(context, address));
                    }
                    value.put("date", date);
                    value.put("date_sent", date_sent);
                    value.put("read", read);
                    // The stored integer becomes a boolean: any positive value gives true.
                    value.put("reply_path_present", reply_path_present > 0 ? true : false);
                    value.put("type", type);
                    value.put("body", body);
                    value.put("service_center", service_center);

                    // -1 moves SIM or spam rows back to the phone SMS table; rows from other
                    // sources are left alone and null is returned.
                    if (viewID == -1L) {
                        // The source is recognised by URI prefix, so any row URI under the SIM or
                        // spam base URI counts.
                        if (uri.toString().startsWith(TelephonyConstant.SimSms.CONTENT_URI.toString()) ||
                                uri.toString().startsWith(TelephonyConstant.SPAM.CONTENT_URI.toString())) {
                            ret = context.getContentResolver().insert(TelephonyConstant.Sms.CONTENT_URI, value);
                        }
                    } else if (viewID == MessageViewManager.VIEW_SIM) {
                        // Too long text SMS, not move to SIM card, keep on Phone
                        if (isSmsBodyTooLong(context, body)) {
                            return null;
                        }

                        ret = context.getContentResolver().insert(TelephonyConstant.SimSms.CONTENT_URI, value);
                    } else {
                        // Any other box moves into the phone SMS table.
                        if (uri.toString().startsWith(TelephonyConstant.SPAM.CONTENT_URI.toString())) {
                            // Rows coming from spam are stored with type 1 rather than their spam
                            // type.
                            value.put("type", 1);
                        }
                        ret = context.getContentResolver().insert(TelephonyConstant.Sms.CONTENT_URI, value);
                    }

                    // The source row is deleted only after the insert returned a URI, so a failed
                    // insert keeps the message.
                    if (ret != null) {
                        context.getContentResolver().delete(uri, null, null);
                    } else {
                        Log.e("MessageUtils", "Move SMS from SIM Card to phone failed!!!");
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * msg_type 0 moves to box VIEW_SIM only when isNoSim is false and the summary row's mid has no
     * comma. msg_type 2 moves with -1. Any other type returns without moving. The toast and the
     * updateUI post happen only on success, so handler must be non-null then.
     */
    public static void moveSingleMessage(final Context ctx, int msg_type, final Uri uri,
                                         Handler handler, Runnable updateUI) {
        int dstMessageBox;
        boolean isMultiAddr = false;

        // The first query only checks that the row exists; the thread and date come from the
        // second.
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Type 0 moves to the SIM, but not when its summary row lists several
                    // addresses.
                    if (msg_type == 0) {
                        // Thread and date identify the summary row that holds the comma-joined ids
                        // of a multi-recipient send.
                        Cursor cursor = ctx.getContentResolver().query(uri, new String[]{"thread_id", "date"}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            long thread_id = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
                            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                            // A mid with a comma, for example 12,13, marks a message sent to
                            // several recipients, which is not moved to the SIM.
                            Cursor cur = ctx.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, new String[]{"mid"}, "thread_id = " + thread_id + " AND date = " + date, null, null);
                            if (cur != null && cur.moveToFirst()) {
                                String mid = cur.getString(cur.getColumnIndexOrThrow("mid"));
                                if (mid.contains(",")) {
                                    isMultiAddr = true;
                                } else {
                                    isMultiAddr = false;
                                }
                            }

                            if (cur != null) {
                                cur.close();
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else if (msg_type == 1) {
                        // Type 1 is never moved; returning here skips the toast and the UI update.
                        return;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // With no SIM card a type-0 message is not moved.
        if (msg_type == 0 && !isNoSim(ctx) && !isMultiAddr) {
            dstMessageBox = MessageViewManager.VIEW_SIM;
        } else if (msg_type == 2) {
            dstMessageBox = -1;
        } else {
            return;
        }

        // moveSingleSms gives null on any failure and keeps the source row.
        Uri ret = moveSingleSms(ctx, uri, dstMessageBox);
        if (ret != null) {
            Toast.makeText(ctx, R.string.success_move_msg, Toast.LENGTH_SHORT).show();
            // handler is used only on success, so a null handler fails only after a move worked.
            handler.post(updateUI);
        }
    }

    /**
     * Moves each id and returns true only if every move worked; an empty array returns true
     * because 0 equals 0. The type argument both selects the source URI and is the destination
     * box.
     */
    public static boolean moveMultiMessages(Context ctx, long[] msgIds, long viewID, int type) {
        boolean ret = false;
        int okCount = 0;
        // Each long is boxed to Long for the loop variable; the value is unchanged.
        for (Long id : msgIds) {
            Uri uri;
            // For the SIM box the source is the type-0 summary URI, otherwise the type-2 one.
            if (type == MessageViewManager.VIEW_SIM) {
                uri = TelephonyConstant.MessageSummary.getMessageUri(0, id);
                if (moveSingleSms(ctx, uri, type) != null) {
                    okCount += 1;
                }
            } else {
                // getMessageUri with type 2 builds the URI under which moveSingleSms finds the
                // row.
                uri = TelephonyConstant.MessageSummary.getMessageUri(2, id);
                if (moveSingleSms(ctx, uri, type) != null) {
                    okCount += 1;
                }
            }
        }

        // Partial success still returns false, and already moved messages stay moved.
        if (okCount == msgIds.length) {
            ret = true;
        }
        return ret;
    }

    /**
     * Same as moveMultiMessages but every source is a spam row, built with type 4, and type is the
     * destination box.
     */
    public static boolean moveSpamMessages(Context ctx, long[] msgIds, long viewID, int type) {
        boolean ret = false;
        int okCount = 0;
        for (Long id : msgIds) {
            Uri uri;
            // The spam prefix of the URI makes moveSingleSms store the row with type 1 when it
            // lands in the phone table.
            uri = TelephonyConstant.MessageSummary.getMessageUri(4, id);
            if (moveSingleSms(ctx, uri, type) != null) {
                okCount += 1;
            }
        }

        // True only when every id moved; an empty array gives true.
        if (okCount == msgIds.length) {
            ret = true;
        }
        return ret;
    }

    public static boolean loadAllMessagesFromSim(Context context) {
        // A null context fails the load and resets the status so a later call with a context can
        // retry.
        if (context == null) {
            Log.w("MessageUtils", "loadAllMessagesFromSim(), Illegal argument, context == null!");
            mSyncStatus = SYNC_FAIL;
            return false;
        }

        // SYNC_PROGRESSING is set while loading and SYNC_DONE once finished. Either returns true
        // without reloading, so only another status, such as the initial SYNC_FAIL or a value from
        // setSyncStatus, starts a load.
        switch (mSyncStatus) {
            case SYNC_PROGRESSING:
                return true;
            case SYNC_DONE:
                return true;
        }

        // Holding mLock keeps a second loader from clearing the table while the first is filling
        // it.
        synchronized (mLock) {
            mSyncStatus = SYNC_PROGRESSING;

            // The sync table is emptied first, so each load replaces its rows instead of adding
            // duplicates.
            context.getContentResolver().delete(TelephonyConstant.SimSms.CONTENT_SYNC_URI, null, null);

            ArrayList<SmsMessage> messages = null;
            try {
                Class<?> mSmsManagerClass = Class.forName("android.telephony.SmsManager");
                // getAllMessagesFromIcc is a hidden SmsManager method, so it is found and called
                // by reflection; any failure resets the status and returns false.
                Method m = mSmsManagerClass.getMethod("getAllMessagesFromIcc");
                messages = (ArrayList<SmsMessage>) m.invoke(SmsManager.getDefault());
            } catch (Exception e) {
                Log.e("MessageUtils", "when SmsMessage.createFromPdu, get error=" + e.toString());
                mSyncStatus = SYNC_FAIL;
                return false;
            }

            // A null list from the reflective call would fail here, outside the catch above.
            int count = messages.size();
            // An empty SIM counts as done, so later calls return true without reading the SIM,
            // although this call returns false.
            if (count <= 0) {
                Log.w("MessageUtils", "loadAllMessagesFromSim() failed, no record in database.");
                mSyncStatus = SYNC_DONE;
                return false;
            }

            SmsMessage sms = null;
            // Null entries are skipped; each other message is inserted into the sync table.
            for (int i = 0; i < count; i++) {
                sms = messages.get(i);
                if (sms != null) {
                    insertSimMessage(context, TelephonyConstant.SimSms.CONTENT_SYNC_URI, sms);
                }
            }

            mSyncStatus = SYNC_DONE;
        }

        // The new-message indicator is refreshed after the lock is released.
        MessagingNotification.updateNewMessageIndicator(context);

        return true;
    }

    /**
     * Acts only when mImageStatus is HAS_NEW_IMAGE, and resets it to NO_NEW_IMAGE, so each arming
     * yields at most one lookup. date_added is in seconds, hence the division of the clock by
     * 1000. Returns the newest image only if it is under 7200 s old: added 3600 s ago gives a URI,
     * and exactly 7200 s ago gives null.
     */
    public static Uri updateRecentImage(Context context) {
        Uri ret = null;
        if (mImageStatus == HAS_NEW_IMAGE) {
            mImageStatus = NO_NEW_IMAGE;

            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // Sorted newest first, so the first row is the latest picture.
            Cursor c = context.getContentResolver().query(baseUri, null,
                    null, null, "date_added DESC");
            try {
                if (c != null && c.moveToFirst()) {
                    long imageID = c.getLong(c.getColumnIndexOrThrow("_id"));
                    long imageDateAdded = c.getLong(c.getColumnIndexOrThrow("date_added"));
                    long now = System.currentTimeMillis() / 1000;

                    // Example: an image added 3600 s ago passes because 3600 is below 7200.
                    if ((now - imageDateAdded) < RECENT_PHOTO_INTERVAL) {
                        ret = Uri.withAppendedPath(baseUri, "" + imageID);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * Builds one SIM sync row from an SmsMessage: SIM index, sender, timestamps, read and box
     * flags from the SIM status, subject, body, service centre and the raw PDU as hex.
     */
    private static void insertSimMessage(Context context, Uri uri, SmsMessage sms) {
        int simsms_id = sms.getIndexOnIcc();
        String address = sms.getDisplayOriginatingAddress();
        int person = 0;
        // The same timestamp fills date and date_sent, because the SIM copy holds one time.
        long date = sms.getTimestampMillis();
        long date_sent = sms.getTimestampMillis();
        sms.getStatus();
        int read = 0;
        int type = 0;
        boolean reply_path_present = sms.isReplyPathPresent();
        String subject = sms.getPseudoSubject();
        String body = sms.getDisplayMessageBody();
        String service_center = sms.getServiceCenterAddress();

        // Map the status on the SIM card to the read flag and message box
        int simstat = sms.getStatusOnSim();
        // SIM status 1 and 3 both map to type 1, read and unread; 5 maps to type 2; 7 maps to type
        // 5. Other values keep type 0 and read 0.
        switch (simstat) {
            case 1:
                type = 1;
                read = 1;
                break;
            case 3:
                read = 0;
                type = 1;
                break;
            case 5:
                type = 2;
                read = 1;
                break;
            case 7:
                type = 5;
                read = 1;
                break;
            default:
                break;
        }

        // A message with no timestamp gets the current time plus its SIM index, so two such
        // messages at indexes 3 and 4 still get different dates.
        if (date <= 0) {
            date = System.currentTimeMillis() + simsms_id;
        }

        // date_sent keeps the original timestamp even when date was replaced.
        ContentValues value = new ContentValues();
        value.put("simsms_id", simsms_id);
        value.put("address", address);
        value.put("person", person);
        value.put("date", date);
        value.put("date_sent", date_sent);
        value.put("read", read);
        value.put("type", type);
        value.put("reply_path_present", reply_path_present);
        value.put("subject", subject);
        value.put("body", body);
        value.put("service_center", service_center);
        // The raw PDU is stored as a hex string so it can be rebuilt later.
        value.put("pdu", HexDump.toHexString(sms.getPdu()));
        context.getContentResolver().insert(uri, value);
    }

    /**
     * Reads the status without taking mLock.
     */
    public static int getSyncStatus() {
        return mSyncStatus;
    }

    /**
     * Lets callers force the next load, for example by setting SYNC_FAIL.
     */
    public static void setSyncStatus(int sync_status) {
        mSyncStatus = sync_status;
    }

    /**
     * Fixed result: FDN is reported as disabled.
     */
    public static boolean getSimFdnEnabled() {
        return false;
    }


    /**
     * @param context
     * @param smsThreadId
     * @return the address from the normal thread table (mms-sms).
     */
    public static String getAddressByAndroidThreadId(Context context, long smsThreadId) {
        return getAddressByThreadType(context, smsThreadId, false);
    }

    /**
     * @param context
     * @param mainThreadId
     * @return the address from the main thread table.
     */
    public static String getAddressByMainThreadId(Context context, long mainThreadId) {
        return getAddressByThreadType(context, mainThreadId, true);
    }

    /**
     * Looks up the recipient_ids of one thread in the main or Android thread table and turns them
     * into comma-joined addresses; null when the thread is not found or gives no address.
     */
    private static String getAddressByThreadType(Context context, long threadId, boolean isMainThread) {
        String address = null;
        String[] projection = new String[] {
                "recipient_ids"
        };
        Uri.Builder uriBuilder = null;
        // Main threads resolve ids through mms-sms-im, Android threads through mms-sms, so the
        // flag is passed on to the id lookup.
        if (isMainThread) {
            uriBuilder = TelephonyConstant.MainThreads.CONTENT_URI.buildUpon();
        } else {
            uriBuilder = TelephonyConstant.Threads.CONTENT_URI.buildUpon();
        }
        // simple=true asks the provider for plain thread rows.
        uriBuilder.appendQueryParameter("simple", "true");
        // threadId is a long, so building the selection by concatenation only ever inserts digits.
        String selection = "_id=" + threadId;

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uriBuilder.build(), projection, selection, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            // Exactly one row is required; a duplicate id gives null.
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                // An empty result is turned into null before returning.
                address = getRecipientsByIds(context, cursor.getString(0), isMainThread);
                if (!TextUtils.isEmpty(address)) {
                    return address;
                }
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns the comma-joined addresses or an empty string when the ids are empty or none
     * resolves.
     */
    private static String getRecipientsByIds(Context context, String recipientIds, boolean isMainThread) {
        if(!TextUtils.isEmpty(recipientIds)) {
            StringBuilder addressBuf = extractIdsToAddresses(context, recipientIds, isMainThread);
            if(addressBuf != null) {
                return addressBuf.toString();
            }
        }
        return "";
    }


    /**
     * Turns space-separated recipient ids into addresses by reading each id's canonical-address
     * row. Example: ids 3 7 resolving to a and b give a,b; ids with no row are skipped.
     */
    private static StringBuilder extractIdsToAddresses(Context context, String recipients, boolean isMainThread) {
        StringBuilder addressBuf = new StringBuilder();
        // recipient_ids is one space-separated string, for example 3 7 9.
        String[] recipientIds = recipients.split(" ");
        for (String id : recipientIds) {
            Uri uri = null;
            // The authority matches the thread table the ids came from.
            if (isMainThread) {
                uri = Uri.parse("content://mms-sms-im/canonical-address/" + id);
            } else {
                uri = Uri.parse("content://mms-sms/canonical-address/" + id);
            }
            try {
                Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                        uri, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // Each address is followed by a comma, and the last one is removed
                            // below.
                            addressBuf.append(c.getString(c.getColumnIndexOrThrow("address")));
                            addressBuf.append(",");
                        }
                    } finally {
                        c.close();
                    }
                }
            } catch (IllegalStateException e) {
                Log.e("MessageUtils", " throw IllegalStateException e when query " + e + ",  query uri is " + uri );
            }

        }
        // No address at all gives null, otherwise the text without its trailing comma.
        return addressBuf.length() == 0 ? null : addressBuf.deleteCharAt(addressBuf.length() -1);
    }

    /**
     * Counts the recipients of an Android thread by splitting recipient_ids on spaces; 0 when the
     * thread is missing or the query returns no cursor.
     */
    public static int getSmsBroadcastCount(Context context, long a_thread_id) {
        int ret = 0;
        Uri uri = TelephonyConstant.Threads.CONTENT_URI;
        // simple=true returns plain thread rows that include recipient_ids.
        uri = uri.buildUpon().appendQueryParameter("simple",
                "true")
                .build();
        String selection = "_id = " + a_thread_id;

        Cursor peopleCursor = context.getContentResolver().query(uri,
                new String[]{
                        "recipient_ids"
                },
                selection, null,
                null);

        try {
            if (peopleCursor != null) {
                // No row means an unknown thread, reported as 0 recipients.
                if (peopleCursor.getCount() == 0) {
                    return ret;
                }
                peopleCursor.moveToFirst();
                String recipientid = peopleCursor.getString(0);

                // Example: recipient_ids 3 7 9 gives 3.
                return recipientid.split(" ").length;
            }
        } finally {
            if (peopleCursor != null) {
                peopleCursor.close();
            }
        }

        return ret;
    }

    /**
     * Collects the addresses of every summary row with the given thread, date and box 5, joined
     * with semicolons; null when none match.
     */
    private static String getBroadcastAddress(final Context context, long threadId, long date) {
        String ret = null;
        // A broadcast stores one row per recipient with the same thread and date, so these keys
        // gather all of them.
        String selection = "thread_id = " + threadId + " and " + "date" + " = " + date
                + " and " + "msg_box" + " = " + 5;

        Cursor cur = null;

        try {
            cur = context.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, new String[]{"address"}, selection, null, null);
            if (cur != null && cur.moveToFirst()) {
                do {
                    // Example: rows a and b give a;b.
                    if (TextUtils.isEmpty(ret)) {
                        ret = cur.getString(0);
                    } else {
                        ret += ";" + cur.getString(0);
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * Extracts the number between the first < and the first > when both exist, otherwise returns
     * the input, with spaces removed either way. Example: Ann <138 0013 8000> gives 13800138000.
     */
    public static String getPhoneNumberDecorater(String decoratedPhoneNumber) {
        String number = "";
        if (TextUtils.isEmpty(decoratedPhoneNumber)) {
            return number;
        }
        try {
            // Both signs must be present; a lone < keeps the whole string.
            if (decoratedPhoneNumber.contains("<") && decoratedPhoneNumber.contains(">")) {
                number = decoratedPhoneNumber.substring(decoratedPhoneNumber.indexOf("<") + 1,
                        decoratedPhoneNumber.indexOf(">") ).replace(" ", "");
            } else {
                number = decoratedPhoneNumber.replace(" ", "");
            }
        } catch (StringIndexOutOfBoundsException e) {
            // When > comes before <, substring throws and an empty string is returned.
            Log.e("MessageUtils", "StringIndexOutOfBoundsException" + e + ", number = " + number);
        }

        return number;
    }

    /**
     * Empty or null address shows the anonymous-recipient label; otherwise names for up to 50
     * numbers.
     */
    public static String getContactNameByAddress(Context context, String address) {
        if (address == null || address.length() == 0) {
            return context.getString(R.string.anonymous_recipient);
        } else {
            return getContactNameByAddress(context, address, 50);
        }
    }

    /**
     * Looks up contacts for the numbers and joins their names with commas, adding an ellipsis only
     * when more than numLimit contacts come back.
     */
    public static String getContactNameByAddress(Context context, String address, int numLimit) {
        String contactName = "";
        if (address == null || address.length() == 0) {
            contactName = context.getString(R.string.anonymous_recipient);
        } else {
            // The two true flags and the limit are passed to getByNumbers as is; how they shape
            // the list is decided there.
            ContactList contactList = ContactList.getByNumbers(address, true, true, numLimit);
            // Example: limit 50 and 51 contacts returns the joined names followed by ...
            if (contactList.size() > numLimit) {
                contactName = contactList.formatNames(",") + "...";
            } else {
                contactName = contactList.formatNames(",");
            }

        }
        return contactName;
    }

    /**
     * Looks the contacts up on a new thread and sends them to handler as msg.obj with what set to
     * whatIndex; nothing is sent when the list is empty.
     */
    public static void getContactNameByAddressInThread(Context context, final String address, final int numLimit, final Handler handler, final int whatIndex) {

        new Thread() {
            @Override
            public void run() {
                // Runs off the calling thread, so handler decides on which thread the result is
                // handled.
                ContactList contactList = ContactList.getByNumbers(address, true, true, numLimit);
                // Callers get no message at all for an empty list, so they should not wait for
                // one.
                if (contactList.size() >0) {
                    Message message = Message.obtain(handler, whatIndex, contactList);
                    message.sendToTarget();
                }
            }
        }.start();
    }


    /**
     * Returns the main thread id for the given addresses, creating the thread when needed; 0 when
     * an argument is null or creation fails.
     */
    public static long getThreadIdByAddress(Context context, String address) {
        long threadId = 0;
        String[] addrs;
        if(context == null || address == null) {
            Log.e("MessageUtils", "getThreadIdByAddress() -- param is null");
            return 0;
        }

        // A semicolon anywhere wins, so a;b,c splits into a and b,c; without one, a,b splits on
        // the comma.
        if(address.indexOf(";") != -1) {
            addrs = address.split(";");
        } else {
            addrs = address.split(",");
        }
        if(addrs != null) {
            // String.split never returns null, so this branch always runs.
            threadId = getOrCreateThreadId(context, addrs);
        } else {
            Log.e("MessageUtils", "getThreadIdByAddress() -- addrs is null");
        }
        return threadId;
    }

    /**
     * Same splitting as getThreadIdByAddress but returns an id from the Android thread table.
     */
    public static long getAndroidThreadIdByAddress(Context context, String address) {
        long threadId = 0;
        String[] addrs;
        if(context == null || address == null) {
            Log.e("MessageUtils", "getThreadIdByAddress() -- param is null");
            return 0;
        }

        if(address.indexOf(";") != -1) {
            addrs = address.split(";");
        } else {
            addrs = address.split(",");
        }
        if(addrs != null) {
            // getOrCreateAndroidThreadId gives 0 when the id cannot be created.
            threadId = getOrCreateAndroidThreadId(context, addrs);
        } else {
            Log.e("MessageUtils", "getThreadIdByAddress() -- addrs is null");
        }
        return threadId;
    }

    /**
     * Opens add-or-edit contact with the address as e-mail or phone; when the contacts app is
     * missing a toast names the package.
     */
    public static void saveContact(Context context, String address) {
        // The package literal matches CONTACT_PKG_NAME.
        if (isExistApp(context, "com.android.contacts")) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType("vnd.android.cursor.item/person");
            // E-mail addresses go to the email extra, anything else to phone.
            if (TelephonyConstant.Mms.isEmailAddress(address)) {
                intent.putExtra("email", address);
            } else {
                intent.putExtra("phone", address);
            }
            context.startActivity(intent);
        } else {
            String temp =context.getResources().getString(R.string.app_not_exists);
            String temp_pkg = context.getResources().getString(R.string.contact_pkg_name);
            // The %s in the app_not_exists text is replaced by the package name from resources.
            Toast.makeText(context, temp.replace("%s",temp_pkg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Build and query recipient Ids
     */
    public static long getOrCreateThreadId(Context context, String[] numbers) {
        long threadId = 0;
        HashSet<String> recipients = new HashSet<String>();
        // The set drops duplicate addresses before the thread lookup.
        recipients.addAll(Arrays.asList(numbers));
        try {
            // IllegalArgumentException from the provider helper leaves the id at 0.
            threadId = TelephonyConstant.MainThreads.getOrCreateThreadId(context, recipients);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // 0 means no thread; callers must check it before use.
        return threadId;
    }

    /**
     * Same as getOrCreateThreadId but against the Android thread table.
     */
    public static long getOrCreateAndroidThreadId(Context context, String[] numbers) {
        long threadId = 0;
        HashSet<String> recipients = new HashSet<String>();
        recipients.addAll(Arrays.asList(numbers));
        try {
            // IllegalArgumentException leaves 0.
            threadId = TelephonyConstant.Threads.getOrCreateThreadId(context, recipients);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return threadId;
    }


    /**
     * Each list entry is a comma-joined mids string; each is deleted through one request to the
     * sms path of mms-sms-im.
     */
    static void deleteBroadcastSms(Context mContext, ArrayList bsList) {
        if (bsList.size() == 0) {
            return;
        } else {
            for (int i = 0; i < bsList.size(); i++) {
                String mids = (String) bsList.get(i);
                // The mids travel as a query parameter, not as a where clause.
                Uri uri = Uri.parse("content://mms-sms-im/sms")
                        .buildUpon()
                        .appendQueryParameter("mids", mids).build();
                mContext.getContentResolver().delete(uri, null, null);
            }
        }

    }

    /**
     * Opens DeliveryReportActivity with the message id and type as extras.
     */
    public static void showDeliveryReport(Context context, long msgId, String type) {
        Intent intent = new Intent(context, DeliveryReportActivity.class);
        intent.putExtra("message_id", msgId);
        intent.putExtra("message_type", type);
        context.startActivity(intent);
    }

    /**
     * Deletes the messages with the given ids under the given uri.
     *
     * @return -1 on an illegal argument, 0 if there is nothing to delete, 1 otherwise
     */
    public static int deleteMultiMessages(Context context, Uri uri, long[] ids) {
        int result = 0;
        if ((null == context) || (null == uri) || (null == ids)) {
            Log.e("MessageUtils", "deleteMessages(), Illegal argument!!!");
            result = -1;
        } else if (ids.length != 0) {
            // Sends the stop broadcast before deleting and the start broadcast after it.
            stopSearch(context);
            // One id is deleted through its row URI.
            if (ids.length == 1) {
                Uri delUri = Uri.withAppendedPath(uri, String.valueOf(ids[0]));
                context.getContentResolver().delete(delUri, null, null);
            } else {
                String sWhere = "_id in ";
                // Several ids become an IN list: Arrays.toString gives [4, 9], turned into (4, 9).
                sWhere += Arrays.toString(ids).replace("[", "(").replace("]", ")");
                context.getContentResolver().delete(uri, sWhere, null);
            }
            // Reached after either delete form.
            startSearch(context);
            result = 1;
        }
        return result;
    }

    /**
     * The handler is null, so no FINISH_ACTIVITY message follows the delete.
     */
    public static void deleteSingleMessage(Context context, int msgType, long msgId, String mids) {
        deleteSingleMessage(context, msgType, msgId, mids, null);
    }

    /**
     * mids is null, so an SMS is deleted by its row id.
     */
    public static void deleteSingleMessage(Context context, int msgType, long msgId, Handler handler) {
        deleteSingleMessage(context, msgType, msgId, null, handler);
    }

    /**
     * Nothing is deleted here: the confirm dialog is shown and DeleteMessageListener deletes only
     * when the user presses yes.
     */
    public static void deleteSingleMessage(Context context, int msgType,
            long msgId, String mids, Handler handler) {
        // The listener keeps the context, type, id, mids and handler until the user answers.
        DeleteMessageListener l = new DeleteMessageListener(context, msgType, msgId, mids, handler);
        confirmDeleteDialog(context, l);
    }

    /**
     * The yes button runs listener; the no button only closes the dialog.
     */
    private static void confirmDeleteDialog(Context context,
            DialogInterface.OnClickListener listener) {
        // Built and shown in one chain; context must be able to host a dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.confirm_delete_message)
                .setIcon(R.drawable.art_dialog_notice)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Get the details of a message, message type can be get by parameter
     * MessageItem.
     */
    public static String getMessageDetails(Context context, MessageItem msgItem) {
        String ret = null;

        // A null item gives null rather than an empty string.
        if (null != msgItem) {
            Uri uri = msgItem.mMessageUri;
            Cursor cur = null;
            try {
                cur = context.getContentResolver().query(uri, null, null, null, null);
                // A missing or empty row logs and gives an empty string.
                if ((null != cur) && (cur.moveToFirst())) {
                    // mType 1 is MMS; the PDU type then picks the details builder.
                    if (msgItem.mType == 1) {
                        int type = cur.getInt(cur.getColumnIndexOrThrow("m_type"));

                        switch (type) {
                            // send-req, retrieve-conf
                            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                                ret = getMultimediaMessageDetails(context, cur);
                                break;
                            // notification-ind
                            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                                ret = getNotificationIndDetails(context, cur);
                                break;
                            default:
                                Log.w("MessageUtils", "No details could be retrieved.");
                                ret = "";
                                break;
                        }
                    } else {
                        // Any other item type, text or IM, is described from the SMS-style row.
                        ret = getTextMessageDetails(context, cur, msgItem);
                    }
                } else {
                    Log.e("MessageUtils", "getMessageDetails get cursor error!");
                    // Callers get an empty string, not null, when the row cannot be read.
                    ret = "";
                }
            } finally {
                if (null != cur) {
                    cur.close();
                }
            }
        }

        return ret;
    }

    /**
     * Builds the multi-line details of an MMS notification from the stored PDU: type, sender,
     * expiry, subject, class and size. A load failure gives the cannot-get-details text.
     */
    private static String getNotificationIndDetails(Context context,
            Cursor cursor) {
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        // The PDU is reloaded from the MMS table by _id rather than read from the cursor columns.
        Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, id);

        NotificationInd nInd;

        try {
            // The cast assumes a notification; callers reach this only for that message type.
            nInd = (NotificationInd) PduPersister.getPduPersister(context).load(uri);
        } catch (MmsException e) {
            Log.e("MessageUtils", "Failed to load the message: " + uri, e);
            return context.getResources().getString(R.string.cannot_get_details);
        }

        details.append(res.getString(R.string.message_type_label));
        details.append(res.getString(R.string.multimedia_notification));

        String from = extractEncStr(context, nInd.getFrom());
        details.append('\n');
        details.append(res.getString(R.string.from_label));
        // An empty sender shows the hidden-sender label instead of a name lookup.
        details.append(!TextUtils.isEmpty(from) ? getContactNameByAddress(context, from) : res
                .getString(R.string.hidden_sender_address));

        details.append('\n');
        // The expiry is in seconds, so it is multiplied by 1000 for the formatter.
        details.append(res.getString(R.string.expire_on,
                formatTimeStampString(nInd.getExpiry() * 1000L)));

        details.append('\n');
        details.append(res.getString(R.string.subject_label));
        EncodedStringValue subject = nInd.getSubject();
        if (subject != null) {
            details.append(subject.getString());
        }

        details.append('\n');
        details.append(res.getString(R.string.message_class_label));
        // The class bytes are decoded with the default charset.
        details.append(new String(nInd.getMessageClass()));

        details.append('\n');
        details.append(res.getString(R.string.message_size_label));
        // Size rounds up to whole kilobytes: 1 byte gives 1, 1024 gives 1, 1025 gives 2.
        details.append(String.valueOf((nInd.getMessageSize() + 1023L) / 1024L));
        details.append(context.getString(R.string.kilobyte));

        return details.toString();
    }

    /**
     * Builds the details of a sent or received MMS: type, sender for received mail, recipients, Cc
     * and Bcc for sent mail, box and date, subject, priority and size.
     */
    private static String getMultimediaMessageDetails(Context context,
            Cursor cursor) {
        String ret = "";
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
        // A notification row reaching this path is handed to the notification builder.
        if (type == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) {
            ret = getNotificationIndDetails(context, cursor);
        } else {
            StringBuilder details = new StringBuilder();
            Resources res = context.getResources();

            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, id);
            StringBuilder fromAddress = new StringBuilder();
            StringBuilder toAddress = new StringBuilder();
            StringBuilder ccAddress = new StringBuilder();
            StringBuilder bccAddress = new StringBuilder();
            // Addresses come from the addr table of the message, filling the four builders before
            // the PDU is loaded.
            getMmsAddrDetail(context, uri, fromAddress, toAddress, ccAddress, bccAddress);

            MultimediaMessagePdu msg;

            try {
                // A failed load returns the cannot-get-details text with nothing else.
                msg = (MultimediaMessagePdu) PduPersister.getPduPersister(context).load(uri);
            } catch (MmsException e) {
                Log.e("MessageUtils", "Failed to load the message: " + uri, e);
                return context.getResources().getString(R.string.cannot_get_details);
            }

            details.append(res.getString(R.string.message_type_label));
            details.append(res.getString(R.string.multimedia_message));

            // Only retrieved messages show a From line; an empty sender shows the hidden-sender
            // label.
            if (msg instanceof RetrieveConf) {
                String from = fromAddress.toString();
                details.append('\n');
                details.append(res.getString(R.string.from_label));
                details.append(!TextUtils.isEmpty(from) ? getContactNameByAddress(context, from)
                        : res.getString(R.string.hidden_sender_address));
            }

            details.append('\n');
            details.append(res.getString(R.string.to_address_label));
            details.append(getContactNameByAddress(context, toAddress.toString()));

            // Cc and Bcc lines appear only for messages this device sent, and only when not empty.
            if (msg instanceof SendReq) {
                if (ccAddress != null && ccAddress.length() > 0) {
                    details.append('\n');
                    details.append(res.getString(R.string.cc_label));
                    details.append(ccAddress);
                }

                if (bccAddress != null && bccAddress.length() > 0) {
                    details.append('\n');
                    details.append(res.getString(R.string.bcc_label));
                    details.append(bccAddress);
                }
            }

            details.append('\n');
            // msg_box 3 reads as saved, 1 as received and any other value as sent.
            int msgBox = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
            // 3: drafts, 1: inbox
            if (msgBox == 3) {
                details.append(res.getString(R.string.saved_label));
            } else if (msgBox == 1) {
                details.append(res.getString(R.string.received_label));
            } else {
                details.append(res.getString(R.string.sent_label));
            }
            // The PDU date is in seconds, so it is scaled to milliseconds for Date.
            java.util.Date d = new Date(msg.getDate() * 1000L);
            String dateStr = DateFormat.getDateFormat(context).format(d) + "  "
                    + DateFormat.getTimeFormat(context).format(d);
            details.append(dateStr);

            details.append('\n');
            details.append(res.getString(R.string.subject_label));
            int subjectLen = 0;
            EncodedStringValue subject = msg.getSubject();
            if (subject != null) {
                String subStr = subject.getString();
                subjectLen += subStr.length();
                details.append(subStr);
            }

            details.append('\n');
            details.append(res.getString(R.string.priority_label));
            details.append(getPriorityDescription(context, msg.getPriority()));

            details.append('\n');
            details.append(res.getString(R.string.message_size_label));
            // m_size is in bytes; the division below rounds down.
            int size = cursor.getInt(cursor.getColumnIndexOrThrow("m_size"));
            size /= 1024;
            // Anything under 1024 bytes shows as 1 KB instead of 0, and 2047 bytes also shows 1.
            if (size == 0) {
                size = 1;
            }
            details.append(size);
            details.append(" KB");

            return details.toString();
        }

        return ret;
    }

    /**
     * Fills the four builders from the addr rows of the message, each as a comma-joined list, by
     * the address type column.
     */
    private static void getMmsAddrDetail(Context context, Uri uri,
            StringBuilder fromAddress, StringBuilder toAddress,
            StringBuilder ccAddress, StringBuilder bccAddress) {
        // Addresses of an MMS live under its URI plus /addr.
        String addrUriStr = uri.toString() + "/addr";
        Uri addrUri = Uri.parse(addrUriStr);
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(addrUri,
                    new String[] {
                            "address",
                            "type" }, null, null, null);

            if (cursor != null) {
                // moveToNext from the start position walks every row; a null cursor leaves all
                // four builders empty.
                while (cursor.moveToNext()) {
                    // Rows with other type values are skipped.
                    if (cursor.getInt(1) == PduHeaders.FROM) {
                        if (fromAddress.length() != 0) {
                            fromAddress.append(',');
                        }
                        fromAddress.append(cursor.getString(0));
                    } else if (cursor.getInt(1) == PduHeaders.TO) {
                        if (toAddress.length() != 0) {
                            toAddress.append(',');
                        }
                        toAddress.append(cursor.getString(0));
                    } else if (cursor.getInt(1) == PduHeaders.CC) {
                        if (ccAddress.length() != 0) {
                            ccAddress.append(',');
                        }
                        ccAddress.append(cursor.getString(0));
                    } else if (cursor.getInt(1) == PduHeaders.BCC) {
                        if (bccAddress.length() != 0) {
                            bccAddress.append(',');
                        }
                        bccAddress.append(cursor.getString(0));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    static boolean isMmsSinglePageText(Context context, Uri messageUri) {
        // true if the mms has no part besides the SMIL one, or only a single text/plain part
        boolean ret = false;
        Uri partUri = Uri.parse(messageUri.toString() + "/part");
        String[] projection = new String[] {
                "ct"
        };
        // The quotes around application/smil make the selection a string comparison on ct.
        String selection = "ct!=" + "\"" + "application/smil" + "\"";
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(), partUri,
                    projection, selection, null, null);
            if (null != cursor) {
                // no part besides the SMIL one
                if (0 == cursor.getCount()) {
                    ret = true;
                } else if (1 == cursor.getCount() && cursor.moveToFirst()
                        && "text/plain".equals(cursor.getString(0))) {
                    ret = true;
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return ret;
    }

    public static boolean isMapText(String sourceText) {
        // Accepts only text wrapped in square brackets that holds the map link and its fixed query
        // part and contains http exactly once; anything else, including two links, returns false.
        if (!TextUtils.isEmpty(sourceText) && sourceText.startsWith("[")
                && sourceText.endsWith("]")
                && sourceText.contains("https://maps.google.com/maps?ll=")
                && sourceText.contains("&spn=0.00716,0.009645&oq=j&t=m&z=15&hl=")
                && sourceText.lastIndexOf("http") == sourceText.indexOf("http")) {
            return true;
        }
        return false;
    }

    /**
     * Offers to install Google Play services; the install button tries the Play Store app with an
     * http link, then with a market link, and last opens the http link in any app.
     */
    public static void startMapDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.google_play_service_title)
                .setMessage(R.string.google_play_service_content)

                .setCancelable(true)

                .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try {
                            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET lets the store screen be cleared
                            // when the task is reset.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?"
                                            + "id=com.google.android.gms"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            // setPackage limits the intent to the Play Store app, so
                            // ActivityNotFoundException means that app is absent or cannot handle
                            // the link.
                            intent.setPackage("com.android.vending");
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                // Second try: the market scheme, still limited to the Play Store
                                // app.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=com.google.android.gms"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                intent.setPackage("com.android.vending");
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e1) {
                                // Last try has no package, so any app that handles the http link
                                // may open it; a failure here is not caught.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://play.google.com/store/apps/details?"
                                                + "id=com.google.android.gms"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                context.startActivity(intent);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Builds details for SMS and IM rows: kind, the To or From line, the box label and the date in
     * local formats.
     */
    private static String getTextMessageDetails(Context context,
            Cursor cursor, MessageItem msgItem) {
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();

        details.append(res.getString(R.string.message_type_label));
        // mType 0 shows as a text message; any other value shows as an IM message.
        if (msgItem.mType == 0) {
            details.append(res.getString(R.string.text_message));
        } else {
            details.append(res.getString(R.string.im_message));
        }

        details.append('\n');
        int smsType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        // Outgoing folders label the address as To, all others as From.
        if (TelephonyConstant.Sms.isOutgoingFolder(smsType)) {
            details.append(res.getString(R.string.to_address_label));
        } else {
            details.append(res.getString(R.string.from_label));
        }
        details.append(getContactNameByAddress(context, msgItem.mAddress));

        details.append('\n');
        // 3: draft, 1: inbox
        if (smsType == 3) {
            // Type 3 reads as saved, 1 as received, and any other type as sent.
            details.append(res.getString(R.string.saved_label));
        } else if (smsType == 1) {
            details.append(res.getString(R.string.received_label));
        } else {
            details.append(res.getString(R.string.sent_label));
        }
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

        // SMS dates are already in milliseconds, unlike the MMS date above.
        java.util.Date d = new Date(date);
        String dateStr = DateFormat.getDateFormat(context).format(d) + "  "
                + DateFormat.getTimeFormat(context).format(d);
        details.append(dateStr);

        return details.toString();
    }

    /**
     * Maps the PDU priority to a label; an unknown value reads as low.
     */
    private static String getPriorityDescription(Context context,
            int PriorityValue) {
        String Description = "";
        Resources res = context.getResources();
        switch (PriorityValue) {
            case PduHeaders.PRIORITY_LOW:
                Description = res.getString(R.string.priority_low);
                break;
            case PduHeaders.PRIORITY_NORMAL:
                Description = res.getString(R.string.priority_normal);
                break;
            case PduHeaders.PRIORITY_HIGH:
                Description = res.getString(R.string.priority_high);
                break;
            // Unknown priorities fall back to the low label rather than an empty string.
            default:
                Description = res.getString(R.string.priority_low);
                break;
        }
        return Description;
    }

    /**
     * Fixed pattern such as 2020-01-31 13:05:09 in the default time zone, unlike the locale
     * formats used elsewhere.
     */
    static String formatTimeStampString(long when) {
        java.util.Date d = new java.util.Date(when);
        // A new SimpleDateFormat per call, so concurrent callers never share one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return sdf.format(d);
    }

    /**
     * Joins subject, body with smiley spans and timestamp. Example: subject Hi, body there and
     * timestamp 10:00 give the inline-subject text for Hi, then " - there", a newline and 10:00.
     */
    public static CharSequence formatMessage(Context context,
            String msgBody, String subject, String timestamp) {

        SpannableStringBuilder buf = new SpannableStringBuilder("");

        boolean hasSubject = !TextUtils.isEmpty(subject);

        if (hasSubject) {
            // inline_subject is a format string that receives the subject.
            buf.append(context.getResources().getString(R.string.inline_subject, subject));
        }

        if (!TextUtils.isEmpty(msgBody)) {
            if (hasSubject) {
                // The separator appears only when both subject and body are present.
                buf.append(" - ");
            }
            // set to enable smiley
            SmileyParser parser = SmileyParser.getInstance();
            buf.append(parser.addSmileySpans(msgBody));
        }

        // An empty timestamp adds no newline.
        if (!TextUtils.isEmpty(timestamp)) {
            buf.append("\n");
            buf.append(timestamp);
        }

        return buf;
    }

    public static void markAsRead(Context context, long threadId, Handler handler) {
        // If we have unread messages, mark them as read and cancel the notification
        String where = "read=0";
        // The columns are not read; only whether any unread row exists matters.
        String[] projection = new String[] {"type", "mid"};
        // The conversation URI is keyed by the main thread id.
        Uri queryuri = Uri.withAppendedPath(TelephonyConstant.MessageSummary.CONVERSION_URI,
                String.valueOf(threadId));
        Cursor c = context.getContentResolver().query(queryuri, projection, where,
                null, null);
        // A null cursor counts as unread, so the update still runs.
        boolean needUpdate = true;
        if (c != null) {
            try {
                needUpdate = (c.getCount() > 0);
            } finally {
                c.close();
            }
        }

        // Nothing is written, and no notification is changed, when the thread has no unread rows.
        if (needUpdate) {
            // Read reports are looked up by the android thread id.
            long androidTid = TelephonyConstant.MainThreads.switch2AndroidThreadId(context,
                    threadId);
            MessageUtils.handleReadReport(context, new long[] {androidTid},
                    PduHeaders.READ_STATUS_READ, handler);
            ContentValues values = new ContentValues(2);
            // Marks the main thread row read and seen, but only while it is unread.
            values.put("read", Integer.valueOf(READ_THREAD));
            values.put("seen", Integer.valueOf(SEEN_THREAD));

            Uri updateUri = Uri.withAppendedPath(TelephonyConstant.MainThreads.CONTENT_URI,
                    String.valueOf(threadId));
            // The where clause repeats read=0, so an already read thread row is left untouched.
            context.getContentResolver().update(updateUri, values, where, null);
            MessagingNotification.cancelNotification(context, MessagingNotification.NOTIFICATION_ID);
            MessagingNotification.updateNewMessageIndicator(context);
        }
    }

    /**
     * Marks every unseen SMS, MMS, IM inbox and spam row as seen, then clears the new-message
     * notification and refreshes the indicator.
     */
    public static void markAsKnown(Context context) {
        if (context == null) {
            Log.d("MessageUtils", "markAsKnown:context is null!");
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        // Only seen changes; read flags stay as they are.
        values.put("seen", Integer.valueOf(1));
        resolver.update(TelephonyConstant.Sms.Inbox.CONTENT_URI, values, "seen=0", null);
        resolver.update(TelephonyConstant.Mms.Inbox.CONTENT_URI, values, "seen=0", null);
        resolver.update(TelephonyConstant.IM.Inbox.CONTENT_URI, values, "seen=0", null);
        resolver.update(TelephonyConstant.SPAM.CONTENT_URI, values, "seen=0", null);

        // Cancelled after the updates so the refreshed indicator reflects the new seen state.
        MessagingNotification.cancelNotification(context, MessagingNotification.NOTIFICATION_ID);
        MessagingNotification.updateNewMessageIndicator(context);
    }

    /**
     * Marks the unread messages under the given uri that match the given where clause as read.
     *
     * @return the number of updated rows, 0 on an illegal argument
     */
    public static int markMessages(Context context, Uri uri, String where) {
        int msgItemCount = 0;
        if ((null == context) || (null == uri)) {
            Log.e("MessageUtils", "markMessages(), Illegal argument!!!");
        } else {
            StringBuilder sWhere = new StringBuilder("");
            // read = 0 is always part of the filter, so already read rows are not counted.
            sWhere.append("read = 0");

            if (!TextUtils.isEmpty(where)) {
                // Example: where thread_id=5 becomes (thread_id=5) AND (read = 0).
                sWhere = new StringBuilder(DatabaseUtils.concatenateWhere(where, sWhere.toString()));
            }

            ContentValues values = new ContentValues(1);
            values.put("read", Integer.valueOf(1));

            // update returns the number of rows changed, which is the result.
            msgItemCount = context.getContentResolver().update(uri, values, sWhere.toString(), null);
        }

        return msgItemCount;
    }

    /**
     * Finds unread retrieved MMS in the given threads that asked for a read report and sends them
     * to handler as a CONFIRM_READ_REPORT message. handler must not be null.
     */
    public static void handleReadReport(final Context context, final long[] threadIds, final int status, final Handler handler) {
        // m_type 132 and rr 128 are fixed column values in the selection.
        StringBuilder selectionBuilder = new StringBuilder("m_type = 132 AND read = 0 AND rr = 128");
        Log.i("MessageUtils", "threadIds " + Arrays.toString(threadIds));
        Log.i("MessageUtils", "status " + status);
        String[] selectionArgs = null;

        // A null array adds no thread filter, so unread reports from all threads are collected.
        if (threadIds != null) {
            StringBuilder buf = new StringBuilder();
            int i = 0;

            selectionArgs = new String[threadIds.length];
            // Example: ids 5 and 9 add AND (thread_id=? OR thread_id=?) with arguments 5 and 9.
            for (long threadId : threadIds) {
                if (i > 0) {
                    buf.append(" OR ");
                }
                buf.append("thread_id").append("=?");
                // The values are bound as arguments rather than pasted into the SQL.
                selectionArgs[i++] = Long.toString(threadId);
            }
            String threadIdSelection = buf.toString();
            selectionBuilder.append(" AND (" + threadIdSelection + ")");
        }
        // status is copied into every report that is built.
        Map<String, ReadReport> map = getReadReportMap(context, selectionBuilder.toString(),
                selectionArgs, status);
        // The map travels to the handler as msg.obj under CONFIRM_READ_REPORT, and it may be null.
        Message msg = Message.obtain(handler, CONFIRM_READ_REPORT, map);
        // The message is sent even when the map is null, so the handler must accept a null obj.
        handler.sendMessage(msg);

    }

    /**
     * Same as the thread form but filtered by one message id taken from the last segment of
     * msgUri.
     */
    public static void handleReadReport(final Context context, Uri msgUri, final int status, final Handler handler) {

        String selection = "m_type = 132 AND read = 0 AND rr = 128";
        String[] selectionArgs = null;
        if (msgUri != null) {
            // The last path segment is matched against m_id, not against the row _id.
            String messageId = msgUri.getLastPathSegment();
            if (messageId != null) {
                selection += " AND " + "m_id" + " = ?";
                selectionArgs = new String[] {messageId};
            } else {
                // Without a last segment the selection compares m_id with null using =.
                selection += " AND " + "m_id" + " = null";
            }
        }

        // collect read reports for the matching unread messages
        Map<String, ReadReport> map = getReadReportMap(context, selection, selectionArgs, status);

        Message msg = Message.obtain(handler, CONFIRM_READ_REPORT, map);
        handler.sendMessage(msg);
    }

    /**
     * Holds one read report to send: the sender to reply to and the read status; maps key it by
     * message id.
     */
    static class ReadReport {
        public String from;
        public int status;
        public String subject;
    }

    /**
     * Builds a map from m_id to ReadReport for the inbox MMS rows that match. Null comes back when
     * the query fails or finds no rows.
     */
    private static Map<String, ReadReport> getReadReportMap(Context context, String selection, String[] selectionArgs, int status) {
        Map<String, ReadReport> map = null;
        Log.i("MessageUtils", "selection " + selection);
        String[] projection = new String[] {
                "_id", "m_id", "date",
                "sub", "sub_cs"
        };
        // Queries the MMS inbox only, so sent messages never yield reports.
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TelephonyConstant.Mms.Inbox.CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (c != null) {
            // The map is created before the count test, but a zero count returns null instead of
            // an empty map.
            map = new HashMap<String, MessageUtils.ReadReport>();
            try {
                // Callers get null both for no cursor and for no rows, never an empty map.
                if (c.getCount() == 0) {
                    return null;
                }

                while (c.moveToNext()) {
                    // Column 0 is _id, used to reload the sender address from the message.
                    Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, c.getLong(0));

                    ReadReport report = new ReadReport();
                    // AddressUtils reads the sender of the stored message; the report goes back to
                    // that address.
                    report.from = AddressUtils.getFrom(context, uri);
                    report.status = status;
                    Log.i("MessageUtils", "report.to " + report.from);
                    Log.i("MessageUtils", "report.status " + report.status);
                    // Keyed by m_id, column 1; a second row with the same m_id replaces the first.
                    map.put(c.getString(1), report);
                }
                return map;
            } finally {
                c.close();
            }
        }
        // Reached only when the query returned no cursor.
        return null;
    }
	/**
	 * Returns the decoded text, or an empty string for null so callers can test with isEmpty.
	 */
	private static String extractEncStr(Context context, EncodedStringValue value) {
		if (value != null) {
			return value.getString();
		}
		return "";
	}

	/**
	 * Copies the URL of each span in order; an empty array gives an empty list.
	 */
	public static ArrayList<String> extractUris(URLSpan[] spans) {
		int size = spans.length;
		ArrayList<String> accumulator = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			accumulator.add(spans[i].getURL());
		}
		return accumulator;
	}

	/**
	 * Same result as getIconForMimeType for the same type.
	 */
	static public int getIconByContentType(String ct_tp) {
		return getIconForMimeType(ct_tp);
	}
	
	/**
	 * The icon id comes from the type-to-icon lookup in WelrerioMediaFile.
	 */
	public static int getIconForMimeType(String mime_type) {
		return WelrerioMediaFile.getIconFromMimeType(mime_type);
	}

	/**
	 * Resends one queued SMS on a new thread and deletes the original row after the send call.
	 */
	public static void sendAllPendingSmsMessage(final Context context, final boolean ifContainOutbox) {
		// Work runs on a new thread; the caller gets no result or callback.
		Thread sendPendingSmsMsgRunnable = new Thread(new Runnable() {
			public void run() {
				final String[] SMS_PROJECTION = new String[] { 
						"_id", "thread_id", "address", "body"};
				
				String select;
				// The flag chooses type 6 rows when true and type 4 rows when false; the two sets
				// are never combined.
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
						// moveToNext is called once, so each call handles at most one matching
						// row.
						if (pduCursor.moveToNext()) {
							final long msgid = pduCursor.getLong(0);
							long threadid =  pduCursor.getLong(1);
							String address = pduCursor.getString(2);
							String[] dests = {address};
							String content = pduCursor.getString(3);
							
							// The sender gets the single address, the stored body and the thread
							// id; an MmsException skips the delete.
							new SmsMessageSender(context, dests, 
									content, threadid).sendMessage(threadid);
							
							// The original row is removed once the new send was queued.
							Uri readOnlyUri = ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, msgid);
							context.getContentResolver().delete(readOnlyUri, null, null);
						}
					} catch (MmsException e) {
						Log.e("MessageUtils", e.getMessage());
					}
					
					// Closed after the try, so a runtime exception other than MmsException would
					// skip the close.
					if (pduCursor != null) {
						pduCursor.close();
					}
				}
			}
		});
		sendPendingSmsMsgRunnable.start();
	}
	
	
	
	/**
	 * Deletes raw SMS rows older than seven days.
	 */
	public static void deleteRawMessageOutOfDate(Context context) {
		// raw messages older than seven days (dates are in milliseconds)
		final long out_of_date_time = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
		// The raw table sits under the SMS URI plus /raw.
		Uri rawSmsUri = Uri.withAppendedPath(TelephonyConstant.Sms.CONTENT_URI, "raw");
		
		// Seven days is 604800000 ms; a row dated exactly at the cutoff is kept because the test
		// is strictly less.
		String whereClause = " date <  " + out_of_date_time;
		
		SqliteWrapper.delete(context, context.getContentResolver(), rawSmsUri, whereClause, null);
		
	}

	/**
	 * Resends one failed message chosen by type: 3 IM, 1 MMS, 0 and 2 SMS, while type-0 bodies
	 * marked as IP SMS go through IpSmsMessageSender.
	 */
	public static void retryToSendMessage(final Context context, int type, long msg_id) {
		final int msg_t = type;
		// The summary helper maps the type and id to the table that holds the row.
		Uri reUri = TelephonyConstant.MessageSummary.getMessageUri(type, msg_id);
		
		Cursor c = null;
		try {
			c = SqliteWrapper.query(context, context.getContentResolver(), reUri, null, null, null, null);
			
			if (c == null) {
				return;
			}
			
			// Exactly one row must match; otherwise nothing is resent.
			if (!c.moveToFirst() || c.getCount() != 1) {
				return;
			}
			
			long threadid = 0;
			// Type 2 rows are read without a thread id, so their resend runs with thread 0.
			if (type != 2) {
				threadid = c.getLong(c.getColumnIndexOrThrow("thread_id"));			
			}

			if (type == 0) {
				// resend xmessage
				String content = c.getString(c.getColumnIndexOrThrow("body"));
				// Failed or normal IP SMS bodies are resent as IP SMS and never as plain SMS.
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
			
			// Unknown types are only logged.
			switch (type) {
			// IM resend uses the id only; the cursor row is not read here.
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

	/**
	 * Resends a failed SMS to its recipients. When the thread has several addresses, every row
	 * with the same type, date and thread is gathered into one broadcast, and after sending the
	 * old rows are deleted by their summary mids.
	 */
	private static void retrySendSms(Context context, final Cursor c,
			Uri reUri, long threadid, int msg_t) {
		String text = null;
		String content = null;
		
		long tmpDate = 0;
		int tmpType = -1;
		long androidThreadID = threadid;
		// The send and the later cleanup use the main thread id; the lookup of old rows uses the
		// Android id.
		long mainThreadId = TelephonyConstant.MainThreads.switch2MainThreadId(context, threadid);
		
		// The thread's address list decides whether this was a broadcast.
		text = getAddressByAndroidThreadId(context, androidThreadID);
		String address = null;
		boolean isBroad = false;
		// Example: a,b splits into two entries, so the message counts as a broadcast.
		if (!TextUtils.isEmpty(text) && text.split(",").length > 1) {
			isBroad = true;
		}
		if (isBroad) {
			// Type and date of the failed row identify the other rows of the same broadcast.
			tmpType = c.getInt(c.getColumnIndexOrThrow("type"));
			tmpDate = c.getLong(c.getColumnIndexOrThrow("date"));
			
			StringBuilder sWhere = new StringBuilder();

			// Rows from one broadcast share type, date and thread, one row per recipient.
			sWhere.append(("type = " + tmpType))
					.append(" AND date = " + tmpDate)
					.append(" AND thread_id = " + androidThreadID);

			// Sorted by _id, so the addresses keep the order the rows were stored in.
			Cursor subCursor = context.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI,
					null, sWhere.toString(), null, "_id");
			
			try {
				if (subCursor != null && subCursor.moveToFirst()) {
					// content is still null here, so the body comes from the first row.
					if (TextUtils.isEmpty(content)) {
						content = subCursor.getString(subCursor
								.getColumnIndex("body"));
					}
					StringBuilder str = new StringBuilder();
			        // Addresses are trimmed and joined with commas, for example a,b.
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
			// A single-recipient message resends the row's own address and body.
			address = c.getString(c
					.getColumnIndexOrThrow("address"));
			content = c.getString(c.getColumnIndexOrThrow("body"));
		}

		try {
			// A comma-joined address list is split back into one destination per recipient.
			MessageSender smssender = new SmsMessageSender(context, address.split(","), content, mainThreadId);
			
			smssender.sendMessage(mainThreadId);

			// Broadcast rows are removed through their mids; a single message deletes its own row.
			if (isBroad) {
				StringBuilder smswhereClause = new StringBuilder();
				// The summary row is found by main thread, the same date and the box equal to the
				// old type.
				smswhereClause.append("thread_id = " + mainThreadId)
						.append(" AND date = " + tmpDate)
						.append(" AND msg_box = " + tmpType);

				Cursor cursor = context.getContentResolver().query(
						TelephonyConstant.MessageSummary.SMS_CONTENT_URI,
						null, smswhereClause.toString(), null, null);
				try {
					if (cursor != null && cursor.moveToFirst()) {
						// mid holds the comma-joined ids of all rows in the broadcast.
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
				// The failed row is deleted only after sendMessage returned without an
				// MmsException.
				context.getContentResolver().delete(reUri, null, null);
			}
		} catch (MmsException e) {
			Log.e("MessageUtils", e.getMessage());
		}
	}

	/**
	 * Resends a stored MMS by its id; the query only checks that the row exists before the send.
	 */
	private static void retrySendmms(Context context, long threadid, long msg_id) {
		Uri mmsUri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, msg_id);
		// A null cursor means no send is attempted.
		Cursor c = SqliteWrapper.query(context, context.getContentResolver(), mmsUri, null, null, null, null);
		if (c != null) {
			try {
				// MmsMessageSender sends the stored message from mmsUri; an MmsException is only
				// logged.
				MessageSender mmssender = new MmsMessageSender(context, mmsUri);
				mmssender.sendMessage(threadid);
			} catch (MmsException e) {
				Log.e("MessageUtils", e.getMessage());
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Resends an IM only when the IM setting is on, otherwise shows a reason toast. A row without
	 * a file URI is sent as text, one with a file URI as a file.
	 */
	private static void retrySendIm(Context context, long msg_id) {
		if (!MessageUtils.isIMSettingOn(context)) {
			// can not resend im: IM not available
			MessageUtils.showToast(context, R.string.can_not_resend_ip_message_reason);
		} else {
			// The IM row URI is passed to the transport, which reads the message from it.
			Uri imResendUri = Uri.withAppendedPath(TelephonyConstant.IM.CONTENT_URI, String.valueOf(msg_id));
			Cursor cursor = context.getContentResolver().query(imResendUri, new String[] { "address", "file_uri" }, null, null, null);
			
			try {
			
				if (cursor != null && cursor.moveToFirst()) {
					String address = cursor.getString(0);
					String fileUri = cursor.getString(1);
					// An empty file_uri means a text message.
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
		// A null part URI gives null instead of the default.
		if (partUri == null) {
			return null;
		}
		String contentType = defContentType;

		// Non-DRM types return defContentType unchanged; DRM parts are opened to read the wrapped
		// type.
		if (ContentType.isDrmType(contentType)) {
			InputStream in = null;
			try {
				in = context.getContentResolver().openInputStream(partUri);
				// The length passed is what available() reports for the whole stream.
				DrmRawContent content = new DrmRawContent(in, in.available(), "application/vnd.oma.drm.content");
				// On a DRM or IO error the default type is kept.
				contentType = content.getContentType();
			} catch (DrmException e) {
				Log.e("MessageUtils", "android.drm.mobile1.DrmException");    // do nothing, use default content type
			} catch (IOException e) {
				Log.e("MessageUtils", "java.io.IOException");
			} finally {
				StreamUtils.close(in);
			} 
		}
		
		return contentType;
	}

	/**
	 * Types a file by path through Attachment, with application/octet-stream when unknown, and
	 * unwraps DRM files to their inner type.
	 */
	public static String getContentType(Context context,String path) {
		// The path is handed to Attachment as is; no URI parsing is done here.
		Attachment att=new Attachment(context,path,null);
		if(att.type==null){
			att.type="application/octet-stream";
		}

		String contentType = att.type;
		
		// Only a DRM type causes the file to be opened.
		if (ContentType.isDrmType(att.type)) {
			
			File drmFile = new File(path);
			
			FileInputStream in = null;
			try {
				in = new FileInputStream(drmFile);
				// The stream's available count is given as the content length.
				DrmRawContent content = new DrmRawContent(in, in.available(), "application/vnd.oma.drm.content");
				contentType = content.getContentType();
			} catch (DrmException e) {
				Log.e("MessageUtils", "android.drm.mobile1.DrmException");    // do nothing, use default content type
			} catch (IOException e) {
				Log.e("MessageUtils", "java.io.IOException");
			} finally {
				StreamUtils.close(in);
			} 
		}
		
		return contentType;
		
	}
	
	/**
	 * Returns the theme drawable for a message state: types 0, 2 and 3 use the SMS icons, 1 the
	 * MMS icons.
	 */
	public static Drawable getIcon(int type, int status, int read, int msg_box) {
		String name = null;
		switch (type) {
		// IM and SIM rows share the SMS icon set.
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
		// An unknown type passes a null name to ThemeManager.
		return ThemeManager.getInstance().getThemeDrawable(name);
	}

	/**
	 * Maps the SMS box to an icon name: 1 read or unread, 2 sent, 3 draft, 4 and 6 sending, 5
	 * unsent, anything else normal.
	 */
	private static String getSmsIconName(int msg_box, int read) {
		String name = null;
		// read only matters for box 1.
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
		// Boxes 4 and 6 share the sending icon.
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
	
	/**
	 * Same mapping for MMS, but box 4 with status 130 uses the normal icon instead of sending, and
	 * box 5 falls to normal.
	 */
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
		// Status decides the box-4 icon; other boxes ignore it.
		case 4:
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
	
	/**
	 * Clears the new-message notification, then recomputes the new-message, download-failed,
	 * send-failed and SIM send-failed notifications.
	 */
	public static void updateNotification(Context c) {
		if (c == null) {
			Log.e("MessageUtils", "context is null");
			return;
		}
		// The application context outlives the caller, so the notification code keeps no reference
		// to a short-lived screen.
		Context context = c.getApplicationContext();
		
		// Cancels the new-message notification before the indicators below are recomputed.
		MessagingNotification.cancelNotification(context, MessagingNotification.NOTIFICATION_ID);
		
		// Each update reads the current message state, so the order among them does not affect the
		// result.
		MessagingNotification.updateNewMessageIndicator(context);
        MessagingNotification.updateDownloadFailedNotification(context);
        MessagingNotification.updateSendFailedNotification(context);
        MessagingNotification.updateSimSendFailedNotification(context);
	}
	
	/**
	 * Rewrites stored MMS state codes in two bulk updates; each touches only rows that match both
	 * values in its where clause.
	 */
	public static void resetAllMmsSRState(Context context) {
		{
			ContentValues values = new ContentValues(1);
			// Rows with st 132 and m_type 130 get st 133.
			values.put("st", 133);
			
			String where = "st=132 and m_type=130";
			
			context.getContentResolver().update(
					TelephonyConstant.Mms.CONTENT_URI, values, where, null);
		}
		
		{
			ContentValues values = new ContentValues(1);
			// Rows with st 129 and m_type 128 get st 130.
			values.put("st", 130);
			
			String where = "st=129 and m_type=128";
			
			context.getContentResolver().update(
					TelephonyConstant.Mms.CONTENT_URI, values, where, null);
		}
	}

	
	/**
	 * Loads image, message and recipient limits from MmsConfig and updates the crash-report flag;
	 * the static limits stay zero until this runs.
	 */
	public static void initPrefs(Context context) {
		IMAGE_WIDTH_LIMIT = MmsConfig.getMaxImageWidth();
		IMAGE_HEIGHT_LIMIT = MmsConfig.getMaxImageHeight();
		MESSAGE_SIZE_LIMIT = MmsConfig.getMaxMessageSize();   // in kilobyte
		RECIPIENT_LIMIT = MmsConfig.getRecipientLimit();
		
		// Shift by 10 multiplies by 1024: 300 KB gives 307200 bytes.
		MMS_SIZE_LIMIT = MESSAGE_SIZE_LIMIT << 10;   // change to byte
		
		// The preference is written again on every call.
		updateAcraEbable(context);
	}

	/**
	 * Sets acra.enable to true only when the app is signed by the certificate whose serial matches
	 * the literal; any other serial or a failed read writes false.
	 */
	private static void updateAcraEbable(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		String serialNumber = getSerialNumber(context);
		// The literal is compared as a decimal string with getSerialNumber's result; null never
		// matches.
		if ("13748371785813379814".equals(serialNumber)) {
			editor.putBoolean("acra.enable", true);
		} else {
			editor.putBoolean("acra.enable", false);			
		}
		// commit writes synchronously before returning.
		editor.commit();
	}

	/**
	 * Reads from the named preference file; the save methods write to the default preferences,
	 * which Android names after the context package, so both meet only when that package is
	 * com.welrerio.richmessage.
	 */
	public static long getAcraReportTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"com.welrerio.richmessage_preferences", Context.MODE_PRIVATE);
		return sp.getLong("acra_report_time", 0l);
	}
	
	/**
	 * Defaults to 0 when nothing was saved.
	 */
	public static int getAcraReportCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"com.welrerio.richmessage_preferences", Context.MODE_PRIVATE);
		return sp.getInt("acra_report_count", 0);
	}
	
	/**
	 * Written to the default preferences and committed synchronously.
	 */
	public static void saveAcraReportTime(Context context, long reportTime) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		editor.putLong("acra_report_time", reportTime);
		editor.commit();
	}
	
	/**
	 * Same target as saveAcraReportTime.
	 */
	public static void saveAcraReportCount(Context context, int count) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		editor.putInt("acra_report_count", count);
		editor.commit();
	}
	
	/**
	 * Returns the decimal serial of the first signing certificate of the app package, or null on
	 * any failure.
	 */
	private static String getSerialNumber(Context context) {
		String serialNumber = null;
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(
					"com.welrerio.richmessage", PackageManager.GET_SIGNATURES);
			// Only the first signature is checked.
			Signature s = info.signatures[0];
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(s
							.toByteArray()));
			// BigInteger.toString gives the base-10 digits.
			serialNumber = cert.getSerialNumber().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return serialNumber;
	}
	
	/**
	 * Fixed result of -1 whatever baseCount is.
	 */
	public static int getListItemLimit(int baseCount) {
		return -1;
	}
	
    /**
     * Splits the report map into three parallel lists, where index i of each list belongs to the
     * same message, and opens ReadReportConfirmDialogActivity with them.
     */
    public static void confirmReadReportDialog(Context context, Map<String, ReadReport> requestAddressList) {
        ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<String> mmsIds = new ArrayList<String>();
        ArrayList<Integer> statuses = new ArrayList<Integer>();
        
        // HashMap order is arbitrary, but the three lists are filled in the same pass so their
        // indexes stay aligned.
        Iterator it = requestAddressList.entrySet().iterator();
        while(it.hasNext()) {
        	Map.Entry<String, ReadReport> entry = (Map.Entry<String, ReadReport>)it.next();
        	ReadReport rr = entry.getValue();
        	addresses.add(rr.from);
        	mmsIds.add(entry.getKey());
        	statuses.add(rr.status);
        }
        
        Intent readReportDialog = new Intent();
        readReportDialog.setClass(context, ReadReportConfirmDialogActivity.class);
        readReportDialog.putStringArrayListExtra("unread_mms_id_list", mmsIds);
        readReportDialog.putStringArrayListExtra("unread_mms_address_list", addresses);
        readReportDialog.putIntegerArrayListExtra("read_report_status_list", statuses);
        // NEW_TASK allows a start from a non-Activity context; MULTIPLE_TASK lets a second dialog
        // task open.
        readReportDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(readReportDialog);
    }
    
    
    /**
     * Tests a dialled number against one FDN pattern, where N or n matches any digit. A pattern
     * shorter than the number matches as a prefix: 13800138000 matches 1380, and with pattern
     * 138NNNNNNNN it matches too.
     */
    public static boolean matchedFDNNumber(final String dialNumber,
			final String fdnNumber) {
    	boolean matched = false;
    	int endIndex = dialNumber.length();
    	int fdnNumberLen = fdnNumber.length();
    	char c;
    	// Comparison stops at the first wait or pause character, so 13800138000p123 is compared as
    	// 13800138000.
    	for (int i = 0; i < endIndex; i++) {
    		c = dialNumber.charAt(i);
    		if (c == 'w' || c == 'W' || c == 'p' || c == 'P') { // Waittime 'w'/'W' or pauser 'p'/'P'
    			endIndex = i;  // only the part before it is compared
    			break;
    		}
    	}
    	// A pattern longer than the compared part can never match.
    	if (endIndex >= fdnNumberLen) {
    		int i = 0;
    		int j = 0;
    		char c1;
    		char c2;
			// i and j move together; the loop ends at the first character that is neither equal
			// nor allowed by a pattern wildcard.
			for (; i < endIndex && j < fdnNumberLen; i++, j++) {
				c1 = dialNumber.charAt(i);
				c2 = fdnNumber.charAt(j);
				if (c1 != c2) {
					// 'N'/'n' in the FDN number matches any digit, ',' matches a pause
					if (c2 != 'N' && c2 != 'n') {
						// Past the N wildcard, a p or P only matches a comma in the pattern.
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

			// Matched only when every pattern character was used, which means no break happened.
			if (j == fdnNumberLen) {
				if (i <= endIndex) {
					matched = true;
				}
			}
    	}
    	return matched;
    }
    

	/**
	 * True when the ringtone path resolves to a media row: file paths are searched in internal and
	 * then external audio by _data, other URIs are queried directly. Empty paths and query errors
	 * give false.
	 */
	public static boolean checkRingtoneExist(Context context, String path) {
		boolean result = false;
		if (!TextUtils.isEmpty(path)) {
			// Can be pre-defined uri or SD-card uri
			Uri uri = Uri.parse(path);
			// The scheme decides between the path lookup and a direct query.
			String scheme = uri.getScheme();
			
			String filePath = uri.getPath();
			
			String[] projections = { "audio._id AS _id", "_data", "title" };
			Cursor c = null;
			try {
				// A file URI is matched by its path against the _data column.
				if ("file".equals(scheme)) {   // sd uri
					// Check whether it's default ringtone
					c = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
							projections, 
							"_data=?", 
							new String[] { filePath }, 
							null);
					
					// Only when the internal table has no row is the external table searched.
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
					// A content URI must return at least one row for the ringtone to exist.
					c = context.getContentResolver().query(uri, 
							projections, 
							null, 
							null, 
							null);
					
				}

				// Any row at all counts as found.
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

	/**
	 * Returns the mmstmp folder beside the app's files folder, making it with owner-only access if
	 * missing.
	 */
	public static String getTmpDir(Context ctx) {
		// getParent of the files folder is the app data root, so mmstmp sits next to files.
		String tmpDirPath = ctx.getFilesDir().getParent() + "/" + "mmstmp";
		File tmpDir = new File(tmpDirPath);
		if (!tmpDir.exists()) {
			// mkdir makes one level only; the parent always exists, and the mode is set only on a
			// new folder.
			tmpDir.mkdir();
			setFilePermissions(tmpDir.getPath(), 0700, -1, -1);
		}
		return tmpDir.getPath();
	}

    /**
     * Helpers for files, dialogs, cursors, system properties and message type checks.
     */

    public static void ClearFolder(String Path, Boolean DeleteDir) {
        // Deletes every file under Path, recursing into subfolders, and removes Path itself only
        // when DeleteDir is true.
        if (!TextUtils.isEmpty(Path)) {
            File tmpDir = new File(Path);
            if (tmpDir.exists()) {
                File[] tmpFiles = tmpDir.listFiles();
                if (tmpFiles != null) {
                    for (int i = 0; i < tmpFiles.length; i++) {
                        // Subfolders are always removed after they are emptied, whatever DeleteDir
                        // says for the top.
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

    /**
     * Writes bytes to a file in tmpPath, replacing any file of that name, and returns its file
     * URI; null when bytes or fileName is null or the file cannot be made or written.
     */
    public static Uri createTmpFile(Context context, String fileName, byte[] bytes,
            String tmpPath) {
        Uri uri = null;
        if ((bytes == null) || (fileName == null)) {
            return uri;
        }

        String tmpFileName = fileName;
        // Example: a&b/c.txt becomes aab/c.txt and then aabc.txt, so the name can neither carry &
        // nor climb into another folder.
        if (tmpFileName.contains("&"))
            tmpFileName = tmpFileName.replace("&", "a");
        if (tmpFileName.contains("/"))
            tmpFileName = tmpFileName.replace("/", "");
        String dirPath = tmpPath;
        if (dirPath.contains("file:///"))
            dirPath = dirPath.replace("file:///", "/");

        File tmpFile = new File(dirPath, tmpFileName);
        // An existing file is deleted so its contents are replaced.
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
            // A failure here is logged and leaves out null.
            out = new FileOutputStream(tmpFile);
        } catch (FileNotFoundException e) {
            Log.e("MessageUtils", "uri not exist " + e);
        }
        try {
            out.write(bytes);
            // Mode 0744 lets other apps read the file, which the viewer in openAttachment needs.
            setFilePermissions(tmpFile.getPath(), 00744, -1, -1);
            // The URI is set only after the write succeeds.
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

    /**
     * Shows only the time for a moment on today's date, otherwise only the date, both in the
     * user's locale format.
     */
    public static String formatTimeStampString(Context context, long when) {
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.set(System.currentTimeMillis());
        String formattedDate = null;
        // Year, month and day are all compared, so the same day in another month shows as a date.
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

    /**
     * Shows the error through AlertDialogActivity, so any context works; a null context does
     * nothing.
     */
    public static void showErrorDialog(Context context, int title, int message) {
        if (context != null) {
            // title and message are resource ids resolved to text here.
            Intent intent = new Intent(context, AlertDialogActivity.class);
            intent.putExtra("title", context.getString(title));
            intent.putExtra("message", context.getString(message));
            context.startActivity(intent);
        }
    }

    /**
     * Shows a non-cancelable dialog with one yes button; the search key is swallowed while it
     * shows.
     */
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
        // Back does not close it, so only the yes button ends it.
        builder.setCancelable(false);
        builder.setOnKeyListener(dialogKeyListener);
        builder.show();
    }

    /**
     * Returns the device's line number, cached after the first non-null read.
     */
    public static String getLocalNumber(Context context) {
        // A null number is not cached, so the telephony service is asked again next time.
        if (sPhoneNumber == null) {
            TelephonyManager telephonyManager =
                    (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            sPhoneNumber = telephonyManager.getLine1Number();
        }
        return sPhoneNumber;
    }


    /**
     * True when the package manager knows packname; a null context or empty name gives false.
     */
    public static boolean isExistApp(Context ctx, String packname) {
        boolean isExist = false;
        if (ctx != null && !TextUtils.isEmpty(packname)) {
            PackageManager packageManager = ctx.getApplicationContext().getPackageManager();
            try {
                // NameNotFoundException is the only signal for a missing package.
                packageManager.getPackageInfo(packname, 0);
                isExist = true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MessageUtils", "package is " + packname + " not found:" + e.getMessage());
                isExist = false;
            }
        }
        return isExist;

    }

    /**
     * True when the number equals the device number by PhoneNumberUtils.compare or is one of the
     * owner's own contact numbers.
     */
    public static boolean isLocalNumber(Context ctx, String number) {
        return (PhoneNumberUtils.compare(number, MessageUtils.getLocalNumber(ctx)) ||
                ContactSelf.isContactSelfNumber(number));
    }

    /**
     * True only when at least one contact found for the number is saved in the contact database.
     */
    public static boolean isNumberSavedInContact(Context context, String number) {
        if (TextUtils.isEmpty(number) || 0 >= number.length()) return false;

        // A limit of 1 asks for a single contact for the number.
        ContactList contactList = ContactList.getByNumbers(number, true, true, 1);
        Iterator<Contact> iterator = contactList.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            // The first saved contact ends the loop.
            if (contact.isSavedInContactDB()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the telephony service reports no ICC card.
     */
    public static boolean isNoSim(Context context) {
        TelephonyManager mTelephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return !mTelephonyMgr.hasIccCard();
    }

    /**
     * Fixed result of true.
     */
    public static boolean supportMMI() {
        return true;
    }

    /**
     * Value set by initState, false until it runs.
     */
    public static boolean isPureAndroidPhone() {
        return isPureAndroid;
    }

    /**
     * True only when there is an active network that reports itself available; a null context
     * gives false.
     */
    public static boolean isNetworkAvl(Context context) {
        if( context != null ) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // No active network gives false.
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }


    /**
     * True only for the exact type audio/ptt.
     */
    public static boolean isWalkieTalkieMessage(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        return mimeType.equals("audio/ptt");
    }

    /**
     * Whether this IpSms body carries a walkie-talkie message.
     */
    public static boolean isIpSmsWalkieTalkieMessage(String body) {
        // Both markers must come at the very start of the body, in Chinese or English.
        return isIpSmsMessage(body) &&
               (body.startsWith("/*语音*/") || body.startsWith("/*Walkie talkie*/"));
    }

    /**
     * True when the body contains either IP SMS prefix anywhere.
     */
    public static boolean isIpSmsMessage(String body) {
        return !TextUtils.isEmpty(body)
                && (body.contains(IpSmsMessageSender.IP_SMS_PREFIX_CH) || body
                        .contains(IpSmsMessageSender.IP_SMS_PREFIX_EN));
    }

    /**
     * The whole body must equal one of the two fixed failure texts.
     */
    public static boolean isFailedIpSmsMessage(String body) {
        return !TextUtils.isEmpty(body)
                && (body.equals("这是一条失败的IP短信") || body.equals("It is a failed ip sms message"));
    }

    /**
     * Sends a broadcast with the string id instead of showing a Toast here, so a receiver
     * elsewhere shows it.
     */
    public static void showToast(Context context, int resId) {
        if (context != null) {
            // resId is a resource id.
            Intent in = new Intent("com.welrerio.richmessage.show_toast");
            in.putExtra("resId", resId);
            context.sendBroadcast(in);
        }
    }

    /**
     * Logs every row of the Android thread table in date order, for debugging.
     */
    public static void dumpThreadsTable(Context context) {
        Uri sAllThreadsUri = TelephonyConstant.Threads.CONTENT_URI.buildUpon().
            appendQueryParameter("simple", "true").build();
        Cursor c = context.getContentResolver().query(sAllThreadsUri,
                null, null, null, "date ASC");
        try {
            // moveToPosition(-1) puts the cursor before the first row so moveToNext visits every
            // row.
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

    /**
     * Logs at most 20 SMS rows, newest id first, with only the first 8 body characters.
     */
    public static void dumpSmsTable(Context context) {
        Cursor c = context.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI,
                null, null, null, "_id DESC");
        try {
            // The position test stops after rows 0 to 19.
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

    /**
     * Runs all dumps on a new thread so provider queries stay off the caller's thread.
     */
    public static void dumpInternalTables(final Context context) {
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

    /**
     * Delegates to Contact.dumpContact.
     */
    public static void dumpContactCache() {
        Contact.dumpContact();
    }

    /**
     * Returns the stored text of a column decoded with the charset from a second column; charset 0
     * returns the text as stored, and empty text gives an empty string.
     */
    public static String extractEncStrFromCursor(Cursor cursor,
            String columnNameRawBytes, String columnNameCharset) {
        String rawBytes = cursor.getString(cursor.getColumnIndexOrThrow(columnNameRawBytes));
        int charset = cursor.getInt(cursor.getColumnIndexOrThrow(columnNameCharset));

        // An empty value short-circuits before the charset is used.
        if (TextUtils.isEmpty(rawBytes)) {
            return "";
        } else if (charset == 0) {
            // Charset 0 means the text is returned as stored, without decoding.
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
        // Null path returns null; without a context or resolver the type comes from the file
        // extension.
        if(path == null) {
            Log.d("MessageUtils", "path is null");
            return null;
        }
        
        // The extension-based type is used when no context is given.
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
        // File paths and file URIs are looked up in MediaStore by path; content URIs are queried
        // for their mime_type column.
        if(!path.startsWith("content")){
            if(path.startsWith("file"))
                path = Uri.parse(path).getPath();
            // escape single quotes for the SQL literal below
            if (path.contains("'"))
                path = path.replaceAll("'", "''");
            // Paths on external storage are searched in the external video table, all others in
            // the internal one.
            Uri uri;
            if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                
            // Quotes in the path were doubled above so the SQL literal stays closed.
            Cursor c = resolver.query(uri,
                                new String[] {MediaStore.Video.Media.MIME_TYPE}, 
                                MediaStore.Video.Media.DATA + "=" + "'" + path + "'",
                                null, 
                                null);
            try {
                // A miss in the video table leads on to the audio table.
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
            
            // The audio lookup always runs; when it finds a row its type replaces mimeType.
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
                // When the audio table has no row, the extension-based type is returned.
                if(c == null || c.getCount() == 0){
                    Log.d("MessageUtils", "###### there is no such item in the audio_meta table, try lookup it in static mime table");
                    // getMimeType never returns empty, so this path always yields some type.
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
            // A content URI is queried with all columns.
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
                    // A provider without a mime_type column leaves the result null.
                    try{
                        // MediaColumns.MIME_TYPE is mime_type.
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
        // WelrerioMediaFile maps the path to a type; an empty result becomes the generic binary
        // type.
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
        // The package checked is the app's own package, while the receiver class named below is
        // MonitorReceiver.
        final String monitorPkgName = "com.welrerio.richmessage";
        if (MessageUtils.isExistApp(ctx, monitorPkgName)) {
            try {
                final String RECRAWLER_INTENT = "com.welrerio.richmessage.intent.action.recrawl";
                final String mime = "message";
                Intent intent = new Intent(RECRAWLER_INTENT);
                intent.putExtra("mime", mime);
                intent.putExtra("flag", true);
                // setClassName makes the broadcast explicit, so only that receiver gets it.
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
    // Compares the current display size: wider than tall gives 0, a square or taller screen gives
    // 1.
    orient = (w > h)? 0 : 1;
    return orient;
    }

    /**
     * Returns the first non-empty entry, or null for a null array or one with no such entry.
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

    /**
     * True only when external storage is mounted read-write; read-only counts as false.
     */
    public static boolean hasSDCard() {
        String status = Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * True for MMS, IM or IP SMS items whose MIME type is image or video.
     */
    public static boolean hasImageOrVideo(MessageItem msgItem) {
        return (msgItem.isMms() || msgItem.isIM() || msgItem.isIpSms()) && (ContentType.isImageType(msgItem.mMimeType) ||
        ContentType.isVideoType(msgItem.mMimeType));
    }

    /**
     * Reads sys.theme.default, defaulting to android when the property cannot be read or is empty.
     */
    public static boolean isAndroidStyle() {
        return "android".equals(getSystemProperties("sys.theme.default", "android"));
    }

    /**
     * Broadcasts the unread-count update within the app only.
     */
    public static void updateUnreadCount(Context context) {
        Intent intent = new Intent("com.welrerio.richmessage.UPDATE_UNREAD_COUNT");
        // setPackage keeps other apps from receiving the broadcast.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

     /**
      * Reads a system property through the hidden SystemProperties.get by reflection; any failure
      * or empty value returns def.
      */
     public static String getSystemProperties(String key, String def) {
        String value = def;
        try
        {
            Class rSystemProperties = Class.forName("android.os.SystemProperties");
            Class[] paras = {String.class};
            Method get = rSystemProperties.getMethod("get", paras);
            get.setAccessible(true);

            // The one-argument get returns an empty string for a missing key, which the check
            // below maps to def.
            value = (String)get.invoke(null, new Object[]{key});
        }
        catch(Exception e)
        {
            Log.e("MessageUtils", "when getsystem properties, get error=" + e.toString());
        }

        // Both failure and an empty property land on def.
        if (!TextUtils.isEmpty(value)){
            return value;
        } else {
            return def;
        }
    }

    /**
     * Calls the hidden FileUtils.setPermissions by reflection and returns its result; any failure
     * returns 0, the same value as the platform's success code.
     */
    public static int setFilePermissions(String file, int mode, int uid, int gid)
    {
        int result = 0;
        try
        {
            Class rFileUtils = Class.forName("android.os.FileUtils");
            Class[] paras = {String.class, int.class, int.class, int.class};
            // The method is static, so invoke gets a null receiver.
            Method get = rFileUtils.getMethod("setPermissions", paras);

            result = (Integer)get.invoke(null, new Object[]{file, mode, uid, gid});
        }
        catch(Exception e)
        {
            Log.e("MessageUtils", "when SmsMessage.createFromPdu, get error=" + e.toString());
            // Callers cannot tell a failure from success by the result.
            result = 0;
        }
        return result;
    }

    /**
     * Makes a save name for an IM attachment. Content URIs of valid media use the display-name
     * extension and MIME subtype; other URIs use the extension from the URI string. Returns null
     * otherwise.
     */
    public static String getImAttSavePath(Context ctx, Uri file_uri) throws IOException {

        if (file_uri == null) {
            return null;
        }

        // A content URI prefix sends the lookup through the provider; anything else is read as a
        // path string.
        if (file_uri.toString().startsWith("content")) {

            ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = resolver.query(file_uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only content that decodes as media or image gets a name; other rows fall
                    // through to null.
                    if (isValidSoundOrVideo(ctx, file_uri) || isValidImage(ctx, file_uri)) {
                        String mime_type = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                        // Example: image/jpeg gives jpeg.
                        String file_extra = mime_type.substring(mime_type.lastIndexOf("/") + 1);
                        String display_name = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                        // Example: IMG.png gives png; a name without a dot keeps the whole name.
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
            // Paths without a dot return null.
            String file_path = file_uri.toString();
            if (file_path.contains(".")) {
                String file_extra = file_path.substring(file_path.lastIndexOf(".") + 1);
                String file_name;
                // jpg is named photo, 3gp video and any other extension audio.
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


    /**
     * copy attachment to specified path
     * @param uri_attachment attachment to copy
     * @param a_attachmentDir path of the destination file
     * @return uri parsed from the destination path, or null
     */
    public static Uri copyUriToFile(Context context, Uri uri_attachment,
            String a_attachmentDir) {

        Uri destUri = null;
        // An empty target path or null source gives null before any file is touched.
        if (TextUtils.isEmpty(a_attachmentDir) || uri_attachment == null) {
            return destUri;
        }

        File destFile = new File(a_attachmentDir);
        // Any file already at the target is deleted so the copy starts empty.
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
            // A SecurityException returns null without logging.
            return destUri;
        }
        
        // Buffered streams wrap the raw ones and copy in 1024-byte blocks.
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
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    return destUri;
                }
            }
            // rw-rw---- on the copied file
            setFilePermissions(destFile.getPath(), 0660, -1, -1);
            destUri = Uri.parse(destFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e("MessageUtils", " read file "+uri_attachment+" exception :"+e);
            return  destUri;
        } finally {
            // the path is returned only after a full copy and when the streams close cleanly
            try {

                if (mBufferedOutputStream != null) {
                    
                    mBufferedOutputStream.flush();
                    mBufferedOutputStream.close();
                }

                if (bufferedInputStream != null) {
                    
                    bufferedInputStream.close();
                }
            } catch (Exception e2) {
                Log.e("MessageUtils", " stream close error: " + e2);
                // A failed flush or close nulls the result, so a path is returned only after a
                // full copy.
                destUri = null;
            }
        }
        return destUri;
    }

    /**
     * Writes a one-line info file with the attachment MIME type next to the attachment and returns
     * the info file's path, even when writing failed.
     */
    public static String saveImInfoFile(String path, String mAttachmentMimeType) {
        // The info file lives in the same folder as the attachment, always named imInfo.txt, so
        // one folder holds one info file.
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
            // Example: image/jpeg gives the line mimietype:image/jpeg.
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
        // The path is returned whether or not the write succeeded.
        return imInfoFile.getAbsolutePath();
    }

    /**
     * Returns the mimetype column of one IM row, or null when the row is missing.
     */
    public static String getIMmimeType(Context context, String mId) {
        String mimeType = null;
        String[] PROJECTION = new String[] { "mimetype" };
        // mId is pasted into the where clause as is.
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
            // The info file is optional; when given it is zipped and then deleted.
            if (imInfoPath != null) {
                imInfoFile = new File(imInfoPath);
                tmpFile = imInfoFile;                
                fileList.add(imInfoFile);
            }
            // The zip name comes from ZipUtils; a failure there returns null.
            zipFile = getImZipFileIsPrepared();
            if(zipFile == null){
                return null;
            }
            // Media file and info file are written into one zip.
            ZipUtils.zipFiles(fileList, zipFile);
            if (zipFile != null) {
                zipFilePath = zipFile.getPath();
            }    
        } catch (Exception e) {
            Log.e("MessageUtils", ""+e.getMessage());
        } finally {
            // The info file is deleted whether or not zipping worked.
            if(tmpFile != null){
                tmpFile.delete();
            }                 
        }    
        if(zipFilePath == null){
            return null;
        }
        return zipFilePath;
    }

    
    /**
     * Returns a File for a new zip name from ZipUtils, or null when naming throws.
     */
    private static File getImZipFileIsPrepared() {
        File file;
        // target file for the zip
        try {
            // Both arguments are zip, the base name and the extension passed to ZipUtils.
            String zipFileName = ZipUtils.getFileName("zip", "zip");
            file = new File(zipFileName);
        } catch (IOException e) {
            Log.e("MessageUtils", ""+e.getMessage());
            return null;
        }
        return file;
    }

    /**
     * Defaults to off when the preference was never written.
     */
    public static boolean isIMSettingOn(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getBoolean("pref_key_im_on", false);
    }

    /**
     * Language code of the default locale, such as zh or en.
     */
    public static String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * translate +86number [new number] to norma mumber [old number]
     * @param address
     * @return
     */
    public static String getNormalPhoneNumber(String address) {
        // Example: +8613800138000 becomes 13800138000; other prefixes stay.
        if(!TextUtils.isEmpty(address) && address.startsWith("+86")){
            address = address.substring(3);
       } else if(TextUtils.isEmpty(address)){
           // Null or empty input gives an empty string, never null.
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
        // Matches zh and any language code starting with it.
        return language != null && language.startsWith("zh");
    }
    
    /**
     * Reads the stored mode, defaulting to handset when unset.
     */
    public static int getVoiceMode(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The mode is stored as a string and parsed back to an int.
        String vocieMode = sp.getString("pref_key_voice_mode", String.valueOf(IPSettingsActivity.VOICE_MODE_HANDSET));
        // Any stored value other than VOICE_MODE_HANDSET is reported as VOICE_MODE_SPEAKER.
        if(IPSettingsActivity.VOICE_MODE_HANDSET == Integer.valueOf(vocieMode)){
            return IPSettingsActivity.VOICE_MODE_HANDSET;
        }
        return IPSettingsActivity.VOICE_MODE_SPEAKER;
    }
    
    /**
     * This toggles the stored mode between VOICE_MODE_HANDSET and VOICE_MODE_SPEAKER. commit writes
     * synchronously, so a following getVoiceMode sees the new value.
     */
    public static void setReverseVoiceMode(Context context) {
        // The name says reversed, but this holds the current mode; the branches below store its
        // opposite.
        int reversedMode = getVoiceMode(context);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (IPSettingsActivity.VOICE_MODE_HANDSET == reversedMode) {
            edit.putString("pref_key_voice_mode",String.valueOf( IPSettingsActivity.VOICE_MODE_SPEAKER));
        } else {
            edit.putString("pref_key_voice_mode",String.valueOf( IPSettingsActivity.VOICE_MODE_HANDSET));
        }
        edit.commit();
    }
    
    /**
     * Returns the external cache folder when storage is mounted and it exists, otherwise the
     * internal cache folder.
     */
    public static File getTempDir(Context context) {
        File tmpDir = null;            
        // Unmounted storage goes straight to internal cache.
        if (!Environment.getExternalStorageState().equals(  
                Environment.MEDIA_MOUNTED)) {  
            Log.v("MessageUtils", " The device's sdcard can not use." + "state=" + Environment.getExternalStorageState());  
            tmpDir = context.getCacheDir();
        } else {
            // getExternalCacheDir can return null even when mounted, which also falls back to
            // internal cache.
            tmpDir = context.getExternalCacheDir();
            if(tmpDir == null){
                Log.v("MessageUtils", " The external cache folder can not used");  
                tmpDir = context.getCacheDir();
            }
        }        
        return tmpDir;
    }

    /**
     * Measures the display once and caches it: in landscape index 0 is the width and index 1 the
     * height, in portrait the reverse. context must be an Activity.
     */
    public static int[] getPhoneHeightAndWidth(Context context) {
        // Either zero entry triggers a new measurement.
        if (sPhoneHeightAndWidth[0] == 0 || sPhoneHeightAndWidth[1] == 0) {
            Display display = ((Activity) context).getWindowManager()
                    .getDefaultDisplay();
            // The orientation at the first call decides which display side goes into index 0.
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
    
    /**
     * 31 percent of cached index 0: 1920 gives 595.
     */
    public static int getSubMenuHeight(Context context) {
        return (int) (getPhoneHeightAndWidth(context)[0] * 0.31);
    }
    
    /**
     * Reads the status bar height from the hidden internal dimen resource by reflection and caches
     * it; failure returns 0 and retries next call.
     */
    public static int getStatusBarHeight(Context context) {
        if (sStatusBarHeight == 0) {
            try {
                // The nested R$dimen class holds resource ids as static int fields.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                // getDimensionPixelSize turns the id's dimension into pixels for this device.
                sStatusBarHeight = context.getResources()
                        .getDimensionPixelSize(x);
            } catch (Exception e) {
                 Log.e("MessageUtils", "Get status bar height fail");
            }
        }
        return sStatusBarHeight;
    }

    /**
     * Tells listeners to pause search for mms; deleteMultiMessages sends this before deleting.
     */
    public static void stopSearch(Context context) {
        Intent intent = new Intent("com.welrerio.action.STOP_SEARCH");
        intent.putExtra("name", "mms");
        context.sendBroadcast(intent);
    }

    /**
     * Counterpart of stopSearch, sent after the delete.
     */
    public static void startSearch(Context context) {
        Intent intent = new Intent("com.welrerio.action.START_SEARCH");
        intent.putExtra("name", "mms");
        context.sendBroadcast(intent);
    }
    
    /**
     * Saves the IM switch and passes the same value to ImTransport.
     */
    public static void setImEnabled(Context context, boolean value) {
        SharedPreferences settingsSharedPref = context
                .getSharedPreferences(
                        "com.welrerio.richmessage_preferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsSharedPref.edit();
        editor.putBoolean("pref_key_im_on", value);
        editor.commit();
        // The application context is passed so the transport holds no activity.
        ImTransport.getInstance(context.getApplicationContext()).setImEnable(value);
    }
    
    /**
     * False when a screen of this app other than PopupMessageActivity is on top; otherwise the
     * popup preference decides.
     */
    public static boolean isNeedPopupWindow(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) gives the top task.
        List<ActivityManager.RunningTaskInfo> appTask = activityManager
                .getRunningTasks(1);
        String pkgName = null;
        if (appTask != null && !appTask.isEmpty()) {
            pkgName = appTask.get(0).topActivity.getPackageName();
        }
        // The popup screen itself does not block a new popup.
        if (!TextUtils.isEmpty(pkgName)
                && pkgName.startsWith("com.welrerio.richmessage")
                && !appTask.get(0).topActivity.getClassName().equals(
                        "com.welrerio.richmessage.ui.PopupMessageActivity")) {
            return false;
        }
        return isPopupWindowEnabled(context);
    }

    /**
     * Defaults to off when unset.
     */
    public static boolean isPopupWindowEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(
                "pref_key_enable_popup_window_for_new_message",
                false);
    }

    
    /**
     * Stores the index of the last clicked button or item.
     */
    private static class MyChoiceOnClickListener implements DialogInterface.OnClickListener {
        private int mSeletion = 0;

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            mSeletion = whichButton;
        }
    }

    /**
     * Deletes one message by type when the confirm dialog's yes button is pressed, then refreshes
     * notifications and tells the handler.
     */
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
                    // Without mids the SMS is deleted by its row id.
                    if(mMids==null){
                        Uri uri = ContentUris.withAppendedId(
                                TelephonyConstant.Sms.CONTENT_URI, mId);
                        mContext.getContentResolver().delete(uri, null, null);
                        
                    } else {
                        // Example: 12,13 gives two ids, so all broadcast rows are deleted through
                        // the mids parameter.
                        String[] mMidsList = mMids.split(",");
                        // A single id in mids deletes the row by mId instead.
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
            // This runs for every type, even an unknown one, so the notification and the
            // FINISH_ACTIVITY message follow each click.
            MessageUtils.updateNotification(mContext);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(FINISH_ACTIVITY);
            }
        }
    }


    /**
     * Returns the package versionName, or an empty string when it is missing or the lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String verName = ""; 
        try { 
            PackageManager manager = context.getPackageManager(); 
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            verName = info.versionName;
            int verCode = info.versionCode;
            // An empty versionName also gives the empty string.
            if(verName!=null && verName.length()>0){
                return verName;
            }
        } catch(Exception e) { 
            Log.e("VersionInfo", "Exception", e); 
        } 
        return "";
    } 
    
    /**
     * A sender saved in contacts or on the white list is never spam; otherwise the content filter
     * decides.
     */
    public static boolean isSpamMessage(Context context, String sender,
            String body) {
        ContactList a_contacts = null;
        ContactList contactList = ContactList.getByNumbers(sender, true, true, 1);
        if(contactList.size()>0) {
            a_contacts = contactList;
        }
        // Only the first contact is checked against the database.
        if (null != a_contacts && a_contacts.size() > 0) {
            if(a_contacts.get(0).existsInDatabase()) {
                return false;
            }
        }
        // White-listed senders are not spam.
        boolean isSpam = SpecialNumberFunc.existInwhileList(context, sender);
        if(isSpam) {
            return false;
        }
        // The body filter gives the final answer.
        isSpam = SmartBlockUtils.isMatchedAndInitFilterContent(context, body);
        return isSpam;
    }
    
    /**
     * Defaults to on when unset.
     */
    public static boolean isFilterSpamEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(
                        "pref_key_sms_spam_messages",
                        true);
    }
    
    /**
     * Counts all spam rows; 0 when the query gives no cursor.
     */
    public static int getSpamMessageCount(Context context) {
        Cursor cursor = context.getContentResolver().query(
                TelephonyConstant.SPAM.CONTENT_URI,
                null, null, null, null);
        try {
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
    
    /**
     * Toast with text, not a resource id.
     */
    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the command and returns all of its error output, a newline, then its normal output,
     * decoded with the default charset; failures return an empty string.
     */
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

            // Error output is read to its end before normal output is read.
            errIs = process.getErrorStream();

            while ((read = errIs.read()) != -1) {

                baos.write(read);

            }

            // The newline separates the two outputs in the result.
            baos.write('\n');

            // Normal output is read only after the error stream closes.
            inIs = process.getInputStream();

            while ((read = inIs.read()) != -1) {

                baos.write(read);

            }

            byte[] data = baos.toByteArray();

            // The default charset decodes the bytes.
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

            // The process is destroyed after reading, in every path.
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
        // Adding 0.5 rounds to nearest: 16 dp at density 3.0 gives 48.5, truncated to 48.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Looks up the location text for a number through the number location provider and rearranges
     * it around its first dot.
     */
    public static String getLocationByNumber(String a_number, Context res) {
        String contactLocation = null;
        String tmpNumber = MessageUtils.getNormalPhoneNumber(a_number);
        Cursor cus = null;
        Uri uriTmp = NumberLocationProvider.uri;
        try {
            // Only numbers of exactly 11 characters after the +86 prefix is removed are looked up.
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

        // The text after the first dot comes first, then a middle dot, then the text before it
        // without the character just before the dot: AB.CD gives CD·A.
        if (contactLocation != null && contactLocation.contains(".")) {
            // make location format like: 辽宁·大连
            contactLocation = contactLocation.substring(contactLocation
                    .indexOf(".") + 1)
                    + "·"
                    + contactLocation.substring(0, contactLocation.indexOf(".") - 1);
        }
        return contactLocation;
    }

}
