/*
 * Runs the device as a Wi-Fi Display source over Android's Wi-Fi P2P manager: it finds peers that
 * advertise a primary-sink role, connects to a chosen sink with PBC or keypad WPS, and hands
 * session setup to native methods. Remote clients use it through the WfdExtension binder returned
 * by getProtocolExtensions. A connect first asks native code to expect the sink and then starts a
 * P2P connect; once the request is accepted, a dedicated handler thread blocks in
 * waitForConnection and reports to the stored listener. WfdReceiver watches Wi-Fi and P2P
 * broadcasts, re-advertising WFD info and tearing down the wait and native session when the link
 * drops. Listener, flag and timestamp fields are shared between binder threads, main-looper
 * callbacks and the wait thread.
 */
package com.evranix.server.internal.protocols;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Only one attempt is tracked at a time: connect overwrites the stored listener, binder, WPS setup
 * and flags, so a second connect before the first resolves takes over where waitOnConnect reports.
 */
public class Wfd extends BaseProtocol {
    static private final boolean DEBUG = false;

    private static final String PROTOCOL_NAME = "WFD";
    /**
     * Message code sent by createWfdHandlerThread; WfdMsgHandler reacts to no other code.
     */
    private static final int WAIT_FOR_CONNECT = 1;

    /**
     * Passed unchanged to the native waitForConnection. Both values are 60, so the PIN and PBC
     * waits are the same length.
     */
    private static final int CONNECT_TIMEOUT_PIN = 60;
    private static final int CONNECT_TIMEOUT_PBC = 60;

    /**
     * Advertised in the WFD info built by setWfdEnable, together with MAX_THROUGHPUT.
     */
    private static final int DEFAULT_CONTROL_PORT = 50000;
    private static final int MAX_THROUGHPUT = 50;

    /**
     * Both are set once in the constructor, and every P2P request below goes through this channel.
     */
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;

    /**
     * Set by connect and read by waitOnConnect on WFDThread, which reports the outcome of the
     * attempt to this listener.
     */
    private IBinder mConnectBinder;
    private IOnConnectionListener mConnectionListener;
    /**
     * Pending disconnect callback pair. It is cleared right after onSuccess is sent, either by
     * disconnect when no group exists or by the receiver when the link goes down, so each pair
     * gets at most one success.
     */
    private IDisconnectionCallback mDisconnectionListener = null;
    private IBinder mDisconnectBinder = null;

    /**
     * True only between an accepted connect request and the first connected broadcast; the
     * receiver resets it there, so the RTSP timer starts once per attempt.
     */
    private boolean mIsConnected = false;
    /**
     * Set when discovery is scheduled and cleared by the first peer list that follows, so the
     * discovery time is logged once per discovery.
     */
    private boolean mDiscoveryStart = false;
    /**
     * Recorded by setEnabled so the receiver re-advertises WFD info after Wi-Fi comes back only
     * while the protocol is enabled.
     */
    private boolean mIsEnabled = false;
    /**
     * Reset by each connect and set by cancelConnect before the native wait is cancelled, so a
     * null result in waitOnConnect after a cancel sends no failure.
     */
    private boolean mIsConnectionCancelled = false;
    /**
     * Start times for the KPI log lines; each is read as the reference point by a later callback
     * or broadcast.
     */
    private long mDiscoveryStartTime;
    private long mStartConnectionTime;
    private long mRtspConnectionTime;
    private long mStartDisconnectionTime;

    private WfdReceiver mWfdReceiver = new WfdReceiver();
    /**
     * Written by connect and read by waitOnConnect to choose its timeout, so it must reflect the
     * attempt currently waiting.
     */
    private WpsInfo mWpsInfo = new WpsInfo();
    private WfdMsgHandler mWfdMsgHandler;
    private HandlerThread mHandlerThread;
    /**
     * Filled from NetworkInfo when the link goes down; a non-null value makes waitOnConnect report
     * -2 instead of -1.
     */
    private String mConnectionFailedReason = null;

