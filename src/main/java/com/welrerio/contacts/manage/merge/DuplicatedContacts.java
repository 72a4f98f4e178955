/*
 * Gathers a group of contacts that may be duplicates and builds one merged contact from them.
 * Contacts enter through addContact and carry a selection flag; the name, phone, email, birthday
 * and photo getters collect distinct values from the selected ones, leaving out phone and email
 * strings passed to removePhone or removeEmail. getSuggestMergeContact creates or refreshes
 * mMergedContact, which holds the chosen name, birthday and photo, and the setMergeContact methods
 * change it; getMergedBaseContact then copies those values onto a selected base contact and folds
 * the other selected contacts' data into it. getAllSameContact and getNotAllSameContact group
 * contacts with the pairwise isSame test, and mergeContactByAccountType folds contacts of other
 * account types into one of a given type. Most methods walk mList without a null check, so
 * addContact must be called at least once first.
 */
package com.welrerio.contacts.manage.merge;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import com.welrerio.common.util.BLog;
import com.welrerio.contacts.manage.imports.contactaccount.ContactImport;
import com.welrerio.sync.client.vdata.card.ContactStruct;
import com.welrerio.sync.client.vdata.card.ContactStruct.EmailData;
import com.welrerio.sync.client.vdata.card.ContactStruct.ImData;
import com.welrerio.sync.client.vdata.card.ContactStruct.OrganizationData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhoneData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhotoData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PostalData;
import com.welrerio.sync.client.vdata.card.ContactStruct.WebsiteData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The state here is mutable and lasts across calls: the merged suggestion, the last selection and
 * the removed phone and email entries live until the selection changes, so later calls see earlier
 * edits.
 */
public class DuplicatedContacts {
    private final static String TAG = "DuplicatedContacts";

    /**
     * Null until the first addContact. removedByID swaps in a new list instead of removing in
     * place.
     */
    private List<Contact> mList;

    /**
     * Formatted phone strings the user removed. getPhoneList and getMergedBaseContact skip any key
     * found here, and refreshLastSelectIDList empties it when the selection changes, so removals
     * apply only to the current selection.
     */
    private List<String> mDeletePhoneList = new ArrayList<String>();
    /**
     * Email strings the user removed. getEmailList only strips spaces, but getMergedBaseContact
     * keys by Utils.formatEmail, so an entry is left out of the merge only when it equals that
     * formatted form.
     */
    private List<String> mDeleteEmailList = new ArrayList<String>();

    /**
     * Raw contact ids that were selected when the suggestion was last rebuilt. Null until
     * getSuggestMergeContact first rebuilds it.
     */
    private List<Long> mLastSelectIDList;

    /**
     * Holds the suggested name, birthday and photo under raw id 0. getSuggestMergeContact creates
     * it, and the setMergeContact methods dereference it, so one of those builders must run before
     * those setters.
     */
    private Contact mMergedContact;

    /**
     * Only stored and returned in this class; nothing here reads it to decide anything.
     */
    private boolean mChooseToMerge;

    public void addContact(Contact contact) {
        // The list is created lazily, so a group with no added contacts has a null list rather
        // than an empty one.
        if (mList == null) {
            mList = new ArrayList<Contact>();
        }
        mList.add(contact);
    }

