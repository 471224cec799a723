/*
 * Keeps the enabled flag, the preferred formats and the sessions only in fields of this object,
 * with nothing passed to a native engine; releaseNative ends each open session, and each session
 * removes itself from the list as it ends.
 */
package com.evranix.stubs;

import android.os.IBinder;

import com.evranix.server.internal.protocols.BaseProtocol;
import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native streaming engine's protocol object: the enabled flag, the preferred
 * formats and the open sessions of one protocol.
 */
@Implements(value = BaseProtocol.class, isInAndroidSdk = false)
public class ShadowBaseProtocol {
    @RealObject
    protected BaseProtocol mProtocol;

    /** Sessions remove themselves when they end. */
    protected final List<Session> mSessions = new CopyOnWriteArrayList<>();

    private volatile boolean mEnabled;
    private volatile VideoFormat mVideoFormat;
    private volatile AudioFormat mAudioFormat;

    @Implementation
    protected void releaseNative() {
        for (Session session : mSessions)
            session.end();
    }

    @Implementation
    protected boolean isEnabled() {
        return mEnabled;
    }

    @Implementation
    protected void setEnabledNative(boolean enable) {
        mEnabled = enable;
    }

    @Implementation
    protected void setPreferredVideoFormat(VideoFormat format) {
        mVideoFormat = format;
    }

    @Implementation
    protected VideoFormat getPreferredVideoFormat() {
        return mVideoFormat;
    }

    @Implementation
    protected void setPreferredAudioFormat(AudioFormat format) {
        mAudioFormat = format;
    }

    @Implementation
    protected AudioFormat getPreferredAudioFormat() {
        return mAudioFormat;
    }

    @Implementation
    protected List<IBinder> getConnections() {
        List<IBinder> connections = new ArrayList<>();
        for (Session session : mSessions)
            connections.add(session.asBinder());
        return connections;
    }
}
