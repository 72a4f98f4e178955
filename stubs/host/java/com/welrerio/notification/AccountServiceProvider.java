/*
 * Stand-in for the provider of the welrerio account service app
 * (content://com.welrerio.account_service/account/...), of which the IM presence lookup
 * (ImPresence) asks op_get_welrerio_id_by_contact?arg=<contact id>: the welrerio id of a contact.
 * As the service does, it looks the contact's phone numbers and emails up among the welrerio
 * accounts, here those of the IM server stand-in. install(server) registers it.
 */
package com.welrerio.notification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.robolectric.Robolectric;

public class AccountServiceProvider extends ContentProvider {
    private static LinxServer sServer;

    public static void install(LinxServer server) {
        sServer = server;
        Robolectric.setupContentProvider(AccountServiceProvider.class, "com.welrerio.account_service");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor result = new MatrixCursor(new String[] { "welrerio_id" });
        if (!"op_get_welrerio_id_by_contact".equals(uri.getLastPathSegment())) {
            return result;
        }
        Cursor c = getContext().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.DATA1 }, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?)",
                new String[] { uri.getQueryParameter("arg"), Phone.CONTENT_ITEM_TYPE,
                        Email.CONTENT_ITEM_TYPE }, null);
        try {
            while (c.moveToNext()) {
                String id = sServer.idOf(c.getString(0));
                if (id != null) {
                    result.addRow(new Object[] { id });
                    break;
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
