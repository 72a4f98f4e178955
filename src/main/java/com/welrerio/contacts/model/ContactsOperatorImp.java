/*
 * Reads, writes, updates and deletes device contacts through the Android contacts provider,
 * translating between ContactStruct objects and raw-contact data rows. Writes are queued on a
 * ContactProviderOperation and sent with execute; batchAdd and batchDelete execute a pending batch
 * once it nears 499 operations, and batchAdd recovers the new raw-contact ids from the batch
 * results. Reads take one raw-contact row, then walk that contact's data directory and dispatch
 * each row on its MIME type into a ContactStruct. Group titles and ids are resolved by direct
 * queries on the groups table, and getGroupIdByName inserts a group when none matches.
 */
package com.welrerio.contacts.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;
import java.util.List;

public class ContactsOperatorImp {

	/**
	 * Holds one data row as its MIME type, primary flag and column values; the constructor
	 * replaces the preset 15-slot array with whatever array the caller passes.
	 */
	public static class ContactData {
		private String mMimetype;
		private boolean mIsPrimary;
		private String[] mData = new String[15];

		public ContactData(String type, boolean is_primary, String[] data) {
			this.mMimetype = type;
			this.mIsPrimary = is_primary;
			this.mData = data;
		}

		public String[] getData() {
			return mData;
		}

		public String getMimeType() {
			return mMimetype;
		}

		public boolean isPrimary() {
			return mIsPrimary;
		}
	}

	/**
	 * Holds the list properties of a contact, used to estimate how many
	 * provider operations inserting the contact will take.
	 */
	static class ContactTransferStruct {
		List<ContactStruct.PhotoData> photoList = null;
		String nickname = null;
		List<ContactStruct.WebsiteData> websiteList = null;
		List<String> notes = null;
		List<ContactStruct.PhoneData> phoneList = null;
		List<ContactStruct.OrganizationData> orgList = null;
		List<ContactStruct.EmailData> emailList = null;
		List<ContactStruct.PostalData> addressList = null;
		List<ContactStruct.ImData> imList = null;
		List<String> groupList = null;

		public ContactTransferStruct(ContactStruct struct) {
			this.photoList = struct.getPhotoList();
			this.nickname = struct.getNickName();
			this.websiteList = struct.getWebsiteList();
			this.notes = struct.getNotes();
			this.phoneList = struct.getPhoneList();
			this.orgList = struct.getOrganizationList();
			this.emailList = struct.getEmailList();
			this.addressList = struct.getPostalList();
			this.imList = struct.getImList();
			this.groupList = struct.getGroupList();
		}

		/**
		 * Estimates how many operations inserting this contact adds: one per list element, one for
		 * a non-empty nickname, plus the fixed ones. Example: two phones, one email, a nickname
		 * and no other lists give 2 + 1 + 1 + 3 = 7. Null lists count as zero through getListSize.
		 */
		public int getContactListPropertySize() {
			int cnt = 0;
			cnt += StringUtil.getListSize(photoList);
			cnt += TextUtils.isEmpty(nickname) ? 0 : 1;
			cnt += StringUtil.getListSize(websiteList);
			cnt += StringUtil.getListSize(notes);
			cnt += StringUtil.getListSize(phoneList);
			cnt += StringUtil.getListSize(orgList);
			cnt += StringUtil.getListSize(emailList);
			cnt += StringUtil.getListSize(addressList);
			cnt += StringUtil.getListSize(imList);
			cnt += StringUtil.getListSize(groupList);
			cnt += CONTACT_FIXED_OPERATION_SIZE;// new contact, birthday, name
			return cnt;
		}
	}

	private static final int CONTACT_FIXED_OPERATION_SIZE = 3;
	/**
	 * Limit on pending operations: batchAdd executes the batch before adding a contact that would
	 * bring it to this count, and batchDelete executes as soon as the count is reached.
	 */
	private final static int MAX_OPERATIONS_PER_YIELD_POINT = 499;

	public static long add(ContactStruct struct, long account_id, ContentResolver resolver){
		return add(struct, resolver);
	}

