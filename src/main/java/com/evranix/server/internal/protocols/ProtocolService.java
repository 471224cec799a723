/*
 * Creates each protocol object the first time an intent with its action starts the service and
 * keeps it in a field for the service's lifetime. Binding is not offered, since onBind returns
 * null.
 */
package com.evranix.server.internal.protocols;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by BootReceiver for the actions IWfd and IDiscovery; creates and keeps each protocol
 * once.
 */
public class ProtocolService extends Service {
	private Wfd mWfd;
	private Discovery mDiscovery;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as having no action, so it creates nothing.
		String action = intent == null ? null : intent.getAction();
		// The null check means a repeated start with the same action does not build a second
		// protocol instance.
		if ("com.evranix.server.internal.protocols.IWfd".equals(action) && mWfd == null) {
			mWfd = new Wfd(getApplicationContext());
		} else if ("com.evranix.server.internal.protocols.IDiscovery".equals(action) && mDiscovery == null) {
			mDiscovery = new Discovery(getApplicationContext());
		}
		// START_STICKY asks Android to recreate the service after it is killed. The restart may
		// deliver a null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
