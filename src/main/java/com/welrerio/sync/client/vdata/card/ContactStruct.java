package com.welrerio.sync.client.vdata.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One raw contact: its account, names and the lists of its data rows. Lists are never null.
 * First and last name are the given and family name under other names.
 */
public class ContactStruct {

	public static class PhoneData {
		public int type;
		public String data;
		public String label;
		public boolean isPrimary;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PhoneData)) {
				return false;
			}
			PhoneData p = (PhoneData) o;
			return type == p.type && eq(data, p.data) && eq(label, p.label) && isPrimary == p.isPrimary;
		}

		@Override
		public int hashCode() {
			return hash(type, data, label);
		}
	}

	public static class EmailData {
		public int type;
		public String data;
		public String label;
		public boolean isPrimary;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof EmailData)) {
				return false;
			}
			EmailData e = (EmailData) o;
			return type == e.type && eq(data, e.data) && eq(label, e.label) && isPrimary == e.isPrimary;
		}

		@Override
		public int hashCode() {
			return hash(type, data, label);
		}
	}

	public static class ImData {
		public int type;
		public String data;
		public String label;
		public String customProtocol;
		public boolean isPrimary;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImData)) {
				return false;
			}
			ImData i = (ImData) o;
			return type == i.type && eq(data, i.data) && eq(label, i.label)
					&& eq(customProtocol, i.customProtocol) && isPrimary == i.isPrimary;
		}

		@Override
		public int hashCode() {
			return hash(type, data, label, customProtocol);
		}
	}

	public static class WebsiteData {
		public int type;
		public String data;
		public String label;
		public boolean isPrimary;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof WebsiteData)) {
				return false;
			}
			WebsiteData w = (WebsiteData) o;
			return type == w.type && eq(data, w.data) && eq(label, w.label) && isPrimary == w.isPrimary;
		}

		@Override
		public int hashCode() {
			return hash(type, data, label);
		}
	}

	public static class PhotoData {
		public int type;
		public String formatName;
		public byte[] photoBytes;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PhotoData)) {
				return false;
			}
			PhotoData p = (PhotoData) o;
			return type == p.type && eq(formatName, p.formatName) && Arrays.equals(photoBytes, p.photoBytes);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(photoBytes);
		}
	}

	public static class OrganizationData {
		public int type;
		public String companyName;
		public String positionName;
		public String department;
		public String label;
		public boolean isPrimary;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof OrganizationData)) {
				return false;
			}
			OrganizationData g = (OrganizationData) o;
			return type == g.type && eq(companyName, g.companyName) && eq(positionName, g.positionName)
					&& eq(department, g.department) && eq(label, g.label) && isPrimary == g.isPrimary;
		}

		@Override
		public int hashCode() {
			return hash(type, companyName, positionName, department);
		}
	}

	public static class PostalData {
		public int type;
		public String pobox;
		public String extendedAddress;
		public String street;
		public String localty;
		public String region;
		public String postalCode;
		public String country;
		public String label;
		public boolean isPrimary;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PostalData)) {
				return false;
			}
			PostalData p = (PostalData) o;
			return type == p.type && eq(pobox, p.pobox) && eq(extendedAddress, p.extendedAddress)
					&& eq(street, p.street) && eq(localty, p.localty) && eq(region, p.region)
					&& eq(postalCode, p.postalCode) && eq(country, p.country) && eq(label, p.label)
					&& isPrimary == p.isPrimary;
		}

		@Override
		public int hashCode() {
			return hash(type, street, localty, postalCode);
		}
	}

	static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	static int hash(int type, String... values) {
		return 31 * type + Arrays.hashCode(values);
	}

	/** Display name as the provider computed it. */
	public String display_name;
	/** True when the raw contact is linked to a Welrerio user (SYNC4 not 0). */
	public boolean mWelrerioF;

	private String mAccountName;
	private String mAccountType;
	private String mBirthday;
	private String mWelrerioUid;
	private String mFamilyName;
	private String mGivenName;
	private String mMiddleName;
	private String mPrefix;
	private String mSuffix;
	private String mPhoneticFamilyName;
	private String mPhoneticGivenName;
	private String mPhoneticMiddleName;
	private String mNickName;
	private boolean mFavorite;
	private String mRingtoneFile;
	private String mSourceId;
	private boolean mPrefPhone;
	private boolean mPrefEmail;
	private boolean mPrefAdr;
	private boolean mPrefOrg;

	private final List<PhoneData> mPhoneList = new ArrayList<PhoneData>();
	private final List<EmailData> mEmailList = new ArrayList<EmailData>();
	private final List<ImData> mImList = new ArrayList<ImData>();
	private final List<WebsiteData> mWebsiteList = new ArrayList<WebsiteData>();
	private final List<PhotoData> mPhotoList = new ArrayList<PhotoData>();
	private final List<OrganizationData> mOrganizationList = new ArrayList<OrganizationData>();
	private final List<PostalData> mPostalList = new ArrayList<PostalData>();
	private final List<String> mNotes = new ArrayList<String>();
	private final List<String> mGroupList = new ArrayList<String>();

	public ContactStruct() {
	}

	public String getAccountName() {
		return mAccountName;
	}

	public String getAccountType() {
		return mAccountType;
	}

	public void setAccount(String name, String type) {
		mAccountName = name;
		mAccountType = type;
	}

	public void setAccountType(String type) {
		mAccountType = type;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}

	public String getDisplayName() {
		return display_name;
	}

	public void setDisplayName(String name) {
		display_name = name;
	}

	/** The contact's name as shown, the display name. */
	public String getName() {
		return display_name;
	}

	/**
	 * name holds family, given, middle, prefix, suffix, phonetic family, phonetic given and
	 * phonetic middle name, in that order.
	 */
	public void setName(String[] name) {
		mFamilyName = name[0];
		mGivenName = name[1];
		mMiddleName = name[2];
		mPrefix = name[3];
		mSuffix = name[4];
		mPhoneticFamilyName = name[5];
		mPhoneticGivenName = name[6];
		mPhoneticMiddleName = name[7];
	}

	public String getWelrerioUid() {
		return mWelrerioUid;
	}

	public String getGivenName() {
		return mGivenName;
	}

	public void setGivenName(String name) {
		mGivenName = name;
	}

	public String getFirstName() {
		return mGivenName;
	}

	public void setFirstName(String name) {
		mGivenName = name;
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String name) {
		mFamilyName = name;
	}

	public String getLastName() {
		return mFamilyName;
	}

	public void setLastName(String name) {
		mFamilyName = name;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public void setMiddleName(String name) {
		mMiddleName = name;
	}

	public String getPrefix() {
		return mPrefix;
	}

	public void setPrefix(String prefix) {
		mPrefix = prefix;
	}

	public String getSuffix() {
		return mSuffix;
	}

	public void setSuffix(String suffix) {
		mSuffix = suffix;
	}

	public String getPhoneticGivenName() {
		return mPhoneticGivenName;
	}

	public void setPhoneticGivenName(String name) {
		mPhoneticGivenName = name;
	}

	public String getPhoneticFirstName() {
		return mPhoneticGivenName;
	}

	public void setPhoneticFirstName(String name) {
		mPhoneticGivenName = name;
	}

	public String getPhoneticFamilyName() {
		return mPhoneticFamilyName;
	}

	public void setPhoneticFamilyName(String name) {
		mPhoneticFamilyName = name;
	}

	public String getPhoneticLastName() {
		return mPhoneticFamilyName;
	}

	public void setPhoneticLastName(String name) {
		mPhoneticFamilyName = name;
	}

	public String getPhoneticMiddleName() {
		return mPhoneticMiddleName;
	}

	public void setPhoneticMiddleName(String name) {
		mPhoneticMiddleName = name;
	}

	public String getNickName() {
		return mNickName;
	}

	/**
	 * Keeps the last nickname given.
	 */
	public void addNickNameList(String nickName) {
		mNickName = nickName;
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public void setFavorite(boolean favorite) {
		mFavorite = favorite;
	}

	public String getRingtoneFile() {
		return mRingtoneFile;
	}

	public void setRingtoneFile(String ringtone) {
		mRingtoneFile = ringtone;
	}

	public String getSourceID() {
		return mSourceId;
	}

	public void setSourceID(String sourceId) {
		mSourceId = sourceId;
	}

	public void setPrefPhone(boolean pref) {
		mPrefPhone = pref;
	}

	public void setPrefEmail(boolean pref) {
		mPrefEmail = pref;
	}

	public void setPrefAdr(boolean pref) {
		mPrefAdr = pref;
	}

	public void setPrefOrg(boolean pref) {
		mPrefOrg = pref;
	}

	public List<PhoneData> getPhoneList() {
		return mPhoneList;
	}

	public List<EmailData> getEmailList() {
		return mEmailList;
	}

	public List<ImData> getImList() {
		return mImList;
	}

	public List<WebsiteData> getWebsiteList() {
		return mWebsiteList;
	}

	public List<PhotoData> getPhotoList() {
		return mPhotoList;
	}

	public List<OrganizationData> getOrganizationList() {
		return mOrganizationList;
	}

	public List<PostalData> getPostalList() {
		return mPostalList;
	}

	public List<String> getNotes() {
		return mNotes;
	}

	public List<String> getGroupList() {
		return mGroupList;
	}

	public void addPhone(int type, String data, String label, boolean isPrimary) {
		PhoneData p = new PhoneData();
		p.type = type;
		p.data = data;
		p.label = label;
		p.isPrimary = isPrimary;
		mPhoneList.add(p);
	}

	public void addPhone(PhoneData phone) {
		mPhoneList.add(phone);
	}

	public void addEmail(int type, String data, String label, boolean isPrimary) {
		EmailData e = new EmailData();
		e.type = type;
		e.data = data;
		e.label = label;
		e.isPrimary = isPrimary;
		mEmailList.add(e);
	}

	public void addIm(int type, String data, String label, String customProtocol, boolean isPrimary) {
		ImData im = new ImData();
		im.type = type;
		im.data = data;
		im.label = label;
		im.customProtocol = customProtocol;
		im.isPrimary = isPrimary;
		mImList.add(im);
	}

	public void addIm(int type, String data, String label, boolean isPrimary) {
		addIm(type, data, label, null, isPrimary);
	}

	public void addWebsite(int type, String data, String label, boolean isPrimary) {
		WebsiteData w = new WebsiteData();
		w.type = type;
		w.data = data;
		w.label = label;
		w.isPrimary = isPrimary;
		mWebsiteList.add(w);
	}

	public void addWebsite(WebsiteData website) {
		mWebsiteList.add(website);
	}

	public void addOrganization(int type, String companyName, String positionName, String department,
			String label, boolean isPrimary) {
		OrganizationData o = new OrganizationData();
		o.type = type;
		o.companyName = companyName;
		o.positionName = positionName;
		o.department = department;
		o.label = label;
		o.isPrimary = isPrimary;
		mOrganizationList.add(o);
	}

	public void addOrganization(OrganizationData organization) {
		mOrganizationList.add(organization);
	}

	/**
	 * address holds PO box, extended address, street, locality, region, postal code and country.
	 */
	public void addPostal(int type, List<String> address, String label, boolean isPrimary) {
		PostalData p = new PostalData();
		p.type = type;
		p.pobox = address.get(0);
		p.extendedAddress = address.get(1);
		p.street = address.get(2);
		p.localty = address.get(3);
		p.region = address.get(4);
		p.postalCode = address.get(5);
		p.country = address.get(6);
		p.label = label;
		p.isPrimary = isPrimary;
		mPostalList.add(p);
	}

	public void addPostal(PostalData postal) {
		mPostalList.add(postal);
	}

	public void addPhotoBytes(String formatName, byte[] photoBytes) {
		PhotoData p = new PhotoData();
		p.formatName = formatName;
		p.photoBytes = photoBytes;
		mPhotoList.add(p);
	}

	public void addNote(String note) {
		mNotes.add(note);
	}

	public void addGroup(String group) {
		mGroupList.add(group);
	}
}
