/*
 * Drives the Wfd protocol through the P2P shadow: sink discovery and the sink-changed broadcast,
 * which peers count as sinks, connecting by push button or PIN, the failure codes of refused
 * connects, cancelling, disconnecting, a dropped link and the death of a registered client. Each
 * test changes the shadow's peers or Wi-Fi state, then lets the main looper run, with idle() or
 * AndroidHost.idleUntil, before checking the shadow, the connections and the callbacks. Callback
 * outcomes go into lists that are compared whole, so their order matters: results here, and
 * discoveries and failures from the Booted base.
 */
package com.evranix.server.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.PinAuthenticationParameters;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.stubs.AndroidHost;
import com.evranix.stubs.ShadowP2pManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sinks through Wi-Fi P2P, connect, cancel, disconnect, client death. */
public class WfdTest extends Booted {

    /** Results of cancelConnect and disconnect callbacks: "success" or "failure N". */
    private final List<String> results = new ArrayList<>();

    /**
     * The cancel and disconnect callbacks both append to the same results list, so a test can
     * check the outcomes in the order they came, such as "success" then "failure -1".
     */
    private Wfd.CancelConnectionCallback cancelCallback() {
        return new Wfd.CancelConnectionCallback() {
            public void onSuccess() { results.add("success"); }
            public void onFailure(int reason) { results.add("failure " + reason); }
        };
    }

    private Wfd.DisconnectionCallback disconnectCallback() {
        return new Wfd.DisconnectionCallback() {
            public void onSuccess() { results.add("success"); }
            public void onFailure(int error) { results.add("failure " + error); }
        };
    }

