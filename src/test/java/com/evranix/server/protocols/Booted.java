/*
 * Base for Robolectric tests. The @Before method boots the host and looks up the manager and its
 * WFD protocol; the helpers then put fake peers in range, discover, connect and read the sticky
 * connected state. The discoveries and failures lists are appended to by listeners, so subclasses
 * can inspect them after each call. Every helper blocks by idling the main looper until its
 * listener has fired.
 */
package com.evranix.server.protocols;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Looper;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.stubs.AndroidHost;
import com.evranix.stubs.ShadowP2pManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Tests that start from a booted device and a client of the protocol manager. */
@RunWith(RobolectricTestRunner.class)
public abstract class Booted {
    /**
     * These addresses key both the shadow peers and the capabilities that subclasses seed in
     * ShadowWfd.
     */
    static final String TV = "02:00:00:00:00:01";
    static final String DISPLAY = "02:00:00:00:00:02";

    final Context context = RuntimeEnvironment.getApplication();
    ConnectivityManager manager;
    Wfd wfd;
    /** What discoverSinks' listener was told. */
    final List<String> discoveries = new ArrayList<>();
    /** Failure reasons reported to connect's listener. */
    final List<Integer> failures = new ArrayList<>();

    @Before
    public void boot() throws Exception {
        AndroidHost.boot();
        manager = ConnectivityManager.getInstance(context);
        // If the manager lookup returns null, wfd stays null and a test fails at its first use of
        // wfd.
        wfd = manager == null ? null : (Wfd) manager.getProtocol(ConnectivityManager.PROTOCOL_WFD);
    }

    static void idle() {
        // Runs every task currently queued on the main looper, which is where connection events
        // are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WifiP2pDevice sink(String address, boolean pushButton, boolean keypad) {
        // The fourth flag is always true here. Only push-button and keypad support vary per call.
        return ShadowP2pManager.device(address, "sink " + address, WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK,
                true, pushButton, keypad);
    }

    /** Puts the devices in range, discovers and returns the sinks that requestSinks lists. */
    List<SinkInfo> discover(WifiP2pDevice... devices) throws InterruptedException {
        for (WifiP2pDevice device : devices)
            ShadowP2pManager.putPeer(device);
        wfd.discoverSinks(new WifiP2pManager.ActionListener() {
            public void onSuccess() { discoveries.add("success"); }
            public void onFailure(int reason) { discoveries.add("failure " + reason); }
        });
        final List<List<SinkInfo>> lists = new ArrayList<>();
        // Waits for either outcome; a failure is recorded as text rather than thrown.
        AndroidHost.idleUntil(() -> !discoveries.isEmpty());
        // Each callback adds a whole list. Only the first list received is returned.
        wfd.requestSinks(lists::add);
        AndroidHost.idleUntil(() -> !lists.isEmpty());
        return lists.get(0);
    }

    /**
     * A linear search by MAC, returning null when no sink in the list matches.
     */
    static SinkInfo find(List<SinkInfo> sinks, String address) {
        for (SinkInfo sink : sinks) {
            if (sink.getMacAddress().equals(address))
                return sink;
        }
        return null;
    }

    /** Connects and returns the Connection, or null with the reason in failures. */
    Connection connect(SinkInfo sink, AuthenticationParameters auth) throws InterruptedException {
        final Connection[] connection = new Connection[1];
        // The failure count is noted first so that a failure left over from an earlier connect
        // does not end this wait at once.
        final int failed = failures.size();
        wfd.connect(sink, auth, new Wfd.OnConnectionListener() {
            public void onSuccess(Connection c) { connection[0] = c; }
            public void onFailure(int reason) { failures.add(reason); }
        });
        AndroidHost.idleUntil(() -> connection[0] != null || failures.size() > failed);
        return connection[0];
    }

    Connection connectTv() throws InterruptedException {
        // Chains discover, find and connect for a TV that supports push button only. assertNotNull
        // turns a failed connect into a test failure instead of a null result.
        Connection connection = connect(find(discover(sink(TV, true, false)), TV), new AuthenticationParameters(0));
        assertNotNull(connection);
        return connection;
    }

    /** The sticky WFD_CONNECTED state; null before any was sent. */
    Boolean connectedState() {
        // A null receiver returns only the current sticky intent. Null is passed through to tell
        // "never sent" apart from false.
        Intent sticky = context.registerReceiver(null, new IntentFilter(ConnectivityManager.ACTION_WFD_CONNECTED),
                Context.RECEIVER_NOT_EXPORTED);
        return sticky == null ? null : sticky.getBooleanExtra(ConnectivityManager.EXTRA_WFD_CONNECTED_STATE, false);
    }
}