    public int getDuplicateListSize() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * True only when at least two contacts are selected, since merging needs a pair. With one
     * selected contact the count is 1 and the result is false.
     */
    public boolean isSelect() {
        int selectCount = 0;
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                selectCount++;
            }
        }
        return selectCount > 1;
    }

    public List<String> getNameList() {
        // A HashSet drops repeated display names, so the returned list follows hash order, not the
        // order of mList.
        HashSet<String> nameSet = new HashSet<String>();
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                nameSet.add(contact.getDisplayName());
            }
        }
        List<String> nameList = new ArrayList<String>();
        Iterator<String> it = nameSet.iterator();
        while (it.hasNext()) {
            nameList.add(it.next());
        }
        return nameList;
    }

    public List<Contact> getDuplicatedList() {
        return mList;
    }

    public void removedByID(long rawContactId) {
        // Every contact with that raw id is dropped. Lists handed out earlier by getDuplicatedList
        // keep their old contents, because a fresh list replaces mList.
        List<Contact> newList = new ArrayList<Contact>();
        for (Contact contact : mList) {
            if (rawContactId != contact.getRawContactId()) {
                newList.add(contact);
            }
        }
        mList = newList;
    }

    public HashSet<Long> getSelectedNotBeRetainedIds(long rawContactId) {
        // Collects the selected contacts that will be merged away. For example, with 5, 7 and 9
        // selected and 7 retained, the result is {5, 9}.
        HashSet<Long> ids = new HashSet<Long>();
        for (Contact contact : mList) {
            if (contact.isSelected() && rawContactId != contact.getRawContactId()) {
                ids.add(contact.getRawContactId());
            }
        }
        return ids;
    }

    /**
     * Builds the merged result in place on one selected contact and returns that contact. It needs
     * at least one selected contact: otherwise baseContact stays null and the call on it below
     * throws.
     */
    public Contact getMergedBaseContact() {
        Contact baseContact = null;
        // Prefer SNS contacts and selected contacts
        for (Contact contact : mList) {
            if (baseContact == null) {
                if (contact.isSelected()) {
                    baseContact = contact;
                    if (baseContact.isSocial()) {
                        break;
                    }
                }
            } else {
                if (contact.isSelected() && contact.isSocial()) {
                    baseContact = contact;
                    break;
                }
            }
        }
        ContactStruct cs = baseContact.getContactStruct();
        // The suggestion is built here if no caller has created it yet, because its name, birthday
        // and photo are copied onto the base below.
        if (mMergedContact == null) {
            mMergedContact = getSuggestMergeContact();
        }
        // Among selected contacts whose formatted name equals the suggested one, the suggestion
        // takes the name with the most filled parts. For example, a suggestion with first and last
        // name (2 parts) is replaced by an equal name that also has a prefix (3 parts). A tie
        // keeps the earlier name, because the comparison is strictly greater.
        for (Contact contact : mList) {
            if (contact.isSelected() && !TextUtils.isEmpty(contact.getDisplayName())) {
                if (Utils.formatDisplayName(contact.getDisplayName()).equals(
                        Utils.formatDisplayName(mMergedContact.getDisplayName()))) {
                    if (getNamePartCount(contact.getContactStruct()) > getNamePartCount(mMergedContact.getContactStruct())) {
                        mMergedContact.replaceNameWith(contact);
                    }
                }
            }
        }
        // The base takes the suggested name and birthday outright. Its photos are cleared and
        // replaced with the suggestion's, so a suggestion without a photo leaves the base without
        // one.
        baseContact.replaceNameWith(mMergedContact);
        cs.setBirthday(mMergedContact.getContactStruct().getBirthday());
        List<PhotoData> mPhotoList = mMergedContact.getContactStruct().getPhotoList();
        if (cs.getPhotoList().size() > 0) {
            cs.getPhotoList().clear();
        }
        if (mPhotoList.size() > 0) {
            for (PhotoData pd : mPhotoList) {
                cs.addPhotoBytes(pd.formatName, pd.photoBytes);
            }
        }
        // These come from the base struct itself. Postal, organization and note merging below
        // compare against or append to them.
        List<PostalData> paList = cs.getPostalList();
        List<OrganizationData> organizaionDataList = cs.getOrganizationList();
        List<String> noteList = cs.getNotes();
        // Keying by formatted number collapses numbers that differ only in format. Base entries go
        // in first, so they are the ones that incoming entries may replace.
        HashMap<String, PhoneData> phoneDataMap = new HashMap<String, PhoneData>();
        for (PhoneData phoneData : cs.getPhoneList()) {
            phoneDataMap.put(Utils.formatPhoneNumber(phoneData.data), phoneData);
        }
        HashMap<String, EmailData> emailDataMap = new HashMap<String, EmailData>();
        for (EmailData emailData : cs.getEmailList()) {
            emailDataMap.put(Utils.formatEmail(emailData.data), emailData);
        }
        // Only selected contacts other than the base contribute data, and they are taken in list
        // order.
        for (Contact contact : mList) {
            ContactStruct temp = contact.getContactStruct();
            if (baseContact.getRawContactId() != contact.getRawContactId() && contact.isSelected()) {
                // merge phone Data
                if (temp.getPhoneList().size() > 0) {
                    for (PhoneData phoneData : temp.getPhoneList()) {
                        String phoneNumber = Utils.formatPhoneNumber(phoneData.data);
                        if (phoneDataMap.containsKey(phoneNumber)) {
                            // For a number already present, the existing entry is kept if it is a
                            // mobile number, and an incoming entry of type other never replaces one.
                            // In every other case the later contact's entry wins.
                            if (phoneDataMap.get(phoneNumber).type != Phone.TYPE_MOBILE
                                    && phoneData.type != Phone.TYPE_OTHER) {
                                phoneDataMap.put(phoneNumber, phoneData);
                            }
                        } else {
                            phoneDataMap.put(phoneNumber, phoneData);
                        }
                    }
                }
                // The phone list is rebuilt from the map after each contact, in hash order,
                // leaving out removed numbers. This happens inside the loop, so when the base is
                // the only selected contact its phone and email lists stay as they were.
                cs.getPhoneList().clear();
                for (String key : phoneDataMap.keySet()) {
                    if (!mDeletePhoneList.contains(key)) {
                        cs.addPhone(phoneDataMap.get(key));
                    }
                }
                // merge email
                if (temp.getEmailList().size() > 0) {
                    for (EmailData emailData : temp.getEmailList()) {
                        String data = Utils.formatEmail(emailData.data);
                        if (emailDataMap.containsKey(data)) {
                            // The same keep-or-replace rule as for phones, with type 2 for the
                            // kept entry and type 7 for the incoming entry that never replaces.
                            if (emailDataMap.get(data).type != 2
                                    && emailData.type != 7) {
                                emailDataMap.put(data, emailData);
                            }
                        } else {
                            emailDataMap.put(data, emailData);
                        }
                    }
                }
                // Rebuilt the same way as the phone list, copying each entry's type, data, label
                // and primary flag and leaving out removed addresses.
                cs.getEmailList().clear();
                for (String key : emailDataMap.keySet()) {
                    if (!mDeleteEmailList.contains(key)) {
                        EmailData data = emailDataMap.get(key);
                        cs.addEmail(data.type, data.data, data.label, data.isPrimary);
                    }
                }
                // merge postal
                if (temp.getPostalList().size() > 0) {
                    // A postal entry is added only when no entry already in the base is equal to
                    // it by equals.
                    for (PostalData postalData : temp.getPostalList()) {
                        boolean exist = false;
                        if (paList.size() > 0) {
                            for (PostalData pd : paList) {
                                if (postalData.equals(pd)) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist) {
                            cs.addPostal(postalData);
                        }
                    }
                }
                // merge Im
                if (temp.getImList().size() > 0) {
                    // The IM list is read again from the struct on each pass, so the comparison
                    // covers entries added earlier in this loop.
                    for (ImData imData : temp.getImList()) {
                        boolean exist = false;
                        if (cs.getImList().size() > 0) {
                            for (ImData imd : cs.getImList()) {
                                if (imData.equals(imd)) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist) {
                            cs.addIm(imData.type, imData.data, imData.label, imData.isPrimary);
                        }
                    }
                }
                // merge website
                if (temp.getWebsiteList().size() > 0) {
                    // Website entries are deduplicated with equals against the base's current
                    // website list.
                    for (WebsiteData web : temp.getWebsiteList()) {
                        boolean exist = false;
                        List<WebsiteData> webList = cs.getWebsiteList();
                        if (webList.size() > 0) {
                            for (WebsiteData wd : webList) {
                                if (wd.equals(web)) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist) {
                            cs.addWebsite(web);
                        }
                    }
                }
                // merge OrganizationData
                if (!temp.getOrganizationList().isEmpty()) {
                    // Organizations are compared with equals here, unlike
                    // mergeContactByAccountType, which compares four fields.
                    for (OrganizationData organizationData : temp.getOrganizationList()) {
                        boolean exist = false;
                        if (!organizaionDataList.isEmpty()) {
                            for (OrganizationData od : organizaionDataList) {
                                if (od.equals(organizationData)) {
                                    exist = true;
                                    break;
                                }
                            }
                        }
                        if (!exist) {
                            cs.addOrganization(organizationData);
                        }
                    }
                }
                // merge Note
                if (!temp.getNotes().isEmpty()) {
                    // Notes are appended with no duplicate check, so the same note on two contacts
                    // appears twice.
                    noteList.addAll(temp.getNotes());
                }
            }
        }

        // The returned contact is the base object from mList, now changed, not a copy.
        return baseContact;
    }

    /**
     * Counts the filled name fields: middle, last, first, the three phonetic parts, prefix and
     * suffix, giving a range of 0 to 8. The display name is not counted.
     */
    private int getNamePartCount(ContactStruct cs) {
        int count = 0;
        if (!TextUtils.isEmpty(cs.getMiddleName())) {
            count++;
        }
        if (!TextUtils.isEmpty(cs.getLastName())) {
            count++;
        }
        if (!TextUtils.isEmpty(cs.getFirstName())) {
            count++;
        }
        if (!TextUtils.isEmpty(cs.getPhoneticLastName())) {
            count++;
        }
        if (!TextUtils.isEmpty(cs.getPhoneticFirstName())) {
            count++;
        }
        if (!TextUtils.isEmpty(cs.getPhoneticMiddleName())) {
            count++;
        }
        if (!TextUtils.isEmpty(cs.getPrefix())) {
            count++;
        }
        if (!TextUtils.isEmpty(cs.getSuffix())) {
            count++;
        }
        return count;
    }

    public HashSet<Long> getAllContactId() {
        // Every contact is included, selected or not, and a repeated raw id is kept once.
        HashSet<Long> result = new HashSet<Long>();
        for (Contact contact : mList) {
            result.add(contact.getRawContactId());
        }
        return result;
    }

    public List<ContactIdGroup> getAllSameContact() {
        // Compares each contact with every later one, so n contacts cost n(n-1)/2 isSame calls.
        // The earlier contact is always passed first, which matters because isSame depends on
        // argument order.
        List<ContactIdGroup> groups = new ArrayList<ContactIdGroup>();
        for (int i = 0; i < mList.size(); i++) {
            ContactIdGroup group = new ContactIdGroup();
            Contact firstContact = mList.get(i);
            group.add(firstContact.getRawContactId());
            for (int j = i + 1; j < mList.size(); j++) {
                Contact secondContatact = mList.get(j);
                boolean same = isSame(firstContact.getContactStruct(),
                        secondContatact.getContactStruct());
                BLog.d(TAG, "compare contact " + firstContact.getRawContactId() + "|"
                        + firstContact.getDisplayName() + " and contact "
                        + secondContatact.getRawContactId() + "|"
                        + secondContatact.getDisplayName() + " =" + same);
                if (same) {
                    group.add(secondContatact.getRawContactId());
                }
            }
            // A group of one has no match and is dropped. A contact can still appear in several
            // groups; for example, A~B and B~C give [A,B] and [B,C].
            if (group.size() > 1) {
                groups.add(group);
            }
        }

        // The overlapping groups are passed to ContactImport.combineByContactId to produce the
        // final list.
        return ContactImport.combineByContactId(groups);
    }

    /**
     * Builds one group from the ids that matched no other contact, followed by the ids of every
     * same group. At most one unmatched "com.welrerio" contact is included, while all unmatched
     * contacts of other account types are included.
     */
    public ContactIdGroup getNotAllSameContact() {
        List<ContactIdGroup> groups = getAllSameContact();
        BLog.d(TAG, "All same group = " + groups.toString());
        HashSet<Long> contactIds = getAllContactId();
        ContactIdGroup newGroup = new ContactIdGroup();
        // All ids that belong to any matched group, used below to find contacts that matched
        // nothing.
        List<Long> sameId = new ArrayList<Long>();
        for (ContactIdGroup group : groups) {
            for (Long id : group) {
                sameId.add(id);
            }
        }
        // Set once the first unmatched "com.welrerio" contact is taken, so any later unmatched
        // ones of that type are skipped.
        boolean isLocalAdd = false;
        // contactIds is a HashSet, so which unmatched "com.welrerio" contact is taken first does not
        // follow list order.
        for (long id : contactIds) {
            // Only ids that matched no other contact reach this point. Their account type is then
            // read from mList.
            if (!sameId.contains(id)) {
                for (Contact ct : mList) {
                    // Exclude ID and add ID to new Group
                    if (id == ct.getRawContactId()) {
                        if (!isLocalAdd && "com.welrerio".equals(ct.getContactStruct().getAccountType())) {
                            isLocalAdd = true;
                            newGroup.add(id);
                            continue;
                        }
                        
                        if (!"com.welrerio".equals(ct.getContactStruct().getAccountType())) {
                            newGroup.add(id);
                        }
                    }
                }
            }
        }
        /*
         * If fewer than two entries remain, return an empty group
         */
        if (groups.size() + newGroup.size() < 2) {
            newGroup = new ContactIdGroup();
        } else {
            /*
             * Add the raw ids of every same group
             */
            for (ContactIdGroup group : groups) {
                // Each id in a group is looked up in mList, and the id found there is appended
                // after the unmatched ids, in group order.
                long preId = 0;
                for (long id : group) {
                    for (Contact ct : mList) {
                        if (id == ct.getRawContactId()) {
                            preId = ct.getRawContactId();
                            if (isLocalAdd 
                                    && "com.welrerio".equals(ct.getContactStruct().getAccountType())) {
                            } 
                        }
                    }
                    newGroup.add(preId);
                }
            }
        }
        return newGroup;
    }

    /**
     * Merge contacts into the first contact of the given accountType. If all
     * contacts have that accountType, returns null, which means there is
     * nothing to merge.
     * 
     * @param accountType
     */
    public Contact mergeContactByAccountType(String accountType) {
        // contact is the first contact of the requested type and becomes the merge target. count
        // is the number of contacts of that type, and notSameList collects the rest in list order.
        Contact contact = null;
        List<Contact> notSameList = new ArrayList<Contact>();
        int count = 0;
        long baseID = 0;
        // Find first Same AccountType contact, only merge same accountType
        for (Contact ct : mList) {
            ContactStruct cs = ct.getContactStruct();
            String type = cs.getAccountType();
            if (accountType.equals(type) && contact == null) {
                contact = ct;
                // save rawContact ID
                baseID = ct.getRawContactId();
                count++;
            } else if (accountType.equals(type) && contact != null) {
                count++;
            } else {
                notSameList.add(ct);
            }
        }
        // Nothing to merge when every contact has the type. This includes an empty list, where 0
        // equals 0.
        if (count == mList.size()) {
            return null;
        }
        // When no contact has the type, the first contact is used as the target and baseID stays
        // 0, so the returned Contact has raw id 0. That contact is also in notSameList, and its
        // entries find themselves already present.
        if (contact == null) {
            contact = mList.get(0);
        }
        // The target's struct is changed in place. The lists below are its own lists, so adding to
        // them changes the target contact.
        ContactStruct noSameCS = contact.getContactStruct();
        List<PhoneData> pdList = noSameCS.getPhoneList();
        List<EmailData> edList = noSameCS.getEmailList();
        List<ImData> imList = noSameCS.getImList();
        List<WebsiteData> webList = noSameCS.getWebsiteList();
        List<OrganizationData> organizaionDataList = noSameCS.getOrganizationList();
        List<String> noteList = noSameCS.getNotes();
        List<PostalData> paList = noSameCS.getPostalList();
        List<PhotoData> photos = noSameCS.getPhotoList();
        for (Contact nsContact : notSameList) {
            ContactStruct nsCS = nsContact.getContactStruct();
            // While the target's display name is empty, each other contact's name is tried in
            // turn.
            if (TextUtils.isEmpty(noSameCS.getDisplayName())) {
                contact.replaceNameWith(nsContact);
            }
            // While the target has no birthday, it takes each other contact's birthday in turn, so
            // the first non-empty one is kept.
            if (TextUtils.isEmpty(contact.getBirthday())) {
                noSameCS.setBirthday(nsContact.getBirthday());
            }
            // Phone Data
            for (PhoneData nsPhoneData : nsCS.getPhoneList()) {
                boolean isExist = false;
                for (PhoneData pd : pdList) {
                    if (Utils.formatPhoneNumber(nsPhoneData.data).equals(
                            Utils.formatPhoneNumber(pd.data))) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    pdList.add(nsPhoneData);
                }
            }
            // Email Data
            for (EmailData nsEmailData : nsCS.getEmailList()) {
                boolean isExist = false;
                for (EmailData ed : edList) {
                    if (Utils.formatEmail(nsEmailData.data).equals(Utils.formatEmail(ed.data))) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    edList.add(nsEmailData);
                }
            }
            // Website Data
            for (WebsiteData nsWebsiteData : nsCS.getWebsiteList()) {
                boolean isExist = false;
                for (WebsiteData wd : webList) {
                    if (nsWebsiteData.data.equals(wd.data)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    webList.add(nsWebsiteData);
                }
            }

            // PostalData
            for (PostalData nsPostalData : nsCS.getPostalList()) {
                boolean isExist = false;
                for (PostalData pd : paList) {
                    // Postal entries match when their toString forms are equal, not by equals as
                    // in getMergedBaseContact.
                    if (nsPostalData.toString().equals(pd.toString())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    paList.add(nsPostalData);
                }
            }

            // OrgData
            for (OrganizationData nsOrgData : nsCS.getOrganizationList()) {
                boolean isExist = false;
                for (OrganizationData od : organizaionDataList) {
                    // Organizations match only when company, position, department and label all
                    // agree under Utils.stringEqual.
                    if (Utils.stringEqual(nsOrgData.companyName, od.companyName)
                            && Utils.stringEqual(nsOrgData.positionName, od.positionName)
                            && Utils.stringEqual(nsOrgData.department, od.department)
                            && Utils.stringEqual(nsOrgData.label, od.label)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    organizaionDataList.add(nsOrgData);
                }
            }

            // Photo
            for (PhotoData nsPhotoData : nsCS.getPhotoList()) {
                boolean isExist = false;
                for (PhotoData ph : photos) {
                    // Photos are compared by byte content, so two copies of the same image count
                    // as one.
                    if (Arrays.equals(nsPhotoData.photoBytes, ph.photoBytes)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    photos.add(nsPhotoData);
                }
            }

            // Note
            for (String nsNote : nsCS.getNotes()) {
                boolean isExist = false;
                for (String note : noteList) {
                    if (nsNote.equals(note)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    noteList.add(nsNote);
                }
            }

            // ImData
            for (ImData nsIm : nsCS.getImList()) {
                boolean isExist = false;
                for (ImData im : imList) {
                    if (nsIm.data.equals(im.data)) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    imList.add(nsIm);
                }
            }

        }
        // Wraps the changed target struct with the target's raw id, or 0 when no contact had the
        // requested type.
        return new Contact(noSameCS, baseID);
    }

    public boolean isChooseToMerge() {
        return mChooseToMerge;
    }

    public void setChooseToMerge(boolean chooseToMerge) {
        this.mChooseToMerge = chooseToMerge;
    }

    /**
     * Decides whether two contacts hold the same data, field by field, and returns false as soon
     * as any field fails. The result depends on argument order when exactly one side has account
     * type "com.welrerio", so the two contacts cannot be swapped freely.
     */
    private boolean isSame(ContactStruct cs1, ContactStruct cs2) {
        boolean same = false;
        boolean currentIsWelrerio = "com.welrerio".equals(cs1.getAccountType());
        boolean targetIsWelrerio = "com.welrerio".equals(cs2.getAccountType());
        // compare birthday
        if (!TextUtils.isEmpty(cs1.getBirthday())
                && !cs1.getBirthday().equals(cs2.getBirthday())) {
            return same;
        }
        if (!TextUtils.isEmpty(cs2.getBirthday())
                && !cs2.getBirthday().equals(cs1.getBirthday())) {
            return same;
        }
        if (!TextUtils.isEmpty(cs1.getBirthday()) && !TextUtils.isEmpty(cs2.getBirthday())
                && !cs1.getBirthday().equals(cs2.getBirthday())) {
            return same;
        }
        // compare phone
        List<PhoneData> pd1 = cs1.getPhoneList();
        List<PhoneData> pd2 = cs2.getPhoneList();
        // Entry counts must be equal, or exactly one side must be "com.welrerio" and have at least as
        // many entries. For example, a "com.welrerio" contact with 3 phones against a non-"com.welrerio"
        // one with 2 passes this gate, but 2 against 3 fails, and so does 2 against 3 when neither
        // side (or both) is "com.welrerio". The same gate is repeated for email, IM, organization,
        // website and postal data.
        if (pd1.size() == pd2.size()
                || ((targetIsWelrerio || !currentIsWelrerio || pd1.size() >= pd2.size())
                && (currentIsWelrerio || !targetIsWelrerio || pd1.size() <= pd2.size())
                && (currentIsWelrerio || targetIsWelrerio) && (!currentIsWelrerio || !targetIsWelrerio))) {
            // When only the current side is "com.welrerio" and it has entries, every target entry
            // must appear in the current list. Otherwise every current entry must appear in the
            // target list. Phones are compared after Utils.formatPhoneNumber. A "com.welrerio"
            // contact with phones {A, B} therefore matches a non-"com.welrerio" one with {A}, and
            // also one with no phones at all.
            if (pd1.size() != 0 && !targetIsWelrerio && currentIsWelrerio) {
                for (PhoneData phoneData2 : pd2) {
                    boolean ret = false;
                    for (PhoneData pd : pd1) {
                        if (Utils.formatPhoneNumber(phoneData2.data).equals(
                                Utils.formatPhoneNumber(pd.data))) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            } else if (pd2.size() != 0) {
                for (PhoneData pd : pd1) {
                    boolean ret = false;
                    for (PhoneData phoneData : pd2) {
                        if (Utils.formatPhoneNumber(pd.data).equals(
                                Utils.formatPhoneNumber(phoneData.data))) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            }
        } else {
            return same;
        }
        // compare email
        List<EmailData> eds1 = cs1.getEmailList();
        List<EmailData> eds2 = cs2.getEmailList();
        if (eds1.size() == eds2.size()
                || ((targetIsWelrerio || !currentIsWelrerio || eds1.size() >= eds2.size())
                && (currentIsWelrerio || !targetIsWelrerio || eds1.size() <= eds2.size())
                && (currentIsWelrerio || targetIsWelrerio) && (!currentIsWelrerio || !targetIsWelrerio))) {

            if (eds1.size() != 0 && !targetIsWelrerio && currentIsWelrerio) {
                for (EmailData emailData2 : eds2) {
                    boolean ret = false;
                    for (EmailData ed : eds1) {
                        if (Utils.formatEmail(emailData2.data).equals(Utils.formatEmail(ed.data))) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            } else if (eds2.size() != 0) {
                for (EmailData ed : eds1) {
                    boolean ret = false;
                    for (EmailData emailData : eds2) {
                        if (Utils.formatEmail(ed.data).equals(Utils.formatEmail(emailData.data))) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            }
        } else {
            return same;
        }

        // compare Im
        List<ImData> ims1 = cs1.getImList();
        List<ImData> ims2 = cs2.getImList();
        if (ims1.size() == ims2.size()
                || ((targetIsWelrerio || !currentIsWelrerio || ims1.size() >= ims2.size())
                && (currentIsWelrerio || !targetIsWelrerio || ims1.size() <= ims2.size())
                && (currentIsWelrerio || targetIsWelrerio) && (!currentIsWelrerio || !targetIsWelrerio))) {

            if (ims1.size() != 0 && !targetIsWelrerio && currentIsWelrerio) {
                for (ImData im2 : ims2) {
                    boolean ret = false;
                    for (ImData im : ims1) {
                        if (im2.data.equals(im.data)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            } else if (ims2.size() != 0) {
                for (ImData im : ims1) {
                    boolean ret = false;
                    for (ImData im2 : ims2) {
                        if (im.data.equals(im2.data)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            }
        } else {
            return same;
        }

        // compare OrganizationData
        List<OrganizationData> orgs1 = cs1.getOrganizationList();
        List<OrganizationData> orgs2 = cs2.getOrganizationList();
        if (orgs1.size() == orgs2.size()
                || ((targetIsWelrerio || !currentIsWelrerio || orgs1.size() >= orgs2.size())
                && (currentIsWelrerio || !targetIsWelrerio || orgs1.size() <= orgs2.size())
                && (currentIsWelrerio || targetIsWelrerio) && (!currentIsWelrerio || !targetIsWelrerio))) {

            if (orgs1.size() != 0 && !targetIsWelrerio && currentIsWelrerio) {
                for (OrganizationData org2 : orgs2) {
                    boolean ret = false;
                    for (OrganizationData od : orgs1) {
                        if (Utils.stringEqual(org2.companyName, od.companyName)
                                && Utils.stringEqual(org2.positionName, od.positionName)
                                && Utils.stringEqual(org2.department, od.department)
                                && Utils.stringEqual(org2.label, od.label)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            } else if (orgs2.size() != 0) {
                for (OrganizationData od : orgs1) {
                    boolean ret = false;
                    for (OrganizationData org2 : orgs2) {
                        if (Utils.stringEqual(od.companyName, org2.companyName)
                                && Utils.stringEqual(od.positionName, org2.positionName)
                                && Utils.stringEqual(od.department, org2.department)
                                && Utils.stringEqual(od.label, org2.label)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            }
        } else {
            return same;
        }

        // compare website
        List<WebsiteData> wds1 = cs1.getWebsiteList();
        List<WebsiteData> wds2 = cs2.getWebsiteList();
        if (wds1.size() == wds2.size()
                || ((targetIsWelrerio || !currentIsWelrerio || wds1.size() >= wds2.size())
                && (currentIsWelrerio || !targetIsWelrerio || wds1.size() <= wds2.size())
                && (currentIsWelrerio || targetIsWelrerio) && (!currentIsWelrerio || !targetIsWelrerio))) {

            if (wds1.size() != 0 && !targetIsWelrerio && currentIsWelrerio) {
                for (WebsiteData web2 : wds2) {
                    boolean ret = false;
                    for (WebsiteData web1 : wds1) {
                        if (web2.data.equals(web1.data)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            } else if (wds2.size() != 0) {
                for (WebsiteData web1 : wds1) {
                    boolean ret = false;
                    for (WebsiteData web2 : wds2) {
                        if (web1.data.equals(web2.data)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            }
        } else {
            return same;
        }

        // compare PostalData
        List<PostalData> pds1 = cs1.getPostalList();
        List<PostalData> pds2 = cs2.getPostalList();
        if (pds1.size() == pds2.size()
                || ((targetIsWelrerio || !currentIsWelrerio || pds1.size() >= pds2.size())
                && (currentIsWelrerio || !targetIsWelrerio || pds1.size() <= pds2.size())
                && (currentIsWelrerio || targetIsWelrerio) && (!currentIsWelrerio || !targetIsWelrerio))) {

            if (pds1.size() != 0 && !targetIsWelrerio && currentIsWelrerio) {
                for (PostalData pos2 : pds2) {
                    boolean ret = false;
                    for (PostalData pos1 : pds1) {
                        if (pos2.equals(pos1)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            } else if (pds2.size() != 0) {
                for (PostalData pos1 : pds1) {
                    boolean ret = false;
                    for (PostalData pos2 : pds2) {
                        if (pos1.equals(pos2)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            }
        } else {
            return same;
        }

        // compare notes
        List<String> notes1 = cs1.getNotes();
        List<String> notes2 = cs2.getNotes();

        // A note list counts as empty when it has no entries or when its entries join to an empty
        // string, so [""] counts as empty.
        boolean notes1Empty = notes1.isEmpty();
        boolean notes2Empty = notes2.isEmpty();

        if (!notes1Empty) {
            String note1 = "";
            for (String note : notes1) {
                note1 += note;
            }
            notes1Empty = TextUtils.isEmpty(note1);
        }
        if (!notes2Empty) {
            String note2 = "";
            for (String note : notes2) {
                note2 += note;
            }
            notes2Empty = TextUtils.isEmpty(note2);
        }

        // Notes pass when both sides are empty or both are non-empty, or when the lists have the
        // same size. The containment check below then runs only when cs2 has non-empty notes.
        if (notes1Empty == notes2Empty || notes1.size() == notes2.size()) {
            if (!notes2Empty && !targetIsWelrerio && currentIsWelrerio) {
                for (String note2 : notes2) {
                    boolean ret = false;
                    for (String note1 : notes1) {
                        if (note2.equals(note1)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            } else if (!notes2Empty) {
                for (String note1 : notes1) {
                    boolean ret = false;
                    for (String note2 : notes2) {
                        if (note1.equals(note2)) {
                            ret = true;
                        }
                    }
                    if (!ret) {
                        return same;
                    }
                }
            }
        } else {
            return same;
        }
        // Reached only after every field has passed.
        same = true;
        return same;
    }

    public List<String> getPhoneList() {
        // Distinct formatted numbers of the selected contacts, in hash order, minus removed ones.
        // These are the same strings that removePhone expects.
        List<String> array = new ArrayList<String>();
        Set<String> phoneSet = new HashSet<String>();
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                ContactStruct cs = contact.getContactStruct();
                if (cs.getPhoneList() != null) {
                    for (PhoneData pd : cs.getPhoneList()) {
                        phoneSet.add(Utils.formatPhoneNumber(pd.data));
                    }
                }
            }
        }
        if (phoneSet.size() > 0) {
            for (Object phone : phoneSet.toArray()) {
                if (!mDeletePhoneList.contains(String.valueOf(phone))) {
                    array.add(String.valueOf(phone));
                }
            }
        }
        return array;
    }

    /**
     * The number should be in the formatted form returned by getPhoneList, so it matches the map
     * keys in getMergedBaseContact. Calling this twice with the same value just adds it twice.
     */
    public void removePhone(String phoneNumber) {
        mDeletePhoneList.add(phoneNumber);
    }

    public void removeEmail(String email) {
        mDeleteEmailList.add(email);
    }

    public String getMergedPhoneString(Context context) {
        // Joins every distinct formatted number of the selected contacts, each followed by a
        // newline, so numbers A and B give "A\nB\n" in hash order. Unlike getPhoneList, removed
        // numbers are included.
        String phoneStr = "";
        Set<String> phoneSet = new HashSet<String>();
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                ContactStruct cs = contact.getContactStruct();
                if (cs.getPhoneList() != null) {
                    for (PhoneData pd : cs.getPhoneList()) {
                        phoneSet.add(Utils.formatPhoneNumber(pd.data));
                    }
                }
            }
        }
        if (phoneSet.size() > 0) {
            Object[] phoneArray = phoneSet.toArray();
            for (Object phone : phoneArray) {
                phoneStr += (String)phone + "\n";
            }
        }
        return phoneStr;
    }

    public List<String> getEmailList() {
        // Addresses are deduplicated only after removing spaces, so "a @x" and "a@x" become one
        // entry. Removed addresses are left out.
        List<String> array = new ArrayList<String>();
        Set<String> emailSet = new HashSet<String>();
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                ContactStruct cs = contact.getContactStruct();
                if (!cs.getEmailList().isEmpty()) {
                    for (EmailData email : cs.getEmailList()) {
                        emailSet.add(email.data.replace(" ", ""));
                    }
                }

            }
        }
        if (emailSet.size() > 0) {
            for (Object email : emailSet.toArray()) {
                if (!mDeleteEmailList.contains(String.valueOf(email))) {
                    array.add(String.valueOf(email));
                }
            }
        }
        return array;
    }

    public String getMergedEmailString(Context context) {
        // Like getMergedPhoneString, but for space-stripped email addresses, and removed entries
        // are not left out.
        String emailStr = "";
        Set<String> emailSet = new HashSet<String>();
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                ContactStruct cs = contact.getContactStruct();
                if (!cs.getEmailList().isEmpty()) {
                    for (EmailData email : cs.getEmailList()) {
                        emailSet.add(email.data.replace(" ", ""));
                    }
                }

            }
        }
        if (emailSet.size() > 0) {
            Object[] emailArray = emailSet.toArray();
            for (Object email : emailArray) {
                emailStr += (String)email + "\n";
            }
        }
        return emailStr;
    }

    public List<String> getBirthdayList() {
        // Distinct non-empty birthdays of the selected contacts, in hash order.
        HashSet<String> list = new HashSet<String>();
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                String birthday = contact.getContactStruct().getBirthday();
                if (!TextUtils.isEmpty(birthday)) {
                    list.add(birthday);
                }
            }
        }
        List<String> birthdayList = new ArrayList<String>();
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            birthdayList.add(it.next());
        }
        return birthdayList;
    }

    public List<byte[]> getPhotoList() {
        // A HashSet of arrays compares by identity, so the loop checks content with Arrays.equals
        // to keep each distinct image once.
        HashSet<byte[]> photoList = new HashSet<byte[]>();
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                boolean isExist = false;
                for (byte[] photo : photoList) {
                    if (Arrays.equals(photo, contact.getPhotoByte())) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    photoList.add(contact.getPhotoByte());
                }
            }
        }
        List<byte[]> photos = new ArrayList<byte[]>();
        Iterator<byte[]> it = photoList.iterator();
        while (it.hasNext()) {
            photos.add(it.next());
        }
        return photos;
    }

    public void setMergeContactName(String name) {
        // Takes the first selected contact whose display name equals the given name exactly. If
        // none matches, temp stays null and null is passed to replaceNameWith.
        Contact temp = null;
        for (Contact contact : mList) {
            if (contact.isSelected() && contact.getDisplayName().equals(name)) {
                temp = contact;
                break;
            }
        }
        mMergedContact.replaceNameWith(temp);
    }

    public void setMergeContactBirthday(String birthday) {
        mMergedContact.getContactStruct().setBirthday(birthday);
    }

    /**
     * The photo is replaced only when the suggestion already has one. With an empty photo list the
     * call changes nothing.
     */
    public void setMergeContactPhoto(byte[] photo) {
        List<PhotoData> photoList = mMergedContact.getContactStruct().getPhotoList();
        if (!photoList.isEmpty()) {
            photoList.clear();
            mMergedContact.getContactStruct().addPhotoBytes(null, photo);
        }
    }

    public Contact getSuggestMergeContact() {
        // The cached suggestion is reused when every id from the last rebuild is still selected.
        // For example, after a rebuild with {3, 5}, selecting 3, 5 and 8 gives a count of 2, equal
        // to the stored size, so the cache is returned.
        List<Long> lastSelectIDList = getLastSelectIDList();
        if (lastSelectIDList != null) {
            int count = 0;
            for (Contact contact : mList) {
                if (contact.isSelected() && lastSelectIDList.contains(contact.getRawContactId())) {
                    count++;
                }
            }
            if (count == mLastSelectIDList.size()) {
                return mMergedContact;
            }
        }
        // Rebuilding also clears the removed phone and email lists, since they applied to the old
        // selection.
        refreshLastSelectIDList();
        Contact baseContact = null;
        // The first selected contact is the default base, and the first selected social contact
        // replaces it. At least one contact must be selected, or the suggestion helpers receive
        // null.
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                if (baseContact == null) {
                    baseContact = contact;
                }
                if (contact.isSocial() && contact.isSelected()) {
                    baseContact = contact;
                    break;
                }
            }
        }
        // An existing suggestion is only patched where its values no longer come from a selected
        // contact. Otherwise a blank struct with raw id 0 is filled with name, birthday and photo.
        if (mMergedContact != null) {
            updateSuggestMergeContact(baseContact);
        } else {
            mMergedContact = new Contact(new ContactStruct(), 0L);
            setSuggestName(baseContact);
            setSuggestBirthday(baseContact);
            setSuggestPhoto(baseContact);
        }
        return mMergedContact;
    }

    /**
     * Each of name, birthday and photo is suggested again only when no selected contact still
     * provides the current value. A name is kept only if it matches and Utils.isChineseName
     * accepts it, so any other name is always suggested again.
     */
    private void updateSuggestMergeContact(Contact changedContact) {
        if (mMergedContact == null) {
            return;
        }
        boolean nameNeedSuggest = true;
        boolean birthdayNeedSuggest = true;
        boolean photoNeedSuggest = true;
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                if (!TextUtils.isEmpty(contact.getDisplayName())
                        && contact.getDisplayName().equals(mMergedContact.getDisplayName())) {
                    if (Utils.isChineseName(mMergedContact.getDisplayName())) {
                        nameNeedSuggest = false;
                    }
                }
                // Every selected contact must return a non-null birthday here, since equals is
                // called on it directly.
                if (birthdayNeedSuggest && contact.getBirthday().equals(mMergedContact.getBirthday())) {
                    birthdayNeedSuggest = false;
                }
                if (photoNeedSuggest
                        && Arrays.equals(contact.getPhotoByte(), mMergedContact.getPhotoByte())) {
                    photoNeedSuggest = false;
                }
            }
        }
        if (nameNeedSuggest) {
            setSuggestName(changedContact);
        }
        if (birthdayNeedSuggest) {
            setSuggestBirthday(changedContact);
        }
        if (photoNeedSuggest) {
            setSuggestPhoto(changedContact);
        }

    }

    /**
     * When the base name fails Utils.isChineseName, each selected contact with a name overwrites
     * the suggestion, and the walk stops at the first one that passes. For example, names "Ann"
     * then "Bo", with neither passing, leave "Bo".
     */
    private void setSuggestName(Contact contact) {
        if (!Utils.isChineseName(contact.getDisplayName())) {
            for (Contact ct : mList) {
                if (ct.isSelected() && !TextUtils.isEmpty(ct.getDisplayName())) {
                    mMergedContact.replaceNameWith(ct);
                    if (Utils.isChineseName(ct.getDisplayName())) {
                        break;
                    }
                }
            }
        } else {
            mMergedContact.replaceNameWith(contact);
        }
    }

    /**
     * Uses the base contact's birthday, or else the first non-empty birthday among the selected
     * contacts. If there is none, the suggestion keeps its current value.
     */
    private void setSuggestBirthday(Contact contact) {
        if (TextUtils.isEmpty(contact.getContactStruct().getBirthday())) {
            for (Contact c : mList) {
                if (c.isSelected() && !TextUtils.isEmpty(c.getContactStruct().getBirthday())) {
                    mMergedContact.getContactStruct().setBirthday(c.getContactStruct().getBirthday());
                    break;
                }
            }
        } else {
            mMergedContact.getContactStruct().setBirthday(contact.getContactStruct().getBirthday());
        }
    }

    /**
     * Uses the base contact's photo bytes, or else the first selected contact with a non-empty
     * photo. Existing photos are cleared first, so the suggestion holds exactly one. If no photo
     * is found, it is left unchanged.
     */
    private void setSuggestPhoto(Contact contact) {
        if (contact.getPhotoByte().length == 0) {
            for (Contact c : mList) {
                if (c.isSelected() && c.getPhotoByte().length != 0) {
                    if (mMergedContact.getContactStruct().getPhotoList() != null) {
                        mMergedContact.getContactStruct().getPhotoList().clear();
                    }
                    mMergedContact.getContactStruct().addPhotoBytes(null, c.getPhotoByte());
                    break;
                }
            }
        } else {
            if (mMergedContact.getContactStruct().getPhotoList() != null) {
                mMergedContact.getContactStruct().getPhotoList().clear();
            }
            mMergedContact.getContactStruct().addPhotoBytes(null, contact.getPhotoByte());
        }
    }

    public String getFirstContactInfo() {
        String result = "";
        if (mList == null || mList.isEmpty()) {
            return result;
        }
        // Only the first contact in the list is used, whether or not it is selected. Each
        // non-empty string loses its last character, for example "12;" becomes "12", and the two
        // results are joined.
        String phoneInfo = mList.get(0).getPhoneInformation();
        String emailInfo = mList.get(0).getEmailInformation();
        if (!TextUtils.isEmpty(phoneInfo)) {
            phoneInfo = phoneInfo.substring(0, phoneInfo.length() - 1);
        }
        if (!TextUtils.isEmpty(emailInfo)) {
            emailInfo = emailInfo.substring(0, emailInfo.length() - 1);
        }
        result = phoneInfo + emailInfo;
        return result;
    }

    public boolean hasSocialContacts() {
        // Checks every contact, not only the selected ones.
        for (Contact contact : mList) {
            if (contact.isSocial()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces one "[accountName,accountType]" pair per contact, for example "[a,com.welrerio][b,x]".
     */
    public String getDuplicateAccountStr() {
        String accountStr = "";
        for (Contact contact : mList) {
            ContactStruct cs = contact.getContactStruct();
            accountStr += "[" + cs.getAccountName() + "," + cs.getAccountType() + "]";
        }
        return accountStr;
    }

    /**
     * Null until getSuggestMergeContact has rebuilt the list at least once.
     */
    public List<Long> getLastSelectIDList() {
        return mLastSelectIDList;
    }

    /**
     * Records the selection that the suggestion now reflects and resets the removed entries, so
     * getSuggestMergeContact can tell later whether the selection still matches.
     */
    private void refreshLastSelectIDList() {
        if (mLastSelectIDList == null) {
            mLastSelectIDList = new ArrayList<Long>();
        } else {
            mLastSelectIDList.clear();
        }
        for (Contact contact : mList) {
            if (contact.isSelected()) {
                mLastSelectIDList.add(contact.getRawContactId());
            }
        }
        mDeletePhoneList.clear();
        mDeleteEmailList.clear();
    }

}
