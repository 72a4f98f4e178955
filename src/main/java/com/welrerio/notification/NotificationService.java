package com.welrerio.notification;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * The IM service that the welrerio apps share: one XMPP connection for the device's welrerio
 * account, reached through the INotificationService binder. Incoming messages are handed to the
 * app they are meant for as the broadcast com.welrerio.notification.notify.
 */
public class NotificationService extends Service {
    private static final String TAG = "NotificationService";
    private static final String MUC_USER = "http://jabber.org/protocol/muc#user";

    static final String ACTION_NOTIFY = "com.welrerio.notification.notify";
    static final String ACTION_FILE = "com.welrerio.notification.file";
    static final String ACTION_ENABLE_NOTIFICATION = "com.welrerio.intent.action.ENABLE_NOTIFICATION";
    static final String ACTION_DISABLE_NOTIFICATION = "com.welrerio.intent.action.DISABLE_NOTIFICATION";
    /** Held only by the maker's apps: their enable and disable broadcasts alone are heard. */
    static final String PERMISSION_BROADCAST = "com.welrerio.permission.BROADCAST";
    static final int COMMAND_START = 100;
    static final int COMMAND_STOP = 105;

    /** Message properties: the app the message is for, the sender's address and the send time. */
    static final String PROPERTY_APP_ID = "app_id";
    static final String PROPERTY_FROMP = "fromp";
    static final String PROPERTY_TIME = "time";
    /** File messages: where the uploaded file is served, and its name. */
    static final String PROPERTY_FILE_URL = "url";
    static final String PROPERTY_FILE_NAME = "orignal_filename";
    /** Delivery receipts asked for by sendMessage3. */
    static final String RECEIPT_NAMESPACE = "urn:xmpp:receipts";

    private static NotificationService sInstance;

    LinxAccount mAccount;
    private Capability mCapability;
    private BsReconnectionManager mReconnectionManager;
    /** Rooms this account has joined on its open connection, by name. */
    private final Map<String, MultiUserChat> mRooms = new ConcurrentHashMap<String, MultiUserChat>();
    private final RemoteCallbackList<INotificationListener> mListeners =
            new RemoteCallbackList<INotificationListener>();

    static NotificationService getInstance() {
        return sInstance;
    }

    Connection getConnection() {
        return mAccount.getConnection();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mAccount = new LinxAccount(this);
        mReconnectionManager = new BsReconnectionManager();
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider(UserFriendsIQ.IQ_USER_FRIENDS_NAME, UserFriendsIQ.IQ_USER_FRIENDS_NAMESPACE,
                new UserFriendsIQProvider());
        pm.addIQProvider(UserSomeFriendsIQ.IQ_USER_SOME_FRIENDS_NAME,
                UserSomeFriendsIQ.IQ_USER_SOME_FRIENDS_NAMESPACE, new UserSomeFriendsIQProvider());
        pm.addIQProvider(GroupListIQ.IQ_GROUP_LIST_NAME, GroupListIQ.IQ_GROUP_LIST_NAMESPACE,
                new GroupListIQProvider());
        pm.addIQProvider(GroupInfoIQ.IQ_GROUP_INFO_NAME, GroupInfoIQ.IQ_GROUP_INFO_NAMESPACE,
                new GroupInfoIQProvider());
        pm.addIQProvider(QuitGroupIQ.IQ_QUIT_GROUP_NAME, QuitGroupIQ.IQ_QUIT_GROUP_NAMESPACE,
                new QuitGroupIQProvider());

        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        register(mPackageReceiver, packages, null);
        IntentFilter enable = new IntentFilter(ACTION_ENABLE_NOTIFICATION);
        enable.addAction(ACTION_DISABLE_NOTIFICATION);
        register(mEnableReceiver, enable, PERMISSION_BROADCAST);
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter, String permission) {
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(receiver, filter, permission, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter, permission, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int command = intent == null ? COMMAND_START : intent.getIntExtra("service_command", COMMAND_START);
        if (Constants.LOGD_ENABLED) Log.d(TAG, "service_command " + command);
        if (command == COMMAND_STOP) {
            stopSelf();
            return START_NOT_STICKY;
        }
        new Thread("Notification login") {
            public void run() {
                loginIfNeeded();
            }
        }.start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mPackageReceiver);
        unregisterReceiver(mEnableReceiver);
        mReconnectionManager.setReconnectionAllowed(false);
        mAccount.logout();
        mListeners.kill();
        sInstance = null;
        super.onDestroy();
    }

    void loginIfNeeded() {
        if (!mAccount.isLogin()) {
            mAccount.login();
        }
    }

