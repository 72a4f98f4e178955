/*
 * Wraps a list of parsed vCard entries for use by a list adapter. For each position it gives
 * display text (the name plus the first phone number, or else the first email) and a cached avatar
 * drawable state. The Uri constructor parses entries through MessageVCardUtils and passes them to
 * the list constructor. Positions outside 0 to size minus 1 are logged and yield null from both
 * accessors.
 */
package com.welrerio.richmessage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntry.EmailData;
import com.android.vcard.VCardEntry.PhoneData;
import com.android.vcard.VCardEntry.PhotoData;
import com.android.vcard.exception.VCardException;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.xmessage.vcard.MessageVCardUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCardItem {
    private static final String TAG = "VCardItem";
    /**
     * Never null after construction, because the list constructor rejects null.
     */
    ArrayList<VCardEntry> mVCardEntries = null;
    Context mContext = null;

    /**
     * Keyed by list position; positions without a usable photo are stored as null so the lookup is
     * not repeated.
     */
    HashMap<Integer, ConstantState> constantStateCache = new HashMap<Integer, ConstantState>();

    public VCardItem(Context context,
            ArrayList<VCardEntry> vcardEntries) {
        mContext = context;
        if(vcardEntries == null){
            throw new NullPointerException("Initialization value can not be null.");
        }
        mVCardEntries = vcardEntries;
    }

    public VCardItem(Context context, Uri uri) throws IOException,
            VCardException {
        // Parsing errors from MessageVCardUtils propagate to the caller as IOException or
        // VCardException.
        this(context, MessageVCardUtils.getVCardEntries(context, uri));
    }

    /**
     * For ListAdapter
     *
     * @param position
     *            start '0'
     * @return VCard content include name and number
     */
    public CharSequence getDisplayVCardContent(int position) {
        CharSequence vCardContent = null;
        // With an empty list every position fails this check, so the method logs and returns null.
        if (position >= 0 && position <= mVCardEntries.size() -1)
            vCardContent = getVCardContent(mVCardEntries.get(position));
        else {
            Log.e(TAG,
                    "getDisplayVCardContent Out of bounds, size: "
                            + mVCardEntries.size() + "; position:" + position);
        }
        return vCardContent;
    }

    /**
     * Extract the name and number of a vCard entry, format them.
     *
     * @param vcardEntry
     * @return name and number retrieved from the vCard entry
     */
    private CharSequence getVCardContent(VCardEntry vcardEntry) {
        if (vcardEntry == null) {
            return null;
        }

        CharSequence vCardContent = null;
        String displayName = vcardEntry.getDisplayName();
        // The vCard file maybe not have a name.
        if (TextUtils.isEmpty(displayName)) {
            // A fallback label is used when the entry has no name.
            displayName = mContext.getString(R.string.unname_vcard_name);
        }

        String displayNumber = null;
        List<PhoneData> phoneList = vcardEntry.getPhoneList();
        if (phoneList != null && phoneList.size() > 0) {
            // Only the first phone number is shown, formatted by PhoneNumberUtils.
            displayNumber = PhoneNumberUtils
                    .formatNumber(phoneList.get(0).getNumber());
        } else {
            // The vCard have no number, try to find Email.
            List<EmailData> emailList = vcardEntry.getEmailList();
            if (emailList != null && emailList.size() > 0) {
                // The first email is used only when the entry has no phone numbers at all.
                displayNumber = emailList.get(0).getAddress();
            }
        }

        if (TextUtils.isEmpty(displayNumber)) {
            vCardContent = new SpannableString(displayName);
        } else {
            SpannableString spannable = new SpannableString(displayName
                    + "\n" + displayNumber);
            // number color
            spannable.setSpan(new ForegroundColorSpan(Color.GRAY),
                    displayName.length() + 1, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Shrinks the same range to 92 percent of the base text size.
            spannable.setSpan(new RelativeSizeSpan(0.92f),
                    displayName.length() + 1, spannable.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vCardContent = spannable;
        }

        return vCardContent;
    }

    /**
     * load avatar.
     *
     * @param position
     * @return avatar
     */
    public ConstantState getAvatar(Integer position) {
        // Cache avatar Drawable to a HashMap for refresh.
        if (!constantStateCache.containsKey(position)) {
            byte[] bytes = getAvatarBytes(position);
            if (bytes != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0,
                        bytes.length);
                ConstantState constantState = new BitmapDrawable(
                        mContext.getResources(), bmp).getConstantState();
                // A ConstantState lets each list row build its own drawable from one shared
                // decoded bitmap.
                constantStateCache.put(position, constantState);
            } else {
                constantStateCache.put(position, null);
            }
        }
        return constantStateCache.get(position);
    }

    private byte[] getAvatarBytes(Integer position) {
        byte[] bytes = null;
        // Out-of-range positions return null, which getAvatar then caches as null for that
        // position.
        if (position < 0 || position > mVCardEntries.size() - 1) {
            Log.e(TAG, "getAvatarBytes Out of bounds, size: " + mVCardEntries.size()
                    + "; position:" + position);
            return null;
        }
        VCardEntry vCardEntry = mVCardEntries.get(position);
        List<PhotoData> photoList = vCardEntry.getPhotoList();
        if (photoList != null && photoList.size() > 0) {
            // Only the first photo of the entry is used.
            bytes = photoList.get(0).getBytes();
        }
        return bytes;
    }

    /**
     * @return The total of VCards included in list.
     */
    public int size() {
        return mVCardEntries.size();
    }

    public void destroy() {
        if (constantStateCache != null) {
            for (Integer key : constantStateCache.keySet()) {
                ConstantState constantState = constantStateCache.get(key);
            }
        }
    }

    /*
     * function of dump information
     */
    public String toString(){
        // The output is "size:" plus the count on the first line, followed by the entries summary
        // from MessageVCardUtils.
        StringBuilder str = new StringBuilder();
        str.append("size:")
        .append(size())
        .append("\n")
        .append(MessageVCardUtils.getVCardEntriesInfo(mContext, mVCardEntries));
        return str.toString();
    }
}