    @Test
    public void discoveryRelaysPeersChangedAndStops() throws Exception {
        // The receiver is registered before discover() so the broadcast from the first discovery
        // is counted; after that, each peer change through putPeer adds one more relayed intent,
        // taking the count from 1 to 2.
        final List<Intent> relayed = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { relayed.add(intent); }
        }, new IntentFilter(Wfd.ACTION_WFD_SINKS_CHANGED), Context.RECEIVER_EXPORTED);

        discover(sink(TV, true, false));
        assertEquals(Arrays.asList("success"), discoveries);
        assertEquals(1, relayed.size());
        ShadowP2pManager.putPeer(sink(DISPLAY, true, false));
        idle();
        assertEquals(2, relayed.size());

        // Stopping only reaches the shadow after the looper runs, so idle() comes before the
        // check.
        wfd.stopSinkDiscovery();
        idle();
        assertFalse(ShadowP2pManager.isDiscovering());
    }

    @Test
    public void discoveryFailureReachesTheListener() throws Exception {
        // With Wi-Fi off, discovery fails with WifiP2pManager.BUSY, which the listener gets as
        // "failure 2" in discoveries, and the sink list is empty.
        ShadowP2pManager.setWifiEnabled(false);
        assertTrue(discover().isEmpty());
        assertEquals(Arrays.asList("failure " + WifiP2pManager.BUSY), discoveries);
    }

    @Test
    public void sinkListHoldsOnlyPrimarySinksWithTheirFields() throws Exception {
        // Of the seven peers, three are kept: TV, DISPLAY and this source-or-primary-sink. The
        // peer with WFD disabled, the source, the secondary sink and the one of type -1 are
        // dropped.
        WifiP2pDevice both = ShadowP2pManager.device("02:00:00:00:00:03", "Dual",
                WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK, false, true, true);
        both.status = WifiP2pDevice.UNAVAILABLE;
        WifiP2pDevice disabled = sink("02:00:00:00:00:04", true, false);
        disabled.wfdInfo.setEnabled(false);
        // The sink helper's two flags give authentication methods 0 and 1 respectively, as the
        // asserts below show; a peer with both gives [0, 1].
        List<SinkInfo> sinks = discover(sink(TV, true, false), sink(DISPLAY, false, true), both, disabled,
                ShadowP2pManager.device("02:00:00:00:00:05", "Source", WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE, true, true, false),
                ShadowP2pManager.device("02:00:00:00:00:06", "Secondary", WifiP2pWfdInfo.DEVICE_TYPE_SECONDARY_SINK, true, true, false),
                ShadowP2pManager.device("02:00:00:00:00:07", "Phone", -1, true, true, false));

        assertEquals(3, sinks.size());
        SinkInfo tv = find(sinks, TV);
        assertEquals("sink " + TV, tv.getSsid());
        assertTrue(tv.isAvailable());
        assertFalse(tv.isBusy());
        assertEquals(Arrays.asList(0), tv.getSupportedAuthenticationMethods());
        assertEquals(Arrays.asList(1), find(sinks, DISPLAY).getSupportedAuthenticationMethods());
        // A status of UNAVAILABLE shows as a sink that is not available and is busy.
        SinkInfo dual = find(sinks, "02:00:00:00:00:03");
        assertEquals(Arrays.asList(0, 1), dual.getSupportedAuthenticationMethods());
        assertFalse(dual.isAvailable());
        assertTrue(dual.isBusy());
    }

    @Test
    public void emptySinkListIsDelivered() throws Exception {
        // A lone peer that is not a sink still gives a delivered list, which is empty rather than
        // a failure.
        assertTrue(discover(ShadowP2pManager.device("02:00:00:00:00:07", "Phone", -1, true, true, false)).isEmpty());
    }

    @Test
    public void connectByPushButtonGivesAConnectionOnTheMainThread() throws Exception {
        // The one-slot array lets the anonymous listener record its looper; idleUntil returns
        // false if that has not happened within about five seconds.
        final Looper[] looper = new Looper[1];
        SinkInfo tv = find(discover(sink(TV, true, false)), TV);
        wfd.connect(tv, new AuthenticationParameters(0), new Wfd.OnConnectionListener() {
            public void onSuccess(Connection c) { looper[0] = Looper.myLooper(); }
            public void onFailure(int reason) { }
        });
        assertTrue(AndroidHost.idleUntil(() -> looper[0] != null));
        // onSuccess must run on the main looper, whatever thread completes the P2P request.
        assertEquals(Looper.getMainLooper(), looper[0]);
        assertEquals(TV, ShadowP2pManager.getGroupPeer());
        assertEquals(Boolean.TRUE, connectedState());
        assertEquals(1, wfd.getConnections().size());
    }

    @Test
    public void connectSucceedsOnADeviceWithoutANotificationSound() throws Exception {
        // Resetting ShadowMediaPlayer drops the notification sound that AndroidHost.boot
        // registered, so this connect runs with no playable sound.
        ShadowMediaPlayer.resetStaticState();
        connectTv();
        assertEquals(Boolean.TRUE, connectedState());
    }

    @Test
    public void connectByPin() throws Exception {
        SinkInfo display = find(discover(sink(DISPLAY, false, true)), DISPLAY);
        // A PIN connect against DISPLAY, the sink that offers method 1.
        assertNotNull(connect(display, new PinAuthenticationParameters("12345670")));
        assertEquals(DISPLAY, ShadowP2pManager.getGroupPeer());
    }

    @Test
    public void failedConnectsReportTheirReason() throws Exception {
        List<SinkInfo> sinks = discover(sink(TV, true, false), sink(DISPLAY, true, false));
        // a sink that discovery never saw: P2P refuses the request
        assertNull(connect(new SinkInfo("02:00:00:00:00:09", "gone", true, "", Arrays.asList(0), false),
                new AuthenticationParameters(0)));
        // the group negotiation fails: the link reports a reason
        WifiP2pDevice declining = sink(DISPLAY, true, false);
        declining.status = WifiP2pDevice.UNAVAILABLE;
        ShadowP2pManager.putPeer(declining);
        assertNull(connect(find(sinks, DISPLAY), new AuthenticationParameters(0)));
        // the engine is still streaming to another sink: it can't expect a new one
        Connection first = connect(find(sinks, TV), new AuthenticationParameters(0));
        assertNotNull(first);
        assertNull(connect(find(sinks, DISPLAY), new AuthenticationParameters(0)));
        // The codes come in the order of the three failed connects: the unknown sink gives
        // WifiP2pManager.ERROR, the unavailable peer gives -2, and a connect while TV is streaming
        // gives -1.
        assertEquals(Arrays.asList(WifiP2pManager.ERROR, -2, -1), failures);
    }

    @Test
    public void cancelSucceedsOnlyBeforeTheGroupForms() throws Exception {
        List<SinkInfo> sinks = discover(sink(TV, true, false));
        final List<Object> outcome = new ArrayList<>();
        wfd.connect(find(sinks, TV), new AuthenticationParameters(0), new Wfd.OnConnectionListener() {
            public void onSuccess(Connection c) { outcome.add(c); }
            public void onFailure(int reason) { outcome.add(reason); }
        });
        // After one idle the request is pending and no group has formed yet, so cancelling it
        // succeeds.
        idle();
        wfd.cancelConnect(cancelCallback());
        AndroidHost.idleUntil(() -> !results.isEmpty());
        assertEquals(Arrays.asList("success"), results);
        // A further second of looper time gives a late group or listener call time to appear; none
        // must, and the listener must never be called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowP2pManager.getGroupPeer());
        assertTrue(outcome.isEmpty());

        assertNotNull(connect(find(sinks, TV), new AuthenticationParameters(0)));
        // Once the group exists, cancel fails with -1 and the group with TV stays.
        wfd.cancelConnect(cancelCallback());
        AndroidHost.idleUntil(() -> results.size() > 1);
        assertEquals("failure -1", results.get(1));
        assertEquals(TV, ShadowP2pManager.getGroupPeer());
    }

    @Test
    public void disconnectRemovesTheGroupAndEndsTheSession() throws Exception {
        connectTv();
        wfd.disconnect(disconnectCallback());
        // The session is ended before disconnect returns, while the callback's "success" only
        // comes after the looper runs.
        assertEquals(Boolean.FALSE, connectedState());
        AndroidHost.idleUntil(() -> !results.isEmpty());
        assertEquals(Arrays.asList("success"), results);
        assertNull(ShadowP2pManager.getGroupPeer());
        assertTrue(wfd.getConnections().isEmpty());
    }

    @Test
    public void droppedLinkTearsTheSessionDown() throws Exception {
        Connection connection = connectTv();
        connection.addOnDisconnectListener(disconnectCallback());
        // Removing TV from the shadow drops the link; the connection then reports status 2, the
        // network status of an ended session, and its disconnect listener gets "success".
        ShadowP2pManager.removePeer(TV);
        AndroidHost.idleUntil(() -> !results.isEmpty());
        assertTrue(wfd.getConnections().isEmpty());
        assertEquals(2, connection.getNetworkInfo().status);
        assertEquals(Boolean.FALSE, connectedState());
        assertEquals(Arrays.asList("success"), results);
    }

    /** A client binder whose death the test decides. */
    private static class Client extends Binder {
        IBinder.DeathRecipient recipient;

        @Override
        public void linkToDeath(IBinder.DeathRecipient r, int flags) { recipient = r; }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient r, int flags) {
            recipient = null;
            return true;
        }
    }

    @Test
    public void aRegisteredClientThatDiesTakesTheLinkDown() throws Exception {
        Client client = new Client();
        // Unregistering must unlink, which leaves recipient null.
        wfd.registerClient(client);
        wfd.unregisterClient();
        assertNull(client.recipient);

        connectTv();
        wfd.registerClient(client);
        // The client's death ends the session before binderDied returns; the P2P group is only
        // removed once the looper runs.
        client.recipient.binderDied();
        assertEquals(Boolean.FALSE, connectedState());
        AndroidHost.idleUntil(() -> ShadowP2pManager.getGroupPeer() == null);
        assertNull(ShadowP2pManager.getGroupPeer());
        assertTrue(wfd.getConnections().isEmpty());
    }
}