    /**
     * Called by the account each time its connection is up: the connection listeners the first
     * time, the packet listeners every time.
     */
    void onConnected(Connection connection, boolean first) {
        if (first) {
            mReconnectionManager.setConnection(connection);
            mReconnectionManager.setConnectionListener(mConnectionListener);
            connection.addConnectionListener(mReconnectionManager);
            connection.addConnectionListener(mConnectionListener);
        }
        connection.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
        // not MultiUserChat's invitation monitor: once its connection closed, only a weak
        // reference keeps it, and a garbage collection leaves a null one for the next call
        connection.addPacketListener(mInvitationListener, new AndFilter(new PacketTypeFilter(
                Message.class), new PacketExtensionFilter("x", MUC_USER)));
    }

    /** An invitation to a room is taken: the room's messages reach this account from then on. */
    private final PacketListener mInvitationListener = new PacketListener() {
        public void processPacket(Packet packet) {
            MUCUser user = (MUCUser) packet.getExtension("x", MUC_USER);
            if (user.getInvite() != null && ((Message) packet).getType() != Message.Type.error) {
                joined(StringUtils.parseName(packet.getFrom()));
            }
        }
    };

    /** Called by the account after each successful login. */
    void onLogin(String userId) {
        if (mCapability == null) {
            mCapability = new Capability(userId);
            mCapability.init(this);
        } else {
            mCapability.sendCapabilityPacket(mCapability.getValue());
        }
        notifyStatusChanged(true);
    }

    /** A connect that failed is tried again later, while the network is up. */
    void retryLogin() {
        mReconnectionManager.reconnect1();
    }

