/*
 * A small working subset of the com.android.vcard library (frameworks/opt/vcard), which no
 * registry serves: only the members the project calls, written from its callers and the vCard
 * 2.1 and 3.0 formats.
 */
package com.android.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One contact of a vCard: its name, numbers, addresses, photo and the rest. */
public class VCardEntry {
    private static final List<String> IM_PROPERTIES = Arrays.asList("X-AIM", "X-MSN", "X-YAHOO",
            "X-SKYPE-USERNAME", "X-QQ", "X-GOOGLE-TALK", "X-ICQ", "X-JABBER", "X-NETMEETING");

    public static class PhoneData {
        private final String mNumber;
        private final int mType;
        private final String mLabel;

        public PhoneData(String number, int type, String label) {
            mNumber = number;
            mType = type;
            mLabel = label;
        }

        public String getNumber() {
            return mNumber;
        }

        /** A ContactsContract Phone type. */
        public int getType() {
            return mType;
        }

        /** The label of a custom type ("" for the others). */
        public String getLabel() {
            return mLabel == null ? "" : mLabel;
        }
    }

    public static class EmailData {
        private final String mAddress;
        private final int mType;
        private final String mLabel;

        public EmailData(String address, int type, String label) {
            mAddress = address;
            mType = type;
            mLabel = label;
        }

        public String getAddress() {
            return mAddress;
        }

        public int getType() {
            return mType;
        }

        public String getLabel() {
            return mLabel;
        }
    }

    public static class PostalData {
        private final List<String> mFields;
        private final int mType;

        PostalData(List<String> fields, int type) {
            mFields = fields;
            mType = type;
        }

        private String field(int i) {
            return i < mFields.size() ? mFields.get(i) : null;
        }

        public int getType() {
            return mType;
        }

        public String getPobox() {
            return field(0);
        }

        public String getExtendedAddress() {
            return field(1);
        }

        public String getStreet() {
            return field(2);
        }

        public String getLocalty() {
            return field(3);
        }

        public String getRegion() {
            return field(4);
        }

        public String getPostalCode() {
            return field(5);
        }

        public String getCountry() {
            return field(6);
        }
    }

    public static class ImData {
        private final int mProtocol;
        private final String mAddress;

        ImData(int protocol, String address) {
            mProtocol = protocol;
            mAddress = address;
        }

        /** A ContactsContract Im protocol. */
        public int getType() {
            return mProtocol;
        }

        public String getAddress() {
            return mAddress;
        }
    }

    public static class OrganizationData {
        private final String mOrganizationName;
        private final String mDepartmentName;
        private String mTitle;

        OrganizationData(String organization, String department) {
            mOrganizationName = organization;
            mDepartmentName = department;
        }

        public int getType() {
            return Organization.TYPE_WORK;
        }

        public String getOrganizationName() {
            return mOrganizationName;
        }

        public String getDepartmentName() {
            return mDepartmentName;
        }

        public String getTitle() {
            return mTitle;
        }

        /** vCard carries no phonetic organization name: empty. */
        public String getPhoneticName() {
            return "";
        }
    }

    public static class WebsiteData {
        private final String mWebsite;

        WebsiteData(String website) {
            mWebsite = website;
        }

        public String getWebsite() {
            return mWebsite;
        }
    }

    public static class NoteData {
        private final String mNote;

        NoteData(String note) {
            mNote = note;
        }

        public String getNote() {
            return mNote;
        }
    }

    public static class PhotoData {
        private final String mFormat;
        private final byte[] mBytes;

        PhotoData(String format, byte[] bytes) {
            mFormat = format;
            mBytes = bytes;
        }

        public String getFormat() {
            return mFormat;
        }

        public byte[] getBytes() {
            return mBytes;
        }
    }

    private String mFormattedName;
    private List<String> mNameFields;
    private String mBirthday;
    private List<PhoneData> mPhoneList;
    private List<EmailData> mEmailList;
    private List<PostalData> mPostalList;
    private List<ImData> mImList;
    private List<OrganizationData> mOrganizationList;
    private List<WebsiteData> mWebsiteList;
    private List<NoteData> mNotes;
    private List<PhotoData> mPhotoList;

