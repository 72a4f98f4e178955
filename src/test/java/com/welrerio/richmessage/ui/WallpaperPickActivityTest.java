package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.welrerio.host.PluginServer;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.Constant;
import com.welrerio.richmessage.plugin.ManagePluginsActivityTest;
import com.welrerio.richmessage.plugin.WallpaperInfo;
import com.welrerio.search.core.SearchProviderTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPickActivityTest {
    private PluginServer mServer;

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The picker that the chat's menu item Wallpaper opens, once its recommended list is in. */
    private static WallpaperPickActivity openPicker(ActivityController<ComposeMessageActivity> chat)
            throws Exception {
        ComposeMenuTest.tap(chat.get(), R.id.compose_set_wallpaper);
        WallpaperPickActivity pick = Robolectric.buildActivity(WallpaperPickActivity.class,
                shadowOf(chat.get()).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) pick.findViewById(R.id.recommend);
        waitFor(() -> grid.getAdapter() != null);
        return pick;
    }

    /** Opens the picker from the chat's menu, picks the file from the gallery and applies it. */
    private static void applyFromGallery(ActivityController<ComposeMessageActivity> chat,
            String name, byte[] content) throws Exception {
        WallpaperPickActivity pick = openPicker(chat);
        pick.findViewById(R.id.pick_from_photos).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File file = new File(pick.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), content);
        shadowOf(pick).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult request = shadowOf(pick).getNextStartedActivityForResult();
        WallpaperPreviewActivity preview = Robolectric.buildActivity(WallpaperPreviewActivity.class,
                request.intent).setup().get();
        preview.findViewById(R.id.button_apply).performClick();
        shadowOf(pick).receiveResult(request.intent, Activity.RESULT_OK,
                shadowOf(preview).getResultIntent());
    }

    /** The width of the chat's background once the chat is back from the picker. */
    private static int wallpaperWidthOnReturn(ActivityController<ComposeMessageActivity> chat) {
        chat.pause().resume();
        Drawable wallpaper = chat.get().getWindow().getDecorView().getBackground();
        return ((BitmapDrawable) wallpaper).getBitmap().getWidth();
    }

    @Before
    public void setUp() throws Exception {
        ManagePluginsActivityTest.forgetServerInfos();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServer = new PluginServer();
        byte[] thumb = png(4, 4);
        mServer.put("wallpapers.xml", ("<models version=\"1\"><model server_id=\"1\" name=\"Sea\""
                + " path=\"wallpapers/sea.png\" thumbnail_path=\"wallpapers/thumbs/sea_t.png\""
                + " version=\"1\" size=\"" + thumb.length + "\"/></models>").getBytes("UTF-8"));
        mServer.put("wallpapers/thumbs/sea_t.png", thumb);
        mServer.put("wallpapers/sea.png", png(30, 20));
        System.setProperty("plugin.server.url", mServer.url());
    }

    @After
    public void tearDown() throws Exception {
        ManagePluginsActivityTest.forgetServerInfos();
        System.clearProperty("plugin.server.url");
        mServer.stop();
    }

    @Test
    public void recommendedWallpaperIsDownloadedPreviewedAndApplied() throws Exception {
        ActivityController<ComposeMessageActivity> chat = Robolectric.buildActivity(
                ComposeMessageActivity.class).setup();
        final WallpaperPickActivity pick = openPicker(chat);
        final GridView grid = (GridView) pick.findViewById(R.id.recommend);
        assertEquals(1, grid.getAdapter().getCount());

        // First tap downloads the wallpaper, the second opens its preview
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitFor(() -> WallpaperInfo.exportDB(pick, 1).getDownloadStatus() == 2);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(WallpaperPreviewActivity.class.getName(),
                request.intent.getComponent().getClassName());

        WallpaperPreviewActivity preview = Robolectric.buildActivity(WallpaperPreviewActivity.class,
                request.intent).setup().get();
        preview.findViewById(R.id.button_apply).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        shadowOf(pick).receiveResult(request.intent, Activity.RESULT_OK,
                shadowOf(preview).getResultIntent());
        assertTrue(pick.isFinishing());
        assertEquals(30, wallpaperWidthOnReturn(chat));
    }

    /** A photo picked from the gallery, previewed and applied, is the chat's background, though
     * no wallpaper was downloaded before. */
    @Test
    public void photoPickedAsWallpaperShowsInTheChat() throws Exception {
        // a new user's card: no wallpaper fetched, so no folder for them
        org.apache.commons.io.FileUtils.deleteDirectory(new File(Constant.WALLPAPER_PATH));
        mServer.put("wallpapers.xml", "<models version=\"1\"></models>".getBytes("UTF-8"));
        ActivityController<ComposeMessageActivity> chat = Robolectric.buildActivity(
                ComposeMessageActivity.class).setup();
        applyFromGallery(chat, "photo.png", png(24, 16));
        assertEquals(24, wallpaperWidthOnReturn(chat));
    }

    /** A text file picked by mistake and applied leaves the photo applied before. Native
     * graphics, as the app starts, decode no picture from it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileThatIsNoPictureKeepsTheAppliedPhoto() throws Exception {
        mServer.put("wallpapers.xml", "<models version=\"1\"></models>".getBytes("UTF-8"));
        ActivityController<ComposeMessageActivity> chat = Robolectric.buildActivity(
                ComposeMessageActivity.class).setup();
        applyFromGallery(chat, "photo.png", png(24, 16));
        try {
            applyFromGallery(chat, "notes.txt", "no picture".getBytes("UTF-8"));
            assertEquals(24, wallpaperWidthOnReturn(chat));
        } finally {
            // The app's start runs the search indexer, whose index writer holds a file lock for
            // the whole JVM: this sandbox's writer must close, or the default sandbox's search
            // tests can't open the index.
            SearchProviderTest.stopSearch(null);
        }
    }
}
