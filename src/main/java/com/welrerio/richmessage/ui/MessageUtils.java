package com.welrerio.richmessage.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.model.TMobileContentRestriction;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;

public class MessageUtils {
    private static final String TAG = "MessageUtils";
    private static final boolean LOCAL_LOGV = true;

    public static final String CONVERSATION_LIST = "1";

    private static final String RELEASE_SERIAL_NUMBER = "13748371785813379814";

    public static final String CHINESE = "zh";
    public static final String ENGLISH = "en";

    public static final String MESSAGE_PKG_NAME = "com.welrerio.richmessage";
    public static final String FILEMANAGER_PKG_NAME = "com.welrerio.filemanager";
    public static final String PLUGIN_PKG_NAME = "com.welrerio.richmessage.plugin";
    public static final String NUMBER_AVATAR_PKG_NAME = "com.welrerio.richmessage.plugin.numberavatar";
    public static final String VIDEO_CALL_PKG_NAME = "com.welrerio.videocall";
    public static final String GOOGLE_SERVICE_PKG_NAME = "com.google.android.gms";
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

    static final int CONFIRM_READ_REPORT = 1000;
    public static final int FINISH_ACTIVITY = 2011;
    static final int LIST_ITEM_LIMIT_DEFAULT_ENTRY = 50;
    static final String LIST_ITEM_LIMIT_DEFAULT_ENTRY_VALUE = "5";

    private static final int HAS_NEW_IMAGE = 0;
    private static final int NO_NEW_IMAGE = 1;
    private static final int READ_THREAD = 1;
    private static final int SEEN_THREAD = 1;

    public static final int SYNC_FAIL = 0;
    public static final int SYNC_DONE = 1;
    public static final int SYNC_PROGRESSING = 2;

    /**
     * These limits are pixel counts, not side lengths. For example, 80000 is about 326x245.
     */
    public static final int THUMBNAIL_IM_PIX_SIZE = 40000;
    public static final int THUMBNAIL_SMALL_PIX_SIZE = 40000;
    public static final int THUMBNAIL_MIDDLE_PIX_SIZE = 80000;
    public static final int THUMBNAIL_LARGE_PIX_SIZE = 250000;

    /**
     * Leading zeros make these octal literals, so 00400 is 256 and 00700 is 448.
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
     * 2 * 60 * 60 = 7200 seconds.
     */
    private static final long RECENT_PHOTO_INTERVAL = 2 * 60 * 60L; // 2hours

    private static String sPhoneNumber;
    private static int sStatusBarHeight;
    public static int IMAGE_WIDTH_LIMIT = 0;
    public static int IMAGE_HEIGHT_LIMIT = 0;
    public static int MESSAGE_SIZE_LIMIT = 0;
    static int MMS_SIZE_LIMIT = 0;
    static int RECIPIENT_LIMIT = 0;

    private static int mSyncStatus = MessageUtils.SYNC_FAIL;
    private static Object mLock = new Object();
    public static Object LockInsert = new Object();
    private static int mImageStatus = NO_NEW_IMAGE;
    public static int NORMAL_NUMBER_LENTH = 11;
    private static int[] sPhoneHeightAndWidth = new int[2];

