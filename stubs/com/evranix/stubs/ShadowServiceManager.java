package com.evranix.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Android's service manager: keeps the services this process adds, which
 * Robolectric's addService drops, and leaves every other name to Robolectric.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManager extends org.robolectric.shadows.ShadowServiceManager {
    private static final Map<String, IBinder> sAdded = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sAdded.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = sAdded.get(name);
        return service != null ? service : org.robolectric.shadows.ShadowServiceManager.getService(name);
    }

    /** Forgets what this process added, as a new process would. */
    public static void reset() {
        sAdded.clear();
        org.robolectric.shadows.ShadowServiceManager.reset();
    }
}
