package com.welrerio.richmessage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrerio.contacts.app.ContactsApp;
import com.welrerio.host.AccountServer;
import com.welrerio.host.BackupServer;
import com.welrerio.host.ConfigurationServer;
import com.welrerio.host.GeocodeServer;
import com.welrerio.host.MmscServer;
import com.welrerio.host.PluginServer;
import com.welrerio.host.SimCard;
import com.welrerio.host.SyncMLServer;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.host.UpdateServer;
import com.welrerio.notification.AccountServiceProvider;
import com.welrerio.notification.LinxHttpServer;
import com.welrerio.notification.LinxServer;
import com.welrerio.notification.LinxSettings;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.DummyApnSettings;

import host.contacts.ContactsFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: the host's part and no more. Before MmsApp starts (Device), the device holds the
 * installed package's signature and the signed-in com.welrerio account, binds the services the app
 * binds, a storage card is mounted, and every server the app talks to runs as a stand-in on
 * 127.0.0.1 with its setting pointing there. Then the device's SMS/MMS store, SIM card, contacts
 * and the account service (welrerio ids of contacts, for presence) are registered, a friend's SMS
 * arrives, and the launcher's intent of the package opens the main screen; its view tree is
 * printed and target/screenshots/launch.png written.
 * Not matched by surefire's default includes; run it with: mvn -B -ntp test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", application = Launch.Device.class)
public class Launch {
    static final String UID = "1001";
    static final String SESSION = "launch-session";
    static final String NUMBER = "13800000001";
    /** The installed package's signing certificate (self-signed, serial 1). */
    static final String CERTIFICATE = "3082016f30820116a003020102020101300a06082a8648ce3d04030230163114301206035504030c0b726963"
            + "686d6573736167653020170d3236313231363139343834375a180f32313236313132323139343834375a3016"
            + "3114301206035504030c0b726963686d6573736167653059301306072a8648ce3d020106082a8648ce3d0301"
            + "0703420004ce42074272e1909c161c50a30388f4e45dc02c1a77c5a65bb381ac26bcf946b579cf302f35d551"
            + "292b74a18162fb7638dd13c465814e2ed0f5afc91372c6cf13a3533051301d0603551d0e04160414a918b4f2"
            + "7fb5fd539d5280a4570b1fff5244ba0c301f0603551d23041830168014a918b4f27fb5fd539d5280a4570b1f"
            + "ff5244ba0c300f0603551d130101ff040530030101ff300a06082a8648ce3d04030203470030440220606dec"
            + "6ae304ba77ced563e75c274e4ed2e42277c19bd0fc0587153d2292bf0b02202379154bf78d858a99f54820a6"
            + "da1a8413f9f95edb36409d79d1ce7976a502b9";

    static LinxServer linx;
    static LinxHttpServer linxHttp;
    static AccountServer account;
    static SyncMLServer syncml;
    static BackupServer backup;
    static PluginServer plugins;
    static GeocodeServer geocoder;
    static MmscServer mmsc;
    static UpdateServer updates;
    static ConfigurationServer configuration;

    /** MmsApp on the device, which does its part before the app starts. */
    public static class Device extends MmsApp {
        @Override
        public void onCreate() {
            try {
                // Launcher binds the IM service only when it is signed like this package
                shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                        .signatures = new Signature[] { new Signature(CERTIFICATE) };
                System.setProperty("robolectric.bindRealServices", "true");
                Account user = new Account(NUMBER, "com.welrerio");
                AccountManager.get(this).addAccountExplicitly(user, null, null);
                AccountManager.get(this).setUserData(user, "welrerio_uid", UID);
                AccountManager.get(this).setUserData(user, "welrerio_session", SESSION);

                linx = new LinxServer(LinxSettings.getInstance().getDomain());
                linx.addUser(UID, SESSION, NUMBER);
                linx.addUser("2002", "ticket-2002", "13900000002");
                linx.addUser("3003", "ticket-3003", "13700000003");
                linx.addFriends(UID, "2002");
                linx.addFriends(UID, "3003");
                linxHttp = new LinxHttpServer();
                LinxSettings.getInstance().setLinxServer("127.0.0.1");
                LinxSettings.getInstance().setPort(linx.getPort());
                LinxSettings.getInstance().setHttpPort(linxHttp.getPort());
                account = new AccountServer();
                account.addUser(UID, SESSION, new JSONObject().put("first_name", "Lin")
                        .put("contact_info", new JSONObject().put("mobile_telephone_number", NUMBER)));
                System.setProperty("welrerio.account.server", account.accountUrl());
                account.addUser("2002", null, new JSONObject().put("first_name", "Wen").put("last_name", "Two"));
                account.addUser("3003", null, new JSONObject().put("first_name", "San"));
                account.addFriends(UID, "2002");
                account.addFriends(UID, "3003");
                account.addCard(UID, "2002");
                account.addCard("3003", UID);
                System.setProperty("welrerio.contact.server", account.contactUrl());
                System.setProperty("welrerio.dm.server", account.dmUrl());
                syncml = new SyncMLServer(UID, SESSION);
                System.setProperty("welrerio.syncml.server", syncml.url());
                System.setProperty("welrerio.webagent.server", syncml.webAgentUrl());
                backup = new BackupServer(SESSION);
                System.setProperty("syncclient.server.url", backup.url());
                plugins = new PluginServer();
                System.setProperty("plugin.server.url", plugins.url());
                geocoder = new GeocodeServer();
                System.setProperty("map.geocode.url", geocoder.url());
                updates = new UpdateServer();
                System.setProperty("update.server.url", updates.url());
                configuration = new ConfigurationServer();
                System.setProperty("configuration.server.url", configuration.url());
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                mmsc = new MmscServer(this);
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(DummyApnSettings.KEY_SERVICE_CENTER, mmsc.url()).commit();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
            // The host runs one process: what MmsApp runs in com.welrerio.service.accountsync,
            // where the manifest puts the contacts screens, sync services and providers, runs here.
            new ContactsApp().onCreate(this);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        SimCard.install();
        AccountServiceProvider.install(linx);
        ContactsFixture.add(ContactsFixture.setUp(), NUMBER, "com.welrerio", "Wen", "Two",
                "13900000002");

        ContentValues sms = new ContentValues();
        sms.put("address", "13900000002");
        sms.put("body", "Hello from the stand-in store");
        app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, sms);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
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
        System.clearProperty("robolectric.bindRealServices");
        linx.stop();
        linxHttp.stop();
        account.stop();
        syncml.stop();
        backup.stop();
        plugins.stop();
        geocoder.stop();
        mmsc.stop();
        updates.stop();
        configuration.stop();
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
