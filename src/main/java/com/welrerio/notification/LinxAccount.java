package com.welrerio.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * The welrerio account of this device on the IM server. The id and the password are the user data
 * "welrerio_uid" and "welrerio_session" of the Android account of type "com.welrerio"; login
 * connects to the server of LinxSettings and authenticates, logout disconnects.
 */
class LinxAccount {
    private static final String TAG = "LinxAccount";
    static final String ACCOUNT_TYPE = "com.welrerio";

    private final NotificationService mService;
    private XMPPConnection mConnection;
    private String mUserId;
    private String mLoginName;
    private boolean mListening;

    LinxAccount(NotificationService service) {
        mService = service;
    }

    XMPPConnection getConnection() {
        return mConnection;
    }

    String getUserId() {
        return mUserId;
    }

    /** The name the user signed in with (phone number or email), sent as the sender's address. */
    String getLoginName() {
        return mLoginName;
    }

    boolean isLogin() {
        XMPPConnection con = mConnection;
        return con != null && con.isConnected() && con.isAuthenticated();
    }

    /**
     * Connects and logs in unless already logged in. A failed connect is retried later by the
     * reconnection manager; a refused password is not.
     */
    synchronized boolean login() {
        if (isLogin()) {
            return true;
        }
        AccountManager am = AccountManager.get(mService);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Log.i(TAG, "no welrerio account");
            mService.notifyStatusChanged(false);
            return false;
        }
        mLoginName = accounts[0].name;
        mUserId = am.getUserData(accounts[0], "welrerio_uid");
        String password = am.getUserData(accounts[0], "welrerio_session");

        if (mConnection == null) {
            LinxSettings settings = LinxSettings.getInstance();
            ConnectionConfiguration config = new ConnectionConfiguration(settings.getLinxServer(),
                    settings.getPort(), settings.getDomain());
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            config.setReconnectionAllowed(false);
            config.setCompressionEnabled(false);
            mConnection = new XMPPConnection(config);
        }
        try {
            if (!mConnection.isConnected()) {
                mConnection.connect();
                // Smack takes connection listeners only once connected; they stay for later
                // connects. Its disconnect (a refused password, a logout, IM switched off) drops
                // the packet listeners, so each connect adds those again.
                mService.onConnected(mConnection, !mListening);
                mListening = true;
            }
        } catch (XMPPException e) {
            Log.w(TAG, "connect failed: " + e);
            mService.notifyStatusChanged(false);
            mService.retryLogin();
            return false;
        }
        try {
            mConnection.login(mUserId, password, LinxSettings.getInstance().getResource());
        } catch (Exception e) {
            Log.w(TAG, "login failed: " + e);
            // The listener reports the closed connection.
            mConnection.disconnect();
            return false;
        }
        mService.onLogin(mUserId);
        return true;
    }

    synchronized void logout() {
        final XMPPConnection connection = mConnection;
        if (connection != null && connection.isConnected()) {
            // Smack's packet writer can miss the wake-up of its shutdown; disconnect then waits
            // for ever on a read that only the server's end of the stream would finish. After a
            // while the account lets that connection go and the next login makes a new one.
            Thread disconnect = new Thread(new Runnable() {
                public void run() {
                    connection.disconnect();
                }
            }, "LinxAccount logout");
            disconnect.start();
            try {
                disconnect.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (disconnect.isAlive()) {
                Log.w(TAG, "disconnect stuck, the next login connects anew");
                mConnection = null;
                mListening = false;
            }
        }
    }
}
