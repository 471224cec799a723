/*
 * Connects to the fake TV after seeding its capabilities in ShadowWfd. It then checks the
 * negotiated format, renegotiation, errors from connection control, event delivery on the main
 * looper, disconnect after a lost link, and per-binder caching of connections. A shared listener
 * records each event as a short string in events. Events are queued, so they appear only after
 * idle(), which several tests assert.
 */
package com.evranix.server.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.evranix.server.internal.protocols.ConnectionCache;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.stubs.AndroidHost;
import com.evranix.stubs.ShadowWfd;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Negotiation, connection control and connection events. */
public class ConnectionTest extends Booted {
    /**
     * Codec parameters are left null. Per ParcelTest, null reads back from a parcel as CodecH264
     * with CBP and level 3.1.
     */
    private static final VideoFormat HD = new VideoFormat(1280, 720, 30, 1, 8000000, VideoFormat.CODEC_H_264,
            VideoFormat.STEREOSCOPIC_NONE, null, 0);
    private static final VideoFormat FULL_HD = new VideoFormat(1920, 1080, 30, 1, 12000000, VideoFormat.CODEC_H_264,
            VideoFormat.STEREOSCOPIC_NONE, null, 0);
    private static final AudioFormat AAC = new AudioFormat(AudioFormat.CODEC_AAC, 48000, 2, 128000);

    private final List<String> events = new ArrayList<>();
    /**
     * It starts true and is AND-ed on every callback, so a single call off the main looper leaves
     * it false for the rest of the test.
     */
    private boolean onMainLooper = true;

    private final Connection.OnConnectionChangedListener listener = new Connection.OnConnectionChangedListener() {
        private void add(String event) {
            onMainLooper &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }
        public void onVideoParametersChanged(VideoFormat format) { add("video " + format.width); }
        public void onAudioParametersChanged(AudioFormat format) { add("audio " + format.codec); }
        public void onConnectionParametersChanged(NetworkInfo info) { add("network " + info.status); }
        public void onSourceVideoParametersChanged(SourceVideoFormat format) { add("source video"); }
        public void onFrameDrop(FrameDropInfo info) { add("frame drop"); }
        public void onDisplayStatusChanged(DisplayStatus status) { add("display"); }
        public void onProtectionEvent(ProtectionEvent event) { add("protection"); }
        public void onAudioStatusChanged(AudioStatus status) { add("audio status"); }
        public void onHdcpEvent(HdcpEvent status) { add("hdcp"); }
        public void onStreamStatusChanged(StreamEvent status) { add("stream " + status.status); }
    };

    /**
     * The TV advertises the given video formats in the given order and AAC as its only audio
     * format.
     */
    private Connection connectTvSupporting(VideoFormat... video) throws InterruptedException {
        ShadowWfd.putSinkCapabilities(TV, Arrays.asList(video), Arrays.asList(AAC), 0);
        return connectTv();
    }

    /**
     * onSuccess returns the answer passed in, so a test can check that
     * renegotiateConnectionParameters reports that value.
     */
    private boolean renegotiate(Connection connection, VideoFormat video, final boolean answer) {
        return wfd.renegotiateConnectionParameters(connection, new RenegotiationParameters(video, AAC),
                new Wfd.RenegotiationCallback() {
                    public boolean onSuccess() { events.add("renegotiated"); return answer; }
                    public void onFailure() { events.add("renegotiation failed"); }
                });
    }

    @Test
    public void defaultNegotiationParametersChooseTheSessionFormat() throws Exception {
        NegotiationParameters lower = new NegotiationParameters();
        lower.videoNegotiationPolicy = NegotiationParameters.VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_LOWER_FPS_OR_HIGHER;
        wfd.setDefaultNegotiationParameters(lower);
        assertEquals(lower.videoNegotiationPolicy, wfd.getDefaultNegotiationParameters().videoNegotiationPolicy);

        // FULL_HD is listed first, but under this default policy the connection is asserted to use
        // the 720-line format.
        Connection connection = connectTvSupporting(FULL_HD, HD);
        assertEquals(720, connection.getVideoFormat().height);
        SinkCapabilities capabilities = wfd.getSinkCapabilities(connection);
        assertEquals(TV, capabilities.getSinkInfo().getMacAddress());
        // Capabilities keep both advertised formats and the TV's sink info.
        assertEquals(2, capabilities.getSupportedVideoFormats().size());
        assertNotNull(wfd.getDlnaUuid(connection));
    }

