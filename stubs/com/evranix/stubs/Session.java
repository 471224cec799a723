package com.evranix.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.evranix.server.internal.protocols.IConnection;
import com.evranix.server.internal.protocols.IOnConnectionChangedListener;
import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.MuxerStats;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.StreamEvent;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.SinkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for one streaming session of the native engine (RTSP session, encoder, muxer): the
 * connection that waitForConnection hands out. It is listed by its protocol while open and tells
 * its listeners of each change. There is no encoder or HDCP hardware here, so forceIDR has nothing
 * to refresh and content protection stays off.
 */
public class Session extends IConnection.Stub {
    public static final int PLAYING = 0;
    public static final int PAUSED = 1;
    public static final int SUSPENDED = 2;
    public static final int ENDED = 3;
    /** Returned for a change that the session's state does not allow. */
    public static final int ERROR_INVALID_STATE = -1;
    /** NetworkInfo status of a link that is up, and of one that is gone. */
    private static final int LINK_UP = 0;
    private static final int LINK_GONE = 2;

    final SinkInfo mSink;
    private final List<Session> mOpen;
    private final IBinder mProtocol;
    private final List<IOnConnectionChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private VideoFormat mVideoFormat;
    private AudioFormat mAudioFormat;
    private int mState = PLAYING;

    private interface Event {
        void send(IOnConnectionChangedListener listener) throws RemoteException;
    }

    Session(List<Session> open, IBinder protocol, SinkInfo sink, VideoFormat video, AudioFormat audio) {
        mOpen = open;
        mProtocol = protocol;
        mSink = sink;
        mVideoFormat = video;
        mAudioFormat = audio;
        open.add(this);
    }

    @Override
    public IBinder getProtocol() {
        return mProtocol;
    }

    @Override
    public synchronized VideoFormat getVideoFormat() {
        return mVideoFormat;
    }

    @Override
    public synchronized AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    @Override
    public synchronized NetworkInfo getNetworkInfo() {
        return new NetworkInfo(mState == ENDED ? LINK_GONE : LINK_UP);
    }

    @Override
    public int suspend() {
        return change(SUSPENDED, PLAYING, PAUSED);
    }

    @Override
    public int resume() {
        return change(PLAYING, PAUSED, SUSPENDED);
    }

    @Override
    public int pause() {
        return change(PAUSED, PLAYING, PLAYING);
    }

    @Override
    public int disconnect() {
        return end() ? 0 : ERROR_INVALID_STATE;
    }

    /** Only a playing stream is muxed. */
    @Override
    public synchronized MuxerStats getMuxerStats() {
        int video = mState == PLAYING && mVideoFormat != null ? mVideoFormat.bitRate : 0;
        int audio = mState == PLAYING && mAudioFormat != null ? mAudioFormat.bitRate : 0;
        return new MuxerStats(video, audio, video + audio);
    }

    @Override
    public void forceIDR() {
    }

    @Override
    public HdcpEvent getHdcpStatus() {
        return new HdcpEvent(0);
    }

    @Override
    public void addOnConnectionChangedListener(IBinder listener) {
        mListeners.add(IOnConnectionChangedListener.Stub.asInterface(listener));
    }

    /** Ends the session once, with a NetworkInfo of status 2 to its listeners. */
    boolean end() {
        synchronized (this) {
            if (mState == ENDED)
                return false;
            mState = ENDED;
        }
        mOpen.remove(this);
        send(listener -> listener.onConnectionParametersChanged(new NetworkInfo(LINK_GONE)));
        return true;
    }

    void adopt(final VideoFormat video, final AudioFormat audio) {
        synchronized (this) {
            mVideoFormat = video;
            mAudioFormat = audio;
        }
        send(listener -> listener.onVideoParametersChanged(video));
        send(listener -> listener.onAudioParametersChanged(audio));
    }

    private int change(final int to, int from, int orFrom) {
        synchronized (this) {
            if (mState != from && mState != orFrom)
                return ERROR_INVALID_STATE;
            mState = to;
        }
        send(listener -> listener.onStreamStatusChanged(new StreamEvent(to)));
        return 0;
    }

    private void send(Event event) {
        for (IOnConnectionChangedListener listener : mListeners) {
            try {
                event.send(listener);
            } catch (RemoteException e) {
                mListeners.remove(listener);
            }
        }
    }
}
