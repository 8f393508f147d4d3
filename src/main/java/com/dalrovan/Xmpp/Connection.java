/*
 * Keeps one XMPP connection to the chat server, logged in with the VK user's id and a stored
 * password, and rebuilds it when it closes, a ping fails or connecting fails. getInstance is the
 * entry point. Under the class lock, it starts a connect on a background thread when no
 * authenticated connection exists and none is already being built. Callers off the main thread
 * then wait for that thread. After login, the connecting thread registers Recieve's listeners,
 * which call getInstance again. mConnection and connecting are the shared state, guarded by the
 * class monitor that setUserToServer also holds.
 */
package com.dalrovan.Xmpp;

import android.content.Context;
import android.os.Looper;

import com.dalrovan.classes.App;
import com.dalrovan.classes.Log;
import com.vk.sdk.VKSdk;

import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class Connection {

    /**
     * The current connection; it is replaced on each connect attempt and may be null or not yet
     * authenticated when read.
     */
    static AbstractXMPPConnection mConnection;
    static String HOST = "chat.example";
    static Context mContext;
    static Connection mInstance;
    /**
     * Thread running the latest connect attempt; while it is alive, getInstance starts no other.
     */
    static Thread connecting;

    public static AbstractXMPPConnection getInstance() {
        Thread building = null;
        synchronized (Connection.class) {
            // Connected is not enough: a connection still logging in would send unauthenticated.
            if (mConnection == null || !mConnection.isAuthenticated()) {
                // One connect at a time: a call made while one runs waits for it instead.
                if (connecting == null || !connecting.isAlive()) {
                    mInstance = new Connection();
                    setUserToServer();
                }
                // building stays null when an authenticated connection already exists, so the wait
                // below is skipped.
                building = connecting;
            }
        }
        // Off the main thread the caller goes on to use the connection, so it waits until it is
        // built.
        if (building != null && building != Thread.currentThread() && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                building.join();
            } catch (InterruptedException e) {
                Log.e("XmppClient", "InterruptedException :" + e.toString());
            }
        }

        return mConnection;
    }

    /**
     * Being static synchronized, it shares the Connection.class lock with getInstance. Each call
     * replaces connecting with a new thread and starts it.
     */
    private static synchronized void setUserToServer() {


        connecting = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Gives the thread a Looper before any work that may need one.
                    Looper.prepare();
                    // Without a VK token or a stored password, the thread ends without connecting
                    // and mConnection keeps its old value.
                    if (VKSdk.getAccessToken()!= null && App.getSettings("password_server")!=null) {
                        XMPPTCPConnectionConfiguration config =
                                XMPPTCPConnectionConfiguration
                                        .builder()
                                        .setUsernameAndPassword("vk" + VKSdk.getAccessToken().userId + "@" + Connection.HOST, App.getSettings("password_server"))
                                        .setServiceName(Connection.HOST)
                                        .setHost(HOST)
                                        .setResource("1")
                                        .build();

                        mConnection = new XMPPTCPConnection(config);
                        Log.e("New mConnection","mConnection = new XMPPTCPConnection(config)");

                        mConnection.addConnectionListener(new ConnectionListener() {
                            @Override
                            public void connected(final XMPPConnection connection) {
                                Log.e("XmppClient", "connected");
                            }

                            @Override
                            public void authenticated(final XMPPConnection connection, final boolean resumed) {
                                Log.e("XmppClient", "authenticated :" + resumed);

                            }

                            @Override
                            public void connectionClosed() {
                                // Any close while mConnection is set starts a fresh connect
                                // thread.
                                if (mConnection !=null) {
                                    setUserToServer();
                                }else{
                                    getInstance();
                                }
                                Log.e("XmppClient", "connectionClosed");

                            }

                            @Override
                            public void connectionClosedOnError(final Exception e) {
                                Log.e("XmppClient", "connectionClosedOnError :" + e.toString());
                            }

                            @Override
                            public void reconnectingIn(final int seconds) {
                            }

                            @Override
                            public void reconnectionSuccessful() {
                                Log.e("XmppClient", "reconnectionSuccessful");


                            }

                            @Override
                            public void reconnectionFailed(final Exception e) {
                                Log.e("XmppClient", "reconnectionFailed :" + e.toString());
                            }
                        });
                        // Recieve's listeners are registered only after a successful login, when
                        // getInstance already returns the authenticated connection without
                        // waiting.
                        mConnection.connect();
                        mConnection.login("vk" + VKSdk.getAccessToken().userId + "@" + Connection.HOST, App.getSettings("password_server"), "1");
                        Recieve.getOffline();
                        Recieve.set();

                        // Ping the server and reconnect when the ping fails
                        PingManager pingManager = PingManager.getInstanceFor(mConnection);
                        // Smack's interval is in seconds, so the server is pinged every 100
                        // seconds; pingMyServer sends one ping at once.
                        pingManager.setPingInterval(100);
                        pingManager.pingMyServer();
                        pingManager.registerPingFailedListener(new PingFailedListener() {
                            @Override
                            public void pingFailed() {
                                if (mConnection !=null) {
                                    // Closing the failed connection stops its pings and listeners;
                                    // its connectionClosed above then connects anew. One closed
                                    // already is replaced at once.
                                    if (mConnection.isConnected()) mConnection.disconnect(); else setUserToServer();
                                }else{
                                    getInstance();
                                }
                            }
                        });

                    }


                } catch (SmackException.ConnectionException e) {
                    // A failed or unanswered connect starts a new attempt on a fresh thread, and
                    // NotConnectedException below does the same. IOException and the other
                    // SmackExceptions are only logged and end the attempt.
                    Log.e("XmppClient", "ConnectionException :" + e.toString());
                    if (mConnection !=null) {
                        setUserToServer();
                    }else{
                        getInstance();
                    }
                } catch (SmackException.NoResponseException e) {
                    Log.e("XmppClient", "NoResponseException :" + e.toString());
                    if (mConnection !=null) {
                        setUserToServer();
                    }else{
                        getInstance();
                    }
                } catch (XMPPException e) {
                    Log.e("XmppClient", "XMPPException :" + e.toString());
                    // Login refused: closed without the reconnecting listener, so a send fails
                    // as not connected instead of going out unauthenticated.
                    ((XMPPTCPConnection) mConnection).instantShutdown();
                } catch (IOException e) {
                    Log.e("XmppClient", "IOException :" + e.toString());
                } catch (SmackException.NotConnectedException e) {
                    if (mConnection !=null) {
                        setUserToServer();
                    }else{
                        getInstance();
                    }
                    Log.e("XmppClient", "NotConnectedException :" + e.toString());
                } catch (SmackException e) {
                    Log.e("XmppClient", "SmackException :" + e.toString());
                } catch (NullPointerException e) {
                    Log.e("XmppClient", "NullPointerException :" + e.toString());
                }
            }

        });
        connecting.start();


    }

}
