package com.evranix.server.internal.protocols;

/** The protocol manager: every protocol registers its IProtocol binder here. */
interface IConnectivityManager {
    void registerProtocol(IBinder protocol);
    void unregisterProtocol(IBinder protocol);
    List<IBinder> getProtocols();
    List<IBinder> getEnabledProtocols();
    List<IBinder> getConnections();
}