    @Test
    public void renegotiationReturnsTheCallbacksAnswer() throws Exception {
        Connection connection = connectTvSupporting(HD, FULL_HD);
        connection.addOnConnectionChangedListener(listener);
        // The callback answers false, so the call returns false, yet the format still changes to
        // 1080 lines. After idle the events are "renegotiated", "video 1920" and "audio 1" (AAC's
        // codec).
        assertFalse(renegotiate(connection, FULL_HD, false));
        idle();
        assertEquals(1080, connection.getVideoFormat().height);
        assertEquals(Arrays.asList("renegotiated", "video 1920", "audio 1"), events);

        VideoFormat unsupported = new VideoFormat(3840, 2160, 60, 1, 40000000, 0, 0, null, 0);
        // The sink does not advertise 3840x2160. onFailure runs and the call returns false, adding
        // the fourth event at index 3.
        assertFalse(renegotiate(connection, unsupported, true));
        // HD is supported and the callback answers true, so the call returns true and the format
        // drops back to 720 lines.
        assertTrue(renegotiate(connection, HD, true));
        assertEquals("renegotiation failed", events.get(3));
        assertEquals(720, connection.getVideoFormat().height);
    }

    @Test
    public void connectionControlTurnsErrorsIntoIOException() throws Exception {
        wfd.setPreferredVideoFormat(HD);
        wfd.setPreferredAudioFormat(AAC);
        Connection connection = connectTv();
        assertEquals(ConnectivityManager.PROTOCOL_WFD, connection.getProtocol().getName());
        assertEquals(HD.bitRate, connection.getVideoFormat().bitRate);
        assertEquals(AAC.codec, connection.getAudioFormat().codec);
        assertEquals(0, connection.getNetworkInfo().status);
        // Muxer stats add the video and audio rates: 8000000 + 128000 = 8128000.
        assertEquals(HD.bitRate + AAC.bitRate, connection.getMuxerStats().totalStreamRate);
        assertNotNull(connection.getHdcpStatus());
        connection.forceIDR();

        // A second pause throws IOException. Suspend is then accepted while paused, and one resume
        // succeeds.
        connection.pause();
        try {
            connection.pause();
            fail();
        } catch (IOException expected) {
        }
        connection.suspend();
        connection.resume();
        try {
            connection.resume();
            fail();
        } catch (IOException expected) {
        }
        // After one successful disconnect, a second one throws IOException as well.
        connection.disconnect();
        try {
            connection.disconnect();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void eventsReachListenersOnTheMainLooperUntilRemoved() throws Exception {
        Connection connection = connectTv();
        connection.addOnConnectionChangedListener(listener);
        // Pause queues a "stream 1" event. The list stays empty until idle delivers it.
        connection.pause();
        assertTrue(events.isEmpty());
        idle();
        assertEquals(Arrays.asList("stream 1"), events);
        assertTrue(onMainLooper);

        // Once the listener is removed, resume's event is not recorded, so the count stays at 1.
        connection.removeOnConnectionChangedListener(listener);
        connection.resume();
        idle();
        assertEquals(1, events.size());
    }

    @Test
    public void lostLinkStatusDisconnectsWfdWithTheListenersCallback() throws Exception {
        Connection connection = connectTv();
        connection.addOnConnectionChangedListener(listener);
        connection.addOnDisconnectListener(new Wfd.DisconnectionCallback() {
            public void onSuccess() { events.add("disconnected"); }
            public void onFailure(int error) { events.add("disconnect failed"); }
        });
        // The listener first sees network status 2, which means the link is gone. The disconnect
        // callback then runs, and the sticky state becomes false.
        connection.disconnect();
        AndroidHost.idleUntil(() -> events.contains("disconnected"));
        assertEquals("network 2", events.get(0));
        assertTrue(events.contains("disconnected"));
        assertEquals(Boolean.FALSE, connectedState());
    }

    @Test
    public void connectionsAreCachedOnePerBinder() throws Exception {
        Connection connection = connectTv();
        // The manager and the protocol both return the same cached Connection object.
        assertSame(connection, manager.getConnections().get(0));
        assertSame(connection, wfd.getConnections().get(0));
        try {
            // Creating a second cache entry for a binder that is already cached throws
            // IllegalArgumentException.
            ConnectionCache.createAndAdd(connection.getService().asBinder(), context);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
