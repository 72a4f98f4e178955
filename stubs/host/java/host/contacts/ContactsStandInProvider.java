/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric lacks. A plain SQLite store of raw contacts, their data rows and groups, with the
 * device's column names, for the tests and the start harness, which register it with
 * Robolectric.setupContentProvider. Each raw contact stands as its own contact (no aggregation).
 * The profile's raw contacts live in a second database whose ids start at Profile.MIN_ID.
 * contacts/as_vcard/<lookup key> reads a contact as vCard text, as the device exports it.
 */
package host.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ContactsStandInProvider extends ContentProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int RAW_CONTACT_DATA = 3;
    private static final int DATA = 4;
    private static final int DATA_ID = 5;
    private static final int PHONES = 6;
    private static final int PHONE_ID = 7;
    private static final int EMAILS = 8;
    private static final int EMAIL_ID = 9;
    private static final int POSTALS = 10;
    private static final int GROUPS = 11;
    private static final int GROUP_ID = 12;
    private static final int CONTACTS = 13;
    private static final int CONTACT_ID = 14;
    private static final int PHONE_LOOKUP = 15;
    private static final int PROFILE = 16;
    private static final int CONTACT_PHOTO = 17;
    private static final int AS_VCARD = 18;
    /** Profile codes are the plain codes plus this. */
    private static final int IN_PROFILE = 100;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String prefix : new String[] { "", "profile/" }) {
            int p = prefix.isEmpty() ? 0 : IN_PROFILE;
            MATCHER.addURI(AUTHORITY, prefix + "raw_contacts", RAW_CONTACTS + p);
            MATCHER.addURI(AUTHORITY, prefix + "raw_contacts/#", RAW_CONTACT_ID + p);
            MATCHER.addURI(AUTHORITY, prefix + "raw_contacts/#/data", RAW_CONTACT_DATA + p);
            MATCHER.addURI(AUTHORITY, prefix + "data", DATA + p);
        }
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONE_ID);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/emails/#", EMAIL_ID);
        MATCHER.addURI(AUTHORITY, "data/postals", POSTALS);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "contacts/as_vcard/*", AS_VCARD);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "profile", PROFILE);
    }

    private static final String RAW_COLUMNS = "account_name TEXT, account_type TEXT, data_set TEXT,"
            + " sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
            + " deleted INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";

    private static class Db extends SQLiteOpenHelper {
        private final long mFirstId;

        Db(Context context, String name, long firstId) {
            super(context, name, null, 1);
            mFirstId = firstId;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER, " + RAW_COLUMNS + ", starred INTEGER NOT NULL DEFAULT 0,"
                    + " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,"
                    + " display_name TEXT, display_name_alt TEXT, sort_key TEXT, phonetic_name TEXT,"
                    + " aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                    + " raw_contact_is_read_only INTEGER NOT NULL DEFAULT 0)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                    + " AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL"
                    + " DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            data.append(", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
            db.execSQL(data.toString());
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + RAW_COLUMNS
                    + ", title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
                    + " should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0,"
                    + " favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                    + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                    + " raw_contacts.data_set AS data_set, raw_contacts.sourceid AS sourceid,"
                    + " raw_contacts.version AS version, raw_contacts.dirty AS dirty,"
                    + " raw_contacts.deleted AS deleted, raw_contacts.sync1 AS sync1,"
                    + " raw_contacts.sync2 AS sync2, raw_contacts.sync3 AS sync3,"
                    + " raw_contacts.sync4 AS sync4, raw_contacts.starred AS starred,"
                    + " raw_contacts.custom_ringtone AS custom_ringtone,"
                    + " raw_contacts.send_to_voicemail AS send_to_voicemail,"
                    + " raw_contacts.display_name AS display_name,"
                    + " raw_contacts.display_name_alt AS display_name_alt,"
                    + " raw_contacts.sort_key AS sort_key, raw_contacts.contact_id AS lookup,"
                    + " 1 AS in_visible_group, NULL AS photo_id"
                    + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
            db.execSQL("CREATE VIEW view_contacts AS SELECT _id, _id AS name_raw_contact_id,"
                    + " display_name, display_name_alt, sort_key, starred, custom_ringtone,"
                    + " send_to_voicemail, _id AS lookup, NULL AS photo_id, 1 AS in_visible_group,"
                    + " EXISTS (SELECT 1 FROM data WHERE data.raw_contact_id = raw_contacts._id"
                    + " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                    + " FROM raw_contacts WHERE deleted = 0");
            if (mFirstId > 1) {
                for (String table : new String[] { "raw_contacts", "data" }) {
                    db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)",
                            new Object[] { table, mFirstId - 1 });
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Db mContacts;
    private Db mProfile;

    @Override
    public boolean onCreate() {
        mContacts = new Db(getContext(), "contacts_standin.db", 1);
        mProfile = new Db(getContext(), "profile_standin.db", Profile.MIN_ID);
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private SQLiteDatabase db(int code) {
        return code > IN_PROFILE || code == PROFILE ? mProfile.getWritableDatabase()
                : mContacts.getWritableDatabase();
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private static String and(String selection, String clause) {
        return TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND " + clause;
    }

    /** Where a URI code reads: its table or view and the clause its path adds. */
    private static String[] source(Uri uri, int code) {
        String id = uri.getPathSegments().size() > (code > IN_PROFILE ? 2 : 1)
                ? uri.getPathSegments().get(code > IN_PROFILE ? 2 : 1) : null;
        switch (code % IN_PROFILE) {
        case RAW_CONTACTS:
            return new String[] { "raw_contacts", null };
        case RAW_CONTACT_ID:
            return new String[] { "raw_contacts", "_id=" + Long.parseLong(id) };
        case RAW_CONTACT_DATA:
            return new String[] { "view_data", "raw_contact_id=" + Long.parseLong(id) };
        case DATA:
            return new String[] { "view_data", null };
        case DATA_ID:
            return new String[] { "view_data", "_id=" + Long.parseLong(id) };
        case PHONES:
            return new String[] { "view_data", mime(Phone.CONTENT_ITEM_TYPE) };
        case PHONE_ID:
            return new String[] { "view_data", mime(Phone.CONTENT_ITEM_TYPE) + " AND _id=" + Long.parseLong(uri.getLastPathSegment()) };
        case EMAILS:
            return new String[] { "view_data", mime(Email.CONTENT_ITEM_TYPE) };
        case EMAIL_ID:
            return new String[] { "view_data", mime(Email.CONTENT_ITEM_TYPE) + " AND _id=" + Long.parseLong(uri.getLastPathSegment()) };
        case POSTALS:
            return new String[] { "view_data", mime(StructuredPostal.CONTENT_ITEM_TYPE) };
        case GROUPS:
            return new String[] { "groups", null };
        case GROUP_ID:
            return new String[] { "groups", "_id=" + Long.parseLong(id) };
        case CONTACTS:
        case PROFILE:
            return new String[] { "view_contacts", null };
        case CONTACT_ID:
            return new String[] { "view_contacts", "_id=" + Long.parseLong(id) };
        case CONTACT_PHOTO:
            return new String[] { "view_data", mime(android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    + " AND contact_id=" + Long.parseLong(id) };
        default:
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    private static String mime(String mimeType) {
        return "mimetype='" + mimeType + "'";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int code = match(uri);
        if (code == PHONE_LOOKUP) {
            return phoneLookup(uri.getLastPathSegment(), projection);
        }
        String[] source = source(uri, code);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(source[0]);
        if (source[1] != null) {
            qb.appendWhere(source[1]);
        }
        Cursor c = qb.query(db(code), projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Contacts having a number that matches the given one on its last digits. */
    private Cursor phoneLookup(String number, String[] projection) {
        if (projection == null) {
            projection = new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
                    PhoneLookup.NUMBER, PhoneLookup.TYPE, PhoneLookup.LABEL, PhoneLookup.LOOKUP_KEY };
        }
        MatrixCursor result = new MatrixCursor(projection);
        Cursor c = mContacts.getWritableDatabase().query("view_data", null,
                mime(Phone.CONTENT_ITEM_TYPE) + " AND deleted=0", null, null, null, "_id");
        Set<Long> seen = new LinkedHashSet<Long>();
        try {
            while (c.moveToNext()) {
                String candidate = c.getString(c.getColumnIndexOrThrow(Phone.NUMBER));
                long contactId = c.getLong(c.getColumnIndexOrThrow("contact_id"));
                if (!sameNumber(number, candidate) || !seen.add(contactId)) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = PhoneLookup._ID.equals(projection[i]) ? "contact_id" : projection[i];
                    int index = c.getColumnIndex(col);
                    row[i] = index < 0 ? null : c.getType(index) == Cursor.FIELD_TYPE_BLOB
                            ? c.getBlob(index) : c.getString(index);
                }
                result.addRow(row);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** Same digits, or the same last seven digits when both have at least seven. */
    static boolean sameNumber(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String da = a.replaceAll("[^0-9]", "");
        String db = b.replaceAll("[^0-9]", "");
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        if (da.length() < 7 || db.length() < 7) {
            return da.equals(db);
        }
        return da.endsWith(db.substring(db.length() - 7)) && db.endsWith(da.substring(da.length() - 7));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        SQLiteDatabase db = db(code);
        ContentValues v = new ContentValues(values);
        boolean sync = isSyncAdapter(uri);
        switch (code % IN_PROFILE) {
        case RAW_CONTACTS: {
            if (!sync && !v.containsKey(RawContacts.DIRTY)) {
                v.put(RawContacts.DIRTY, 1);
            }
            long id = db.insertOrThrow("raw_contacts", null, v);
            ContentValues cid = new ContentValues();
            cid.put(RawContacts.CONTACT_ID, id);
            db.update("raw_contacts", cid, "_id=" + id, null);
            notifyChanged(code);
            return ContentUris.withAppendedId(code > IN_PROFILE ? Profile.CONTENT_RAW_CONTACTS_URI
                    : RawContacts.CONTENT_URI, id);
        }
        case RAW_CONTACT_DATA:
            v.put(Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(code > IN_PROFILE ? 2 : 1)));
            // fall through
        case DATA: {
            long rawId = v.getAsLong(Data.RAW_CONTACT_ID);
            long id = db.insertOrThrow("data", null, v);
            rawContactChanged(db, rawId, sync);
            notifyChanged(code);
            return ContentUris.withAppendedId(Data.CONTENT_URI, id);
        }
        case GROUPS: {
            if (!sync && !v.containsKey(Groups.DIRTY)) {
                v.put(Groups.DIRTY, 1);
            }
            long id = db.insertOrThrow("groups", null, v);
            getContext().getContentResolver().notifyChange(Groups.CONTENT_URI, null, false);
            return ContentUris.withAppendedId(Groups.CONTENT_URI, id);
        }
        default:
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = db(code);
        String[] source = source(uri, code);
        String where = source[1] == null ? selection : and(selection, source[1]);
        boolean sync = isSyncAdapter(uri);
        ContentValues v = new ContentValues(values);
        int count;
        if ("view_data".equals(source[0])) {
            Set<Long> rawIds = rawIdsOf(db, where, selectionArgs);
            count = db.update("data", v, "_id IN (SELECT _id FROM view_data WHERE "
                    + (where == null ? "1" : where) + ")", selectionArgs);
            for (long rawId : rawIds) {
                rawContactChanged(db, rawId, sync);
            }
        } else {
            if (!sync && !v.containsKey(RawContacts.DIRTY)) {
                v.put(RawContacts.DIRTY, 1);
            }
            count = db.update(source[0], v, where, selectionArgs);
        }
        notifyChanged(code);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = db(code);
        String[] source = source(uri, code);
        String where = source[1] == null ? selection : and(selection, source[1]);
        boolean sync = isSyncAdapter(uri);
        int count;
        if ("view_data".equals(source[0])) {
            Set<Long> rawIds = rawIdsOf(db, where, selectionArgs);
            count = db.delete("data", "_id IN (SELECT _id FROM view_data WHERE "
                    + (where == null ? "1" : where) + ")", selectionArgs);
            for (long rawId : rawIds) {
                rawContactChanged(db, rawId, sync);
            }
        } else if ("raw_contacts".equals(source[0])) {
            // An ordinary caller only marks rows of an account deleted, for their sync adapter
            // to remove; rows of no account, and a sync adapter's deletes, go at once.
            count = 0;
            Cursor c = db.query("raw_contacts", new String[] { "_id", "account_type" }, where,
                    selectionArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    if (sync || c.isNull(1)) {
                        db.delete("data", "raw_contact_id=" + id, null);
                        count += db.delete("raw_contacts", "_id=" + id, null);
                    } else {
                        ContentValues v = new ContentValues();
                        v.put(RawContacts.DELETED, 1);
                        v.put(RawContacts.DIRTY, 1);
                        count += db.update("raw_contacts", v, "_id=" + id, null);
                    }
                }
            } finally {
                c.close();
            }
        } else {
            if (sync) {
                count = db.delete(source[0], where, selectionArgs);
            } else {
                ContentValues v = new ContentValues();
                v.put(Groups.DELETED, 1);
                v.put(Groups.DIRTY, 1);
                count = db.update(source[0], v, where, selectionArgs);
            }
        }
        notifyChanged(code);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase main = mContacts.getWritableDatabase();
        SQLiteDatabase profile = mProfile.getWritableDatabase();
        main.beginTransaction();
        profile.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            main.setTransactionSuccessful();
            profile.setTransactionSuccessful();
            return results;
        } finally {
            profile.endTransaction();
            main.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri) % IN_PROFILE) {
        case RAW_CONTACTS:
            return RawContacts.CONTENT_TYPE;
        case RAW_CONTACT_ID:
            return RawContacts.CONTENT_ITEM_TYPE;
        case GROUPS:
            return Groups.CONTENT_TYPE;
        case GROUP_ID:
            return Groups.CONTENT_ITEM_TYPE;
        case PHONES:
            return Phone.CONTENT_TYPE;
        case EMAILS:
            return Email.CONTENT_TYPE;
        default:
            return Data.CONTENT_TYPE;
        }
    }

    private static Set<Long> rawIdsOf(SQLiteDatabase db, String where, String[] args) {
        Set<Long> ids = new LinkedHashSet<Long>();
        Cursor c = db.query("view_data", new String[] { Data.RAW_CONTACT_ID }, where, args,
                null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * After a change of its data: works out the raw contact's display name again, from its name,
     * else its nickname, company, number or email, and marks it dirty for an ordinary caller.
     */
    private static void rawContactChanged(SQLiteDatabase db, long rawId, boolean sync) {
        String name = null;
        Cursor c = db.query("data", null, "raw_contact_id=" + rawId, null, null, null, "_id");
        try {
            String[] kinds = { StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE,
                    Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE };
            for (int k = 0; k < kinds.length && TextUtils.isEmpty(name); k++) {
                c.moveToPosition(-1);
                while (c.moveToNext() && TextUtils.isEmpty(name)) {
                    if (kinds[k].equals(c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE)))) {
                        name = k == 0 ? structuredName(c) : c.getString(c.getColumnIndexOrThrow("data1"));
                    }
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
        v.put(RawContacts.SORT_KEY_PRIMARY, name);
        if (!sync) {
            v.put(RawContacts.DIRTY, 1);
        }
        db.update("raw_contacts", v, "_id=" + rawId, null);
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id=" + rawId);
    }

    private static String structuredName(Cursor c) {
        String display = c.getString(c.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME));
        if (!TextUtils.isEmpty(display)) {
            return display;
        }
        StringBuilder sb = new StringBuilder();
        for (String col : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX }) {
            String part = c.getString(c.getColumnIndexOrThrow(col));
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /** contacts/as_vcard/<lookup key>: the contact as vCard 2.1 text, its name and numbers. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != AS_VCARD) {
            throw new FileNotFoundException(uri.toString());
        }
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        Cursor c = mContacts.getWritableDatabase().query("view_data", null, "lookup=?",
                new String[] { uri.getLastPathSegment() }, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String mimeType = c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE));
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    String family = c.getString(c.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
                    String given = c.getString(c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
                    card.append("N:").append(family == null ? "" : family).append(';')
                            .append(given == null ? "" : given).append("\r\nFN:")
                            .append(structuredName(c)).append("\r\n");
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    card.append("TEL;CELL:").append(c.getString(c.getColumnIndexOrThrow(Phone.NUMBER)))
                            .append("\r\n");
                }
            }
        } finally {
            c.close();
        }
        try {
            File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(card.append("END:VCARD\r\n").toString().getBytes("UTF-8"));
            out.close();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private void notifyChanged(int code) {
        Uri uri = code > IN_PROFILE || code == PROFILE ? Profile.CONTENT_URI : RawContacts.CONTENT_URI;
        getContext().getContentResolver().notifyChange(uri, null, false);
    }
}
