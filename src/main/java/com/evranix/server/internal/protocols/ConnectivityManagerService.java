/*
 * Keeps one list of protocol binders, guarded by the object's monitor. Registration ignores
 * duplicates, and each query builds a new list, so callers never hold the internal one. The
 * enabled protocols and connections are gathered at query time by calling every registered binder
 * through IProtocol.
 */
package com.evranix.server.internal.protocols;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * The protocol manager: a registry of the protocol binders that BaseProtocol registers.
 */
public class ConnectivityManagerService extends IConnectivityManager.Stub {

	private final List<IBinder> mProtocols = new ArrayList<IBinder>();

	@Override
	public synchronized void registerProtocol(IBinder protocol) {
		// The contains check keeps each binder once, so a single unregisterProtocol removes it
		// entirely.
		if (!mProtocols.contains(protocol))
			mProtocols.add(protocol);
	}

	@Override
	public synchronized void unregisterProtocol(IBinder protocol) {
		mProtocols.remove(protocol);
	}

	@Override
	public synchronized List<IBinder> getProtocols() {
		return new ArrayList<IBinder>(mProtocols);
	}

	@Override
	public synchronized List<IBinder> getEnabledProtocols() throws RemoteException {
		List<IBinder> enabled = new ArrayList<IBinder>();
		for (IBinder protocol : mProtocols) {
			// This remote call runs while the lock is held. A RemoteException from any protocol
			// aborts the whole query.
			if (IProtocol.Stub.asInterface(protocol).isEnabled())
				enabled.add(protocol);
		}
		return enabled;
	}

	@Override
	public synchronized List<IBinder> getConnections() throws RemoteException {
		List<IBinder> connections = new ArrayList<IBinder>();
		for (IBinder protocol : mProtocols) {
			// Connections are concatenated in protocol registration order.
			connections.addAll(IProtocol.Stub.asInterface(protocol).getConnections());
		}
		return connections;
	}
}
