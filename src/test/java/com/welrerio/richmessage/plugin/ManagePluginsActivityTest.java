package com.welrerio.richmessage.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.host.PluginServer;
import com.welrerio.richmessage.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagePluginsActivityTest {
    private PluginServer mServer;
    private String mCatalogue;

    /**
     * PluginUtils caches the server lists in statics and plugins.db stays open in a singleton
     * helper, both outliving a test in the shared sandbox: each test that fills them starts and
     * ends with them empty.
     */
    public static void forgetServerInfos() throws Exception {
        forgetCachedInfos();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.delete(PluginsDatabaseHelper.PluginsSettings.CONTENT_URI, null, null);
        resolver.delete(PluginsDatabaseHelper.WallpapersSettings.CONTENT_URI, null, null);
    }

    /** Empties PluginUtils' static server lists, as a new start finds them. */
    private static void forgetCachedInfos() throws Exception {
        for (String name : new String[] {"sServerPluginInfos", "sServerWallpaperInfos"}) {
            Field list = PluginUtils.class.getDeclaredField(name);
            list.setAccessible(true);
            ((List<?>) list.get(null)).clear();
        }
    }

    @Before
    public void setUp() throws Exception {
        forgetServerInfos();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServer = new PluginServer();
        mCatalogue = "<models version=\"1\">"
                + "<model server_id=\"1\" name=\"Location\" package_name=\"com.welrerio.richmessage.plugin.location\""
                + " path=\"plugins/location.apk\" type=\"0\" version=\"3\" icon_path=\"icons/location.png\""
                + " size=\"5\" description=\"Send where you are\"/>"
                + "<model server_id=\"2\" name=\"Night\" package_name=\"com.welrerio.richmessage.skin.night\""
                + " path=\"plugins/night.apk\" type=\"1\" version=\"1\" icon_path=\"icons/night.png\""
                + " size=\"7\" description=\"A dark skin\"/>"
                + "</models>";
        mServer.put("plugins.xml", mCatalogue.getBytes("UTF-8"));
        mServer.put("icons/location.png", new byte[] {1, 2, 3});
        mServer.put("icons/night.png", new byte[] {4, 5});
        System.setProperty("plugin.server.url", mServer.url());
    }

    @After
    public void tearDown() throws Exception {
        forgetServerInfos();
        System.clearProperty("plugin.server.url");
        mServer.stop();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The list of each tab page in the screen's pager, once its adapter holds rows. */
    private static List<ListView> tabLists(ManagePluginsActivity activity) throws Exception {
        final ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
        final List<ListView> lists = new ArrayList<ListView>();
        waitFor(() -> {
            lists.clear();
            for (int i = 0; i < pager.getChildCount(); i++) {
                ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.list);
                if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                    lists.add(list);
                }
            }
            return lists.size() == 2;
        });
        return lists;
    }

    @Test
    public void listsEachTabsItemsOnceWhenOpenedAgain() throws Exception {
        ActivityController<ManagePluginsActivity> first = Robolectric.buildActivity(
                ManagePluginsActivity.class).setup();
        tabLists(first.get());
        first.pause().stop().destroy();

        List<ListView> lists = tabLists(Robolectric.buildActivity(ManagePluginsActivity.class).setup().get());
        assertEquals(2, lists.size());
        for (ListView list : lists) {
            assertTrue(list.isShown());
            assertEquals(1, list.getAdapter().getCount());
        }
    }

    @Test
    public void updateFromTheMenuListsEachItemOnceAtTheNextStart() throws Exception {
        ActivityController<ManagePluginsActivity> first = Robolectric.buildActivity(
                ManagePluginsActivity.class).setup();
        tabLists(first.get());
        PackageInfo location = new PackageInfo();
        location.packageName = "com.welrerio.richmessage.plugin.location";
        location.versionCode = 3;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(location);
        mServer.put("plugins.xml", mCatalogue.replace("version=\"1\">", "version=\"2\">")
                .replace("</models>", "<model server_id=\"3\" name=\"Weather\""
                        + " package_name=\"com.welrerio.richmessage.plugin.weather\" path=\"plugins/weather.apk\""
                        + " type=\"0\" version=\"1\" icon_path=\"icons/night.png\" size=\"4\"/></models>")
                .getBytes("UTF-8"));
        shadowOf(first.get()).clickMenuItem(R.id.update);
        waitFor(() -> PluginUtils.getServerPlugins(first.get(), null).size() == 2);
        first.pause().stop().destroy();

        forgetCachedInfos();
        ManagePluginsActivity activity = Robolectric.buildActivity(ManagePluginsActivity.class)
                .setup().get();
        List<String> rows = new ArrayList<String>();
        for (ListView list : tabLists(activity)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                rows.add(((TextView) row.findViewById(R.id.plugin_name)).getText() + " "
                        + ((TextView) row.findViewById(R.id.plugin_status)).getText());
            }
        }
        Collections.sort(rows);
        assertEquals(Arrays.asList("Location " + activity.getString(R.string.installed),
                "Night " + activity.getString(R.string.unerected),
                "Weather " + activity.getString(R.string.unerected)), rows);
    }

    @Test
    public void listsTheServerCatalogueAndOpensDetails() throws Exception {
        ManagePluginsActivity activity = Robolectric.buildActivity(ManagePluginsActivity.class)
                .setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Location", ((TextView) row.findViewById(R.id.plugin_name)).getText().toString());
        assertEquals(activity.getString(R.string.unerected),
                ((TextView) row.findViewById(R.id.plugin_status)).getText().toString());
        assertTrue(new File(Constant.PLUGIN_ICONS_PATH + "location.png").exists());

        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.welrerio.richmessage.plugin.location", details.getStringExtra("package_name"));

        PluginDetailsActivity detailsActivity = Robolectric.buildActivity(PluginDetailsActivity.class,
                details).setup().get();
        assertEquals(detailsActivity.getString(R.string.name_is, "Location"),
                ((TextView) detailsActivity.findViewById(R.id.plugin_name)).getText().toString());
        Button action = (Button) detailsActivity.findViewById(R.id.bottom_button_1);
        assertEquals(detailsActivity.getString(R.string.download), action.getText().toString());
    }
}