    /**
     * new Handler() binds to the Looper of the thread that first loads this class. That thread
     * must have a Looper, or class initialisation fails.
     */
    public static final ContentObserver SimMessageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {
            Log.d(TAG, "The sim card message has been delete for other app");
            MessageUtils.setSyncStatus(SYNC_FAIL);
        }
    };

    /**
     * Only raises the flag; HAS_NEW_IMAGE is 0 and NO_NEW_IMAGE is 1.
     */
    public static final ContentObserver sImageObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {
            MessageUtils.mImageStatus = HAS_NEW_IMAGE;
        }
    };

    private MessageUtils() {
    }

    private static boolean isPureAndroid = false;

    // A phone without the vendor SIM message API is treated as pure Android.
    public static void initState(Context context) {
        try {
            // getDeclaredMethod throws unless a method with exactly this name and the parameters
            // (byte[], byte[], int) exists. Any failure in this probe marks the phone as pure
            // Android.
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
     * Returns true for parts that are not markup, SMIL, image, video or audio.
     */
    public static boolean isOtherAttachment(Cursor cursor, String type, String blocks,
            boolean isCharSetNull) {

        // Octet-stream parts are retyped from their file extension. If the extension is missing or
        // unknown, the type ends up null, which matches none of the types below, so the part
        // counts as an attachment.
        if ("application/oct-stream".equalsIgnoreCase(type)) {
            String extension = null;
            String name = MessageUtils.getPartName(cursor);
            int dotLoc = name.lastIndexOf('.');
            if (dotLoc != -1) {
                extension = name.substring(dotLoc + 1, name.length());
            }
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                type = mimeMap.getMimeTypeFromExtension(extension);
            }
        }

        if ("application/vnd.wap.xhtml+xml".equalsIgnoreCase(type)
                || "application/smil".equalsIgnoreCase(type) || ContentType.isImageType(type)
                || ContentType.isVideoType(type) || ContentType.isAudioType(type)) {
            return false;
        } else if ("text/plain".equalsIgnoreCase(type)) {
            if (!TextUtils.isEmpty(blocks) || !isCharSetNull) {
                return false;
            }
            Log.d(TAG, "This is a txt files");
        }
        return true;
    }

    public static String generateTextModelSrc() {
        return "text_" + System.currentTimeMillis() + ".txt";
    }

    /**
     * Returns the same instance when rounding leaves the size unchanged. Otherwise it returns a
     * new bitmap and recycles the input. For example, 200x100 at scale 0.5 gives 100x50.
     */
    public static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        if (width == bitmap.getWidth()
                && height == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap.Config config = bitmap.getConfig();
        // getConfig() can return null for some bitmap formats; ARGB_8888 is used in that case.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap target = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return target;
    }

    private static InputStream Bitmap2IS(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        InputStream is = new ByteArrayInputStream(baos.toByteArray());
        return is;
    }

    public static Bitmap createBitmapFromUri(Context context, Uri uri) {
        return createBitmapFromUri(context, uri, TMobileContentRestriction.IMAGE_WIDTH_LIMIT,
                TMobileContentRestriction.IMAGE_HEIGHT_LIMIT);
    }

    /**
     * Returns null when no resized uri can be produced or the resized image cannot be opened.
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
     * Picks an inSampleSize so the decoded image has roughly maxNumOfPixels pixels or fewer. Up to
     * 8 it rounds up to a power of two; above 8 it rounds up to a multiple of 8. For example,
     * 1600x1200 with 80000 gives floor(sqrt(24)) = 4, which stays 4. 4000x3000 with 40000 gives
     * floor(sqrt(300)) = 17, which becomes 24. A zero width or height gives 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (int) Math.floor(Math.sqrt(w * h / maxNumOfPixels));
        if (lowerBound <= 8) {
            int initialSize = 1;
            while (initialSize < lowerBound) {
                initialSize <<= 1;
            }
            return initialSize;
        } else {
            return (lowerBound + 7) / 8 * 8;
        }
    }

    public static Bitmap createThumbnailFromUri(Context context, Uri uri) {
        return createThumbnailFromUri(context, uri, THUMBNAIL_MIDDLE_PIX_SIZE);
    }

    public static Bitmap createThumbnailFromUri(Context context, Uri uri, int maxPixSize) {
        Bitmap bitmap = null;
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions. That pass consumes the stream, so it is closed
            // and the uri reopened before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            input = context.getContentResolver().openInputStream(uri);
            // A maxPixSize of zero or less falls back to THUMBNAIL_MIDDLE_PIX_SIZE.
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
     * Always recycles src, on success and on failure, so callers must not use src afterwards.
     * Returns null if decoding fails.
     */
    public static Bitmap createThumbnailFromBitmap(Context context, Bitmap src, int maxPixSize) {
        Bitmap dst = null;
        // Each decode pass needs its own fresh JPEG stream of src. The round trip through JPEG
        // drops any alpha channel.
        InputStream input = Bitmap2IS(src);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();
            input = Bitmap2IS(src);
            // Only zero falls back to the middle size here; negative values are passed through
            // unchanged.
            options.inSampleSize = computeSampleSize(options, maxPixSize == 0 ? THUMBNAIL_MIDDLE_PIX_SIZE
                    : maxPixSize);
            options.inJustDecodeBounds = false;
            dst = BitmapFactory.decodeStream(input, null, options);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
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

    public static Bitmap createRoundThumbnailFromUri(Context context, Uri uri, int maxPixSize) {
        Bitmap bitmap = createThumbnailFromUri(context, uri, maxPixSize);
        bitmap = changeToRoundCorner(bitmap, 10, true);
        return bitmap;
    }

    public static Bitmap changeToRoundCorner(Bitmap bitmap, int roundPx) {
        return changeToRoundCorner(bitmap, roundPx, false);
    }

    /**
     * Returns a new ARGB_8888 copy clipped to rounded corners, or null if the input is null,
     * recycled or drawing fails. The input is recycled only when isRecycled is true, even on
     * failure.
     */
    public static Bitmap changeToRoundCorner(Bitmap bitmap, int roundPx, boolean isRecycled) {
        Bitmap output = null;
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawARGB(0, 0, 0, 0);
            Paint paint = new Paint();
            int color = 0xff424242;
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            paint.setColor(color);
            // The rounded rectangle works as a mask. With SRC_IN, the bitmap drawn next keeps only
            // the pixels where the mask is opaque, so the corners stay transparent.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

        } catch (Exception e) {
            Log.w(TAG, "Bitmap change to round corner failed.");
            e.printStackTrace();
            output = null;
        } finally {
            if (bitmap != null && isRecycled) {
                bitmap.recycle();
            }
        }
        return output;
    }

    /**
     * Returns null when no frame can be captured. The captured frame is recycled in the process.
     */
    public static Bitmap createVideoThumbnail(Context context, Uri uri, int maxPixSize) {
        Bitmap bitmap = null;
        Bitmap frameBitmap = captureFrameFromVideo(context, uri, maxPixSize);
        // Canvas needs a mutable bitmap, so the frame is copied to a mutable ARGB_8888 bitmap
        // before the overlay is drawn on it.
        frameBitmap = transformToDrawableBitmap(frameBitmap);
        if (frameBitmap != null) {
            Canvas canvas = new Canvas(frameBitmap);
            BitmapDrawable videoThumbnailDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_gallery_video_overlay);
            Bitmap videoThumbnailBitmap = videoThumbnailDrawable.getBitmap();
            // Centres the overlay using integer halves. For a 200x150 frame and a 48x48 overlay,
            // it is drawn at (76, 51).
            float posX = (float) ((frameBitmap.getWidth() / 2) - videoThumbnailBitmap.getWidth() / 2);
            float posY = (float) ((frameBitmap.getHeight() / 2) - videoThumbnailBitmap.getHeight() / 2);
            canvas.drawBitmap(videoThumbnailBitmap, posX, posY, null);
            bitmap = changeToRoundCorner(frameBitmap, 10, true);
        }
        return bitmap;
    }

    public static Bitmap captureFrameFromVideo(Context context, Uri uri) {
        return captureFrameFromVideo(context, uri, 0);
    }

    /**
     * With maxPixSize > 0 the frame is downsampled to about that many pixels; otherwise the
     * full-size frame is returned. Returns null on any failure.
     */
    public static Bitmap captureFrameFromVideo(Context context, Uri uri, int maxPixSize) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

            try {
                mediaMetadataRetriever.setDataSource(context, uri);
                return maxPixSize > 0 ? createThumbnailFromBitmap(context,
                        mediaMetadataRetriever.getFrameAtTime(), maxPixSize)
                        : mediaMetadataRetriever.getFrameAtTime();
            } catch (Exception ex) {
                Log.e("AttachmentListAdapter", "Fail to captureFrameFromVideo from " + uri.toString(),
                        ex);
            } finally {
                // The retriever is released on every path, including after a successful return.
                mediaMetadataRetriever.release();
            }
            return null;
        } catch (Throwable undeclared$) {
            // release() may throw a checked exception on newer platforms
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy, or null. The source is recycled in every case, so only the
     * returned bitmap may be used afterwards.
     */
    public static Bitmap transformToDrawableBitmap(Bitmap sourceBitmap) {
        Bitmap bitmap = null;
        if (sourceBitmap != null) {
            try {
                bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    sourceBitmap.recycle();
                }
            }
        }
        return bitmap;
    }

    interface ResizeImageResultCallback {
        void onResizeResult(Uri paramUri);
    }

    /**
     * Runs on the calling thread. The callback is always invoked, with null when resizing fails.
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
        cb.onResizeResult(result);
    }

    /**
     * Fits the bitmap inside a 100x62 box, keeping its aspect ratio. A 400x200 bitmap has a ratio
     * of 0.5, which is below 0.62, so it is scaled by 100/400 = 0.25 to 100x50. Smaller bitmaps
     * are returned unchanged, and so is the original if scaling fails. The input is never recycled
     * here.
     */
    static Bitmap scaleToThumb(Bitmap bitmap) {
        int THUMB_WIDTH = 100;
        int THUMB_HEIGHT = 62;
        if (bitmap.getWidth() > THUMB_WIDTH || bitmap.getHeight() > THUMB_HEIGHT) {
            float bitmapRatio = ((float) THUMB_HEIGHT) / ((float) THUMB_WIDTH);
            float thumbRatio = ((float) bitmap.getHeight()) / ((float) bitmap.getWidth());
            Matrix mMatrix = new Matrix();
            float scale = bitmapRatio < thumbRatio ? THUMB_HEIGHT / ((float) bitmap.getHeight())
                    : THUMB_WIDTH / ((float) bitmap.getWidth());
            mMatrix.setScale(scale, scale);
            Log.e("AttachmentListAdapter", "begin to scale the bitmap");
            try {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        mMatrix, false);
            } catch (Exception e) {
                Log.e("AttachmentListAdapter", "fail to scale the bitmap");
            }
        }

        return bitmap;
    }

    /**
     * Returns null unless the query yields exactly one row with a non-null subject. Column sub_cs
     * supplies the charset for the subject bytes.
     */
    public static EncodedStringValue getMessageSubject(ContentResolver cr, Uri msgUri) {
        EncodedStringValue subject = null;
        if (msgUri != null) {
            Cursor c = cr.query(msgUri, new String[] {
                    "sub", "sub_cs"
            }, null, null, null);
            if (c != null) {
                try {
                    if ((c.getCount() == 1) && c.moveToFirst()) {
                        String nullSubject = c.getString(0);
                        if (nullSubject != null) {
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
     * Returns null, not an empty set, for message types other than 128, 130 and 132.
     */
    public static HashSet<String> getAddress(GenericPdu pdu) {
        int mtype = pdu.getMessageType();
        HashSet<String> recipients = new HashSet<String>();
        if (mtype == 130) { // notification indication
            EncodedStringValue v = ((NotificationInd) pdu).getFrom();
            if (v != null) {
                String temp = v.getString();
                recipients.add(temp);
            }
        } else if (mtype == 128) { // send request

            EncodedStringValue[] tolist = ((SendReq) pdu).getTo();
            EncodedStringValue[] cclist = ((SendReq) pdu).getCc();
            if (tolist != null) {
                for (EncodedStringValue t : tolist) {
                    if (t != null) {
                        String tt = t.getString();
                        recipients.add(tt);
                    }
                }
            }
            if (cclist != null) {
                for (EncodedStringValue c : cclist) {
                    if (c != null) {
                        String tc = c.getString();
                        recipients.add(tc);
                    }
                }
            }
        } else if (mtype == 132) { // retrieve confirmation
            EncodedStringValue csd = ((RetrieveConf) pdu).getFrom();
            if (csd != null) {
                String tcs = csd.getString();
                recipients.add(tcs);
            }
        } else {
            return null;
        }

        return recipients;
    }

}
