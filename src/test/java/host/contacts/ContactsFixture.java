package host.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.contacts.app.ContactsApp;
import com.welrerio.host.SyncMLServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registers the contacts stand-in and writes contacts into it the way another app would. */
public class ContactsFixture {

    public static ContentResolver setUp() {
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsStandInProvider.AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Signs ann@example.com in to the stand-ins as user u1 with session s1. */
    public static void signIn() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("ann@example.com", "com.welrerio");
        shadowOf(am).addAccount(account);
        am.setUserData(account, "welrerio_uid", "u1");
        am.setUserData(account, "welrerio_session", "s1");
    }

    /** Points the SyncML setting at the server, signs ann in and starts the contacts part. */
    public static ContentResolver startSync(SyncMLServer server) {
        System.setProperty("welrerio.syncml.server", server.url());
        ContentResolver cr = setUp();
        signIn();
        new ContactsApp().onCreate(RuntimeEnvironment.getApplication());
        return cr;
    }

    /** A raw contact with a given and family name; values holding '@' are emails, others numbers. */
    public static long add(ContentResolver cr, String accountName, String accountType,
            String given, String family, String... values) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        ContentValues name = row(id, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        cr.insert(Data.CONTENT_URI, name);
        for (String value : values) {
            boolean email = value.contains("@");
            ContentValues v = row(id, email ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, value);
            v.put(Phone.TYPE, email ? Email.TYPE_HOME : Phone.TYPE_MOBILE);
            cr.insert(Data.CONTENT_URI, v);
        }
        return id;
    }

    private static ContentValues row(long rawId, String mimeType) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, mimeType);
        return v;
    }

    /** One column of the raw contacts matching the selection, joined by ",". */
    public static String column(ContentResolver cr, Uri uri, String column, String selection) {
        StringBuilder sb = new StringBuilder();
        Cursor c = cr.query(uri, new String[] { column }, selection, null, "_id");
        while (c.moveToNext()) {
            sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }
}
