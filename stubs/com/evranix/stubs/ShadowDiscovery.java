package com.evranix.stubs;

import com.evranix.server.internal.protocols.Discovery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native Discovery protocol: it keeps only the base protocol's state.
 */
@Implements(value = Discovery.class, isInAndroidSdk = false)
public class ShadowDiscovery extends ShadowBaseProtocol {
    @Implementation
    protected void initNative() {
    }
}
