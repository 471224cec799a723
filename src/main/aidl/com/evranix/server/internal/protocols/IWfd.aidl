package com.evranix.server.internal.protocols;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;

/** The WFD protocol's extensions; callbacks travel as binders of the I...Callback interfaces. */
interface IWfd {
    void discoverSinks(IBinder callback);
    void requestSinks(IBinder callback);
    void stopSinkDiscovery();
    void connect(in SinkInfo sink, in AuthenticationParameters authenticationParams, IBinder listener);
    void cancelConnect(IBinder callback);
    void disconnect(IBinder callback);
    void setDefaultNegotiationParameters(in NegotiationParameters params);
    NegotiationParameters getDefaultNegotiationParameters();
    SinkCapabilities getSinkCapabilities(IBinder connection);
    String getDlnaUuid(IBinder connection);
    boolean renegotiateConnectionParameters(IBinder connection, in RenegotiationParameters params, IBinder callback);
    void registerClient(IBinder client);
    void unregisterClient();
}
