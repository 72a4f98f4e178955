/*
 * Finds and merges duplicate contacts. analyzeMergeList first reports contacts that hold the same
 * raw phone number or email twice, then groups contact ids that share a formatted phone number, an
 * email or a name. It joins groups that share an id, keeps at most one social contact per group,
 * and returns every group that still has more than one id. merge writes each chosen base contact
 * and deletes the other selected contacts, while mergeSelf removes repeated emails and phones
 * inside one contact. Both merge and deleteNotSocialContacts release a ContactLock status when
 * they finish.
 */
package com.welrerio.contacts.manage.merge;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.common.util.BLog;
import com.welrerio.contacts_plus.R;
import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;
import com.welrerio.sync.client.vdata.card.ContactStruct.EmailData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhoneData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactMerge implements MergeHandler {

	private static final String TAG = "ContactMerge";
	/**
	 * Supplies the contact data that analysis reads: raw and formatted phone values, emails, names
	 * and social-contact flags.
	 */
	private ContactsOprerations mContactsOprerations;
	/**
	 * Optional progress listener; while it is null, merge and mergeSelf send no messages.
	 */
	private AnalyzeCallback mCallback;
	private Context mContext;

	public ContactMerge(Context context) {
		mContactsOprerations = new ContactsOprerations(context);
		mContext = context;
	}

	/**
	 * Buckets ids by the string form of each value, so a null value becomes "null" and all nulls
	 * land in one group. Groups with a single id stay in the result; groupedByField drops them
	 * afterwards.
	 */
	static List<ContactIdGroup> analyzeByField(ArrayList<KeyValues> fieldValueList) {

		if (fieldValueList == null || fieldValueList.isEmpty()) {
			return Collections.emptyList();
		}

		long start = System.currentTimeMillis();

		HashMap<String, ContactIdGroup> groupMap = new HashMap<String, ContactIdGroup>();
		for (KeyValues kv : fieldValueList) {
			long contactId = kv.id();
			String value = String.valueOf(kv.value());
			if (groupMap.containsKey(value)) {
				ContactIdGroup group = groupMap.get(value);
				group.add(contactId);
			} else {
				ContactIdGroup newGroup = new ContactIdGroup();
				newGroup.add(contactId);
				groupMap.put(value, newGroup);
			}
		}

		List<ContactIdGroup> list = new ArrayList<ContactIdGroup>();
		for (Map.Entry<String, ContactIdGroup> entry : groupMap.entrySet()) {
			list.add(entry.getValue());
		}
		BLog.d(TAG, "AnalyzeByField total spend time = "
				+ (System.currentTimeMillis() - start) + "ms");
		return list;
	}

	/**
	 * Each inner list holds the ids that share one value. An id that appears twice in the same
	 * list means one contact holds that value twice. For example, [5, 7, 5] yields 5, and [5, 7]
	 * yields nothing.
	 */
	static HashSet<Long> analyzeSelfByField(List<List<Long>> list) {

		if (list == null || list.isEmpty()) {
			return new HashSet<Long>();
		}
		HashSet<Long> conflictVales = new HashSet<Long>();
		for (List<Long> ids : list) {
			for (long id : ids) {
				// The inner scan stops once a second match is found, because only "more than one"
				// matters.
				int dupCount = 0;
				for (long longInt : ids) {
					if (id == longInt) {
						dupCount++;
					}
					if (dupCount > 1) {
						break;
					}
				}
				if (dupCount > 1) {
					conflictVales.add(id);
				}
			}
		}
		return conflictVales;
	}

	/**
	 * An empty set returns before any content-resolver call. Otherwise the whole set is turned
	 * into an array and deleted as the range from 0 to its size.
	 */
	private void batchDelContact(HashSet<Long> idsSet) {

		if (idsSet.size() == 0) {
			return;
		}

		long[] ids = Utils.toLongArray(idsSet);
		ContactOperator.batchDeleteWithNotSyncCaller(ids, 0, idsSet.size(),
				mContext.getContentResolver());
		BLog.d(TAG, "batch delete contact, ids is " + idsSet.toString()
				+ " , count: " + idsSet.size());
	}

	/**
	 * A group that shares an id with any later group is passed to that later group through moveTo
	 * and left out of the result. Only groups with no overlap further down the list are kept, so
	 * the last group in an overlapping chain is the one returned.
	 */
	static List<ContactIdGroup> combineByContactId(List<ContactIdGroup> list) {

		if (list.isEmpty()) {
			return Collections.emptyList();
		}

		long start = System.currentTimeMillis();

		List<ContactIdGroup> combinedList = new ArrayList<ContactIdGroup>();

		for (int i = 0; i < list.size(); i++) {
			ContactIdGroup group = list.get(i);
			boolean remove = false;
			for (int j = i + 1; j < list.size(); j++) {
				ContactIdGroup laterGroup = list.get(j);
				if (group.hasSameContactId(laterGroup)) {
					group.moveTo(laterGroup);
					remove = true;
				}
			}
			if (!remove) {
				combinedList.add(group);
			}
		}

		BLog.d(TAG, "Combine spend time = " + (System.currentTimeMillis() - start) + "ms");
		return combinedList;
	}

	/**
	 * Same bucketing as analyzeByField, but only values held by two or more ids are returned.
	 * analyzeSelfByField scans each of those lists.
	 */
	static List<List<Long>> getDuplicateFieldIdList(
			List<KeyValues> fieldValueList) {
		if (fieldValueList == null || fieldValueList.isEmpty()) {
			return Collections.emptyList();
		}
		Map<String, List<Long>> map = new HashMap<String, List<Long>>();
		for (KeyValues knv : fieldValueList) {
			long id = knv.id();
			String fieldValue = String.valueOf(knv.value());
			if (map.containsKey(fieldValue)) {
				map.get(fieldValue).add(id);
			} else {
				List<Long> list = new ArrayList<Long>();
				list.add(id);
				map.put(fieldValue, list);
			}
		}

		List<List<Long>> res = new ArrayList<List<Long>>();
		for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
			if (entry.getValue().size() > 1) {
				res.add(entry.getValue());
			}
		}
		return res;

	}

	/**
	 * socialContacts maps a contact id to its social flag. Only ids flagged true count.
	 */
	private List<ContactIdGroup> getNeedMergeList(
			List<ContactIdGroup> finalDuplicateList) {

		List<ContactIdGroup> needMergeList = new ArrayList<ContactIdGroup>();
		HashMap<Long, Boolean> socialContacts = mContactsOprerations
				.getSocialContacts();
		for (ContactIdGroup group : finalDuplicateList) {
			boolean existsAccount = false;
			// Walks a clone because ids are removed from group inside the loop.
			for (long id : (ContactIdGroup) group.clone()) {
				if (socialContacts.containsKey(id)
						&& socialContacts.get(id).booleanValue()) {
					// The first social id met in a group is kept, and each later social id is
					// removed. A group left with one id or none is dropped.
					if (!existsAccount) {
						existsAccount = true;
					} else {
						group.remove(id);
					}
				}
			}
			if (group.size() > 1) {
				needMergeList.add(group);
			}
		}
		return needMergeList;
	}

	/**
	 * Phone, email and name groups are pooled before combining, so two contacts sharing a phone
	 * number and a third sharing that contact's name can end up in one group.
	 */
	private List<ContactIdGroup> groupEmailPhoneNameDuplicateList(
			ArrayList<KeyValues> phoneValueList,
			ArrayList<KeyValues> emailValueList) {

		ArrayList<KeyValues> nameValueList = mContactsOprerations
				.getContactsName();
		List<ContactIdGroup> duplicateList = new ArrayList<ContactIdGroup>();
		duplicateList.addAll(groupedByField(phoneValueList));
		duplicateList.addAll(groupedByField(emailValueList));
		duplicateList.addAll(groupedByField(nameValueList));

		return combineByContactId(duplicateList);
	}

	/**
	 * Produces groups of ids that share a value, each with at least two members.
	 */
	static List<ContactIdGroup> groupedByField(
			ArrayList<KeyValues> fieldValueList) {

		long startGroup = System.currentTimeMillis();
		List<ContactIdGroup> contactIdGroups = analyzeByField(fieldValueList);
		if (contactIdGroups.size() > 0) {
			contactIdGroups = removeGroupsWithSignalContact(contactIdGroups);
		}
		BLog.d(TAG, "Group by field spend time =" + (System.currentTimeMillis() - startGroup) + "ms");
		return contactIdGroups;
	}

	/**
	 * Duplicates are detected by the formatted address. When a repeat is found, the new entry
	 * replaces the stored one unless the stored one is TYPE_MOBILE or the new one is TYPE_OTHER.
	 * For example, a stored HOME entry is replaced by a later WORK entry, but a stored MOBILE
	 * entry always stays.
	 */
	static boolean mergeSelfEmail(ContactStruct contactStruct) {

		List<EmailData> emailList = contactStruct.getEmailList();
		Map<String, EmailData> emailMap = new HashMap<String, EmailData>();
		boolean isDuplicated = false;
		for (EmailData emailData : emailList) {
			String source = emailData.data;
			String emailAddress = Utils.formatEmail(source);
			if (!emailMap.containsKey(emailAddress)) {
				emailMap.put(emailAddress, emailData);
				continue;
			}
			if (emailMap.get(emailAddress).type != Email.TYPE_MOBILE
					&& emailData.type != Email.TYPE_OTHER) {
				emailMap.put(emailAddress, emailData);
			}
			BLog.d(TAG, contactStruct.getDisplayName()
					+ "'s duplicate email :" + emailData.data);
			isDuplicated = true;
		}

		// The list is rebuilt from the map even when nothing was duplicated, so the order follows
		// the HashMap and may change.
		contactStruct.getEmailList().clear();
		for (Map.Entry<String, EmailData> entry : emailMap.entrySet()) {
			EmailData data = entry.getValue();
			contactStruct.addEmail(data.type, data.data, data.label,
					data.isPrimary);
		}
		return isDuplicated;
	}

	/**
	 * Phone counterpart of mergeSelfEmail, keyed by the formatted number. It uses the same
	 * replacement rule with Phone.TYPE_MOBILE and Phone.TYPE_OTHER, and the same unconditional
	 * rebuild.
	 */
	static boolean mergeSelfPhone(ContactStruct contactStruct) {

		List<PhoneData> phoneList = contactStruct.getPhoneList();
		Map<String, PhoneData> phoneMap = new HashMap<String, PhoneData>();
		boolean isDuplicated = false;
		for (PhoneData phoneData : phoneList) {
			String source = phoneData.data;
			String number = Utils.formatPhoneNumber(source);
			if (!phoneMap.containsKey(number)) {
				phoneMap.put(number, phoneData);
				continue;
			}
			if (phoneMap.get(number).type != Phone.TYPE_MOBILE
					&& phoneData.type != Phone.TYPE_OTHER) {
				phoneMap.put(number, phoneData);
			}
			BLog.d(TAG, contactStruct.getDisplayName()
					+ "'s duplicate phone :" + phoneData.data);
			isDuplicated = true;
		}

		contactStruct.getPhoneList().clear();
		for (Map.Entry<String, PhoneData> entry : phoneMap.entrySet()) {
			contactStruct.addPhone(entry.getValue());
		}
		return isDuplicated;
	}

	/**
	 * Keeps only groups with more than one id, because a lone contact has nothing to merge with.
	 */
	private static List<ContactIdGroup> removeGroupsWithSignalContact(
			List<ContactIdGroup> groups) {

		long start = System.currentTimeMillis();
		if (groups.size() == 0) {
			return groups;
		}

		List<ContactIdGroup> groupsRemoved = new ArrayList<ContactIdGroup>();
		for (ContactIdGroup group : groups) {
			if (group.size() > 1) {
				groupsRemoved.add(group);
			}
		}
		BLog.d(TAG, "Remove groups with signal contact spend time total = "
				+ (System.currentTimeMillis() - start) + "ms");

		return groupsRemoved;
	}

	/**
	 * Each returned string is either a single contact id from the self-duplicate checks or the
	 * toString of a group that needs merging. The same id can show up in both forms.
	 */
	@Override
	public List<String> analyzeMergeList() {

		List<String> mergeList = new ArrayList<String>();

		long start = System.currentTimeMillis();
		ArrayList<KeyValues> numberNoFormatList = mContactsOprerations
				.getPhoneNoFormatList();
		// The raw, unformatted numbers are used here, so that only exact repeats inside one
		// contact are reported.
		HashSet<Long> dupAnalyze = analyzeSelfByField(getDuplicateFieldIdList(numberNoFormatList));
		Iterator<Long> it = dupAnalyze.iterator();
		while (it.hasNext()) {
			mergeList.add(it.next() + "");
		}
		long phoneTime = System.currentTimeMillis();
		Log.d("ContactMergeActivity", "Analyze phone spend time = " + (phoneTime - start));

		// get duplicate email
		ArrayList<KeyValues> emailValueList = mContactsOprerations.getEmailList();
		HashSet<Long> emailAnalyze = analyzeSelfByField(getDuplicateFieldIdList(emailValueList));
		Iterator<Long> emailit = emailAnalyze.iterator();
		while (emailit.hasNext()) {
			mergeList.add(emailit.next() + "");
		}
		long emailTime = System.currentTimeMillis();
		Log.d("ContactMergeActivity", "Analyze email spend time = " + (emailTime - phoneTime));
		// get duplicate phone,email,name
		ArrayList<KeyValues> phoneValueList = mContactsOprerations
				.formatPhoneValue(numberNoFormatList);
		List<ContactIdGroup> finalDuplicateList = groupEmailPhoneNameDuplicateList(
				phoneValueList, emailValueList);
		long duplicateTime = System.currentTimeMillis();
		Log.d("ContactMergeActivity", "Analyze contacts duplicate spend time = " + (duplicateTime - emailTime));
		// keep at most one social contact in each duplicate group
		List<ContactIdGroup> mergeContacts = getNeedMergeList(finalDuplicateList);
		long needMergeTime = System.currentTimeMillis();
		Log.d("ContactMergeActivity", "Analyze need merge duplicate contact spend time = " + (needMergeTime - duplicateTime));

		for (ContactIdGroup contacts : mergeContacts) {
			mergeList.add(contacts.toString());
		}
		Log.d("ContactMergeActivity", "Analyze Merge List :" + mergeList.toString() + " ** siz = " + mergeList.size());
		long sTime = System.currentTimeMillis();
		Log.d("ContactMergeActivity", "Analyze Merge List to String spend time = " + (sTime - needMergeTime));

		return mergeList;
	}

	@Override
	public void deleteNotSocialContacts() {

		// The returned ids are deleted as one batch. The DELETE_LOCAL lock is released afterwards,
		// even when the set is empty.
		HashSet<Long> notSocialContacts = mContactsOprerations
				.deleteNotSocialContact();
		batchDelContact(notSocialContacts);
		ContactLock.unLockStatus(ContactLock.DELETE_LOCAL);
	}

	@Override
	public boolean merge(List<DuplicatedContacts> list) {

		// Entries not chosen for merging are skipped entirely.
		for (DuplicatedContacts dupnlist : list) {
			if (dupnlist.isChooseToMerge()) {
				Contact contact = dupnlist.getMergedBaseContact();
				if (mCallback != null) {
					String name = contact.getDisplayName();
					// A contact without a display name is shown by its first phone number, or else
					// by its first email. If it has neither, the name stays empty.
					if (TextUtils.isEmpty(name)) {
						if (!contact.getContactStruct().getPhoneList().isEmpty()) {
							name = contact.getContactStruct().getPhoneList().get(0).data;
						} else if (!contact.getContactStruct().getEmailList().isEmpty()) {
							name = contact.getContactStruct().getEmailList().get(0).data;
						}
					}

					String callbackValues = String.format(mContext.getString(R.string.contact_duplicate_merging), name);
					mCallback.msgCallback(callbackValues);
				}
				// The base contact's raw id is passed in so that it is excluded from the ids to
				// delete.
				HashSet<Long> notRetainedIds = dupnlist
						.getSelectedNotBeRetainedIds(contact.getRawContactId());
				// The merged data is written to the retained raw contact before the others are
				// deleted.
				updateContact(contact.getRawContactId(),
						contact.getContactStruct());
				batchDelContact(notRetainedIds);
			}
		}
		// The MERGE lock is released only after every chosen entry has been processed, and the
		// method then returns true.
		ContactLock.unLockStatus(ContactLock.MERGE);
		return true;
	}

	/**
	 * Unlike mergeSelfEmail and mergeSelfPhone, this reports each duplicate through the callback.
	 * It rewrites the email or phone list only when that kind had a duplicate, so an untouched
	 * list keeps its order. Each duplicate gets the same replacement rule, where a stored MOBILE
	 * entry stays and a new OTHER entry never replaces.
	 */
	public boolean mergeSelf(ContactStruct contactStruct) {

		boolean isDuplicated = false;

		List<EmailData> emails = contactStruct.getEmailList();

		Map<String, EmailData> emailMap = new HashMap<String, EmailData>();
		for (EmailData emailData : emails) {
			String source = emailData.data;
			String emailAddress = Utils.formatEmail(source);

			if (!emailMap.containsKey(emailAddress)) {
				emailMap.put(emailAddress, emailData);
				continue;
			}

			if (emailMap.get(emailAddress).type != Email.TYPE_MOBILE
					&& emailData.type != Email.TYPE_OTHER) {
				emailMap.put(emailAddress, emailData);
			}

			BLog.d(TAG, contactStruct.getDisplayName()
					+ "'s duplicate email :" + emailData.data);
			if (mCallback != null) {
				// The formatted address stands in for the name when the contact has no display
				// name.
				String callbackValues = String.format(mContext.getString(R.string.contact_merge_one_email),
						contactStruct.getDisplayName() == null ? emailAddress : contactStruct
								.getDisplayName());
				mCallback.msgCallback(callbackValues);
			}
			isDuplicated = true;
		}

		if (isDuplicated) {
			contactStruct.getEmailList().clear();
			for (Map.Entry<String, EmailData> entry : emailMap.entrySet()) {
				EmailData data = entry.getValue();
				contactStruct.addEmail(data.type, data.data, data.label,
						data.isPrimary);
			}
		}

		List<PhoneData> phones = contactStruct.getPhoneList();

		Map<String, PhoneData> phoneMap = new HashMap<String, PhoneData>();
		boolean isPhoneDuplicated = false;
		for (PhoneData phoneData : phones) {
			String source = phoneData.data;
			String number = Utils.formatPhoneNumber(source);

			if (!phoneMap.containsKey(number)) {
				phoneMap.put(number, phoneData);
				continue;
			}

			if (phoneMap.get(number).type != Phone.TYPE_MOBILE
					&& phoneData.type != Phone.TYPE_OTHER) {
				phoneMap.put(number, phoneData);
			}

			BLog.d(TAG, contactStruct.getDisplayName()
					+ "'s duplicate phone :" + phoneData.data);
			if (mCallback != null) {
				String callbackValues = String.format(mContext.getString(R.string.contact_merge_one_phone),
						contactStruct.getDisplayName() == null ? number : contactStruct
								.getDisplayName());
				mCallback.msgCallback(callbackValues);
			}
			isPhoneDuplicated = true;
		}

		if (isPhoneDuplicated) {
			contactStruct.getPhoneList().clear();
			for (Map.Entry<String, PhoneData> entry : phoneMap.entrySet()) {
				contactStruct.addPhone(entry.getValue());
			}
		}

		// Returns true if either the emails or the phones had a repeat.
		return isDuplicated || isPhoneDuplicated;
	}

	public interface AnalyzeCallback {

		void msgCallback(String msg);
	}

	/**
	 * Replaces any earlier listener. Passing null turns the messages off.
	 */
	public void registerCallback(AnalyzeCallback cb) {
		mCallback = cb;
	}

	/**
	 * Writes the whole struct to the given raw contact through ContactOperator's not-sync caller
	 * path.
	 */
	public void updateContact(long id, ContactStruct cs) {

		ContactOperator.updateWithNotSyncCaller(id, cs, mContext.getContentResolver());
		BLog.d(TAG, "update contact " + cs.getDisplayName() + "  whose raw id is " + id);
	}
}
