package com.welrerio.richmessage.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.welrerio.host.ConfigurationServer;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IpSmsMessageSenderTest {

    /** With no link from the configuration server, the IP SMS is marked failed and the user told. */
    @Test
    public void aFileWhoseLinkTheServerDoesNotGiveIsMarkedFailed() throws Exception {
        TelephonyProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationServer server = new ConfigurationServer();
        System.setProperty("configuration.server.url", server.url());
        // nothing answers there any more
        server.stop();
        try {
            File clip = new File(app.getCacheDir(), "clip.3gp");
            Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
            new IpSmsMessageSender(app, new String[] { "13600000003" }, null, "audio/ptt",
                    clip.getPath(), null, 0L).sendMessage(0L);
            String state = null;
            for (int i = 0; i < 100 && !"5 64".equals(state); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Cursor c = app.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI_ANDROID,
                        new String[] { "type", "status" }, "address = '13600000003'", null, null);
                state = c.moveToFirst() ? c.getInt(0) + " " + c.getInt(1) : null;
                c.close();
            }
            assertEquals("5 64", state);
            assertEquals(app.getString(R.string.ip_sms_upload_error), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("configuration.server.url");
        }
    }

    /** A file shared as IP SMS to two numbers gives each number its own message with the link. */
    @Test
    public void aFileSentToTwoNumbersGivesEachItsOwnMessage() throws Exception {
        TelephonyProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationServer server = new ConfigurationServer();
        System.setProperty("configuration.server.url", server.url());
        try {
            File clip = new File(app.getCacheDir(), "song.mp3");
            Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
            new IpSmsMessageSender(app, new String[] { "13600000004", "13600000005" }, null,
                    "audio/mpeg", clip.getPath(), null, 0L).sendMessage(0L);
            String where = "address IN ('13600000004', '13600000005') AND body LIKE '%"
                    + server.url() + "%'";
            Set<String> numbers = new HashSet<String>();
            for (int i = 0; i < 100 && numbers.size() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Cursor c = app.getContentResolver().query(TelephonyConstant.Sms.CONTENT_URI_ANDROID,
                        new String[] { "address" }, where, null, null);
                numbers.clear();
                while (c.moveToNext()) {
                    numbers.add(c.getString(0));
                }
                c.close();
            }
            assertEquals(2, numbers.size());
        } finally {
            System.clearProperty("configuration.server.url");
            server.stop();
        }
    }
}
