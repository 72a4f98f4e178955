/*
 * A single cell for the merge popup: it inflates a layout with a content slot and a selection
 * mark, then holds either one image built from photo bytes or one line of text. The value that was
 * added is kept in a field, so the caller can read back which photo bytes or text the cell shows.
 * showSelectMarkImage and isSelectMarkIamgeShow set and report whether the cell is marked as the
 * current choice.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.contacts_plus.R;

public class EditItemLayout extends LinearLayout {
    private Context mContext;
    private LinearLayout mItemView;
    private View mSelectMarkImage;
    private byte[] mImageByte;
    private String mTextString;

    public EditItemLayout(Context context) {
        super(context);
        init(context);
    }

    public EditItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EditItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * All three constructors call this, so the slot and mark views exist whether the view is
     * created in code or inflated from XML.
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.contacts_merge_pop_item, this);
        mSelectMarkImage = findViewById(R.id.selected_mark_image);
        mItemView = (LinearLayout) findViewById(R.id.source_layout);
    }

    public void setItemView(View view) {
        mItemView.addView(view);
    }

    public void addImageView(byte[] imageByte) {
        // The add methods check that the slot is empty. When it is not, the check only prints a
        // stack trace, and the new view is still appended.
        try {
            if (mItemView.getChildCount() > 0) {
                throw new Exception("EditItemLayout only can contain one child.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mImageByte = imageByte;
        ImageView imageView = new ImageView(mContext);
        // The default icon is set first so the cell still shows a placeholder when the bytes do
        // not decode to a bitmap.
        imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.contact_default_user_icon));
        Bitmap bitmap = Utils.loadImage(imageByte);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        imageView.setBackgroundResource(R.drawable.contact_vcard_head_icon);
        imageView.setPadding(8, 8, 8, 8);
        // The image has a fixed 70 by 70 pixel size with 8 pixels of padding on each side, which
        // leaves 54 pixels for the picture.
        imageView.setLayoutParams(new LayoutParams(70, 70));
        mItemView.addView(imageView);
    }

    public void addTextView(String text) {
        if (mItemView.getChildCount() > 0) {
            try {
                throw new Exception("EditItemLayout only can contain one child.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mTextString = text;
        TextView textView = new TextView(mContext);
        textView.setTextSize(16);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        mItemView.addView(textView);
    }


    public byte[] getImageByte() {
        return mImageByte;
    }

    public String getTextViewString() {
        return mTextString;
    }

    public void showSelectMarkImage() {
        mSelectMarkImage.setVisibility(View.VISIBLE);
    }

    /**
     * This turns true only after showSelectMarkImage. Nothing here hides the mark again, so its
     * starting visibility comes from the inflated layout.
     */
    public boolean isSelectMarkIamgeShow() {
        return mSelectMarkImage.getVisibility() == VISIBLE;
    }
}
