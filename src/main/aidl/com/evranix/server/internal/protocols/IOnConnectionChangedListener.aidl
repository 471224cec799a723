package com.evranix.server.internal.protocols;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.AudioStatus;
import com.evranix.server.protocols.DisplayStatus;
import com.evranix.server.protocols.FrameDropInfo;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.ProtectionEvent;
import com.evranix.server.protocols.SourceVideoFormat;
import com.evranix.server.protocols.StreamEvent;
import com.evranix.server.protocols.VideoFormat;

interface IOnConnectionChangedListener {
    void onVideoParametersChanged(in VideoFormat format);
    void onAudioParametersChanged(in AudioFormat format);
    void onConnectionParametersChanged(in NetworkInfo info);
    void onSourceVideoParametersChanged(in SourceVideoFormat format);
    void onFrameDrop(in FrameDropInfo info);
    void onDisplayStatusChanged(in DisplayStatus status);
    void onProtectionEvent(in ProtectionEvent event);
    void onAudioStatusChanged(in AudioStatus status);
    void onHdcpEvent(in HdcpEvent status);
    void onStreamStatusChanged(in StreamEvent status);
}
