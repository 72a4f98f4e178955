package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.Constant;
import com.welrerio.richmessage.plugin.ManagePluginsActivityTest;
import com.welrerio.richmessage.plugin.PluginsDatabaseHelper.PluginsSettings;
import com.welrerio.richmessage.transaction.MmsSystemEventReceiver;
import com.welrerio.richmessage.util.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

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

    /** A downloaded skin, once installed and chosen, is the theme after the restart, and the main
     * screen opens with it: what the skin lacks comes from the app's own art. */
    @Test
    public void chosenSkinIsTheThemeOfTheMainScreenAfterTheRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String skin = "com.welrerio.richmessage.skin.night";
        PackageInfo installed = new PackageInfo();
        installed.packageName = skin;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = skin;
        shadowOf(app.getPackageManager()).installPackage(installed);
        new MmsSystemEventReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + skin)));
        // what ThemeSelectActivity.onThemeChanged stores before it ends the process
        app.getSharedPreferences(ThemeManager.THEME_PREFERENCES, 0).edit()
                .putString(ThemeManager.THEME_SWITCH, skin).commit();

        // the restart: a new process, so a new ThemeManager, and the Application starts again
        Field instance = ThemeManager.class.getDeclaredField("mThemeManager");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();
        MessageListActivity main = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(skin, ThemeManager.getInstance().getThemeContext().getPackageName());
        assertEquals("All messages", main.getActionBar().getTitle().toString());
        assertEquals(R.drawable.smiley_dot,
                ThemeManager.getInstance().getStateListDrawableInteger("smiley_dot"));
        instance.set(null, null);
    }
}
