package com.welrerio.richmessage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrerio.host.BackupServer;
import com.welrerio.host.MmscServer;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.notification.LinxHttpServer;
import com.welrerio.notification.LinxServer;
import com.welrerio.notification.LinxSettings;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageListActivity;
import com.welrerio.richmessage.util.DummyApnSettings;

import host.contacts.ContactsFixture;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part and no more. Robolectric creates MmsApp; this registers the device
 * stand-ins (SMS/MMS store, contacts), starts the IM, MMSC and backup server stand-ins on
 * 127.0.0.1 and points their settings at them, adds the com.welrerio account, puts one received SMS in the store, then opens
 * the message list's inbox, prints its view tree and writes target/screenshots/launch.png.
 * Not matched by surefire's default includes; run it with: mvn -B -ntp test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        com.welrerio.host.SimCard.install();
        ContactsFixture.setUp();
        LinxServer server = new LinxServer(LinxSettings.getInstance().getDomain());
        LinxHttpServer http = new LinxHttpServer();
        LinxSettings.getInstance().setLinxServer("127.0.0.1");
        LinxSettings.getInstance().setPort(server.getPort());
        LinxSettings.getInstance().setHttpPort(http.getPort());
        MmscServer mmsc = new MmscServer(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DummyApnSettings.KEY_SERVICE_CENTER, mmsc.url()).commit();
        BackupServer backup = new BackupServer("launch-session");
        System.setProperty("syncclient.server.url", backup.url());
        System.setProperty("update.server.url", new com.welrerio.host.UpdateServer().url());
        Account account = new Account("13800000001", "com.welrerio");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setUserData(account, "welrerio_session", "launch-session");

        ContentValues sms = new ContentValues();
        sms.put("address", "13900000002");
        sms.put("body", "Hello from the stand-in store");
        app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, sms);

        Activity a = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== started " + a.getComponentName().flattenToShortString()
                + " with application " + app.getClass().getName());
        View root = a.getWindow().getDecorView();
        dump(root, "  ");
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/launch.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("== screenshot " + out.getAbsolutePath());
        server.stop();
        http.stop();
        mmsc.stop();
        backup.stop();
    }

    static void dump(View v, String ind) {
        String id = v.getId() == View.NO_ID || v.getId() < 0x01000000 ? ""
                : v.getResources().getResourceEntryName(v.getId());
        System.out.println(ind + v.getClass().getSimpleName() + " #" + id
                + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), ind + "  ");
            }
        }
    }
}