	public static long add(ContactStruct struct, ContentResolver resolver) {
		// Expects a non-null struct whose insert yields a uri; otherwise batchAdd returns an empty
		// array and indexing [0] throws ArrayIndexOutOfBoundsException.
		return batchAdd(new ContactStruct[] { struct }, resolver)[0];
	}

	/**
	 * Must run execute before reading mResults, since the results only exist afterwards. For each
	 * contact index the operation recorded, it reads the result at that position and appends the
	 * parsed id; a result without a uri adds nothing.
	 */
	private static void applyBatch(ContactProviderOperation op,
			List<Long> idList) {
		op.execute();
		if (op.mResults != null) {
			for (int i = 0; i < op.mContactIndexCount; i++) {
				int index = op.mContactIndexArray[i];
				Uri u = op.mResults[index].uri;
				if (u != null) {
					// The last path segment of an inserted raw-contact uri is the new row id, so a
					// uri ending in /raw_contacts/42 yields 42.
					long id = Long.parseLong(u.getLastPathSegment());
					idList.add(id);
				}
			}
		}
	}

	/**
	 * Returns one id per contact whose insert produced a uri, in the order written. Null entries
	 * are skipped, so the array can be shorter than structs and its positions need not line up
	 * with the input.
	 */
	public static long[] batchAdd(ContactStruct[] structs, ContentResolver resolver) 
	{
		ContactProviderOperation op = new ContactProviderOperation(resolver);
		ArrayList<Long> idList = new ArrayList<Long>();

		for (ContactStruct st : structs) {
			if (st == null) {
				continue;
			}
			ContactTransferStruct transferStruct = new ContactTransferStruct(st);
			// Example: with 495 operations pending and a contact estimated at 7, 502 >= 499, so
			// the pending batch is executed and a fresh one started. The check runs once per
			// contact, so a single contact estimated above 499 still goes into one batch.
			if (op.size() + transferStruct.getContactListPropertySize() >= MAX_OPERATIONS_PER_YIELD_POINT) {
				applyBatch(op, idList);
				op = new ContactProviderOperation(resolver);
			}
			// All of this contact's rows are queued right after this call, before the next contact
			// starts.
			op.newContact(st);
			{
				// Queued without checking the value, so it matches one of the fixed operations the
				// estimate always counts.
				op.addBirthday(null, st.getBirthday());
			}
			{
				List<ContactStruct.PhotoData> photoList = st.getPhotoList();
				if (photoList != null && photoList.size() > 0) {
					for (ContactStruct.PhotoData ph : photoList) {
						op.addPhoto(null, ph.photoBytes);
					}
				}
			}
			{
				// Also queued unconditionally, as the last of the three fixed operations in the
				// estimate.
				op.addName(null, st.getPrefix(), st.getGivenName(),
						st.getFamilyName(), st.getMiddleName(), st.getSuffix(),
						st.getPhoneticGivenName(), st.getPhoneticFamilyName(),
						st.getPhoneticMiddleName(), null);
			}
			{
				// Only a non-empty nickname is queued, matching the estimate's one-or-zero count.
				if (!TextUtils.isEmpty(st.getNickName())) {
					op.addNickname(null, st.getNickName());
				}

			}
			{
				if (transferStruct.websiteList != null) {
					for (ContactStruct.WebsiteData web : transferStruct.websiteList) {
						op.addWebpage(null, web.type, web.data, web.label,
								web.isPrimary);
					}
				}
			}
			{
				// The estimate counts every note, so a contact with several notes reserves more
				// room than it uses.
				if (transferStruct.notes != null && !transferStruct.notes.isEmpty()) {
					// Only the first note is written.
					op.addNote(null, transferStruct.notes.get(0));
				}
			}
			{
				if (transferStruct.phoneList != null) {
					for (ContactStruct.PhoneData pd : transferStruct.phoneList) {
						op.addPhone(null, pd.type, pd.data, pd.label,
								pd.isPrimary);
					}
				}
			}
			{
				if (transferStruct.orgList != null) {
					for (ContactStruct.OrganizationData org : transferStruct.orgList) {
						op.addOrganization(null, org.type, org.companyName,
								org.positionName, org.department, null, null,
								org.label, org.isPrimary);
					}
				}
			}
			{
				if (transferStruct.emailList != null) {
					for (ContactStruct.EmailData em : transferStruct.emailList) {
						op.addEmail(null, em.type, em.data, em.label,
								em.isPrimary);
					}
				}
			}
			{
				if (transferStruct.addressList != null) {
					for (ContactStruct.PostalData addr : transferStruct.addressList) {
						op.addPostal(null, addr.type, addr.pobox,
								addr.extendedAddress, addr.street, addr.localty,
								addr.region, addr.postalCode, addr.country,
								addr.label, addr.isPrimary);
					}
				}
			}
			{
				if (transferStruct.imList != null) {
					for (ContactStruct.ImData im : transferStruct.imList) {
						op.addIM(null, im.type, im.data, im.label,
								im.customProtocol, im.isPrimary);
					}
				}
			}
		}

		// Executes whatever remains after the loop, including when every struct was null and
		// nothing was queued.
		applyBatch(op, idList);
		return StringUtil.toLongArray(idList);
	}

