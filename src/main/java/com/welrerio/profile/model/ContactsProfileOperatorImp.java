/*
 * Reads and writes the device owner's profile contact through a ContentResolver, converting
 * between ContactProfileStruct objects and rows under the profile raw-contacts URI. Writes go
 * through ContactProfileProviderOperation: batchAdd queues one raw contact plus its data rows per
 * struct, executes the queue whenever it would reach 500 operations, and collects the new raw
 * contact ids from the results. batchDelete and batchUpdate queue a range of ids and execute them
 * once. Reading starts from a raw contact row and then walks that contact's data directory,
 * sending each row to the matching struct setter by its MIME type.
 */
package com.welrerio.profile.model;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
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
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.welrerio.contacts.model.StringUtil;
import com.welrerio.sync.client.vdata.card.ContactStruct.EmailData;
import com.welrerio.sync.client.vdata.card.ContactStruct.OrganizationData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhoneData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhotoData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PostalData;

import java.util.ArrayList;
import java.util.List;

public class ContactsProfileOperatorImp {

    /**
     * Operations counted for each contact on top of its list entries; getContactListPropertySize
     * adds this to its item count when batchAdd sizes a batch.
     */
    private final static int CONTACT_FIXED_OPERATION_SIZE = 3;
    /**
     * Upper bound on queued operations in one ContactProfileProviderOperation before batchAdd
     * executes it and starts a new one.
     */
    private final static int MAX_OPERATIONS_PER_YIELD_POINT = 500;

    /**
     * The currentProfileRowId argument is not used; this overload behaves exactly like
     * add(contact, resolver).
     */
    public static long add(ContactProfileStruct contact, long currentProfileRowId, final ContentResolver resolver) {
        return add(contact, resolver);
    }

    /**
     * Wraps the single contact in a one-element array and returns the first id that batchAdd
     * produced.
     */
    public static long add(ContactProfileStruct contact, final ContentResolver resolver) {
        return batchAdd(new ContactProfileStruct[] {
            contact
        }, resolver)[0];
    }

    /**
     * Executes the queued operations and appends one id per contact whose insert returned a URI.
     * mContactIndexArray holds, for each contact, the position of its raw-contact insert within
     * the results, and the id is the last path segment of that result's URI; e.g. a URI ending in
     * /42 appends 42. When results is null nothing is appended, so the output can hold fewer ids
     * than contacts queued.
     */
    private static void applyBatch(ContactProfileProviderOperation operation, List<Long> outProfileIdList) {
        operation.execute();
        ContentProviderResult[] results = operation.mResults;
        if (results != null) {
            for (int i = 0; i < operation.mContactIndexCount; i++) {
                int index = operation.mContactIndexArray[i];
                Uri rawContactUri = results[index].uri;
                // A contact whose insert gave no URI adds nothing, which shifts later ids forward
                // in the list instead of leaving a gap.
                if (rawContactUri != null) {
                    outProfileIdList.add(Long.parseLong(rawContactUri.getLastPathSegment()));
                }
            }
        }
    }

