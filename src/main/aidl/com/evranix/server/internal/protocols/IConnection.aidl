package com.evranix.server.internal.protocols;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.MuxerStats;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.VideoFormat;

/** One streaming session; the int results are 0 on success and an error code otherwise. */
interface IConnection {
    IBinder getProtocol();
    VideoFormat getVideoFormat();
    AudioFormat getAudioFormat();
    NetworkInfo getNetworkInfo();
    int suspend();
    int resume();
    int disconnect();
    int pause();
    MuxerStats getMuxerStats();
    void forceIDR();
    HdcpEvent getHdcpStatus();
    void addOnConnectionChangedListener(IBinder listener);
}
