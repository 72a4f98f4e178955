/*
 * Turns vCard data into plain readable text and into file copies for messaging. Raw bytes from a
 * content or file Uri are parsed into VCardEntry objects by getVCardEntries(InputStream), which
 * the other methods build on. getVCardInfo(Context, VCardEntry) renders one entry as "Label:
 * value" lines, and getVCardEntriesInfo joins several entries. The name and save helpers turn a
 * contact Uri into the contacts provider's as_vcard Uri using its lookup key. Most failures are
 * logged, and the method returns null or an empty result rather than throwing.
 */
package com.welrerio.richmessage.xmessage.vcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vcard.VCardEntry;
import com.android.vcard.VCardEntryConstructor;
import com.android.vcard.VCardEntryHandler;
import com.android.vcard.VCardParser;
import com.android.vcard.VCardParser_V21;
import com.android.vcard.VCardParser_V30;
import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardVersionException;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.xmessage.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MessageVCardUtils {
	private static final String TAG = "VCardUtils";

	/**
	 * Concatenates each entry's rendered block in list order with no separator; an empty list
	 * gives "" just as null does.
	 */
	public static String getVCardEntriesInfo(Context context, ArrayList<VCardEntry> vcardEntries) {
		if(vcardEntries != null){
			StringBuilder vcardInfo = new StringBuilder();
			for(VCardEntry vcardEntry : vcardEntries){
				vcardInfo.append(getVCardInfo(context, vcardEntry));
			}
			
			return vcardInfo.toString();
		} else{
			Log.d(TAG,"The attachment uri is null!!");
			return "";
		}
	}
	
	/**
	 * Writes the display name line first, then sections in a fixed order: phones, emails, postal
	 * addresses, IM, organizations, websites, birthday, notes. Entries with an empty number,
	 * address or note are skipped, but every postal and organization entry produces a line.
	 */
	public static String getVCardInfo(Context context, VCardEntry vcardEntry) {
		
		StringBuilder vcardInfo = new StringBuilder();
		String name = vcardEntry.getDisplayName();
		// Cannot get a display name
		if (name == null) {
			name = context.getResources().getString(
					R.string.quickcontact_missing_name);
		}
		vcardInfo.append(name + "\n");
		if (vcardEntry.getPhoneList() != null) {
			for (VCardEntry.PhoneData phoneData : vcardEntry.getPhoneList()) {
				if (!TextUtils.isEmpty(phoneData.getNumber())) {
					String type;
					try {
						// The label comes from the platform type label, with the custom label
						// passed along; any exception falls back to a fixed index of the platform
						// array.
						type = Phone.getTypeLabel(context.getResources(),
								phoneData.getType(),
								phoneData.getLabel()).toString();
					} catch (NotFoundException notFound) {
						// Any failure falls back to a fixed entry of the platform phone type
						// labels.
						type = context.getResources().getStringArray(
								android.R.array.phoneTypes)[6];
					} catch (Exception e) {
						type = context.getResources().getStringArray(
								android.R.array.phoneTypes)[6];
					}
					vcardInfo.append(type).append(": ")
							.append(phoneData.getNumber()).append("\n");
				}
			}
		}
		if (vcardEntry.getEmailList() != null) {
			for (VCardEntry.EmailData emailData : vcardEntry.getEmailList()) {
				if (!TextUtils.isEmpty(emailData.getAddress())) {
					String type;
					try {
						type = Email.getTypeLabel(context.getResources(),
								emailData.getType(), emailData.getLabel())
								.toString();
					} catch (NotFoundException notFound) {
						type = context.getResources().getStringArray(
								android.R.array.emailAddressTypes)[2];
					} catch (Exception e) {
						type = context.getResources().getStringArray(
								android.R.array.emailAddressTypes)[2];
					}
					vcardInfo.append(type).append(": ")
							.append(emailData.getAddress()).append("\n");
				}
			}
		}
		if (vcardEntry.getPostalList() != null) {
			for (VCardEntry.PostalData postalData : vcardEntry.getPostalList()) {
				String type;
				try {
					// The postal type is turned into an array index by subtracting one, so type 1
					// reads index 0. A type of 0 gives index -1 and throws, which the generic
					// catch turns into the fixed index 2 entry.
					type = context.getResources().getStringArray(
							android.R.array.postalAddressTypes)[postalData
							.getType() - 1];
				} catch (NotFoundException notFound) {
					type = context.getResources().getStringArray(
							android.R.array.postalAddressTypes)[2];
				} catch (Exception e) {
					type = context.getResources().getStringArray(
							android.R.array.postalAddressTypes)[2];
				}
				// Address parts that are present are written after the label, each followed by a
				// space, in the order PO box, extended, street, locality, region, postal code,
				// country.
				vcardInfo.append(type).append(": ");

				if (!TextUtils.isEmpty(postalData.getPobox())) {
					vcardInfo.append(postalData.getPobox()).append(" ");
				}
				if (!TextUtils.isEmpty(postalData.getExtendedAddress())) {
					vcardInfo.append(postalData.getExtendedAddress())
							.append(" ");
				}
				if (!TextUtils.isEmpty(postalData.getStreet())) {
					vcardInfo.append(postalData.getStreet()).append(" ");
				}
				if (!TextUtils.isEmpty(postalData.getLocalty())) {
					vcardInfo.append(postalData.getLocalty()).append(" ");
				}
				if (!TextUtils.isEmpty(postalData.getRegion())) {
					vcardInfo.append(postalData.getRegion()).append(" ");
				}
				if (!TextUtils.isEmpty(postalData.getPostalCode())) {
					vcardInfo.append(postalData.getPostalCode()).append(" ");
				}
				if (!TextUtils.isEmpty(postalData.getCountry())) {
					vcardInfo.append(postalData.getCountry()).append(" ");
				}
				vcardInfo.append("\n");
			}
		}
		if (vcardEntry.getImList() != null) {
			for (VCardEntry.ImData mData : vcardEntry.getImList()) {
				if (!TextUtils.isEmpty(mData.getAddress())) {
					String type;
					try {
						// The IM protocol type is mapped to a string resource id; if that lookup
						// fails, the app's "other" label is used.
						type = context.getResources()
								.getString(
										Im.getProtocolLabelResource(mData
												.getType()));
					} catch (NotFoundException notFound) {
						type = context.getResources().getString(
								R.string.otherLabelsGroup);
					} catch (Exception e) {
						type = context.getResources().getString(
								R.string.otherLabelsGroup);
					}
					vcardInfo.append(type).append(": ")
							.append(mData.getAddress()).append("\n");
				}
			}
		}
		if (vcardEntry.getOrganizationList() != null) {
			for (VCardEntry.OrganizationData organizationData : vcardEntry
					.getOrganizationList()) {
				String type;
				try {
					type = context.getResources()
							.getString(
									Organization
											.getTypeLabelResource(organizationData
													.getType()));
				} catch (NotFoundException notFound) {
					type = context.getResources().getStringArray(
							android.R.array.organizationTypes)[1];
				} catch (Exception e) {
					type = context.getResources().getStringArray(
							android.R.array.organizationTypes)[1];
				}
				// Empty department and phonetic names become "", but their separating spaces are
				// still written, so the line may end in spaces.
				vcardInfo.append(type).append(": ")
						.append(organizationData.getOrganizationName())
						.append(" ")
						.append(TextUtils.isEmpty(organizationData.getDepartmentName()) ? ""
								: organizationData.getDepartmentName())
						.append(" ")
						.append(TextUtils.isEmpty(organizationData.getPhoneticName()) ? ""
								: organizationData.getPhoneticName())
						.append("\n");
			}
		}
		if (vcardEntry.getWebsiteList() != null) {
			for (VCardEntry.WebsiteData websiteData : vcardEntry
					.getWebsiteList()) {
				if (!TextUtils.isEmpty(websiteData.getWebsite())) {
					String homepage = context.getResources().getString(
							R.string.website_homepage);
					vcardInfo.append(homepage).append(": ")
							.append(websiteData.getWebsite()).append("\n");
				}
			}
		}
		if (!TextUtils.isEmpty(vcardEntry.getBirthday())) {
			vcardInfo.append(
					context.getResources().getString(
							R.string.eventTypeBirthday)).append(": ")
					.append(vcardEntry.getBirthday()).append("\n");
		}
		if (vcardEntry.getNotes() != null) {
			for (VCardEntry.NoteData noteData : vcardEntry.getNotes()) {
				if (!TextUtils.isEmpty(noteData.getNote())) {
					// Unlike the other sections, the notes label is followed directly by the note
					// text with no ": " between them.
					vcardInfo.append(
							context.getResources().getString(
									R.string.label_notes)).append(
							noteData.getNote()).append("\n");
				}
			}
		}
		return vcardInfo.toString();
	}

	/**
	 * Returns a display name only when the stream parses to exactly one entry; several entries, a
	 * parse error or an open error all give null.
	 */
	public static String getVCardName(Context ctx, Uri uri){
	InputStream is = null;
		String vcardName = null;
		try {
			if (uri.getScheme().equals("content")) {
				// For a content Uri, the third path segment is taken as the contact lookup key and
				// re-encoded, so the vCard is read from the as_vcard endpoint and not from the
				// given Uri.
				String lookupKey =  Uri.encode(uri.getPathSegments().get(2));
				uri = Uri.withAppendedPath(
						Uri.parse("content://com.android.contacts/contacts/as_vcard"), lookupKey);
				is = ctx.getContentResolver().openInputStream(uri);
				
			} else {
				is = new FileInputStream((ctx.getContentResolver()
						.openFileDescriptor(uri, "r")).getFileDescriptor());
			}

			ArrayList<VCardEntry> entries = getVCardEntries(is);

			// If the vCard has no display name, null is returned here even though parsing worked.
			if (!entries.isEmpty() && entries.size()==1) {
				vcardName = entries.get(0).getDisplayName();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: "+e);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return vcardName;
	}
	 
	/**
	 * Opens the Uri as a read-only file descriptor and always closes the stream. Open and parse
	 * errors reach the caller.
	 */
	public static ArrayList<VCardEntry> getVCardEntries(Context context, Uri uri)
			throws IOException, VCardException {
		InputStream is = null;
		ArrayList<VCardEntry> vcardEntry;
		try {
			is = new FileInputStream((context.getContentResolver()
					.openFileDescriptor(uri, "r")).getFileDescriptor());
			vcardEntry = getVCardEntries(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return vcardEntry;
	}
	
	/**
	 * Parse errors go to the caller, and the stream is left open for the caller to close. Entries
	 * are collected by the handler below as the constructor builds them, in file order.
	 */
	public static ArrayList<VCardEntry> getVCardEntries(InputStream is)throws IOException, VCardException {

		final ArrayList<VCardEntry> entries = new ArrayList<VCardEntry>();
		
		VCardEntryConstructor constructor = new VCardEntryConstructor(0);
		constructor.addEntryHandler(new VCardEntryHandler() {

			@Override
			public void onStart() {
				// Do nothing
			}

			@Override
			public void onEntryCreated(VCardEntry vCardEntry) {
				entries.add(vCardEntry);
			}

			@Override
			public void onEnd() {
				// Do nothing				
			}
		});
		
		// The whole stream is buffered in memory so the data can be read again from the start if
		// the first parser rejects the version.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		while ((read = is.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		byte[] data = buffer.toByteArray();

		// Version 2.1 is tried first; only a VCardVersionException leads to the 3.0 retry, and any
		// other VCardException is passed up.
		VCardParser parser = new VCardParser_V21(0);
		
		try {
			parser.parse(new ByteArrayInputStream(data), constructor);
		} catch (VCardVersionException e1) {
			// Not a 2.1 vCard, retry as 3.0
			parser = new VCardParser_V30(0);
			// The retry parses the same data from its start with the same constructor.
			constructor.clear();
			parser.parse(new ByteArrayInputStream(data), constructor);
		}
		return entries;
	}

	/**
	 * Only the first entry of the file is rendered, and the result is trimmed so there is no
	 * trailing newline. A read failure or an empty file shows a toast and returns null.
	 */
	public static String getVCardInfo(Context context, String path) {
		ArrayList<VCardEntry> VCardEntries = null;
		try {
			VCardEntries = getVCardEntries(context, Uri.parse("file://"+path));
		} catch (Exception e) {
			Log.e(TAG, "failure to create VCardEntries."+e.getMessage());
		}
		String info = null;
		if ( VCardEntries == null || VCardEntries.isEmpty()) {
			Toast.makeText(context, R.string.failed_to_find_file, Toast.LENGTH_LONG).show();
		} else {
			info = getVCardInfo(context, VCardEntries.get(0)).trim();
		}	
		return info;
	}
	
	public static int getVCardType(Context context){
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string. Any value other than "1", including the default
		// "2", gives 2, and a non-numeric value makes Integer.valueOf throw.
		String voiceMode = sp.getString("pref_key_vcard_type",String.valueOf(2));
		return ((1 == Integer.valueOf(voiceMode)) ? 1 : 2);
	}
	
	/**
	 * Returns the saved file's Uri as a string, or null when the lookup key is missing, the copy
	 * fails or an IOException occurs. A failed copy also shows a toast.
	 */
	public static String saveVCardFile(Context context, Uri uri){
		String lookupKey = null;
		try {
			// A Uri with fewer than three path segments throws here; the catch turns that into a
			// null result.
			lookupKey =  uri.getPathSegments().get(2);
			if(TextUtils.isEmpty(lookupKey)){
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		
		lookupKey = Uri.encode(lookupKey);
		
		Uri attachmentUri = Uri.withAppendedPath(Uri.parse("content://com.android.contacts/contacts/as_vcard"), lookupKey);
		try {
			// The file name comes from the contact's vCard display name, which can be null when
			// the name cannot be read.
			String saveFilePath = ZipUtils.getFileName(MessageVCardUtils.getVCardName(context, attachmentUri),"vcf");
			Uri fileUri = MessageUtils.copyUriToFile(context, attachmentUri, saveFilePath);
			if(fileUri == null){
				Log.e(TAG, "failure to copy im AUDIO file to local. " 
						+ "attachmentUri:"+attachmentUri +"; "
						+ "saveFilePath:"+saveFilePath );
				Toast.makeText(context, R.string.failed_to_find_file, Toast.LENGTH_LONG).show();
			} else{
				return fileUri.toString();
			}
		} catch (IOException e) {
			Log.e(TAG, "failure to save im vcard, e:" + e);
		}
		
		return null;	
	}
}
