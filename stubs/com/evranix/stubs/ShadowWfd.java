/*
 * Keeps at most one expected sink per protocol object and opens a Session for it once
 * ShadowP2pManager reports that sink's MAC address as the group peer. Sink capabilities come from
 * a static map that putSinkCapabilities fills and reset clears, and no RTSP exchange takes place.
 */
package com.evranix.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.evranix.server.internal.protocols.IRenegotiationCallback;
import com.evranix.server.internal.protocols.Wfd;
import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.util.Reflection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native WFD engine: it expects one sink, opens a Session once the P2P link to
 * that sink is up, and negotiates the session's formats from the preferred formats or the default
 * negotiation parameters and what the sink supports. What each sink supports (its answer in the
 * RTSP exchange) is set by the example or a test with putSinkCapabilities.
 */
@Implements(value = Wfd.class, isInAndroidSdk = false)
public class ShadowWfd extends ShadowBaseProtocol {
    /** Sort keys of the audio negotiation policies: sample rate, channels, bit rate. */
    private static final String[] AUDIO_KEYS = { "", "scb", "sbc", "bcs", "bsc", "csb", "cbs" };

    private static final Map<String, Sink> sSinks = new ConcurrentHashMap<>();

    private volatile NegotiationParameters mDefaults;
    private SinkInfo mExpected;
    private boolean mCancelled;

    private static class Sink {
        final List<VideoFormat> video;
        final List<AudioFormat> audio;
        final int flags;

        Sink(List<VideoFormat> video, List<AudioFormat> audio, int flags) {
            this.video = video;
            this.audio = audio;
            this.flags = flags;
        }
    }

    public static void putSinkCapabilities(String macAddress, List<VideoFormat> video,
            List<AudioFormat> audio, int flags) {
        sSinks.put(macAddress, new Sink(video, audio, flags));
    }

    public static void reset() {
        sSinks.clear();
    }

    @Implementation
    protected void initNative() {
        mDefaults = new NegotiationParameters();
    }

    /** Fails while a session is open: the engine streams to one sink at a time. */
    @Implementation
    protected synchronized boolean expectConnection(SinkInfo sink) {
        if (!mSessions.isEmpty())
            return false;
        mExpected = sink;
        mCancelled = false;
        return true;
    }