	/**
	 * Deletes ids[offset] up to ids[offset + len - 1], stopping early at the end of the array:
	 * offset 2, len 5 and four ids delete ids[2] and ids[3]. Returns true in every case.
	 */
	public static boolean batchDelete(long[] ids, int offset, int len,
			ContentResolver resolver) {

		ContactProviderOperation op = new ContactProviderOperation(resolver);
		for (int i = 0; i < len && (i + offset) < ids.length; i++) {
			op.delete(ids[i + offset]);

			if (op.size() >= MAX_OPERATIONS_PER_YIELD_POINT) {
				op.execute();
				// clear empties the executed batch so the same object collects the next chunk.
				op.clear();
			}
		}
		// Skips a final execute when the last chunk was already sent.
		if (op.size() > 0) {
			op.execute();
		}
		return true;
	}

	/**
	 * contacts is indexed with the same offset as ids, so contacts[k] holds the new data for
	 * ids[k]. Every update is queued on one batch and executed once, with no chunking at the
	 * limit.
	 */
	public static boolean batchUpdate(long[] ids, int offset, int len,
			ContentResolver resolver, ContactStruct[] contacts) {
		boolean result = true;
		ContactProviderOperation op = new ContactProviderOperation(resolver);
		for (int i = 0; i < len && (i + offset) < ids.length; i++) {
			ContactStruct contact = contacts[i + offset];
			long id = ids[i + offset];
			// &= keeps false once any single update reports false, while later contacts are still
			// queued.
			result &= ContactUpdate
					.updatePeopleNoCommit(id, contact, resolver, op);
		}
		op.execute();
		return result;
	}

	/**
	 * Queues and executes a single delete and returns true in every case.
	 */
	public static boolean delete(long id, ContentResolver resolver) {
		ContactProviderOperation op = new ContactProviderOperation(resolver);
		op.delete(id);
		op.execute();
		return true;
	}

	/**
	 * Matches groups by title only; the account name and type are used only when no group matches
	 * and a new one is inserted. A null cursor also leads to an insert.
	 */
	protected static long getGroupIdByName(String accountName,
			String accountType, String groupname, ContentResolver resolver) {
		Cursor group = resolver.query(ContactsContract.Groups.CONTENT_URI,
				null, ContactsContract.Groups.TITLE + " = ?",
				new String[] { String.valueOf(groupname) }, null);
		long ret = 0;
		if (group != null) {
			if (group.moveToFirst()) {
				final int groupIdColumn = group
						.getColumnIndexOrThrow(ContactsContract.Groups._ID);
				// getInt reads _ID as an int before it is widened to the long result.
				ret = group.getInt(groupIdColumn);
			} else {
				ret = insertGroup(accountName, accountType, groupname, resolver);
			}
			group.close();
			group = null;
		} else {
			ret = insertGroup(accountName, accountType, groupname, resolver);
		}
		return ret;
	}