    void notifyStatusChanged(boolean connected) {
        synchronized (mListeners) {
            int n = mListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mListeners.getBroadcastItem(i).onStatusChanged(connected);
                } catch (RemoteException e) {
                    Log.w(TAG, "listener gone: " + e);
                }
            }
            mListeners.finishBroadcast();
        }
    }

    private final ConnectionListener mConnectionListener = new ConnectionListener() {
        public void connectionClosed() {
            mRooms.clear(); // a closed connection sits in no room
            notifyStatusChanged(false);
        }

        public void connectionClosedOnError(Exception e) {
            Log.w(TAG, "connection closed: " + e);
            mRooms.clear();
            notifyStatusChanged(false);
        }

        public void reconnectingIn(int seconds) {
        }

        public void reconnectionSuccessful() {
            if (mAccount.isLogin()) {
                onLogin(mAccount.getUserId());
            }
        }

        public void reconnectionFailed(Exception e) {
        }
    };

    private final PacketListener mMessageListener = new PacketListener() {
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            if (message.getType() == Message.Type.error
                    || message.getExtension("received", RECEIPT_NAMESPACE) != null) {
                return;
            }
            if (message.getExtension("request", RECEIPT_NAMESPACE) != null) {
                Message receipt = new Message(message.getFrom());
                receipt.setPacketID(message.getPacketID());
                receipt.addExtension(new DefaultPacketExtension("received", RECEIPT_NAMESPACE));
                getConnection().sendPacket(receipt);
            }
            if (message.getType() == Message.Type.groupchat
                    && StringUtils.parseResource(message.getFrom()).equals(mAccount.getUserId())) {
                return; // the room's copy of this account's own message
            }
            if (message.getProperty(PROPERTY_FILE_URL) != null) {
                deliverFile(message);
            } else if (message.getBody() != null) {
                deliverMessage(message);
            }
        }
    };

    /** Hands an incoming message to the app its app_id names. */
    private void deliverMessage(Message message) {
        Object appId = message.getProperty(PROPERTY_APP_ID);
        Object time = message.getProperty(PROPERTY_TIME);
        Object fromp = message.getProperty(PROPERTY_FROMP);
        // A room's message names the room as its sender.
        String from = StringUtils.parseName(message.getFrom());
        Intent intent = new Intent(ACTION_NOTIFY);
        intent.putExtra("app_id", String.valueOf(appId));
        intent.putExtra("data", message.getBody());
        intent.putExtra("time", time instanceof Long ? (Long) time : System.currentTimeMillis());
        intent.putExtra("from", from);
        intent.putExtra("fromp", fromp != null ? fromp.toString() : from);
        sendToApp(intent, appId instanceof Integer ? (Integer) appId : 0);
    }

    /** Hands a received file's download URL to the app its app_id names. */
    private void deliverFile(Message message) {
        Object appId = message.getProperty(PROPERTY_APP_ID);
        Object time = message.getProperty(PROPERTY_TIME);
        Object fromp = message.getProperty(PROPERTY_FROMP);
        boolean group = message.getType() == Message.Type.groupchat;
        String from = group ? StringUtils.parseResource(message.getFrom())
                : StringUtils.parseName(message.getFrom());
        Intent intent = new Intent(ACTION_FILE);
        intent.putExtra("status", true);
        if (group) {
            intent.putExtra("group", StringUtils.parseName(message.getFrom()));
        }
        intent.putExtra("url", (String) message.getProperty(PROPERTY_FILE_URL));
        intent.putExtra("orignal_filename", (String) message.getProperty(PROPERTY_FILE_NAME));
        intent.putExtra("time", time instanceof Long ? (Long) time : System.currentTimeMillis());
        intent.putExtra("from", from);
        intent.putExtra("fromp", fromp != null ? fromp.toString() : from);
        sendToApp(intent, appId instanceof Integer ? (Integer) appId : 0);
    }

    /** Uploads a file to the server's file plugin and returns the URL it is served at, or null. */
    private String upload(String path) {
        File file = new File(path);
        LinxSettings settings = LinxSettings.getInstance();
        try {
            URL url = new URL("http://" + settings.getLinxServer() + ":" + settings.getHttpPort()
                    + "/plugins/xDevice/upload?username=" + URLEncoder.encode(mAccount.getUserId(), "UTF-8")
                    + "&filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(5000);
            con.setReadTimeout(30000);
            InputStream in = new FileInputStream(file);
            OutputStream out;
            try {
                out = con.getOutputStream();
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            try {
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "upload failed: " + e);
            return null;
        }
    }

    /**
     * Uploads the file, sends its URL to the user (or to the room, when room is set) and tells the
     * listener how it went.
     */
    private void sendFileAsync(final int id, final String path, final String toUserName,
            final String room, final IFileTransferListener listener) {
        new Thread("Notification file") {
            public void run() {
                boolean sent = false;
                MultiUserChat muc = room == null ? null : joined(room);
                if (mAccount.isLogin() && (muc != null || room == null && !TextUtils.isEmpty(toUserName))) {
                    String url = upload(path);
                    if (url != null) {
                        Message message = newMessage(AppProvider.getAppId(NotificationService.this),
                                toUserName, null);
                        if (muc != null) {
                            message.setTo(muc.getRoom());
                            message.setType(Message.Type.groupchat);
                        }
                        message.setProperty(PROPERTY_FILE_URL, url);
                        message.setProperty(PROPERTY_FILE_NAME, new File(path).getName());
                        getConnection().sendPacket(message);
                        sent = true;
                    }
                }
                if (listener != null) {
                    try {
                        listener.onFinished(id, sent);
                    } catch (RemoteException e) {
                        Log.w(TAG, "file listener gone: " + e);
                    }
                }
            }
        }.start();
    }

    /** Sends the intent to each installed package of the given app id, by name. */
    private void sendToApp(Intent intent, int appId) {
        for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
            if (appId > 0 && AppProvider.getAppId(info.packageName) == appId) {
                intent.setPackage(info.packageName);
                sendBroadcast(intent);
            }
        }
    }

    private Message newMessage(int toAppId, String toUserName, String body) {
        Message message = new Message(toUserName + "@" + LinxSettings.getInstance().getDomain(),
                Message.Type.chat);
        message.setBody(body);
        message.setProperty(PROPERTY_APP_ID, toAppId);
        message.setProperty(PROPERTY_TIME, System.currentTimeMillis());
        if (mAccount.getLoginName() != null) {
            message.setProperty(PROPERTY_FROMP, mAccount.getLoginName());
        }
        return message;
    }

    private boolean send(int toAppId, String toUserName, String body) {
        if (TextUtils.isEmpty(toUserName) || !mAccount.isLogin()) {
            return false;
        }
        getConnection().sendPacket(newMessage(toAppId, toUserName, body));
        return true;
    }

    static String roomJid(String room) {
        return room + "@conference." + LinxSettings.getInstance().getDomain();
    }

    /** The room, joined under this account's id first if it is not yet; null if that fails. */
    private MultiUserChat joined(String room) {
        if (!mAccount.isLogin() || TextUtils.isEmpty(room)) {
            return null;
        }
        MultiUserChat muc = mRooms.get(room);
        if (muc == null || !muc.isJoined()) {
            muc = new MultiUserChat(getConnection(), roomJid(room));
            try {
                muc.join(mAccount.getUserId());
            } catch (XMPPException e) {
                Log.w(TAG, "join " + room + " failed: " + e);
                return null;
            }
            mRooms.put(room, muc);
        }
        return muc;
    }

    /** Sends the IQ and returns the server's result, or null on an error or no reply. */
    private IQ request(IQ iq) {
        if (!mAccount.isLogin()) {
            return null;
        }
        PacketCollector collector = getConnection().createPacketCollector(
                new PacketIDFilter(iq.getPacketID()));
        try {
            getConnection().sendPacket(iq);
            IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            return reply != null && reply.getType() == IQ.Type.RESULT ? reply : null;
        } finally {
            collector.cancel();
        }
    }

    /** The server's entry for a welrerio id, phone number or email, or null. */
    private UserInfo lookUp(String address) {
        List<String> names = new ArrayList<String>();
        names.add(address);
        IQ reply = request(new UserSomeFriendsIQ(names));
        if (reply instanceof UserSomeFriendsIQ && !((UserSomeFriendsIQ) reply).getUserFriends().isEmpty()) {
            return ((UserSomeFriendsIQ) reply).getUserFriends().get(0);
        }
        return null;
    }

    private static String toJson(String account, UserInfo user) {
        try {
            JSONObject json = new JSONObject();
            if (account != null) {
                json.put("account", account);
            }
            json.put("id", user.mId);
            json.put("status", user.mPresence);
            json.put("capability", user.mCapability);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCapability == null || intent.getData() == null) {
                return;
            }
            String pkg = intent.getData().getSchemeSpecificPart();
            mCapability.update(context, pkg,
                    Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? "add" : "remove");
        }
    };

    private final BroadcastReceiver mEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pkg = intent.getStringExtra("packageName");
            if (mCapability == null || pkg == null) {
                return;
            }
            mCapability.updateEnableNotificationValue(context, pkg,
                    ACTION_ENABLE_NOTIFICATION.equals(intent.getAction()) ? "enable" : "disable");
        }
    };

    private final INotificationService.Stub mBinder = new INotificationService.Stub() {
        public boolean login() {
            return mAccount.login();
        }

        public String getAccount() {
            return mAccount.getUserId();
        }

        public boolean isLogin() {
            return mAccount.isLogin();
        }

        /** Starts a login if there is none, and tells whether the service is online. */
        public boolean Poke() {
            loginIfNeeded();
            return mAccount.isLogin();
        }

        public void registerNotificationListener(INotificationListener listener) {
            if (listener != null) {
                mListeners.register(listener);
            }
        }

        public boolean sendMessage(int toAppId, String toUserName, String msg) {
            return send(toAppId, toUserName, msg);
        }

        public boolean sendMessage2(int toAppId, String toUserName, String msg) {
            return send(toAppId, toUserName, msg);
        }

        /** Sends and waits up to obtainTimeout seconds for the receiver's delivery receipt. */
        public boolean sendMessage3(int toAppId, String toUserName, String msg, int obtainTimeout) {
            if (TextUtils.isEmpty(toUserName) || !mAccount.isLogin()) {
                return false;
            }
            Message message = newMessage(toAppId, toUserName, msg);
            message.addExtension(new DefaultPacketExtension("request", RECEIPT_NAMESPACE));
            PacketCollector collector = getConnection().createPacketCollector(new AndFilter(
                    new PacketIDFilter(message.getPacketID()),
                    new PacketExtensionFilter("received", RECEIPT_NAMESPACE)));
            try {
                getConnection().sendPacket(message);
                return collector.nextResult(obtainTimeout * 1000L) != null;
            } finally {
                collector.cancel();
            }
        }

        /** Looks the phone number or email up on the server: its welrerio id, presence, capability. */
        public Map queryUser(String userName, int appId) {
            UserInfo user = lookUp(userName);
            if (user == null) {
                return null;
            }
            Map<String, String> result = new HashMap<String, String>();
            result.put("name", user.mId);
            result.put("capability", String.valueOf(user.mCapability));
            result.put("presence", String.valueOf(user.mPresence));
            return result;
        }

        /** The friends of this account, each as JSON {"id", "status", "capability"}. */
        public List<String> queryUsers() {
            IQ reply = request(new UserFriendsIQ(mAccount.getUserId()));
            if (!(reply instanceof UserFriendsIQ)) {
                return null;
            }
            List<String> result = new ArrayList<String>();
            for (UserInfo user : ((UserFriendsIQ) reply).getUserFriends()) {
                result.add(toJson(null, user));
            }
            return result;
        }

        /** Each known address of the map's keys as JSON {"account", "id", "status", "capability"}. */
        public List<String> querySomeUsers(Map friends) {
            if (friends == null || !mAccount.isLogin()) {
                return null;
            }
            List<String> result = new ArrayList<String>();
            for (Object account : friends.keySet()) {
                UserInfo user = lookUp((String) account);
                if (user != null) {
                    result.add(toJson((String) account, user));
                }
            }
            return result;
        }

        public void sendFile(int id, String path, String toUserName, IFileTransferListener listener) {
            sendFileAsync(id, path, toUserName, null, listener);
        }

        public void sendGroupFile(int id, String path, String room, IFileTransferListener listener) {
            sendFileAsync(id, path, room, room, listener);
        }

        /** Creates the room with this account as owner, invites the participants, returns its JID. */
        public String createRoom(String room, List<String> participantsList) {
            if (!mAccount.isLogin()) {
                return null;
            }
            MultiUserChat muc = new MultiUserChat(getConnection(), roomJid(room));
            try {
                muc.create(mAccount.getUserId());
                muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            } catch (XMPPException e) {
                Log.w(TAG, "createRoom failed: " + e);
                return null;
            }
            mRooms.put(room, muc);
            if (participantsList != null) {
                addParticipants(room, participantsList);
            }
            return muc.getRoom();
        }

        public boolean sendGroupMessage(int appId, String destId, String context) {
            MultiUserChat muc = joined(destId);
            if (muc == null) {
                return false;
            }
            Message message = newMessage(appId, destId, context);
            message.setTo(muc.getRoom());
            message.setType(Message.Type.groupchat);
            getConnection().sendPacket(message);
            return true;
        }

        /** The nicknames (welrerio ids) of the room's occupants now. */
        public List<String> getOccupants(String room) {
            MultiUserChat muc = joined(room);
            if (muc == null) {
                return null;
            }
            List<String> result = new ArrayList<String>();
            for (Iterator<String> it = muc.getOccupants(); it.hasNext();) {
                result.add(StringUtils.parseResource(it.next()));
            }
            return result;
        }

        public boolean destroyRoom(String room) {
            MultiUserChat muc = joined(room);
            try {
                if (muc != null) {
                    muc.destroy(null, null);
                    mRooms.remove(room);
                    return true;
                }
            } catch (XMPPException e) {
                Log.w(TAG, "destroyRoom failed: " + e);
            }
            return false;
        }

        public boolean quitRoom(String room) {
            MultiUserChat muc = mRooms.remove(room);
            if (muc == null || !muc.isJoined()) {
                return false;
            }
            muc.leave();
            return true;
        }

        /** Invites each user to the room; returns those invited. */
        public List<String> addParticipants(String room, List<String> participants) {
            MultiUserChat muc = joined(room);
            if (muc == null || participants == null) {
                return null;
            }
            for (String user : participants) {
                muc.invite(user + "@" + LinxSettings.getInstance().getDomain(), "");
            }
            return participants;
        }

        /** Removes each user from the room; returns those removed. */
        public List<String> kickParticipants(String room, List<String> participants) {
            MultiUserChat muc = joined(room);
            if (muc == null || participants == null) {
                return null;
            }
            List<String> kicked = new ArrayList<String>();
            for (String user : participants) {
                try {
                    muc.kickParticipant(user, "");
                    kicked.add(user);
                } catch (XMPPException e) {
                    Log.w(TAG, "kick " + user + " failed: " + e);
                }
            }
            return kicked;
        }

        public boolean joinRoom(String room) {
            return joined(room) != null;
        }

        /** The room's JID, description, subject and number of occupants. */
        public Map getRoomInfo(String room) {
            if (!mAccount.isLogin()) {
                return null;
            }
            try {
                RoomInfo info = MultiUserChat.getRoomInfo(getConnection(), roomJid(room));
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("room", info.getRoom());
                result.put("description", info.getDescription());
                result.put("subject", info.getSubject());
                result.put("occupants", info.getOccupantsCount());
                return result;
            } catch (XMPPException e) {
                Log.w(TAG, "getRoomInfo failed: " + e);
                return null;
            }
        }

        /** The groups the user belongs to, group id to role. */
        public Map getGroupList(String user) {
            IQ reply = request(new GroupListIQ(user));
            return reply instanceof GroupListIQ ? ((GroupListIQ) reply).getGroupList() : null;
        }

        /** Every member of the group, online or not. */
        public List<String> getAllOccupants(String room) {
            IQ reply = request(new GroupInfoIQ(room));
            return reply instanceof GroupInfoIQ ? ((GroupInfoIQ) reply).getMembers() : null;
        }

        public boolean quitGroup(String room) {
            return request(new QuitGroupIQ(room, mAccount.getUserId())) != null;
        }
    };
}
