package com.evranix.server.internal.protocols;

import android.app.Application;

import com.evranix.util.ServiceManager;

/**
 * Publishes the protocol manager when the process starts, before any protocol registers.
 */
public class ProtocolApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ServiceManager.addService(IConnectivityManager.class.getName(), new ConnectivityManagerService());
	}
}
