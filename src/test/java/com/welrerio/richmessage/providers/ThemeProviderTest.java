package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeProviderTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void currentThemeFollowsTheSavedSkin() {
        assertEquals("com.welrerio.richmessage", currentTheme());
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.welrerio.richmessage.theme", 0).edit()
                .putString("now_theme_is", "com.welrerio.richmessage.theme.blue").commit();
        assertEquals("com.welrerio.richmessage.theme.blue", currentTheme());
    }

    @Test
    public void skinListKeepsInsertedSkinsUntilDeleted() {
        Uri list = Uri.parse("content://com.welrerio.richmessage.theme/list");
        ContentValues values = new ContentValues();
        values.put(ThemeDatabaseHelper.NAME, "com.welrerio.richmessage.theme.blue");
        assertNotNull(mResolver.insert(list, values));

        // MmsApp's ThemeManager has seeded the built-in skins: only the inserted one is counted
        String blue = ThemeDatabaseHelper.NAME + "='com.welrerio.richmessage.theme.blue'";
        Cursor c = mResolver.query(list, null, blue, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("com.welrerio.richmessage.theme.blue",
                c.getString(c.getColumnIndex(ThemeDatabaseHelper.NAME)));
        c.close();

        assertEquals(1, mResolver.delete(list, ThemeDatabaseHelper.NAME + "=?",
                new String[] {"com.welrerio.richmessage.theme.blue"}));
        c = mResolver.query(list, null, blue, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertNull(mResolver.query(Uri.parse("content://com.welrerio.richmessage.theme/other"),
                null, null, null, null));
    }

    private String currentTheme() {
        Cursor c = mResolver.query(Uri.parse(ThemeProvider.CURRENT_THEME_STRING), null, null, null, null);
        c.moveToFirst();
        String theme = c.getString(c.getColumnIndex(ThemeDatabaseHelper.THEME_TABLE));
        c.close();
        return theme;
    }
}