    /**
     * The channel is bound to the context's main looper, so P2P action and info callbacks run on
     * that thread. WfdReceiver is then registered for Wi-Fi state, peer changes and P2P connection
     * changes.
     */
    public Wfd(Context context) {
        super(context);

        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        mChannel = mManager.initialize(context, context.getMainLooper(), null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        context.registerReceiver(mWfdReceiver, filter);
    }

    /**
     * Binder-facing implementation whose calls arrive on binder threads. Discovery and connection
     * calls go through WifiP2pManager, and the negotiation, capability, UUID and renegotiation
     * queries pass straight to the outer class's native methods.
     */
    private class WfdExtension extends IWfd.Stub {
        @Override
        public void discoverSinks(final IBinder callbackBinder) throws RemoteException {
            mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.e(PROTOCOL_NAME, "P2P stop discovery successful");
                    scheduleDiscovery(callbackBinder);
                }

                @Override
                public void onFailure(int reason) {
                    Log.e(PROTOCOL_NAME, "P2P stop discovery failed reason = " + reason);
                    scheduleDiscovery(callbackBinder);
                }
            });
        }

        @Override
        public void requestSinks(IBinder callbackBinder) {
            final IWfdSinkListCallback sinkListCallback =
                    IWfdSinkListCallback.Stub.asInterface(callbackBinder);

            // Builds a SinkInfo only for peers that isWifiDisplay accepts, which also guarantees
            // that wfdInfo is non-null when it is read below.
            WifiP2pManager.PeerListListener listener = new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    try {
                        List<SinkInfo> sinks = new ArrayList<SinkInfo>();
                        Collection<WifiP2pDevice> devices = peers.getDeviceList();
                        for (WifiP2pDevice peer : devices) {
                            if (isWifiDisplay(peer)) {
                                // A peer supporting both PBC and keypad gets both codes in that
                                // order, and one with neither gets an empty list.
                                ArrayList<Integer> authenticationMethods = new ArrayList<Integer>();
                                if (peer.wpsPbcSupported()) {
                                    // The same codes that connect maps back to WPS setup.
                                    authenticationMethods.add(AuthenticationParameters.AUTHENTICATION_METHOD_PBC);
                                }
                                if (peer.wpsKeypadSupported()) {
                                    authenticationMethods.add(AuthenticationParameters.AUTHENTICATION_METHOD_PIN);
                                }

                                // The third argument is false only for UNAVAILABLE peers. The last
                                // argument is the negation of session availability, so a sink
                                // reporting no free session gets true.
                                SinkInfo sink = new SinkInfo(
                                        peer.deviceAddress,
                                        peer.deviceName,
                                        peer.status != WifiP2pDevice.UNAVAILABLE,
                                        "",
                                        authenticationMethods,
                                        !peer.wfdInfo.isSessionAvailable());
                                sinks.add(sink);
                            }
                        }

                        // Only the first peer list after scheduleDiscovery set the flag logs a
                        // duration. Later lists, including ones requested without a new discovery,
                        // skip this step.
                        if (mDiscoveryStart == true) {
                            Log.d(PROTOCOL_NAME, "KPI: Time for sinks discovery :" +
                                 (System.currentTimeMillis()-mDiscoveryStartTime) + " millisecs");
                            mDiscoveryStart = false;
                        }
                        sinkListCallback.onSinksAvailable(sinks);
                    } catch (RemoteException e) {
                        Log.e(PROTOCOL_NAME, "Unable to invoke sinkListCallback");
                    }
                }
            };

            // The listener reaches the client only through requestPeers; if the manager were null,
            // the client would get no callback at all.
            if (mManager != null) {
                mManager.requestPeers(mChannel, listener);
            }
        }

        @Override
        public void setDefaultNegotiationParameters(NegotiationParameters params) {
            Wfd.this.setDefaultNegotiationParameters(params);
        }

        @Override
        public NegotiationParameters getDefaultNegotiationParameters() {
            return Wfd.this.getDefaultNegotiationParameters();
        }

        @Override
        public SinkCapabilities getSinkCapabilities(IBinder connection) {
            return Wfd.this.getSinkCapabilities(connection);
        }

        @Override
        public String getDlnaUuid(IBinder connection) {
            return Wfd.this.getDlnaUuid(connection);
        }

        @Override
        public boolean renegotiateConnectionParameters(IBinder connection,
                                                    RenegotiationParameters params,
                                                    IBinder callback) {
            return Wfd.this.renegotiateConnectionParameters(connection, params, callback);
        }

        @Override
        public void stopSinkDiscovery() {
            // A null listener means the stop result is neither awaited nor reported to the client.
            mManager.stopPeerDiscovery(mChannel, null);
        }

        /**
         * A client that dies has its WFD link torn down as disconnect does.
         */
        @Override
        public void registerClient(IBinder clientBinder) throws RemoteException {
            // Dropping any earlier link first keeps exactly one client watched. If linkToDeath
            // throws because the binder is already dead, the RemoteException propagates and
            // mClientBinder stays null.
            unregisterClient();
            clientBinder.linkToDeath(mClientDeath, 0);
            mClientBinder = clientBinder;
        }

        @Override
        public void unregisterClient() {
            if (mClientBinder != null) {
                mClientBinder.unlinkToDeath(mClientDeath, 0);
                mClientBinder = null;
            }
        }

        private IBinder mClientBinder;

        /**
         * Calls disconnect with a null listener, so both stored callback fields become null and no
         * disconnection success is sent. Teardown of the P2P group still runs.
         */
        private final IBinder.DeathRecipient mClientDeath = new IBinder.DeathRecipient() {
            @Override
            public void binderDied() {
                mClientBinder = null;
                WfdExtension.this.disconnect(null);
            }
        };

        @Override
        public void connect(final SinkInfo sink,
                            final AuthenticationParameters authenticationParams,
                            final IBinder listener) {
            // Clears any earlier pending connect or group before the new attempt. The null
            // listeners mean these requests are not awaited and their results are ignored.
            mManager.cancelConnect(mChannel, null);
            mManager.removeGroup(mChannel, null);

            mStartConnectionTime = System.currentTimeMillis();
            mIsConnectionCancelled = false;
            mConnectionFailedReason = null;

            // The PBC and PIN (keypad) codes match those advertised by requestSinks. Any other
            // value yields WpsInfo.INVALID.
            if (authenticationParams.getAuthenticationMethod() == AuthenticationParameters.AUTHENTICATION_METHOD_PBC) {
                mWpsInfo.setup = WpsInfo.PBC;
            } else if (authenticationParams.getAuthenticationMethod() == AuthenticationParameters.AUTHENTICATION_METHOD_PIN) {
                 mWpsInfo.setup = WpsInfo.KEYPAD;
            } else {
                mWpsInfo.setup = WpsInfo.INVALID;
            }

            WifiP2pConfig config = new WifiP2pConfig();
            config.deviceAddress = sink.getMacAddress();
            config.wps = mWpsInfo;

            // Stored before expectConnection so that the wait thread and the failure paths report
            // to this attempt's listener.
            final IOnConnectionListener connectionListener =
                    IOnConnectionListener.Stub.asInterface(listener);
            mConnectionListener = connectionListener;
            mConnectBinder = listener;

            // The native side must accept the sink before any P2P request is made. On refusal the
            // listener gets -1 and no connect, WFD advertisement or wait thread follows.
            if (!expectConnection(sink)) {
                    Log.e(PROTOCOL_NAME, "failed to expect conneciton");
                    try {
                        if (listener.isBinderAlive()) {
                            connectionListener.onFailure(-1);
                        }
                    } catch (Exception e) {
                        Log.e(PROTOCOL_NAME, "unable to call connection callback from expectConnection()");
                    }
                    return;
            }

            // Advertises this device as an available WFD source before the connect request goes
            // out.
            setWfdEnable(true);

            // onSuccess only means the framework accepted the request. The actual result comes
            // from the receiver's connection broadcasts and from the native wait started on
            // WFDThread.
            mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    mIsConnected = true;

                    createWfdHandlerThread();
                }

                @Override
                public void onFailure(int reason) {
                    try {
                        // The native wait is cancelled before the listener hears the framework's
                        // reason code. The group is then removed if one formed, otherwise the
                        // pending connect is cancelled.
                        cancelConnectionWait();
                        if (listener.isBinderAlive()) {
                            Log.e(PROTOCOL_NAME, "onFailure: connection failed: " + reason);
                            connectionListener.onFailure(reason);
                        }

                        mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                            @Override
                            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                                if (info != null && info.groupFormed) {
                                    Log.e(PROTOCOL_NAME, "onFailure: connection failed, remove group");
                                    mManager.removeGroup(mChannel, null);
                                } else {
                                    Log.e(PROTOCOL_NAME, "onFailure: connection failed, cancel ongoing connection");
                                    mManager.cancelConnect(mChannel, null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(PROTOCOL_NAME, "unable to call connection callback from onFailure");
                    }
                }
            });
        }

        @Override
        public void cancelConnect(final IBinder listener) {
            final ICancelConnectionCallback cancelconnectionListener =
                    ICancelConnectionCallback.Stub.asInterface(listener);

            mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    if (info != null && info.groupFormed) {
                        try {
                            if (listener.isBinderAlive()) {
                                cancelconnectionListener.onFailure(-1);
                            }
                        } catch (Exception e) {
                            Log.e(PROTOCOL_NAME, "unable to call onFailure callback of cancelconnection");
                        }
                    } else {
                        mIsConnectionCancelled = true;
                        mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                try {
                                    if (listener.isBinderAlive()) {
                                        cancelconnectionListener.onSuccess();
                                    }
                                } catch (Exception e) {
                                    Log.e(PROTOCOL_NAME, "unable to call onSuccess callback of cancelconnect");
                                }
                            }

                            @Override
                            public void onFailure(int reason) {
                                try {
                                    if (listener.isBinderAlive()) {
                                        cancelconnectionListener.onFailure(reason);
                                    }
                                } catch (Exception e) {
                                    Log.e(PROTOCOL_NAME, "unable to call onFailure callback of cancelconnection");
                                }
                            }
                        });
                        // These run right after cancelConnect is issued, without waiting for its
                        // result; removeGroup's result is ignored.
                        mManager.removeGroup(mChannel, null);
                        cancelConnectionWait();
                    }
                }
            });
        }

        @Override
        public void disconnect(final IBinder listener) {
            mStartDisconnectionTime = System.currentTimeMillis();
            final IDisconnectionCallback disconnectionListener =
                    IDisconnectionCallback.Stub.asInterface(listener);

            mDisconnectionListener = disconnectionListener;
            mDisconnectBinder = listener;
            Intent intent = new Intent("com.evranix.action.WFD_CONNECTED");
            intent.putExtra("state", false);
            mContext.sendStickyBroadcast(intent);

            mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    if (info != null && info.groupFormed) {
                        Log.d(PROTOCOL_NAME, "Closing P2P ...");
                        mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Log.d(PROTOCOL_NAME, "P2P closed successfully.");
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.e(PROTOCOL_NAME, "P2P failed to close: " + reason);
                                try {
                                    if (listener.isBinderAlive()) {
                                        disconnectionListener.onFailure(reason);
                                    }
                                } catch (Exception e) {
                                    Log.e(PROTOCOL_NAME, "unable to call disconnection callback");
                                }
                            }
                        });
                    } else {
                        try {
                            // With no group the link is already down, so the stored pair gets
                            // success now and is cleared to stop the receiver from sending it
                            // again.
                            if ((mDisconnectBinder != null) && (mDisconnectionListener != null) &&
                                  mDisconnectBinder.isBinderAlive()) {
                                mDisconnectionListener.onSuccess();
                                mDisconnectBinder = null;
                                mDisconnectionListener = null;
                            }
                        } catch (Exception e) {
                            Log.e(PROTOCOL_NAME, "unable to call disconnection callback");
                        }
                    }
                }
            });
        }

        private void createWfdHandlerThread() {
           // A new thread is started for each accepted connect request, so the blocking
           // waitOnConnect stays off the main looper that delivers P2P callbacks. A thread left by
           // an earlier attempt is quit first.
           if (mHandlerThread != null) {
               mHandlerThread.quit();
           }
           mHandlerThread = new HandlerThread("WFDThread");
           if (mHandlerThread != null) {
               mHandlerThread.start();
               Looper looper = mHandlerThread.getLooper();
               mWfdMsgHandler = new WfdMsgHandler(looper);
               if (mWfdMsgHandler != null) {
                   // handleMessage on the new thread runs waitOnConnect, so connect's onSuccess
                   // callback returns without waiting.
                   mWfdMsgHandler.sendEmptyMessage(WAIT_FOR_CONNECT);
               } else {
                   Log.e(PROTOCOL_NAME, "failed to create Handler thread message @wfd");
                   mHandlerThread.quit();
                   mHandlerThread = null;
                   waitOnConnect();
               }
           }
        }
    };

    /**
     * mWfd is a field initializer, so it already exists when the constructor body runs and
     * whenever this is called.
     */
    @Override
    public IBinder getProtocolExtensions() {
        return mWfd.asBinder();
    }

    @Override
    public String getName() {
        return "com.evranix.protocols.wfd";
    }

    @Override
    protected String getProtocolName() {
        return PROTOCOL_NAME;
    }

    /**
     * initNative and the methods below are implemented in native code. Connect calls
     * expectConnection before each P2P connect; WFDThread calls waitForConnection after it; and
     * cancelConnectionWait and the no-argument disconnect run when an attempt fails, is cancelled
     * or the link drops.
     */
    @Override
    protected native void initNative();

    private native boolean expectConnection(SinkInfo sink);
    private native IBinder waitForConnection(int timeout);
    private native void cancelConnectionWait();
    /**
     * Inside WfdReceiver this no-argument native form is the one called; it is distinct from
     * WfdExtension.disconnect(IBinder).
     */
    private native void disconnect();

    private native NegotiationParameters getDefaultNegotiationParameters();
    private native void setDefaultNegotiationParameters(NegotiationParameters params);
    private native SinkCapabilities getSinkCapabilities(IBinder connection);
    private native boolean renegotiateConnectionParameters(IBinder connection,
                                                        RenegotiationParameters params,
                                                        IBinder receiver);
    private native String getDlnaUuid(IBinder connection);

    private IWfd mWfd = new WfdExtension();

    @Override
    public void setEnabled(boolean enable) {
        setEnabledNative(enable);
        setWfdEnable(enable);
        mIsEnabled = enable;
    }

    /**
     * Session availability follows the flag: true advertises an enabled source with a free
     * session, and false advertises it disabled and unavailable. The device type, control port and
     * throughput are fixed. The setWFDInfo result is ignored by both empty callbacks.
     */
    private void setWfdEnable(boolean bEnable) {
        WifiP2pWfdInfo wfdInfo = new WifiP2pWfdInfo();
        wfdInfo.setEnabled(bEnable);
        wfdInfo.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE);
        wfdInfo.setSessionAvailable(bEnable);
        wfdInfo.setControlPort(DEFAULT_CONTROL_PORT);
        wfdInfo.setMaxThroughput(MAX_THROUGHPUT);
        mManager.setWFDInfo(mChannel, wfdInfo, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int errorCode) {
            }
        });
    }

    /**
     * Forwards the discoverPeers result to the remote discovery callback. Being static, it holds
     * no reference to the outer instance, and a RemoteException is only logged.
     */
    private static class SinkDiscoveryCallback implements WifiP2pManager.ActionListener {
        private IWfdDiscoveryCallback mCallback;

        public SinkDiscoveryCallback(IWfdDiscoveryCallback callback) {
            super();
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            try {
                mCallback.onSuccess();
            } catch (RemoteException e) {
                Log.e(PROTOCOL_NAME, "Unable to invoke discovery callback: " + e);
            }
        }

        @Override
        public void onFailure(int errorCode) {
            try {
                mCallback.onFailure(errorCode);
            } catch (RemoteException e) {
                Log.e(PROTOCOL_NAME, "Unable to invoke discovery callback: " + e);
            }
        }
    };

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread as the
     * P2P callbacks.
     */
    class WfdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // The UNKNOWN default makes a missing extra fall through without re-advertising.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN);
                if (mIsEnabled && state == WifiManager.WIFI_STATE_ENABLED) {
                    // Re-apply the WFD info once Wi-Fi is back on
                    setWfdEnable(false);
                    // The two setWFDInfo requests go out in order, and the second leaves the
                    // device advertised as an available source.
                    setWfdEnable(true);
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(
                        WifiP2pManager.EXTRA_NETWORK_INFO);

                // Only the first connected broadcast after an accepted connect logs the P2P time
                // and starts the RTSP timer that waitOnConnect reads.
                if (mIsConnected && networkInfo.isConnected()) {
                     mIsConnected = false;
                     Log.d(PROTOCOL_NAME, "KPI: Time for p2p connection is: " +
                          (System.currentTimeMillis()-mStartConnectionTime) + " millisecs");
                     Log.d(PROTOCOL_NAME, "Start Rtsp connection ... ");
                     mRtspConnectionTime = System.currentTimeMillis();
                }

                // Every not-connected broadcast runs the full teardown, even when no attempt or
                // session exists. That means recording the reason, sending any pending disconnect
                // success, quitting WFDThread, cancelling the native wait and calling the native
                // disconnect.
                if (!networkInfo.isConnected()) {
                     Log.d(PROTOCOL_NAME, "KPI: Time for p2p disconnection is: " +
                          (System.currentTimeMillis()-mStartDisconnectionTime) + " millisecs");
                     // A null reason leaves waitOnConnect on its -1 path, and a non-null one makes
                     // it send -2.
                     mConnectionFailedReason = networkInfo.getReason();
                     try {
                         if ((mDisconnectBinder != null) && (mDisconnectionListener != null) &&
                               mDisconnectBinder.isBinderAlive()) {
                             mDisconnectionListener.onSuccess();
                             mDisconnectBinder = null;
                             mDisconnectionListener = null;
                         }
                     } catch (Exception e) {
                         Log.e(PROTOCOL_NAME, "unable to disconnect callback");
                     }
                     // quit stops further messages but does not interrupt a waitOnConnect already
                     // running; cancelConnectionWait is called next for that wait.
                     if (mHandlerThread != null) {
                         Log.e(PROTOCOL_NAME, "quit wfd HandlerThread");
                         mHandlerThread.quit();
                         mHandlerThread = null;
                     }
                     cancelConnectionWait();
                     disconnect();
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // Each peer change is relayed as a sinks-changed broadcast. FLAG_RECEIVER_NO_ABORT
                // keeps ordered receivers from aborting it.
                Intent sinkBroadcast = new Intent("com.evranix.wfd.action.WFD_SINKS_CHANGED");
                sinkBroadcast.addFlags(Intent.FLAG_RECEIVER_NO_ABORT);
                mContext.sendBroadcast(sinkBroadcast);
            }
        }
     };

    /**
     * Runs on WFDThread and blocks in the native wait. A null result is a timeout or a cancelled
     * wait. After a cancel no failure is sent to the listener, but the P2P group or pending
     * connect is still cleaned up. -2 is sent when the link reported a reason, otherwise -1, and
     * the reason is reset after use. Success plays the notification sound, where the device has
     * one, before the listener is checked. The sticky broadcast with state true is sent only when
     * the listener's binder is alive.
     */
    private void waitOnConnect() {
        int timeout;
        // Reads the setup that the latest connect wrote, so KEYPAD selects the PIN timeout and PBC
        // or INVALID selects the PBC timeout.
        if (mWpsInfo.setup == WpsInfo.KEYPAD) {
            timeout = CONNECT_TIMEOUT_PIN;
        } else {
            timeout = CONNECT_TIMEOUT_PBC;
        }

        IBinder connection = waitForConnection(timeout);
        // The RTSP time is measured from the timestamp the receiver set on the connected
        // broadcast.
        if (connection != null ) {
            Log.d(PROTOCOL_NAME, "KPI: Time for rtsp connection is: " +
                 (System.currentTimeMillis()-mRtspConnectionTime) + " millisecs");
        }

        try {
            if (connection == null) {
                // mConnectBinder and mConnectionListener were set by connect before this thread
                // was started.
                if (mConnectBinder.isBinderAlive()) {
                    Log.e(PROTOCOL_NAME, "connection failed due to timeout");
                    if (!mIsConnectionCancelled) {
                        if (mConnectionFailedReason != null) {
                            // -2: the p2p link reported a failure reason
                            mConnectionListener.onFailure(-2);
                            mConnectionFailedReason = null;
                        } else {
                            mConnectionListener.onFailure(-1);
                        }
                    }
                }

                mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        if (info != null && info.groupFormed) {
                            Log.e(PROTOCOL_NAME, "waitOnConnect: connection failed, remove group");
                            mManager.removeGroup(mChannel, null);
                        } else {
                            Log.e(PROTOCOL_NAME, "waitOnConnect: connection failed, cancel ongoing connection");
                            mManager.cancelConnect(mChannel, null);
                        }
                    }
                });
            } else {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(mContext, notification);
                if (r != null) {
                    r.play();
                }
                if (mConnectBinder.isBinderAlive()) {
                    mConnectionListener.onSuccess(connection);
                    Intent intent = new Intent("com.evranix.action.WFD_CONNECTED");
                    intent.putExtra("state", true);
                    mContext.sendStickyBroadcast(intent);
                }
            }
        }
        catch(Exception e) {
            Log.e(PROTOCOL_NAME, "unable to call connection callback from onSuccess(): " + e.getMessage());
        }
    }

    /**
     * Bound to the WFDThread looper given by createWfdHandlerThread, so waitOnConnect blocks that
     * thread and not the main looper.
     */
    private class WfdMsgHandler extends Handler {
        public WfdMsgHandler(Looper loop) {
            super(loop);
        }

        public void handleMessage(Message message) {
            switch (message.what) {
            case WAIT_FOR_CONNECT:
                waitOnConnect();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Called from the stopPeerDiscovery callbacks, which run on the main looper. new Handler()
     * binds to the calling thread's looper, so discovery is posted back to the main thread. The
     * start time and flag are set before discoverPeers, so requestSinks can log the discovery
     * duration.
     */
    private void scheduleDiscovery(final IBinder callbackBinder) {
        Handler discoveryHandler = new Handler();
        discoveryHandler.post(new Runnable() {
            public void run() {
                try {
                    mDiscoveryStartTime = System.currentTimeMillis();
                    mDiscoveryStart = true;
                    IWfdDiscoveryCallback discoveryCallback =
                            IWfdDiscoveryCallback.Stub.asInterface(callbackBinder);
                    SinkDiscoveryCallback listener = new SinkDiscoveryCallback(discoveryCallback);
                    mManager.discoverPeers(mChannel, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * True only for peers whose WFD info is present and enabled and whose type is primary sink or
     * source-or-primary-sink. A peer advertising only as a source is left out.
     */
    private boolean isWifiDisplay(WifiP2pDevice peer) {
        if (peer.wfdInfo != null) {
           Log.d(PROTOCOL_NAME, "peer.wfdInfo.isSessionAvailable(): " + peer.wfdInfo.isSessionAvailable());
        }
        return peer.wfdInfo != null && peer.wfdInfo.isEnabled() && isPrimarySinkDeviceType(peer.wfdInfo.getDeviceType());
    }

    private boolean isPrimarySinkDeviceType(int deviceType) {
        return deviceType == WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK || deviceType == WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK;
    }
}
