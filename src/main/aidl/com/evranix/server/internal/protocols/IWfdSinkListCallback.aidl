package com.evranix.server.internal.protocols;

import com.evranix.server.protocols.wfd.SinkInfo;

interface IWfdSinkListCallback {
    void onSinksAvailable(in List<SinkInfo> sinks);
}
