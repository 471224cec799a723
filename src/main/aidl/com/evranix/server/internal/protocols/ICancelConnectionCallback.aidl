package com.evranix.server.internal.protocols;

interface ICancelConnectionCallback {
    void onSuccess();
    void onFailure(int reason);
}
