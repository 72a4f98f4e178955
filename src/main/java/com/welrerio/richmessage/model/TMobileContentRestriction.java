/*
 * Checks that a message stays within a size ceiling and that a MIME type falls in the image, audio
 * or video category, throwing a ContentRestrictionException or a more specific exception when it
 * does not. The type checks call the platform's android.media.MediaFile through reflection to turn
 * the type into a file-type number and test its category, falling back to ContentType when that
 * number is 0. The methods keep no state, so they can be called in any order.
 */
package com.welrerio.richmessage.model;

import android.util.Log;

import com.welrerio.richmessage.ContentRestrictionException;
import com.welrerio.richmessage.ExceedMessageSizeException;
import com.welrerio.richmessage.UnsupportContentTypeException;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.ui.MessageUtils;

import java.lang.reflect.Method;

public class TMobileContentRestriction implements ContentRestriction {

    // Maximum image resolution (pixels)
    public static final int IMAGE_WIDTH_LIMIT  = MessageUtils.IMAGE_WIDTH_LIMIT;
    public static final int IMAGE_HEIGHT_LIMIT = MessageUtils.IMAGE_HEIGHT_LIMIT;
    /**
     * The MessageUtils limit scaled by 1024; a MessageUtils value of 300 would give 307200, the
     * largest total checkMessageSize accepts.
     */
    public static final int MESSAGE_SIZE_LIMIT = MessageUtils.MESSAGE_SIZE_LIMIT * 1024;


    /**
     * Returns normally when messageSize plus increaseSize fits the limit, so callers can check an
     * addition before making it. Both inputs must be zero or more.
     */
    public void checkMessageSize(int messageSize, int increaseSize)
            throws ContentRestrictionException {
        if ((messageSize < 0) || (increaseSize < 0)) {
            throw new ContentRestrictionException("Negative message size"
                    + " or increase size");
        }
        int newSize = messageSize + increaseSize;
        // The negative test catches int overflow: messageSize Integer.MAX_VALUE plus increaseSize
        // 1 wraps to Integer.MIN_VALUE, which would otherwise pass the upper bound check.
        if ((newSize < 0) || (newSize > MESSAGE_SIZE_LIMIT)) {
            throw new ExceedMessageSizeException("Exceed message size"
                    + " limitation, " + "newSize: " + newSize + "\r\nmessageSize: "
                    + messageSize + " increaseSize: " + increaseSize);
        }
    }

    /**
     * Accepts the type only if the platform or ContentType classes it as an image; a null type is
     * rejected before any lookup.
     */
    public void checkImageContentType(String contentType) throws ContentRestrictionException {
        if (contentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }

        try {
            Class rMediaFile = Class.forName("android.media.MediaFile");
            Class[] paras = new Class[1];
            paras[0] = String.class;
            Method get = rMediaFile.getMethod("getFileTypeForMimeType", paras);
            // The static methods are invoked with a null receiver, and the result is unboxed to
            // the platform's file-type number.
            int fileType = ((Integer)get.invoke(null, contentType)).intValue();
            paras = new Class[1];
            paras[0] = int.class;
            get = rMediaFile.getMethod("isImageFileType", paras);
            // 0: a type that the platform does not number (every type since Android 10)
            boolean isImageType = fileType == 0 ? ContentType.isImageType(contentType)
                    : ((Boolean)get.invoke(null, fileType)).booleanValue();

            if(isImageType == false) {
                throw new UnsupportContentTypeException("Unsupported image content type : " + contentType);
            }

        }catch (UnsupportContentTypeException e) {
            // Rethrown so the rejection reaches the caller; without this catch the general one
            // below would swallow it.
            throw e;
        }catch (Exception e) {
            // Any other failure, such as MediaFile or its methods not being found by reflection,
            // is only logged and the method returns normally, so the type is accepted.
            Log.e("TMobileContentRestriction","when MediaFile , get error="+e.toString());
        }
    }

    public void checkAudioContentType(String contentType) throws ContentRestrictionException {
        if (contentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        boolean bMediaFile = true;
        // audio/3gpp skips every lookup and is accepted as it is.
        if (contentType.equals("audio/3gpp")){
            bMediaFile = false;
        }

        if(bMediaFile) {
            try {
                Class rMediaFile = Class.forName("android.media.MediaFile");
                Class[] paras = new Class[1];
                paras[0] = String.class;
                Method get = rMediaFile.getMethod("getFileTypeForMimeType", paras);
                int fileType = ((Integer)get.invoke(null, contentType)).intValue();
                paras = new Class[1];
                paras[0] = int.class;
                get = rMediaFile.getMethod("isAudioFileType", paras);
                // Same lookup as the image check, but the category test is isAudioFileType, with
                // ContentType.isAudioType as the fallback for type 0.
                boolean isImageType = fileType == 0 ? ContentType.isAudioType(contentType)
                        : ((Boolean)get.invoke(null, fileType)).booleanValue();

                if(isImageType == false) {
                    throw new UnsupportContentTypeException("Unsupported audio content type : " + contentType);
                }

            }catch (UnsupportContentTypeException e) {
                throw e;
            }catch (Exception e) {
                // As in the image check, a reflection failure leaves the type accepted.
                Log.e("TMobileContentRestriction","when MediaFile , get error="+e.toString());
            }
        }
    }

    /**
     * Mirrors the image check with isVideoFileType and ContentType.isVideoType; unlike the audio
     * check, no type is exempt from the lookup.
     */
    public void checkVideoContentType(String contentType) throws ContentRestrictionException {
        if (contentType == null) {
            throw new ContentRestrictionException("Null content type to be check");
        }
        try {
            Class rMediaFile = Class.forName("android.media.MediaFile");
            Class[] paras = new Class[1];
            paras[0] = String.class;
            Method get = rMediaFile.getMethod("getFileTypeForMimeType", paras);
            int fileType = ((Integer)get.invoke(null, contentType)).intValue();
            paras = new Class[1];
            paras[0] = int.class;
            get = rMediaFile.getMethod("isVideoFileType", paras);
            boolean isImageType = fileType == 0 ? ContentType.isVideoType(contentType)
                    : ((Boolean)get.invoke(null, fileType)).booleanValue();

            if(isImageType == false) {
                throw new UnsupportContentTypeException("Unsupported video content type : " + contentType);
            }

        }catch (UnsupportContentTypeException e) {
            throw e;
        }catch (Exception e) {
            Log.e("TMobileContentRestriction","when MediaFile , get error="+e.toString());
        }
    }

}
