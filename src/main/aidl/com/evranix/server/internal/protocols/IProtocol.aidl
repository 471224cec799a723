package com.evranix.server.internal.protocols;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;

interface IProtocol {
    String getName();
    void setEnabled(boolean enable);
    boolean isEnabled();
    void setPreferredVideoFormat(in VideoFormat format);
    VideoFormat getPreferredVideoFormat();
    void setPreferredAudioFormat(in AudioFormat format);
    AudioFormat getPreferredAudioFormat();
    List<IBinder> getConnections();
    IBinder getProtocolExtensions();
}
