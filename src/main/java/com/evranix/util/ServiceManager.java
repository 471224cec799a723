package com.evranix.util;

import android.os.IBinder;

/**
 * Access to Android's hidden android.os.ServiceManager, where the protocol manager is published.
 */
public class ServiceManager {
    private static final String SERVICE_MANAGER = "android.os.ServiceManager";

    /**
     * Returns null when no service is registered under name.
     */
    public static IBinder getService(String name) {
        return Reflection.invokeInAccesibleMethodInHiddenClass(SERVICE_MANAGER, "getService",
                new Class[] { String.class }, name);
    }

    public static void addService(String name, IBinder service) {
        Reflection.invokeInAccesibleMethodInHiddenClass(SERVICE_MANAGER, "addService",
                new Class[] { String.class, IBinder.class }, name, service);
    }
}
