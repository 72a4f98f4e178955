package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityBoxProviderTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void securityBoxKeepsAMessageUntilItIsDeleted() {
        ContentValues values = new ContentValues();
        values.put("address", "13800138000");
        values.put("body", "secret");
        values.put("type", 1);
        values.put("is_im", 1);
        values.put("file_uri", "file:///sdcard/a.jpg");
        Uri uri = mResolver.insert(SecurityBoxProvider.CONTENT_URI, values);
        assertNotNull(uri);

        Cursor c = mResolver.query(uri, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("secret", c.getString(c.getColumnIndexOrThrow("body")));
        assertEquals("file:///sdcard/a.jpg", c.getString(c.getColumnIndexOrThrow("file_uri")));
        c.close();

        values.clear();
        values.put("read", 1);
        assertEquals(1, mResolver.update(uri, values, null, null));

        assertEquals(1, mResolver.delete(uri, null, null));
        c = mResolver.query(SecurityBoxProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test(expected = UnsupportedOperationException.class)
    public void wholeBoxCannotBeUpdated() {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        mResolver.update(SecurityBoxProvider.CONTENT_URI, values, null, null);
    }
}