    private static <T> List<T> add(List<T> list, T item) {
        if (list == null) {
            list = new ArrayList<T>();
        }
        list.add(item);
        return list;
    }

    void addProperty(String name, List<String> types, List<String> values, byte[] bytes) {
        String value = values.get(0).trim();
        if (name.equals("FN")) {
            mFormattedName = value;
        } else if (name.equals("N")) {
            mNameFields = values;
        } else if (name.equals("TEL")) {
            int type = types.contains("CELL") ? Phone.TYPE_MOBILE
                    : types.contains("FAX") ? (types.contains("HOME") ? Phone.TYPE_FAX_HOME
                            : Phone.TYPE_FAX_WORK)
                    : types.contains("PAGER") ? Phone.TYPE_PAGER
                    : types.contains("WORK") ? Phone.TYPE_WORK
                    : types.contains("MAIN") ? Phone.TYPE_MAIN
                    : types.contains("OTHER") ? Phone.TYPE_OTHER : Phone.TYPE_HOME;
            mPhoneList = add(mPhoneList, new PhoneData(value, type, null));
        } else if (name.equals("EMAIL")) {
            int type = types.contains("WORK") ? Email.TYPE_WORK
                    : types.contains("CELL") ? Email.TYPE_MOBILE
                    : types.contains("OTHER") ? Email.TYPE_OTHER : Email.TYPE_HOME;
            mEmailList = add(mEmailList, new EmailData(value, type, null));
        } else if (name.equals("ADR")) {
            int type = types.contains("WORK") ? StructuredPostal.TYPE_WORK
                    : types.contains("OTHER") ? StructuredPostal.TYPE_OTHER
                    : StructuredPostal.TYPE_HOME;
            mPostalList = add(mPostalList, new PostalData(values, type));
        } else if (name.equals("ORG")) {
            mOrganizationList = add(mOrganizationList, new OrganizationData(value,
                    values.size() > 1 ? values.get(1).trim() : ""));
        } else if (name.equals("TITLE")) {
            if (mOrganizationList == null) {
                mOrganizationList = add(null, new OrganizationData("", ""));
            }
            mOrganizationList.get(mOrganizationList.size() - 1).mTitle = value;
        } else if (name.equals("URL")) {
            mWebsiteList = add(mWebsiteList, new WebsiteData(value));
        } else if (name.equals("NOTE")) {
            mNotes = add(mNotes, new NoteData(values.get(0)));
        } else if (name.equals("BDAY")) {
            mBirthday = value;
        } else if (name.equals("PHOTO") && bytes != null) {
            mPhotoList = add(mPhotoList, new PhotoData(types.isEmpty() ? null : types.get(0),
                    bytes));
        } else if (IM_PROPERTIES.contains(name)) {
            // the protocols in the order of ContactsContract's Im.PROTOCOL_AIM (0) onwards
            mImList = add(mImList, new ImData(Im.PROTOCOL_AIM + IM_PROPERTIES.indexOf(name),
                    value));
        }
    }

    /** FN, or else the parts of N in the order prefix, given, middle, family, suffix. */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(mFormattedName)) {
            return mFormattedName;
        }
        if (mNameFields == null) {
            return null;
        }
        StringBuilder name = new StringBuilder();
        for (int i : new int[] { 3, 1, 2, 0, 4 }) {
            if (i < mNameFields.size() && mNameFields.get(i).trim().length() > 0) {
                name.append(name.length() > 0 ? " " : "").append(mNameFields.get(i).trim());
            }
        }
        return name.length() > 0 ? name.toString() : null;
    }

    public List<PhoneData> getPhoneList() {
        return mPhoneList;
    }

    public List<EmailData> getEmailList() {
        return mEmailList;
    }

    public List<PostalData> getPostalList() {
        return mPostalList;
    }

    public List<ImData> getImList() {
        return mImList;
    }

    public List<OrganizationData> getOrganizationList() {
        return mOrganizationList;
    }

    public List<WebsiteData> getWebsiteList() {
        return mWebsiteList;
    }

    public List<NoteData> getNotes() {
        return mNotes;
    }

    public List<PhotoData> getPhotoList() {
        return mPhotoList;
    }

    public String getBirthday() {
        return mBirthday;
    }
}
