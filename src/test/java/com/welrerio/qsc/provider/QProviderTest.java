package com.welrerio.qsc.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.richmessage.ui.highlight.T9Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QProviderTest {

    @Test
    public void aVisibilityChangeReachesOnlyThatRawContactsRows() throws Exception {
        Field helper = QDatabaseHelper.class.getDeclaredField("sSingleton");
        helper.setAccessible(true);
        helper.set(null, null);
        Robolectric.setupContentProvider(QProvider.class, T9Header.QSC_AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (String table : new String[] { "lookup", "t9lookup" }) {
            Uri uri = Uri.withAppendedPath(QProvider.Q_URI, table);
            cr.bulkInsert(uri, new ContentValues[] { row(5, "5"), row(5, "55"), row(6, "6") });
        }

        // as a full sync finds raw contact 5 gone from the visible groups
        ContentValues hidden = new ContentValues();
        hidden.put("visible_in_group", 0);
        // the count is of the T9 table's rows, the lookup table's below
        assertEquals(2, cr.update(Uri.withAppendedPath(QProvider.Q_URI, "raw_contact_id/5"),
                hidden, null, null));

        Cursor c = cr.query(Uri.withAppendedPath(QProvider.Q_URI, "lookup"),
                new String[] { "raw_contact_id" }, "visible_in_group = 1", null, null);
        StringBuilder visible = new StringBuilder();
        while (c.moveToNext()) {
            visible.append(c.getLong(0));
        }
        c.close();
        assertEquals("6", visible.toString());
    }

    private static ContentValues row(long rawContactId, String key) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", rawContactId);
        v.put("contact_id", rawContactId);
        v.put("version", 1);
        v.put("name", "n" + rawContactId);
        v.put("key", key);
        v.put("visible_in_group", 1);
        return v;
    }
}
