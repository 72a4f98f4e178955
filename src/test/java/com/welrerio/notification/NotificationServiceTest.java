package com.welrerio.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.welrerio.richmessage.providers.SyncDataManagerTest;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Application mApp;
    private LinxServer mServer;
    private LinxHttpServer mHttp;
    private ServiceController<NotificationService> mController;
    private INotificationService mService;
    private final BlockingQueue<Boolean> mStatus = new LinkedBlockingQueue<Boolean>();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Launcher.mInstance = null;
        mServer = new LinxServer(LinxSettings.getInstance().getDomain());
        mServer.addUser("1001", "ticket-1001", "13800000001");
        mServer.addUser("2002", "ticket-2002", "13900000002");
        mServer.addFriends("1001", "2002");
        LinxSettings.getInstance().setLinxServer("127.0.0.1");
        LinxSettings.getInstance().setPort(mServer.getPort());
        mHttp = new LinxHttpServer();
        LinxSettings.getInstance().setHttpPort(mHttp.getPort());
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            mController.destroy();
        }
        mServer.stop();
        mHttp.stop();
    }

    /** Signs the device in as 1001 with the given ticket and starts the service through Launcher. */
    private void start(String ticket) throws Exception {
        Account account = new Account("13800000001", "com.welrerio");
        AccountManager am = AccountManager.get(mApp);
        am.addAccountExplicitly(account, null, null);
        am.setUserData(account, "welrerio_uid", "1001");
        am.setUserData(account, "welrerio_session", ticket);

        // Launcher only takes services signed like this app.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .signatures = new Signature[] { new Signature("0a0b") };
        ComponentName cn = Launcher.getInstance(mApp).launchService(0);
        // MmsApp's own IM login starts services too: this test's is the one Launcher named
        Intent started = shadowOf(mApp).getNextStartedService();
        while (started != null && !cn.equals(started.getComponent())) {
            started = shadowOf(mApp).getNextStartedService();
        }
        assertEquals(cn, started.getComponent());
        assertEquals(new ComponentName(mApp, NotificationService.class), cn);
        mController = Robolectric.buildService(NotificationService.class, started).create();
        mService = INotificationService.Stub.asInterface(mController.get().onBind(started));
        mService.registerNotificationListener(new INotificationListener.Stub() {
            public void onStatusChanged(boolean connected) {
                mStatus.add(connected);
            }
        });
        mController.startCommand(0, 1);
    }

    private XMPPConnection connect(String user, String password) throws Exception {
        XMPPConnection con = new XMPPConnection(new ConnectionConfiguration("127.0.0.1",
                mServer.getPort(), mServer.domain));
        con.connect();
        con.login(user, password, "test");
        return con;
    }

    /** Smack 3.2.1's disconnect can miss its writer's wake-up and block for ever: give it 3 s,
     * as LinxAccount.logout does. */
    public static void disconnect(XMPPConnection con) throws InterruptedException {
        Thread t = new Thread(con::disconnect);
        t.setDaemon(true);
        t.start();
        t.join(3000);
    }

    @Test
    public void logsInAndReportsOnline() throws Exception {
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));
        assertTrue(mService.isLogin());
        assertEquals("1001", mService.getAccount());
        // The capability presence names the IM app (id 13) of this package.
        for (int i = 0; i < 50 && !mServer.capabilities.containsKey("1001"); i++) {
            Thread.sleep(100);
        }
        assertEquals(Integer.valueOf(1 << 12), mServer.capabilities.get("1001"));
        for (int i = 0; i < 50 && !mHttp.capabilities.containsKey("1001"); i++) {
            Thread.sleep(100);
        }
        assertEquals(Integer.valueOf(1 << 12), mHttp.capabilities.get("1001"));
        // an invitation joins the room
        BlockingQueue<Intent> received = receive("com.welrerio.notification.notify");
        XMPPConnection other = connect("2002", "ticket-2002");
        MultiUserChat party = new MultiUserChat(other, "party@conference." + mServer.domain);
        party.create("2002");
        party.invite("1001@" + mServer.domain, "join us");
        awaitOccupants(party, 2);

        // With IM notifications disabled no app needs the service: it logs out, and back in.
        mApp.sendBroadcast(new Intent("com.welrerio.intent.action.DISABLE_NOTIFICATION")
                .putExtra("packageName", mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, mStatus.poll(10, TimeUnit.SECONDS));
        System.gc(); // what only a weak reference held while offline is gone
        mApp.sendBroadcast(new Intent("com.welrerio.intent.action.ENABLE_NOTIFICATION")
                .putExtra("packageName", mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));
        // the logout left the room; an invitation after the new login joins it again
        awaitOccupants(party, 1);
        party.invite("1001@" + mServer.domain, "join us");
        awaitOccupants(party, 2);
        Message m = party.createMessage();
        m.setBody("welcome back");
        m.setProperty("app_id", 13);
        party.sendMessage(m);
        assertEquals("welcome back", next(received).getStringExtra("data"));
        disconnect(other);

        mController.withIntent(new Intent().putExtra("service_command", 105)).startCommand(0, 2);
        assertTrue(shadowOf(mController.get()).isStoppedBySelf());
    }

    @Test
    public void imSwitchedOffStaysOffWhenTheServiceStartsAgain() throws Exception {
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));
        // another app's disable is not heard
        SharedPreferences p = mApp.getSharedPreferences("com.welrerio.notification_preferences", 0);
        int enabled = p.getInt("enable_notification_value", -1);
        SyncDataManagerTest.anotherApp().sendBroadcast(
                new Intent("com.welrerio.intent.action.DISABLE_NOTIFICATION")
                        .putExtra("packageName", mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(enabled, p.getInt("enable_notification_value", -1));
        mApp.sendBroadcast(new Intent("com.welrerio.intent.action.DISABLE_NOTIFICATION")
                .putExtra("packageName", mApp.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, mStatus.poll(10, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && !Integer.valueOf(0).equals(mHttp.capabilities.get("1001")); i++) {
            Thread.sleep(100);
        }
        assertEquals(Integer.valueOf(0), mHttp.capabilities.get("1001"));

        // Started again, as after a reboot: no app needs it, so it reports none and signs out.
        mController.destroy();
        mHttp.capabilities.clear();
        start("ticket-1001");
        for (int i = 0; i < 50 && !mHttp.capabilities.containsKey("1001"); i++) {
            Thread.sleep(100);
        }
        assertEquals(Integer.valueOf(0), mHttp.capabilities.get("1001"));
        assertFalse(mService.isLogin());
    }

    @Test
    public void wrongPasswordIsAFailedLogin() throws Exception {
        start("stale-ticket");
        assertEquals(Boolean.FALSE, mStatus.poll(10, TimeUnit.SECONDS));
        assertFalse(mService.isLogin());
        assertFalse(mService.login());
        assertFalse(mService.sendMessage(13, "2002", "hello"));
    }

    @Test
    public void messageReachesOtherUser() throws Exception {
        XMPPConnection other = connect("2002", "ticket-2002");
        PacketCollector inbox = other.createPacketCollector(new PacketTypeFilter(Message.class));
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));

        assertTrue(mService.sendMessage(13, "2002", "hello"));
        Message m = (Message) inbox.nextResult(5000);
        assertNotNull(m);
        assertEquals("hello", m.getBody());
        assertEquals("1001", m.getFrom().substring(0, 4));
        assertEquals(13, m.getProperty("app_id"));
        assertEquals("13800000001", m.getProperty("fromp"));
        // sendMessage3 is true once the receiving service confirms, here this service itself, and
        // false when nobody is there to confirm.
        assertTrue(mService.sendMessage3(13, "1001", "note to self", 5));
        assertFalse(mService.sendMessage3(13, "3003", "anyone?", 1));
        disconnect(other);
    }

    @Test
    public void incomingMessageIsBroadcastToTheApp() throws Exception {
        BlockingQueue<Intent> received = receive("com.welrerio.notification.notify");
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));

        XMPPConnection other = connect("2002", "ticket-2002");
        Message m = new Message("1001@" + mServer.domain, Message.Type.chat);
        m.setBody("hi there");
        m.setProperty("app_id", 13);
        m.setProperty("fromp", "13900000002");
        other.sendPacket(m);
        Intent intent = next(received);
        assertEquals(mApp.getPackageName(), intent.getPackage());
        assertEquals("13", intent.getStringExtra("app_id"));
        assertEquals("hi there", intent.getStringExtra("data"));
        assertEquals("2002", intent.getStringExtra("from"));
        assertEquals("13900000002", intent.getStringExtra("fromp"));
        assertTrue(intent.getLongExtra("time", 0) > 0);
        disconnect(other);
    }

    @Test
    public void queriesFriendPresenceAndCapability() throws Exception {
        XMPPConnection other = connect("2002", "ticket-2002");
        Presence cap = new Presence(Presence.Type.available);
        cap.setStatus("cap_4096");
        other.sendPacket(cap);
        for (int i = 0; i < 50 && !mServer.capabilities.containsKey("2002"); i++) {
            Thread.sleep(100);
        }
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));

        Map user = mService.queryUser("13900000002", 1);
        assertEquals("2002", user.get("name"));
        assertEquals("1", user.get("presence"));
        assertEquals("4096", user.get("capability"));
        assertNull(mService.queryUser("15500000000", 1));

        Map<String, Integer> friends = new HashMap<String, Integer>();
        friends.put("13900000002", 1);
        friends.put("15500000000", 1);
        List<String> some = mService.querySomeUsers(friends);
        assertEquals(1, some.size());
        JSONObject json = new JSONObject(some.get(0));
        assertEquals("13900000002", json.getString("account"));
        assertEquals("2002", json.getString("id"));
        assertEquals(4096, json.getInt("capability"));
        disconnect(other);
    }

    @Test
    public void listsGroupsAndQuitsOne() throws Exception {
        mServer.addGroup("g1", "2002", "1001");
        mServer.addGroup("g2", "1001");
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));

        Map groups = mService.getGroupList("1001");
        assertEquals(2, groups.size());
        assertEquals("member", groups.get("g1"));
        assertEquals("owner", groups.get("g2"));
        assertEquals(Arrays.asList("2002", "1001"), mService.getAllOccupants("g1"));
        assertTrue(mService.quitGroup("g1"));
        assertEquals(Collections.singletonMap("g2", "owner"), mService.getGroupList("1001"));
    }

    @Test
    public void presenceProviderShowsFriendComingOnline() throws Exception {
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));
        Uri uri = Uri.parse(Launcher.getInstance(mApp).getContentUriString());
        assertEquals(0, awaitFriendStatus(uri, -1));

        XMPPConnection other = connect("2002", "ticket-2002");
        assertEquals(1, awaitFriendStatus(uri, 0));
        disconnect(other);
    }

    @Test
    public void sentFileArrivesAsFileBroadcastServingTheSameBytes() throws Exception {
        BlockingQueue<Intent> received = receive("com.welrerio.notification.file");
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));
        File zip = new File(mApp.getCacheDir(), "im.zip");
        byte[] bytes = "zip bytes".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(zip);
        out.write(bytes);
        out.close();

        final BlockingQueue<String> finished = new LinkedBlockingQueue<String>();
        // Sent to this account itself, so the same service receives it.
        mService.sendFile(7, zip.getPath(), "1001", new IFileTransferListener.Stub() {
            public void onFinished(int id, boolean success) {
                finished.add(id + ":" + success);
            }
        });
        assertEquals("7:true", finished.poll(10, TimeUnit.SECONDS));
        Intent intent = next(received);
        assertTrue(intent.getBooleanExtra("status", false));
        assertEquals("im.zip", intent.getStringExtra("orignal_filename"));
        assertEquals("1001", intent.getStringExtra("from"));
        assertEquals("13800000001", intent.getStringExtra("fromp"));
        InputStream in = new URL(intent.getStringExtra("url")).openStream();
        assertArrayEquals(bytes, LinxHttpServer.read(in));
        in.close();
    }

    @Test
    public void groupMessagesReachTheRoomsOccupants() throws Exception {
        BlockingQueue<Intent> received = receive("com.welrerio.notification.notify");
        XMPPConnection other = connect("2002", "ticket-2002");
        start("ticket-1001");
        assertEquals(Boolean.TRUE, mStatus.poll(10, TimeUnit.SECONDS));
        assertEquals("team@conference." + mServer.domain, mService.createRoom("team", null));
        MultiUserChat room = new MultiUserChat(other, "team@conference." + mServer.domain);
        room.join("2002");

        assertTrue(mService.sendGroupMessage(13, "team", "hi all"));
        Message m = room.nextMessage(5000);
        assertEquals("hi all", m.getBody());
        assertEquals("team@conference." + mServer.domain + "/1001", m.getFrom());
        assertEquals(Arrays.asList("1001", "2002"), mService.getAllOccupants("team"));
        assertEquals(2, mService.getRoomInfo("team").get("occupants"));

        Message back = room.createMessage();
        back.setBody("hello team");
        back.setProperty("app_id", 13);
        room.sendMessage(back);
        Intent intent = next(received);
        assertEquals("team", intent.getStringExtra("from"));
        assertEquals("hello team", intent.getStringExtra("data"));

        assertEquals(Arrays.asList("2002"), mService.kickParticipants("team", Arrays.asList("2002")));
        assertEquals(Arrays.asList("1001"), mService.getAllOccupants("team"));
        assertTrue(mService.destroyRoom("team"));
        assertFalse(mService.getGroupList("1001").containsKey("team"));
        disconnect(other);
    }

    private BlockingQueue<Intent> receive(String action) {
        final BlockingQueue<Intent> received = new LinkedBlockingQueue<Intent>();
        mApp.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        return received;
    }

    private Intent next(BlockingQueue<Intent> received) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = received.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull(intent);
        return intent;
    }

    private void awaitOccupants(MultiUserChat room, int count) throws InterruptedException {
        for (int i = 0; i < 50 && room.getOccupantsCount() != count; i++) {
            Thread.sleep(100);
        }
    }

    /** Friend 2002's status once it is no longer the given one (-1: no row yet). */
    private int awaitFriendStatus(Uri uri, int was) throws InterruptedException {
        int status = was;
        for (int i = 0; i < 50 && status == was; i++) {
            Thread.sleep(100);
            Cursor c = mApp.getContentResolver().query(uri, new String[] { "status" }, "welrerio_id=?",
                    new String[] { "2002" }, null);
            status = c.moveToFirst() ? c.getInt(0) : -1;
            c.close();
        }
        return status;
    }
}
