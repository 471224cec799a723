/*
 * Keeps all peer, discovery and group state in static fields that every manager and channel share,
 * and reset clears them; Android's manager keeps no such state itself and hands each call to the
 * system Wi-Fi P2P service.
 */
package com.evranix.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Wi-Fi P2P framework and radio. Peers in range are set by the example or a
 * test; discovery finds them, connect negotiates a group with one of them after NEGOTIATION_MS,
 * and the framework's broadcasts go out only when the peers found or the link change. Results
 * reach listeners on the channel's looper; with Wi-Fi off every action fails with BUSY.
 */
@Implements(WifiP2pManager.class)
public class ShadowP2pManager {
    public static final long NEGOTIATION_MS = 500;
    private static final int WPS_PUSHBUTTON = 0x80;
    private static final int WPS_KEYPAD = 0x100;

    private static final Map<Channel, Handler> sChannels = new LinkedHashMap<>();
    private static final Map<String, WifiP2pDevice> sInRange = new LinkedHashMap<>();
    private static Map<String, WifiP2pDevice> sFound = new LinkedHashMap<>();
    private static boolean sWifiEnabled = true;
    private static boolean sDiscovering;
    private static String sNegotiating;
    private static String sGroupPeer;
    private static WifiP2pWfdInfo sWfdInfo;

    @RealObject
    private WifiP2pManager mManager;

