package com.welrerio.richmessage.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.welrerio.richmessage.plugin.PluginsDatabaseHelper.PluginsSettings;
import com.welrerio.richmessage.plugin.PluginsDatabaseHelper.WallpapersSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsProviderTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void pluginRowsAreStoredUpdatedAndDeleted() {
        ContentValues values = new ContentValues();
        values.put(PluginsSettings.NAME, "Location");
        values.put(PluginsSettings.PACKAGE_NAME, "com.welrerio.richmessage.plugin.location");
        Uri row = mResolver.insert(PluginsSettings.CONTENT_URI, values);
        assertNotNull(row);

        values.clear();
        values.put(PluginsSettings.STATUS, 1);
        assertEquals(1, mResolver.update(PluginsSettings.CONTENT_URI, values,
                PluginsSettings.PACKAGE_NAME + "=?",
                new String[] {"com.welrerio.richmessage.plugin.location"}));

        Cursor c = mResolver.query(row, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Location", c.getString(c.getColumnIndex(PluginsSettings.NAME)));
        assertEquals(1, c.getInt(c.getColumnIndex(PluginsSettings.STATUS)));
        assertEquals(0, c.getInt(c.getColumnIndex(PluginsSettings.DOWNLOAD_STATUS)));
        c.close();

        assertEquals(1, mResolver.delete(PluginsSettings.CONTENT_URI, null, null));
    }

    @Test
    public void deletingOnePluginByItsUriKeepsTheOthers() {
        ContentValues values = new ContentValues();
        values.put(PluginsSettings.NAME, "Location");
        Uri location = mResolver.insert(PluginsSettings.CONTENT_URI, values);
        values.put(PluginsSettings.NAME, "Night");
        Uri night = mResolver.insert(PluginsSettings.CONTENT_URI, values);
        Cursor c = mResolver.query(PluginsSettings.CONTENT_URI, null, null, null, null);
        int before = c.getCount();
        c.close();

        assertEquals(1, mResolver.delete(location, null, null));
        c = mResolver.query(PluginsSettings.CONTENT_URI, null, null, null, null);
        assertEquals(before - 1, c.getCount());
        c.close();
        assertEquals(1, mResolver.delete(night, null, null));
    }

    @Test
    public void wallpapersAreKeptApartFromPlugins() {
        ContentValues values = new ContentValues();
        values.put(WallpapersSettings.NAME, "Sea");
        values.put(WallpapersSettings.THUMBNAIL_NAME, "sea_small.png");
        assertNotNull(mResolver.insert(WallpapersSettings.CONTENT_URI, values));

        Cursor c = mResolver.query(WallpapersSettings.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        c = mResolver.query(PluginsSettings.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
