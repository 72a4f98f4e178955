package com.welrerio.richmessage.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

/**
 * An image behind a uri, which can be scaled down into a temporary JPEG.
 */
public class UriImage {
    private static final String TAG = "UriImage";

    private final Context mContext;
    private final Uri mUri;
    private int mWidth;
    private int mHeight;

    public UriImage(Context context, Uri uri) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mUri = uri;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        decode(opt);
        mWidth = opt.outWidth;
        mHeight = opt.outHeight;
    }

    private Bitmap decode(BitmapFactory.Options opt) {
        InputStream input = null;
        try {
            input = mContext.getContentResolver().openInputStream(mUri);
            return BitmapFactory.decodeStream(input, null, opt);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Writes the image, scaled to fit widthLimit x heightLimit, as a JPEG in the cache folder and
     * returns its file uri; null when the image cannot be read or written.
     */
    public Uri getResizedImageUri(Context context, int widthLimit, int heightLimit) {
        if (mWidth <= 0 || mHeight <= 0) {
            return null;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = 1;
        while (widthLimit > 0 && heightLimit > 0 && (mWidth / (opt.inSampleSize * 2) >= widthLimit
                || mHeight / (opt.inSampleSize * 2) >= heightLimit)) {
            opt.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(opt);
        if (bitmap == null) {
            return null;
        }
        if (widthLimit > 0 && heightLimit > 0
                && (bitmap.getWidth() > widthLimit || bitmap.getHeight() > heightLimit)) {
            float scale = Math.min((float) widthLimit / bitmap.getWidth(),
                    (float) heightLimit / bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File out = new File(context.getCacheDir(), "resized_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            bitmap.recycle();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return Uri.fromFile(out);
    }
}