    /**
     * Ids are returned in the order their batches executed. Null entries are skipped and add no
     * id, so the result lines up with the input by position only when every contact is non-null
     * and every insert yields a URI.
     */
    public static long[] batchAdd(ContactProfileStruct[] contacts,final ContentResolver resolver) {
        ContactProfileProviderOperation operation = new ContactProfileProviderOperation(resolver);
        ArrayList<Long> profileIdList = new ArrayList<Long>();
        for (ContactProfileStruct aContact : contacts) {
            if (aContact == null) {
                continue;
            }

            // Sizing uses the whole contact's count before any of its rows are queued, so all of
            // one contact's rows land in the same batch. Example: with 495 operations queued, a
            // contact with two phones and one email needs 2+1+3 = 6, and 501 >= 500 flushes first.
            ContactTransferStruct aContactTransfer = new ContactTransferStruct(aContact);
            // Flush the pending operations before the batch grows too large
            if (operation.size() + aContactTransfer.getContactListPropertySize() >= MAX_OPERATIONS_PER_YIELD_POINT) {
                applyBatch(operation, profileIdList);
                operation = new ContactProfileProviderOperation(resolver);
            }

            // The add calls below pass null as their first argument and come after newContact, so
            // each contact's data rows follow its own newContact in the queue.
            operation.newContact(aContact);
            // Birthday and name are passed on for every contact with no emptiness check here,
            // unlike the nickname below.
            operation.addBirthday(null, aContact.getBirthday());

            if (aContact.getPhotoList() != null && aContact.getPhotoList().size() > 0) {
                for (PhotoData p : aContact.getPhotoList()) {
                    operation.addPhoto(null, p.photoBytes);
                }
            }

            operation.addName(null
                    , aContact.getPrefix()
                    , aContact.getGivenName()
                    , aContact.getFamilyName()
                    , aContact.getMiddleName()
                    , aContact.getSuffix()
                    , aContact.getPhoneticGivenName()
                    , aContact.getPhoneticFamilyName()
                    , aContact.getPhoneticMiddleName()
                    , null);

            // A null or empty nickname adds no row, matching the zero that
            // getContactListPropertySize counts for it.
            if (!TextUtils.isEmpty(aContact.getNickName())) {
                operation.addNickname(null, aContact.getNickName());
            }

            if (aContactTransfer.phoneList != null) {
                for (PhoneData p : aContactTransfer.phoneList) {
                    operation.addPhone(null, p.type, p.data, p.label, p.isPrimary);
                }
            }

            if (aContactTransfer.orgList != null) {
                for (OrganizationData o : aContactTransfer.orgList) {
                    // The two null arguments are not filled from the struct; load reads back only
                    // company, title, department and label.
                    operation.addOrganization(null, o.type, o.companyName, o.positionName, o.department, null, null, o.label, o.isPrimary);
                }
            }

            if (aContactTransfer.emailList != null) {
                for (EmailData e : aContactTransfer.emailList) {
                    operation.addEmail(null, e.type, e.data, e.label, e.isPrimary);
                }
            }

            if (aContactTransfer.addressList != null) {
                for (PostalData a : aContactTransfer.addressList) {
                    operation.addPostal(null, a.type, a.pobox, a.extendedAddress
                            , a.street, a.localty, a.region, a.postalCode, a.country, a.label, a.isPrimary);
                }
            }
        }

        // Executes the last batch, which holds every contact queued since the most recent flush.
        applyBatch(operation, profileIdList);

        return StringUtil.toLongArray(profileIdList);
    }

    /**
     * Queues deletes for up to batchCount ids starting at fromIndex, stopping at the array end,
     * then executes them together. Example: ten ids, fromIndex 8 and batchCount 5 delete only the
     * ids at indexes 8 and 9. The result is always true, whatever execute does.
     */
    public static boolean batchDelete(long[] contactIds, int fromIndex, int batchCount, final ContentResolver resolver) {
        ContactProfileProviderOperation operation = new ContactProfileProviderOperation(resolver);
        int index = 0;
        while (index < batchCount && (fromIndex + index) < contactIds.length) {
            operation.delete(contactIds[fromIndex + index]);
            index++;
        }
        operation.execute();

        // TODO:how to return false?
        return true;
    }

    /**
     * newContact is indexed with the same positions as contactIds, so it must cover the same
     * range. Every update is queued into the shared operation and all of them run in one execute
     * after the loop, even if some reported failure; the result is the AND of every per-contact
     * result, so a single false makes it false.
     */
    public static boolean batchUpdate(long[] contactIds, int fromIndex, int batchCount, final ContentResolver resolver, ContactProfileStruct[] newContact) {
        boolean isSuccess = true;
        ContactProfileProviderOperation operation = new ContactProfileProviderOperation(resolver);
        int index = 0;
        while (index < batchCount && (fromIndex + index) < contactIds.length) {
            ContactProfileStruct aNewContact = newContact[fromIndex + index];
            isSuccess &= ContactProfileUpdate.updatePeopleNoCommit(contactIds[fromIndex + index]
                    , aNewContact, resolver, operation);
            index++;
        }
        operation.execute();
        return isSuccess;
    }

    /**
     * Executes a single delete at once and always reports true.
     */
    public static boolean delete(long contactId, final ContentResolver resolver) {
        ContactProfileProviderOperation operation = new ContactProfileProviderOperation(resolver);
        operation.delete(contactId);
        operation.execute();
        return true;
    }

    /**
     * Builds the raw contact's URI by appending the id to the profile raw-contacts URI, e.g. id 7
     * gives that URI followed by /7.
     */
    public static ContactProfileStruct load(long id, final ContentResolver resolver) {
        return load(ContentUris.withAppendedId(Profile.CONTENT_RAW_CONTACTS_URI, id), resolver);
    }

    /**
     * Returns null when the query yields no cursor or no rows; only the first row is read, and the
     * cursor is closed even if reading throws.
     */
    public static ContactProfileStruct load(Uri contactUri,final ContentResolver resolver) {
        ContactProfileStruct ps = null;
        Cursor resultCursor = resolver.query(contactUri,null,null,null,null
                );
        if (resultCursor != null) {
            try {
                if (resultCursor.moveToFirst()) {
                    ps = load(resultCursor, resolver);
                }
            } finally {
                resultCursor.close();
            }
        }
        return ps;
    }

