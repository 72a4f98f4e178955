package com.welrerio.richmessage.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An MMS bubble's body: the text with the message's picture above it (a video's thumbnail under
 * its frame), or an attachment's icon beside it.
 */
public class ImageTextView extends TextView {

    public ImageTextView(Context context) {
        super(context);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawable(Drawable image) {
        setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
    }

    public void setVideoImageDrawable(Drawable thumbnail, Drawable frame) {
        setImageDrawable(thumbnail == null ? frame
                : new LayerDrawable(new Drawable[] { thumbnail, frame }));
    }

    public void setImageAttachmentDrawable(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public void reset() {
        setText(null);
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
}
