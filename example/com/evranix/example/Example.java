/*
 * Runs one complete WFD session as a client of the protocol manager under Robolectric and prints
 * each stage. The stages are boot, listing protocols, enabling WFD, setting a preferred format,
 * seeding fake peers and sink capabilities in the shadows, discovery, a push-button connect,
 * inspecting the connection, renegotiation, pause and resume, and disconnect. Asynchronous results
 * arrive through listeners that append to local lists or one-element arrays. AndroidHost.idleUntil
 * then drains queued work until those hold a value. The connected state is read from the sticky
 * ACTION_WFD_CONNECTED broadcast rather than from any field.
 */
package com.evranix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Looper;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.AudioStatus;
import com.evranix.server.protocols.Connection;
import com.evranix.server.protocols.ConnectivityManager;
import com.evranix.server.protocols.DisplayStatus;
import com.evranix.server.protocols.FrameDropInfo;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.ProtectionEvent;
import com.evranix.server.protocols.Protocol;
import com.evranix.server.protocols.SourceVideoFormat;
import com.evranix.server.protocols.StreamEvent;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.stubs.AndroidHost;
import com.evranix.stubs.ShadowP2pManager;
import com.evranix.stubs.ShadowWfd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Android boots the app (stubs/AndroidHost), then this acts as a client app of the
 * protocol manager. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The application context serves both the ConnectivityManager lookup and the sticky-broadcast
     * query in connectedState.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        step("Boot: BOOT_COMPLETED, then the services BootReceiver asked for");
        // Boot runs first so that the protocols are already registered when the manager is asked
        // for them below.
        AndroidHost.boot();

        ConnectivityManager manager = ConnectivityManager.getInstance(mContext);
        step("Protocols found through ConnectivityManager");
        for (Protocol protocol : manager.getProtocols())
            print(protocol.getName() + " (" + protocol.getClass().getName() + "), enabled=" + protocol.isEnabled());

        // The cast assumes the object returned for PROTOCOL_WFD is a Wfd; any other Protocol would
        // throw ClassCastException here.
        Wfd wfd = (Wfd) manager.getProtocol(ConnectivityManager.PROTOCOL_WFD);
        step("Enable WFD");
        // Once enabled, WFD shows up in getEnabledProtocols, which filters the registry by each
        // protocol's isEnabled.
        wfd.setEnabled(true);
        print("enabled protocols: " + names(manager.getEnabledProtocols()));

        step("Set the preferred video format");
        // Per ParcelTest, the last argument is transmissionRate. This 1280x720 format is also one
        // of the two the TV advertises below.
        VideoFormat hd = new VideoFormat(1280, 720, 30, 1, 8000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(), 0);
        wfd.setPreferredVideoFormat(hd);
        print("read back: " + wfd.getPreferredVideoFormat());

        step("Sinks in range: two WFD primary sinks and a phone that is not a sink");
        String tv = "02:00:00:00:00:01";
        // The flags follow Booted.sink's order, where the last two are push-button and keypad
        // support. The TV supports only push button, which the PBC connect below relies on.
        ShadowP2pManager.putPeer(ShadowP2pManager.device(tv, "Living room TV",
                WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK, true, true, false));
        ShadowP2pManager.putPeer(ShadowP2pManager.device("02:00:00:00:00:02", "Meeting room display",
                WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK, false, true, true));
        // A device type of -1 marks this peer as no WFD sink, so it is expected to be left out of
        // the sink list.
        ShadowP2pManager.putPeer(ShadowP2pManager.device("02:00:00:00:00:03", "Phone", -1, false, true, false));
        VideoFormat fullHd = new VideoFormat(1920, 1080, 30, 1, 12000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(), 0);
        AudioFormat lpcm = new AudioFormat(AudioFormat.CODEC_LPCM, 48000, 2, 1536000);
        // Capabilities are seeded only for the TV's address. It offers both video formats and both
        // AAC and LPCM audio, so the later renegotiation to fullHd with lpcm stays within what the
        // sink supports.
        ShadowWfd.putSinkCapabilities(tv, Arrays.asList(hd, fullHd),
                Arrays.asList(new AudioFormat(AudioFormat.CODEC_AAC, 48000, 2, 128000), lpcm), 0);

        step("Discover sinks");
        final List<String> results = new ArrayList<>();
        wfd.discoverSinks(new WifiP2pManager.ActionListener() {
            public void onSuccess() { results.add("discovery started"); }
            public void onFailure(int reason) { results.add("discovery failed: " + reason); }
        });
        // The listener fires only when queued main-looper work runs, so this idles until the
        // discovery outcome has been appended.
        AndroidHost.idleUntil(() -> !results.isEmpty());
        print(results.get(0));

        final List<SinkInfo> sinks = new ArrayList<>();
        wfd.requestSinks(list -> sinks.addAll(list));
        AndroidHost.idleUntil(() -> !sinks.isEmpty());
        SinkInfo sink = null;
        // After the loop, sink holds the entry whose MAC equals tv, or stays null if none matched.
        // The ternary keeps an earlier match instead of overwriting it.
        for (SinkInfo found : sinks) {
            print(found.toString());
            sink = found.getMacAddress().equals(tv) ? found : sink;
        }
        // Discovery is stopped once the sink is chosen and before the connect starts.
        wfd.stopSinkDiscovery();

        step("Connect to " + sink.getSsid() + " by push button");
        // A one-element array lets the anonymous listener store the connection it receives.
        final Connection[] connection = new Connection[1];
        wfd.connect(sink, new AuthenticationParameters(AuthenticationParameters.AUTHENTICATION_METHOD_PBC),
                new Wfd.OnConnectionListener() {
                    public void onSuccess(Connection c) { connection[0] = c; }
                    public void onFailure(int reason) { results.add("connect failed: " + reason); }
                });
        // The wait ends on either outcome. A failure shows up as a second entry in results after
        // the discovery message, hence size > 1.
        AndroidHost.idleUntil(() -> connection[0] != null || results.size() > 1);
        // On success the sublist is empty; on failure it holds the reported reasons.
        print("connection: " + connection[0] + ", " + results.subList(1, results.size()));
        print("WFD connected state: " + connectedState());

        step("The connection");
        Connection c = connection[0];
        print("video: " + c.getVideoFormat());
        print("audio: " + c.getAudioFormat());
        print("muxer: " + c.getMuxerStats());
        print("HDCP: " + c.getHdcpStatus());
        print("sink capabilities: " + wfd.getSinkCapabilities(c));
        print("DLNA UUID: " + wfd.getDlnaUuid(c));

        // The listener is added after connecting. Events queued before this call are therefore not
        // printed.
        c.addOnConnectionChangedListener(new Events());
        c.addOnDisconnectListener(new Wfd.DisconnectionCallback() {
            public void onSuccess() { print("WFD disconnected"); }
            public void onFailure(int error) { print("WFD disconnect failed: " + error); }
        });
        step("Renegotiate to " + fullHd.width + "x" + fullHd.height);
        // The boolean returned follows the callback. ConnectionTest shows it equals onSuccess's
        // return when the sink supports the format, and false otherwise.
        boolean answer = wfd.renegotiateConnectionParameters(c,
                new RenegotiationParameters(fullHd, lpcm),
                new Wfd.RenegotiationCallback() {
                    public boolean onSuccess() { print("renegotiation succeeded"); return true; }
                    public void onFailure() { print("renegotiation failed"); }
                });
        print("result: " + answer);
        // Change events from the renegotiation are queued, so idling the main looper is what
        // delivers them to Events.
        shadowOf(Looper.getMainLooper()).idle();

        step("Pause, then resume");
        c.pause();
        // Stats are read between pause and resume to show the paused muxer state.
        print("muxer while paused: " + c.getMuxerStats());
        c.resume();
        // Idling delivers the stream-status events that pause and resume queued.
        shadowOf(Looper.getMainLooper()).idle();

        step("Disconnect through the connection");
        c.disconnect();
        // Disconnect completes asynchronously; the wait ends once the sticky broadcast reports
        // false.
        AndroidHost.idleUntil(() -> !connectedState());
        print("WFD connected state: " + connectedState());
    }

    private boolean connectedState() {
        // Registering a null receiver only returns the current sticky intent for the filter, or
        // null if none was ever sent. A missing broadcast therefore reads as false.
        Intent sticky = mContext.registerReceiver(null, new IntentFilter(ConnectivityManager.ACTION_WFD_CONNECTED),
                Context.RECEIVER_NOT_EXPORTED);
        return sticky != null && sticky.getBooleanExtra(ConnectivityManager.EXTRA_WFD_CONNECTED_STATE, false);
    }

    /**
     * Prints every connection-change callback with a prefix, so the order of delivered events is
     * visible in the output.
     */
    private static class Events implements Connection.OnConnectionChangedListener {
        public void onVideoParametersChanged(VideoFormat format) { print("event: video " + format); }
        public void onAudioParametersChanged(AudioFormat format) { print("event: audio " + format); }
        public void onConnectionParametersChanged(NetworkInfo info) { print("event: network status " + info.status); }
        public void onSourceVideoParametersChanged(SourceVideoFormat format) { print("event: source video " + format); }
        public void onFrameDrop(FrameDropInfo info) { print("event: " + info); }
        public void onDisplayStatusChanged(DisplayStatus status) { print("event: " + status); }
        public void onProtectionEvent(ProtectionEvent event) { print("event: protection " + event.status); }
        public void onAudioStatusChanged(AudioStatus status) { print("event: audio status " + status.status); }
        public void onHdcpEvent(HdcpEvent status) { print("event: " + status); }
        public void onStreamStatusChanged(StreamEvent status) { print("event: " + status); }
    }

    private static String names(List<Protocol> protocols) {
        StringBuilder names = new StringBuilder();
        for (Protocol protocol : protocols)
            names.append(names.length() == 0 ? "" : ", ").append(protocol.getName());
        return names.toString();
    }

    private static void step(String text) {
        // The leading newline and "==" set each stage apart from the indented lines that print
        // writes.
        System.out.println("\n== " + text);
    }

    private static void print(String text) {
        System.out.println("   " + text);
    }
}