    /**
     * Expects c to sit on a raw contact row holding _ID, account type and name, and primary
     * display name; getColumnIndexOrThrow throws if any column is absent. The rest of the struct
     * comes from a second query over that raw contact's data directory, closed in the finally
     * block.
     */
    public static ContactProfileStruct load(Cursor c, final ContentResolver resolver) {
        ContactProfileStruct ps =new ContactProfileStruct();
        long contactId = c.getLong(c.getColumnIndexOrThrow(Data._ID));
        Uri mRawContactUri = Uri.withAppendedPath(Profile.CONTENT_RAW_CONTACTS_URI, Long.toString(contactId));
        // Reading from the raw contact's data sub-directory limits the visited rows to this raw
        // contact.
        Uri mDataUri = Uri.withAppendedPath(mRawContactUri, RawContacts.Data.CONTENT_DIRECTORY);

        final String accountType = c.getString(c.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE));
        final String accountName = c.getString(c.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME));
        ps.setAccount(accountName, accountType);
        final String displayName = c.getString(c.getColumnIndexOrThrow(RawContacts.DISPLAY_NAME_PRIMARY));

        ps.setDisplayName(displayName);
        Cursor dataCursor = resolver.query(mDataUri, null, null, null, null);
        if (dataCursor != null) {
            try {
            while (dataCursor.moveToNext()) {

                String mimeType = dataCursor.getString(dataCursor.getColumnIndexOrThrow(Data.MIMETYPE));
                // Each structured-name row overwrites every name field, so with several such rows
                // the last one read wins.
                if(StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    ps.setFamilyName(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.FAMILY_NAME)));
                    ps.setGivenName(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.GIVEN_NAME)));
                    ps.setMiddleName(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME)));
                    ps.setPrefix(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.PREFIX)));
                    ps.setSuffix(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.SUFFIX)));
                    ps.setPhoneticFamilyName(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.PHONETIC_FAMILY_NAME)));
                    ps.setPhoneticGivenName(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.PHONETIC_GIVEN_NAME)));
                    ps.setPhoneticMiddleName(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredName.PHONETIC_MIDDLE_NAME)));
                } else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    ps.addNickNameList(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Nickname.NAME)));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String strType = dataCursor.getString(dataCursor.getColumnIndexOrThrow(Phone.TYPE));
                    // A null type falls back to TYPE_OTHER, while a non-numeric one makes parseInt
                    // throw out of the whole load. The primary flag is true for any
                    // IS_SUPER_PRIMARY value other than "0", null included.
                    int type = strType != null ? Integer.parseInt(strType) : Phone.TYPE_OTHER;
                    ps.addPhone(type
                            ,dataCursor.getString(dataCursor.getColumnIndexOrThrow(Phone.NUMBER))
                            ,dataCursor.getString(dataCursor.getColumnIndexOrThrow(Phone.LABEL))
                            ,!"0".equals(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))
                    );
                } else if(Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String strType = dataCursor.getString(dataCursor.getColumnIndexOrThrow(Email.TYPE));
                    int type = strType != null ? Integer.parseInt(strType) : Email.TYPE_OTHER;
                    ps.addEmail(type
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Email.DATA))
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Email.LABEL))
                            , !"0".equals(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))
                    );
                } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String strType = dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.TYPE));
                    // Unlike phones and emails, an address with a null type is dropped rather than
                    // given a default.
                    if (strType != null) {
                        // Only this list reaches addPostal, so its seven positions carry the field
                        // meaning; reordering these adds would put values under the wrong field.
                        List<String> addrList = new ArrayList<String>();
                        addrList.add(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.POBOX)));   //pobox
                        addrList.add(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.NEIGHBORHOOD)));    //neighborhood
                        addrList.add(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.STREET)));  //street
                        addrList.add(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.CITY)));   //city
                        addrList.add(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.REGION)));   //region
                        addrList.add(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.POSTCODE)));    //postcode
                        addrList.add(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.COUNTRY))); //country
                        // The type is read from the cursor again; it equals strType, already known
                        // to be non-null here.
                        ps.addPostal(Integer.parseInt(dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.TYPE))) //type
                                , addrList
                                , dataCursor.getString(dataCursor.getColumnIndexOrThrow(StructuredPostal.LABEL)) //label
                                , !"0".equals(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))
                        );
                    }
                } else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)){
                    // IM rows without a protocol are skipped; the protocol column, not a type
                    // column, is parsed into the int passed first.
                    if (dataCursor.getString(dataCursor.getColumnIndexOrThrow(Im.PROTOCOL)) != null) {
                        ps.addIm(Integer.parseInt(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Im.PROTOCOL)))
                                , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Im.DATA))  // im
                                , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Im.LABEL)) // label
                                , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL)) // customAimProtocol
                                , !"0".equals(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))
                        );
                    }
                } else if(Organization.CONTENT_ITEM_TYPE.equals(mimeType)){
                    String strType = dataCursor.getString(dataCursor.getColumnIndexOrThrow(Organization.TYPE));
                    int type = strType != null ? Integer.parseInt(strType) : Organization.TYPE_OTHER;

                    ps.addOrganization(type
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Organization.COMPANY))
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Organization.TITLE))
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Organization.DEPARTMENT))
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Organization.LABEL))
                            , !"0".equals(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))
                    );
                } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    ps.addNote(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Note.NOTE)));  //note
                } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String strType = dataCursor.getString(dataCursor.getColumnIndexOrThrow(Website.TYPE));
                    int type = strType != null ? Integer.parseInt(strType) : Website.TYPE_OTHER;
                    ps.addWebsite(type
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Website.URL))
                            , dataCursor.getString(dataCursor.getColumnIndexOrThrow(Website.LABEL))
                            , !"0".equals(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Data.IS_SUPER_PRIMARY)))
                    );
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // Photo rows are kept as their raw blob bytes, with null as the first
                    // argument.
                    ps.addPhotoBytes(null, dataCursor.getBlob(dataCursor.getColumnIndexOrThrow(Photo.PHOTO)));
                } else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String strType = dataCursor.getString(dataCursor.getColumnIndexOrThrow(Event.TYPE));
                    // Only birthday events are kept; other event types and empty types are
                    // ignored, and a later birthday row replaces an earlier one.
                    if (!TextUtils.isEmpty(strType) && Event.TYPE_BIRTHDAY == Integer.parseInt(strType)) {
                        ps.setBirthday(dataCursor.getString(dataCursor.getColumnIndexOrThrow(Event.START_DATE)));
                    }
                }

            }
            } finally {
                // Close the cursor here.
                dataCursor.close();
            }
        }

        return ps;
    }

    /**
     * Delegates the whole update to ContactProfileUpdate.update.
     */
    public static boolean update(long contactId, ContactProfileStruct newContact, final ContentResolver resolver) {
        return ContactProfileUpdate.update(contactId, newContact, resolver);
    }



    /**
     * Holds one data row as a MIME type, a primary flag and its string columns.
     */
    public static class ContactData {
        public String getMimeType() {
            return mMimetype;
        }

        public String[] getData() {
            // Returns the stored array itself, so changes made by the caller show up in this
            // object.
            return mData;
        }

        public boolean isPrimary() {
            return mIsPrimary;
        }

        private String mMimetype;
        private boolean mIsPrimary;

        /**
         * The 15-slot default is replaced by the constructor's array, which can have any length or
         * be null.
         */
        private String[] mData = new String[15];

        public ContactData(String mimetype, boolean isPrimary, String[] stringData) {
            mMimetype = mimetype;
            mIsPrimary = isPrimary;
            mData = stringData;
        }

    }

    /**
     * Captures the nickname and list references of one contact so batchAdd can size its operations
     * before queuing them.
     */
    static class ContactTransferStruct {
        List<PhotoData> photoList;
        String nickname;
        List<PhoneData> phoneList;
        List<EmailData> emailList;
        List<OrganizationData> orgList;
        List<PostalData> addressList;

        public ContactTransferStruct(ContactProfileStruct contact) {
            super();
            photoList = null;
            nickname = null;
            phoneList = null;
            emailList = null;
            addressList = null;
            orgList = null;
            photoList = contact.getPhotoList();
            nickname = contact.getNickName();
            phoneList = contact.getPhoneList();
            emailList = contact.getEmailList();
            addressList = contact.getPostalList();
            orgList = contact.getOrganizationList();

        }

        /**
         * Estimates the operations for one contact: each list's size from StringUtil.getListSize,
         * one for a non-empty nickname, plus the fixed three. Example: one photo, a nickname, two
         * phones and no other lists give 1+1+2+3 = 7.
         */
        public int getContactListPropertySize() {
            int result = 0;
            result += StringUtil.getListSize(photoList);
            result += TextUtils.isEmpty(nickname) ? 0 : 1;
            result += StringUtil.getListSize(phoneList);
            result += StringUtil.getListSize(emailList);
            result += StringUtil.getListSize(orgList);
            result += StringUtil.getListSize(addressList);

            result += CONTACT_FIXED_OPERATION_SIZE;
            return result;
        }
    }
}