    /** A WFD device in range: device type, session availability and WPS methods as given. */
    public static WifiP2pDevice device(String address, String name, int wfdDeviceType,
            boolean sessionAvailable, boolean pushButton, boolean keypad) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        device.status = WifiP2pDevice.AVAILABLE;
        device.wpsConfigMethodsSupported = (pushButton ? WPS_PUSHBUTTON : 0) | (keypad ? WPS_KEYPAD : 0);
        if (wfdDeviceType >= 0) {
            device.wfdInfo = new WifiP2pWfdInfo();
            device.wfdInfo.setEnabled(true);
            device.wfdInfo.setDeviceType(wfdDeviceType);
            device.wfdInfo.setSessionAvailable(sessionAvailable);
        }
        return device;
    }

    public static synchronized void putPeer(WifiP2pDevice device) {
        sInRange.put(device.deviceAddress, device);
        updateFound();
    }

    /** A peer that leaves takes down a group formed with it. */
    public static synchronized void removePeer(String address) {
        sInRange.remove(address);
        updateFound();
        if (address.equals(sGroupPeer)) {
            sGroupPeer = null;
            broadcastLink(NetworkInfo.DetailedState.DISCONNECTED, "peer lost");
        }
    }

    public static synchronized void setWifiEnabled(boolean enabled) {
        if (enabled == sWifiEnabled)
            return;
        if (!enabled) {
            sDiscovering = false;
            sNegotiating = null;
            sWfdInfo = null;
            if (!sFound.isEmpty()) {
                sFound = new LinkedHashMap<>();
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            }
            if (sGroupPeer != null) {
                sGroupPeer = null;
                broadcastLink(NetworkInfo.DetailedState.DISCONNECTED, "p2p disabled");
            }
        }
        sWifiEnabled = enabled;
        // This goes straight to enabled or disabled, with no EXTRA_PREVIOUS_WIFI_STATE and no
        // WIFI_P2P_STATE_CHANGED_ACTION. Android passes through the enabling and disabling states
        // and also announces the P2P state change.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
    }

    /** The WFD info this device advertises, null when none is set. */
    public static synchronized WifiP2pWfdInfo getWfdInfo() {
        return sWfdInfo;
    }

    public static synchronized String getGroupPeer() {
        return sGroupPeer;
    }

    public static synchronized boolean isDiscovering() {
        return sDiscovering;
    }

    public static synchronized void reset() {
        sChannels.clear();
        sInRange.clear();
        sFound = new LinkedHashMap<>();
        sWifiEnabled = true;
        sDiscovering = false;
        sNegotiating = null;
        sGroupPeer = null;
        sWfdInfo = null;
    }

    @Implementation
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        Channel channel = ReflectionHelpers.callConstructor(Channel.class,
                ClassParameter.from(Context.class, context), ClassParameter.from(Looper.class, looper),
                ClassParameter.from(WifiP2pManager.ChannelListener.class, listener),
                ClassParameter.from(Binder.class, new Binder()),
                ClassParameter.from(WifiP2pManager.class, mManager));
        synchronized (ShadowP2pManager.class) {
            sChannels.put(channel, new Handler(looper));
        }
        return channel;
    }

    @Implementation
    protected void discoverPeers(Channel c, ActionListener listener) {
        synchronized (ShadowP2pManager.class) {
            if (sWifiEnabled) {
                sDiscovering = true;
                updateFound();
            }
            reply(c, listener, sWifiEnabled ? -1 : WifiP2pManager.BUSY);
        }
    }

    @Implementation
    protected void stopPeerDiscovery(Channel c, ActionListener listener) {
        synchronized (ShadowP2pManager.class) {
            sDiscovering = false;
            reply(c, listener, sWifiEnabled ? -1 : WifiP2pManager.BUSY);
        }
    }

    @Implementation
    protected void requestPeers(Channel c, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers;
        synchronized (ShadowP2pManager.class) {
            peers = new WifiP2pDeviceList(new ArrayList<>(sFound.values()));
        }
        post(c, () -> listener.onPeersAvailable(peers));
    }

    /** The request is accepted for a peer that discovery found; the group forms later. */
    @Implementation
    protected void connect(Channel c, WifiP2pConfig config, ActionListener listener) {
        synchronized (ShadowP2pManager.class) {
            final String address = config.deviceAddress;
            if (!sWifiEnabled || !sFound.containsKey(address)) {
                reply(c, listener, sWifiEnabled ? WifiP2pManager.ERROR : WifiP2pManager.BUSY);
                return;
            }
            sNegotiating = address;
            reply(c, listener, -1);
            channel(c).postDelayed(() -> negotiate(address), NEGOTIATION_MS);
        }
    }

    private static synchronized void negotiate(String address) {
        if (!address.equals(sNegotiating))
            return;
        sNegotiating = null;
        WifiP2pDevice peer = sInRange.get(address);
        if (peer != null && peer.status != WifiP2pDevice.UNAVAILABLE) {
            sGroupPeer = address;
            broadcastLink(NetworkInfo.DetailedState.CONNECTED, null);
        } else {
            broadcastLink(NetworkInfo.DetailedState.FAILED, "group negotiation failed");
        }
    }

    @Implementation
    protected void cancelConnect(Channel c, ActionListener listener) {
        synchronized (ShadowP2pManager.class) {
            boolean pending = sWifiEnabled && sNegotiating != null;
            sNegotiating = null;
            reply(c, listener, pending ? -1 : sWifiEnabled ? WifiP2pManager.ERROR : WifiP2pManager.BUSY);
        }
    }

    @Implementation
    protected void removeGroup(Channel c, ActionListener listener) {
        synchronized (ShadowP2pManager.class) {
            boolean formed = sGroupPeer != null;
            sGroupPeer = null;
            if (formed)
                broadcastLink(NetworkInfo.DetailedState.DISCONNECTED, null);
            reply(c, listener, formed ? -1 : sWifiEnabled ? WifiP2pManager.ERROR : WifiP2pManager.BUSY);
        }
    }

    @Implementation
    protected void requestConnectionInfo(Channel c, final WifiP2pManager.ConnectionInfoListener listener) {
        final WifiP2pInfo info = new WifiP2pInfo();
        synchronized (ShadowP2pManager.class) {
            // groupOwnerAddress stays null, and this device is reported as group owner whenever a
            // group exists. Android fills in the owner's address and sets isGroupOwner from the
            // outcome of the negotiation.
            info.groupFormed = sGroupPeer != null;
            info.isGroupOwner = info.groupFormed;
        }
        post(c, () -> listener.onConnectionInfoAvailable(info));
    }

    @Implementation
    protected void setWFDInfo(Channel c, WifiP2pWfdInfo wfdInfo, ActionListener listener) {
        synchronized (ShadowP2pManager.class) {
            if (sWifiEnabled)
                sWfdInfo = wfdInfo;
            reply(c, listener, sWifiEnabled ? -1 : WifiP2pManager.BUSY);
        }
    }

    /** While discovering, the peers found follow the peers in range. */
    private static void updateFound() {
        if (sDiscovering && !sFound.equals(sInRange)) {
            sFound = new LinkedHashMap<>(sInRange);
            // Android also attaches the new list to this broadcast as EXTRA_P2P_DEVICE_LIST. Here
            // receivers have to call requestPeers to see it.
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        }
    }

    private static void broadcastLink(NetworkInfo.DetailedState state, String reason) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mReason", reason);
        // Only EXTRA_NETWORK_INFO is attached. Android's connection broadcast also carries
        // EXTRA_WIFI_P2P_INFO and EXTRA_WIFI_P2P_GROUP.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** reason -1 is success. */
    private static void reply(Channel c, final ActionListener listener, final int reason) {
        if (listener != null)
            post(c, () -> {
                if (reason == -1)
                    listener.onSuccess();
                else
                    listener.onFailure(reason);
            });
    }

    private static void post(Channel c, Runnable result) {
        channel(c).post(result);
    }

    private static synchronized Handler channel(Channel c) {
        return sChannels.get(c);
    }
}
