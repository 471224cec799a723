package com.evranix.server.internal.protocols;

interface IOnConnectionListener {
    void onSuccess(IBinder connection);
    void onFailure(int reason);
}
