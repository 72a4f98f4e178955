package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.Constant;
import com.welrerio.richmessage.plugin.ManagePluginsActivityTest;
import com.welrerio.richmessage.plugin.PluginsDatabaseHelper.PluginsSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectActivityTest {

    @Test
    public void choosingADownloadedSkinInstallsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String skin = "com.welrerio.richmessage.skin.night";
        ContentValues values = new ContentValues();
        values.put("name", skin);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://com.welrerio.richmessage.theme/list"), values);
        values.clear();
        values.put(PluginsSettings.PACKAGE_NAME, skin);
        values.put(PluginsSettings.NAME, "Night");
        values.put(PluginsSettings.TYPE, PluginsSettings.TYPE_THEME);
        values.put(PluginsSettings.STATUS, PluginsSettings.STATUS_UNERECTED);
        values.put(PluginsSettings.PATH, "plugins/night.apk");
        values.put(PluginsSettings.FILE_NAME, "night.apk");
        values.put(PluginsSettings.SIZE, 3);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PluginsSettings.CONTENT_URI, values);
        File apk = new File(Constant.PLUGIN_SAVE_PATH + "night.apk");
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {1, 2, 3});
        }

        ThemeSelectActivity activity = Robolectric.buildActivity(ThemeSelectActivity.class)
                .setup().get();
        GridView icons = (GridView) activity.findViewById(R.id.icon_grid);
        assertEquals(3, icons.getAdapter().getCount());
        icons.performItemClick(icons.getAdapter().getView(2, null, icons), 2, 2);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.options_menu_ok));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        ManagePluginsActivityTest.forgetServerInfos();
    }
}
