package com.welrerio.notification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Random;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

public class BsReconnectionManager implements ConnectionListener {
	private static String TAG = "BsReconnectionManager";
    private Connection connection;
    private volatile Thread reconnectionThread;
    private int randomBase = new Random().nextInt(11) + 5; // between 5 and 15 seconds
    ConnectionListener connectionListener;
    boolean done=false;

    /**
     * Enables or disables the reconnection mechanism. Enabled by default.
     */
    private boolean reconnectionAllowed = true;
    /**
     * Priority 1 marks the connect retry started by reconnect(), and 2 the login retry started by
     * reconnect1(). A priority 1 thread gives up once it sees a higher value.
     */
    volatile int priority = 1;

    protected BsReconnectionManager() {

    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Sets whether the reconnection mechanism is enabled or disabled. By default
     * it's enabled.
     * 
     * @param isAllowed
     *            if false then an attempt to reconnect won't be allowed.
     */
    void setReconnectionAllowed(boolean isAllowed) {
        this.reconnectionAllowed = isAllowed;
    }

    /**
     * Requires setConnection first, since a null connection throws here. Once connected, running
     * retry threads fall out of their loops.
     */
    private boolean isReconnectionAllowed() {
        return !done && !connection.isConnected() && reconnectionAllowed;
    }

    /**
     * Starts a reconnection thread if reconnection is allowed and no thread is running.
     * <p/>
     * The first seven attempts wait a random number of seconds between 5 and 15,
     * chosen once per manager. The next six attempts wait six times as long, and
     * every later attempt thirty times as long. The thread stops when there is no
     * network, when reconnection is no longer allowed, or when a higher priority
     * retry has taken over.
     */
    protected synchronized void reconnect() {

        if (this.isReconnectionAllowed()
                && (reconnectionThread == null || !reconnectionThread.isAlive())) {
        		// Reset only when a new thread is started. A live thread of either kind blocks a
        		// new one here.
        		priority = 1;
        		Log.i(TAG, "Start to reconnect...");
            // Since there is no thread running, creates a new one to attempt the reconnection.
            reconnectionThread = new Thread() {
                /**
                 * Holds the current number of reconnection attempts
                 */
                private int attempts = 0;
                /**
                 * Returns the number of seconds until the next reconnection attempt.
                 * 
                 * @return the number of seconds until the next reconnection attempt.
                 */
                private int timeDelay() {
                    attempts++;
                    // With randomBase 10, attempts 1 to 7 wait 10 s, attempts 8 to 13 wait 60 s,
                    // and attempt 14 onward waits 300 s.
                    if (attempts > 13) {
                        return randomBase * 6 * 5;
                    }
                    if (attempts > 7) {
                        return randomBase * 6;
                    }
                    return randomBase;
                }

                public void run() {
                    // The process will try to reconnect until the connection is established
                    // or reconnection is disabled with setReconnectionAllowed(false)
                    while (isReconnectionAllowed() 
                    		&& NotificationService.getInstance() != null) {
                    	// A missing connectivity service or no active network ends the thread
                    	// instead of waiting. A later reconnect call must start a new one.
                    	ConnectivityManager conn = (ConnectivityManager) NotificationService.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                    	if (conn != null) {
                    		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                    		if (networkInfo != null && networkInfo.isConnected()) {
                                // Find how much time we should wait until the next reconnection
                                int remainingSeconds = timeDelay();
                                // Sleep until we're ready for the next reconnection attempt. Notify
                                // listeners once per second about how much time remains before the next
                                // reconnection attempt.
                                while (isReconnectionAllowed() && remainingSeconds > 0) {
                                    // An interrupt neither ends the wait nor counts down a second,
                                    // so the loop simply sleeps again.
                                    try {
                                        Thread.sleep(1000);
                                        remainingSeconds--;
                                        notifyAttemptToReconnectIn(remainingSeconds);
                                        Log.i(TAG, "Will reconnect in " + remainingSeconds + " seconds...");
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                        // Notify the reconnection has failed
                                        notifyReconnectionFailed(e1);
                                    }
                                }
                                // Checks the NetworkInfo obtained before the wait, not a fresh
                                // query.
                                if(!networkInfo.isConnected()){
                                	Log.i(TAG, "No network!");
                                	return;
                                }
                                // If reconnect1 raised the priority during the wait, or a newer
                                // thread replaced this one, this thread leaves the retry to it.
                                if(priority <= 1 && reconnectionThread == this) {
	                                try {
	                                    if (isReconnectionAllowed()) {
	                                        // Recreate the connection.
	                                        connection.connect();
	                                    }
	                                }
	                                catch (XMPPException e) {
	                                    // Fires the failed reconnection notification
	                                    notifyReconnectionFailed(e);
	                                }
	                                catch (Exception e) {
	                                	// Failures other than XMPPException are only logged, and
	                                	// the outer loop then waits and tries again.
	                                	Log.i(TAG, e.getMessage(), e);
	                                }
                                } else {
                                	Log.i(TAG, "priority=" + priority + ">1, exit this low priority thread");
                                	return;
                                }
                    		}else {
                    			Log.i(TAG, "No network!");
                    			return;
                    		}
                    	}else {
                    		Log.i(TAG, "No network!");
                    		return;
                    	}
                    }
                }
            };
            reconnectionThread.setName("Notification Reconnection Manager");
            // Daemon, so a pending retry never keeps the process alive.
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }
    
    /**
     * Starts a login retry at priority 2. It returns early only when a live thread already runs
     * above priority 1. A live priority 1 thread is not stopped: it stays running, stops being the
     * tracked thread, and exits at its own next priority check.
     */
    protected synchronized void reconnect1() {
        
        if (this.isReconnectionAllowed()) {
            if(reconnectionThread == null || !reconnectionThread.isAlive()) {
                priority = 2; 
            } else {
                if (priority > 1) {
                    return; // a higher priority retry thread is already running
                }
                priority = 2; // 系统隐藏重试请求覆盖普通优先级重试请求
            }
            Log.i(TAG, "Start to reconnect...");
            // Creates a new thread to attempt the reconnection; a running normal priority thread exits on its own.
            reconnectionThread = new Thread() {
                /**
                 * Holds the current number of reconnection attempts
                 */
                private int attempts = 0;
                /**
                 * Returns the number of seconds until the next reconnection attempt.
                 * 
                 * @return the number of seconds until the next reconnection attempt.
                 */
                private int timeDelay() {
                    attempts++;
                    if (attempts > 13) {
                        return randomBase * 6 * 5;
                    }
                    if (attempts > 7) {
                        return randomBase * 6;
                    }
                    return randomBase;
                }

                public void run() {
                    // The process will try to log in until the connection is established
                    // or reconnection is disabled with setReconnectionAllowed(false)
                    while (isReconnectionAllowed() 
                            && NotificationService.getInstance() != null) {
                        ConnectivityManager conn = (ConnectivityManager) NotificationService.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (conn != null) {
                            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                            if (networkInfo != null && networkInfo.isConnected()) {
                                // Find how much time we should wait until the next reconnection
                                int remainingSeconds = timeDelay();
                                // Sleep until we're ready for the next reconnection attempt. Notify
                                // listeners once per second about how much time remains before the next
                                // reconnection attempt.
                                while (isReconnectionAllowed() && remainingSeconds > 0) {
                                    try {
                                        Thread.sleep(1000);
                                        remainingSeconds--;
                                        notifyAttemptToReconnectIn(remainingSeconds);
                                        Log.i(TAG, "Will reconnect in " + remainingSeconds + " seconds...");
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                        // Notify the reconnection has failed
                                        notifyReconnectionFailed(e1);
                                    }
                                }
                                if(!networkInfo.isConnected()){
                                    Log.i(TAG, "No network!");
                                    return;
                                }
                                // The service may have gone away during the wait, so report a
                                // failure and stop.
                                if(NotificationService.getInstance() == null) {
                                    Log.i(TAG, "NotificationService is null");
                                    notifyReconnectionFailed(new Exception());
                                    return;
                                }
                                Log.i(TAG, "NotificationService retry");
                                // Unlike reconnect(), this retry logs in through the service. The
                                // loop ends once the connection reports connected.
                                NotificationService.getInstance().loginIfNeeded();
                            }else {
                                Log.i(TAG, "No network!");
                                return;
                            }
                        }else {
                            Log.i(TAG, "No network!");
                            return;
                        }
                    }
                }
            };
            reconnectionThread.setName("Notification Reconnection Manager");
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }

    /**
     * Fires listeners when a reconnection attempt has failed.
     * 
     * @param exception
     *            the exception that occured.
     */
    protected void notifyReconnectionFailed(Exception exception) {
        // Requires setConnectionListener first. Events are dropped once reconnection is no longer
        // allowed.
        if (isReconnectionAllowed())
            connectionListener.reconnectionFailed(exception);
    }

    /**
     * Fires listeners with the time left before the next reconnection attempt.
     * 
     * @param seconds the number of seconds that a reconnection will be attempted in.
     */
    protected void notifyAttemptToReconnectIn(int seconds) {
        if (isReconnectionAllowed())
            connectionListener.reconnectingIn(seconds);
    }

    public void connectionClosed() {
    	// Makes isReconnectionAllowed false, so any retry thread stops at its next check.
    	done = true;
    }
    
    public void connectionClosedOnError(Exception e) {
    	// Clears a flag left by an earlier clean close so that this error can start a retry.
    	done = false;
        boolean conflict = false;
        if (e instanceof XMPPException) {
            XMPPException xmppEx = (XMPPException)e;
            StreamError error = xmppEx.getStreamError();

            if (error != null) {
                String reason = error.getCode();
                // In XMPP a "conflict" stream error means another session replaced this one, so no
                // retry is started.
                if ("conflict".equals(reason)) {
                    conflict = true;
                }
            }
        }

        if (!conflict && isReconnectionAllowed())
            reconnect();
    }

    /**
     * The manager acts only on close events, and these callbacks are left empty.
     */
    public void reconnectingIn(int seconds) {
    }

    public void reconnectionFailed(Exception e) {
    }

    public void reconnectionSuccessful() {
    }
}
