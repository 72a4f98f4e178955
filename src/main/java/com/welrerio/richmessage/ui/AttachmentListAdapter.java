/*
 * Binds each row of an MMS part cursor to a list item that shows an icon and a display name. The
 * name is the first non-null of the "cl", "name" and "cid" columns. It is re-decoded from
 * ISO-8859-1 bytes as UTF-8 and loses any enclosing angle brackets. For DRM parts, the real
 * content type is resolved first. The effective type then picks the icon: a fixed audio icon, a
 * captured video frame, an image thumbnail, or a type-based icon. vCard parts may also swap the
 * name for the card's own name.
 */
package com.welrerio.richmessage.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.xmessage.vcard.MessageVCardUtils;

public class AttachmentListAdapter extends SimpleCursorAdapter {

	private Context mContext;

	public AttachmentListAdapter(Context context, Cursor cursor) {
		// Empty from/to arrays leave the base adapter with no column mapping, so every view field
		// is filled in bindView.
		super(context, R.layout.art_list_28, cursor, new String[0], new int[0]);
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// name
		String src = cursor.getString(cursor.getColumnIndexOrThrow("cl"));
		// Fallback chain runs content location, then name, then content id; the final empty string
		// keeps the later decoding and bracket checks from running on null.
		if (src == null) {
			src = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		}
		if (src == null) {
			src = cursor.getString(cursor.getColumnIndexOrThrow("cid"));
		}
		if (src == null) {
			src = "";
		}
		// content type
		String contentType = cursor.getString(cursor
				.getColumnIndexOrThrow("ct"));
		// forward lock
		if (ContentType.isDrmType(contentType)) {
			String ctt_t = cursor.getString(cursor
					.getColumnIndexOrThrow("ctt_t"));
			if (ctt_t != null) {
				contentType = ctt_t;
			} else {
				long partId = cursor.getLong(cursor
						.getColumnIndexOrThrow("_id"));
				Uri partURI = Uri.parse("content://mms/part/" + partId);
				contentType = MessageUtils.getContentType(context, partURI,
						contentType);
			}
		}

		// encode
		try {
			// Treats each char as one ISO-8859-1 byte and decodes the bytes as UTF-8; if that
			// throws, src keeps its earlier value.
			src = new String(src.getBytes("iso-8859-1"), "utf-8");
		} catch (Exception e) {
		}

		// strip out the start and end characters
		if ((src.length() > 1) && src.startsWith("<") && src.endsWith(">")) {
			// Example: "<image1.jpg>" becomes "image1.jpg".
			src = src.substring(1, src.length() - 1);
		}

		ImageView iconView = (ImageView) view.findViewById(R.id.listicon1);
		TextView nameView = (TextView) view.findViewById(android.R.id.text1);
		if (ContentType.isAudioType(contentType)) {
			iconView.setImageResource(R.drawable.msg_item_audio_icon);
		} else if (ContentType.isVideoType(contentType)) {
			long partId = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));
			Uri partURI = Uri.parse("content://mms/part/" + partId);
			Bitmap bmVideo = MessageUtils.captureFrameFromVideo(context,
					partURI);
			// When no frame can be captured, a fixed video drawable is shown instead.
			if (bmVideo != null) {
				iconView.setImageBitmap(MessageUtils.scaleToThumb(bmVideo));
			} else {
				iconView.setImageResource(R.drawable.art_message_mms_move);
			}
		} else if (ContentType.isImageType(contentType)) {
			long partId = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));
			Uri partURI = Uri.parse("content://mms/part/" + partId);

			if (partURI != null) {
				// Image parts get a thumbnail built by MessageUtils straight from the part URI,
				// using the activity context kept in mContext.
				Bitmap picture = MessageUtils.createThumbnailFromUri(
						mContext, partURI, 40000);
				iconView.setImageBitmap(picture);
			} else {
				iconView.setImageResource(R.drawable.ic_mms_picture);
			}
		} else {
			iconView.setImageResource(MessageUtils
					.getIconByContentType(contentType));

			// Only the exact string "text/x-vCard" matches; a non-empty card name then replaces
			// the file name chosen above.
			if (contentType.equals("text/x-vCard")) {
				long partId = cursor.getLong(cursor
						.getColumnIndexOrThrow("_id"));
				Uri partURI = Uri.parse("content://mms/part/" + partId);
				String vcardName = MessageVCardUtils.getVCardName(mContext,
						partURI);
				if (!TextUtils.isEmpty(vcardName)) {
					src = vcardName;
				}

			}

		}
		// The name is set last so the vCard branch can still override it.
		nameView.setText(src);
	}
}