	/**
	 * Returns the title of the group with this id, or an empty string when the query returns no
	 * row or no cursor.
	 */
	protected static String getGroupNameById(int groupId,
			ContentResolver resolver) {
		Uri.withAppendedPath(
				ContactsContract.Groups.CONTENT_URI, Long.toString(groupId));
		Cursor group = resolver.query(ContactsContract.Groups.CONTENT_URI,
				null, ContactsContract.Groups._ID + " = \"" + groupId + "\" ",
				null, null);
		String ret = "";
		if (group != null) {
			if (group.moveToFirst()) {
				final int groupTitleColumn = group
						.getColumnIndexOrThrow(ContactsContract.Groups.TITLE);
				ret = group.getString(groupTitleColumn);
			}
			group.close();
			group = null;
		}
		return ret;
	}

	/**
	 * Inserts a visible group for the given account, storing the name as both title and notes, and
	 * returns the new row id parsed from the insert uri.
	 */
	protected static long insertGroup(String accountName, String accountType,
			String groupName, ContentResolver resolver) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ContactsContract.Groups.ACCOUNT_NAME, accountName);
		contentValues.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);
		contentValues.put(ContactsContract.Groups.TITLE, groupName);
		contentValues.put(ContactsContract.Groups.NOTES, groupName);
		contentValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
		Uri cpUri = resolver.insert(ContactsContract.Groups.CONTENT_URI,
				contentValues);
		return ContentUris.parseId(cpUri);
	}

	
	/**
	 * Builds the raw-contact uri for this id and reads it through load(Uri).
	 */
	public static ContactStruct load(long contact_id, ContentResolver resolver) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
				contact_id);
		return load(uri, resolver);
	}
	
	/**
	 * The cursor must sit on a row that has _ID, STARRED, SYNC4, DISPLAY_NAME, ACCOUNT_TYPE,
	 * ACCOUNT_NAME and CUSTOM_RINGTONE; getColumnIndexOrThrow throws IllegalArgumentException for
	 * a missing column. The cursor is neither moved nor closed here. _ID is taken as the
	 * raw-contact id whose data rows are read.
	 */
	public static ContactStruct load(Cursor person,
			ContentResolver resolver) {
		ContactStruct people = new ContactStruct();
		final long personId = person.getLong(person
				.getColumnIndexOrThrow(ContactsContract.Data._ID));
		Uri rawContactUri = Uri.withAppendedPath(
				ContactsContract.RawContacts.CONTENT_URI,
				Long.toString(personId));
		{
			boolean starred = person.getInt(person
					.getColumnIndexOrThrow(ContactsContract.Data.STARRED)) == 1;
			people.setFavorite(starred);
		}
		{
			final int syncColumn = person
					.getColumnIndexOrThrow(ContactsContract.RawContacts.SYNC4);
			// Any non-zero SYNC4 value sets mWelrerioF.
			boolean welrerioF = person.getInt(syncColumn) != 0;
			people.mWelrerioF = welrerioF;
		}
		{
			final int displayNameColumn = person
					.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME);
			final String displayName = person.getString(displayNameColumn);
			people.display_name = displayName;
		}
		{
			final int accountTypeColumn = person
					.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE);
			final String accountType = person.getString(accountTypeColumn);
			final int accountNameColumn = person
					.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_NAME);
			final String accountName = person.getString(accountNameColumn);
			people.setAccount(accountName, accountType);
		}
		{
			final int customRingtoneColumn = person
					.getColumnIndexOrThrow(ContactsContract.Data.CUSTOM_RINGTONE);
			final String customRingtone = person.getString(customRingtoneColumn);
			people.setRingtoneFile(customRingtone);
		}
		{
			// Queries every column of every data row of this raw contact; rows whose MIME type
			// matches no branch below are ignored.
			Uri u = Uri.withAppendedPath(rawContactUri, ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
			Cursor dataCursor = resolver.query(u, null, null, null, null);
			// Slots hold family, given, middle, prefix, suffix, phonetic family, phonetic given
			// and phonetic middle name in that order. The same array is passed to setName for each
			// name row.
			String[] name = new String[8];
			if (dataCursor != null) {
				while (dataCursor.moveToNext()) {
					String type = dataCursor.getString(dataCursor
							.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
					if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
						// name
						name[0] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
						name[1] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
						name[2] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
						name[3] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.PREFIX));
						name[4] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.SUFFIX));
						name[5] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.PHONETIC_FAMILY_NAME));
						name[6] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.PHONETIC_GIVEN_NAME));
						name[7] = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredName.PHONETIC_MIDDLE_NAME));
						people.setName(name);
					} else if (Nickname.CONTENT_ITEM_TYPE.equals(type)) {
						String nickname = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(Nickname.NAME));
						people.addNickNameList(nickname);
					} else if (Phone.CONTENT_ITEM_TYPE.equals(type)) {
						// Phone
						String phoneTypeText = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(Phone.TYPE));
						// A null type falls back to TYPE_OTHER; text that is not an integer throws
						// NumberFormatException. The email, organization and website branches
						// parse their types the same way.
						int phoneType = phoneTypeText != null ? Integer.parseInt(phoneTypeText) : Phone.TYPE_OTHER;
						// IS_SUPER_PRIMARY is compared as text: any value other than "0" marks the
						// phone primary and also sets the preferred-phone flag.
						people.addPhone(phoneType,
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Phone.NUMBER)),
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Phone.LABEL)),
								!("0".equals(dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))));
						if (!("0".equals(dataCursor.getString(dataCursor
								.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY))))) {
							people.setPrefPhone(true);
						}
					} else if (Email.CONTENT_ITEM_TYPE.equals(type)) {

						String emailTypeText = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(Email.TYPE));
						int emailType = emailTypeText != null ? Integer.parseInt(emailTypeText)
								: Email.TYPE_OTHER;
						people.addEmail(
								emailType,
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Email.ADDRESS)),
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Email.LABEL)),
								!("0".equals(dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))));
						if (!("0".equals(dataCursor.getString(dataCursor
								.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY))))) {
							people.setPrefEmail(true);
						}
					} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(type)) {
						// Postal

						String addressString = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(StructuredPostal.TYPE));
						// Postal rows without a type are dropped entirely instead of falling back
						// to a default type.
						if (addressString != null) {
							// The address list holds PO box, neighborhood, street, city, region,
							// postcode and country in that order.
							List<String> address = new ArrayList<String>();
							address.add(dataCursor
									.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.POBOX)));
							address.add(dataCursor
									.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.NEIGHBORHOOD)));
							address.add(dataCursor
									.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.STREET)));
							address.add(dataCursor
									.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.CITY)));
							address.add(dataCursor
									.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.REGION)));
							address.add(dataCursor
									.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.POSTCODE)));
							address.add(dataCursor
									.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.COUNTRY)));
							people.addPostal(
									Integer.parseInt(dataCursor.getString(dataCursor
											.getColumnIndexOrThrow(StructuredPostal.TYPE))),
									address,
									dataCursor
											.getString(dataCursor
													.getColumnIndexOrThrow(StructuredPostal.LABEL)),
									!("0".equals(dataCursor.getString(dataCursor
											.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))));
							if (!("0".equals(dataCursor.getString(dataCursor
									.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY))))) {
								people.setPrefAdr(true);
							}
						}
					} else if (Im.CONTENT_ITEM_TYPE.equals(type)) {
						// Im

						String proType = dataCursor.getString(dataCursor
								.getColumnIndexOrThrow(Im.PROTOCOL));
						// IM rows with no protocol are skipped; the parsed protocol, not a type
						// column, is passed as the first argument.
						if (proType != null) {
							people.addIm(
									Integer.parseInt(dataCursor.getString(dataCursor
											.getColumnIndexOrThrow(Im.PROTOCOL))),
									dataCursor.getString(dataCursor
											.getColumnIndexOrThrow(Im.DATA)),
									dataCursor.getString(dataCursor
											.getColumnIndexOrThrow(Im.LABEL)),
									dataCursor.getString(dataCursor
											.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL)),
									!("0".equals(dataCursor.getString(dataCursor
											.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))));
						}
					} else if (Organization.CONTENT_ITEM_TYPE.equals(type)) {
						// Organization

						String orgString = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(Organization.TYPE));
						int orgType = orgString == null ? Organization.TYPE_OTHER
								: Integer.parseInt(orgString);
						people.addOrganization(
								orgType,
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Organization.COMPANY)),
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Organization.TITLE)),
								dataCursor
										.getString(dataCursor
												.getColumnIndexOrThrow(Organization.DEPARTMENT)),
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Organization.LABEL)),
								!("0".equals(dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))));
						if (!("0".equals(dataCursor.getString(dataCursor
								.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY))))) {
							people.setPrefOrg(true);
						}
					} else if (Note.CONTENT_ITEM_TYPE.equals(type)) {
						// The note text is read from the generic DATA1 column.
						people.addNote(dataCursor.getString(dataCursor
								.getColumnIndexOrThrow(ContactsContract.Data.DATA1)));
					} else if (Website.CONTENT_ITEM_TYPE.equals(type)) {
						// Website
						String dataWebsite = dataCursor
								.getString(dataCursor
										.getColumnIndexOrThrow(Website.TYPE));
						int dataWebsiteType = dataWebsite != null ? Integer
								.parseInt(dataWebsite) : Website.TYPE_OTHER;
						people.addWebsite(
								dataWebsiteType,
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Website.URL)),
								dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Website.LABEL)),
								!("0".equals(dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))));
						if (!("0".equals(dataCursor.getString(dataCursor
								.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY))))) {
							people.setPrefEmail(true);
						}

					} else if (Photo.CONTENT_ITEM_TYPE.equals(type)) {
						byte[] photo = dataCursor.getBlob(dataCursor
								.getColumnIndexOrThrow(Photo.PHOTO));
						// Each photo row adds its raw blob bytes, so several photo rows give
						// several photos.
						people.addPhotoBytes(null, photo);
					} else if (Event.CONTENT_ITEM_TYPE.equals(type)) {
						// Only birthday events are read
						String birthdayType = dataCursor.getString(dataCursor
								.getColumnIndexOrThrow(Event.TYPE));
						// Event rows with an empty type are skipped, and only those whose type
						// parses to TYPE_BIRTHDAY set the birthday.
						if (!TextUtils.isEmpty(birthdayType)) {
							if (Event.TYPE_BIRTHDAY == Integer
									.parseInt(birthdayType)) {
								people.setBirthday(dataCursor.getString(dataCursor
										.getColumnIndexOrThrow(Event.START_DATE)));
							}
						}
					} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(type)) {
						// Group membership.
						String groupTitile = getGroupNameById(
								dataCursor.getInt(dataCursor
										.getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID)),
								resolver);
						people.addGroup(groupTitile);
					}
				}
				// Closed only after all rows are consumed, because each branch reads columns from
				// the current row.
				dataCursor.close();
			}
		}
		return people;
	}

	/**
	 * Returns null when the query yields no cursor or no row; otherwise the first row is loaded
	 * and the cursor is closed.
	 */
	public static ContactStruct load(Uri personUri,
			ContentResolver resolver) {
		Cursor person = resolver.query(personUri, null, null, null, null);
		ContactStruct people = null;
		if (person != null) {
			if (person.moveToFirst()) {
				people = load(person, resolver);
			}
			person.close();
			person = null;
		} // end if person != null
		return people;
	}
	
	/**
	 * Delegates the whole update to ContactUpdate.update with the same arguments.
	 */
	public static boolean update(long id, ContactStruct struct,
			ContentResolver resolver) {
		return ContactUpdate.update(id, struct, resolver);
	}
}