    @Implementation
    protected synchronized IBinder waitForConnection(int timeout) {
        // The timeout counts seconds, and each wait lasts at most 20 ms, so the peer is checked
        // again even when no notifyAll arrives.
        long deadline = System.nanoTime() + timeout * 1_000_000_000L;
        while (mExpected == null || !mExpected.getMacAddress().equals(ShadowP2pManager.getGroupPeer())) {
            long left = (deadline - System.nanoTime()) / 1_000_000;
            if (mCancelled || mExpected == null || left <= 0) {
                mExpected = null;
                return null;
            }
            try {
                wait(Math.min(left, 20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        Sink sink = sink(mExpected);
        Session session = new Session(mSessions, mProtocol.asBinder(), mExpected,
                negotiateVideo(getPreferredVideoFormat(), sink.video, mDefaults.videoNegotiationPolicy),
                negotiateAudio(getPreferredAudioFormat(), sink.audio, mDefaults.audioNegotiationPolicy));
        mExpected = null;
        return session;
    }

    @Implementation
    protected synchronized void cancelConnectionWait() {
        mCancelled = true;
        mExpected = null;
        notifyAll();
    }

    @Implementation
    protected void disconnect() {
        for (Session session : mSessions)
            session.end();
    }

    @Implementation
    protected NegotiationParameters getDefaultNegotiationParameters() {
        return mDefaults;
    }

    @Implementation
    protected void setDefaultNegotiationParameters(NegotiationParameters params) {
        mDefaults = params;
    }

    @Implementation
    protected SinkCapabilities getSinkCapabilities(IBinder connection) {
        Session session = find(connection);
        if (session == null)
            return null;
        Sink sink = sink(session.mSink);
        return new SinkCapabilities(session.mSink, sink.video, sink.audio, sink.flags);
    }

    @Implementation
    protected String getDlnaUuid(IBinder connection) {
        Session session = find(connection);
        // The DLNA UUID is a name-based UUID built from the sink's MAC address, so the same sink
        // always gets the same value.
        return session == null ? null : UUID.nameUUIDFromBytes(session.mSink.getMacAddress().getBytes()).toString();
    }

    /** The session adopts formats its sink supports; the callback's answer is returned. */
    @Implementation
    protected boolean renegotiateConnectionParameters(IBinder connection, RenegotiationParameters params,
            IBinder receiver) {
        IRenegotiationCallback callback = IRenegotiationCallback.Stub.asInterface(receiver);
        VideoFormat video = Reflection.getInAccessibleField(RenegotiationParameters.class, params, "mPreferredVideoFormat");
        AudioFormat audio = Reflection.getInAccessibleField(RenegotiationParameters.class, params, "mPreferredAudioFormat");
        Session session = find(connection);
        try {
            if (session == null || !supports(sink(session.mSink), video, audio)) {
                callback.onFailure();
                return false;
            }
            session.adopt(video, audio);
            return callback.onSuccess();
        } catch (RemoteException e) {
            return false;
        }
    }

    private Session find(IBinder connection) {
        for (Session session : mSessions) {
            if (session.asBinder() == connection)
                return session;
        }
        return null;
    }

    private static Sink sink(SinkInfo info) {
        Sink sink = sSinks.get(info.getMacAddress());
        // A sink with no capabilities put gives empty lists, and supports and both negotiate
        // methods treat an empty list as accepting any format.
        return sink != null ? sink : new Sink(Collections.emptyList(), Collections.emptyList(), 0);
    }

    private static boolean supports(Sink sink, VideoFormat video, AudioFormat audio) {
        return (sink.video.isEmpty() || find(sink.video, video) != null)
                && (sink.audio.isEmpty() || find(sink.audio, audio) != null);
    }

    private static VideoFormat find(List<VideoFormat> formats, VideoFormat wanted) {
        for (VideoFormat f : formats) {
            if (wanted != null && f.width == wanted.width && f.height == wanted.height
                    && f.frameRateNum * wanted.frameRateDen == wanted.frameRateNum * f.frameRateDen)
                return f;
        }
        return null;
    }

    private static AudioFormat find(List<AudioFormat> formats, AudioFormat wanted) {
        for (AudioFormat f : formats) {
            if (wanted != null && f.codec == wanted.codec && f.sampleRate == wanted.sampleRate
                    && f.channels == wanted.channels)
                return f;
        }
        return null;
    }

    /** Policies 0-3 rank resolution first, 4-7 frame rate; bit 2 picks lower resolutions, bit 1 lower rates. */
    private static VideoFormat negotiateVideo(VideoFormat preferred, List<VideoFormat> sink, int policy) {
        if (sink.isEmpty() || find(sink, preferred) != null)
            return preferred;
        Comparator<VideoFormat> resolution = Comparator.comparingInt(f -> f.width * f.height);
        Comparator<VideoFormat> rate = Comparator.comparingDouble(f -> (double) f.frameRateNum / f.frameRateDen);
        if ((policy & 2) != 0)
            resolution = resolution.reversed();
        if ((policy & 1) != 0)
            rate = rate.reversed();
        return Collections.max(sink, policy < 4 ? resolution.thenComparing(rate) : rate.thenComparing(resolution));
    }

    private static AudioFormat negotiateAudio(AudioFormat preferred, List<AudioFormat> sink, int policy) {
        if (sink.isEmpty() || find(sink, preferred) != null)
            return preferred;
        Comparator<AudioFormat> order = (a, b) -> 0;
        for (char key : AUDIO_KEYS[policy].toCharArray())
            order = order.thenComparingInt(f -> key == 's' ? f.sampleRate : key == 'c' ? f.channels : f.bitRate);
        return Collections.max(sink, order);
    }
}
