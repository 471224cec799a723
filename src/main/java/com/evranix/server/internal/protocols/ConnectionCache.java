package com.evranix.server.internal.protocols;

import android.content.Context;
import android.os.IBinder;

import com.evranix.server.protocols.Connection;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Class used to maintain a list of cached Connection objects
 *
 */
public class ConnectionCache {

	/**
	 * Dictionary of known connections
	 */
	private static HashMap<IBinder, WeakReference<Connection>> mConnections = new HashMap<IBinder, WeakReference<Connection>>();
	
	/**
	 * Object used to synchronize the class
	 */
	private static Object mLock = new Object();
	
	/**
	 * Creates a new Connection object identified by connectionBinder if no such object
	 * is already in the cache
	 * 
	 * @param connectionBinder	IBinder that identifies the connection
	 * @param context			Application context
	 * @return	The cached or newly created Connection object
	 */
	public static Connection createAndAddIfNotCached(IBinder connectionBinder, Context context) {
		// Lookup and creation share one lock, so two callers with the same binder never both
		// create a Connection.
		synchronized (mLock) {
			Connection connection = getLocked(connectionBinder);
			
			if (connection == null)
				connection = createAndAdd(connectionBinder, context);
			
			return connection;
		}
	}
	
	/**
	 * Creates a new Connection object identified by connectionBinder
	 * 
	 * @param connectionBinder	IBinder that identifies the connection
	 * @param context			Application context
	 * @return	The newly created Connection object
	 */
	public static Connection createAndAdd(IBinder connectionBinder, Context context) {
		synchronized (mLock) {
			// A cleared weak entry still counts as present here; createAndAddIfNotCached avoids
			// this because getLocked purges such entries first.
			if (mConnections.containsKey(connectionBinder))
				throw new IllegalArgumentException("Connection is already in cache");
			
			IConnection connectionService = IConnection.Stub.asInterface(connectionBinder);
			Connection connection = new Connection(connectionService, context);
			// The cache holds only a weak reference, so callers must keep the returned Connection
			// or it may be collected and recreated later.
			WeakReference<Connection> connectionRef = new WeakReference<Connection>(connection);
			
			mConnections.put(connectionBinder, connectionRef);
			
			return connection;
		}
	}
	
	/**
	 * Gets the cached Connection object identified by connectionBinder
	 * 
	 * @param connectionBinder	IBinder that identifies the connection
	 * @return	The cached Connection object if any, null if no such object could be found
	 */
	public static Connection get(IBinder connectionBinder) {
		synchronized (mLock) {
			return getLocked(connectionBinder);
		}
	}
	
	/**
	 * Caller must hold mLock; removes the entry when its Connection has been collected, so the
	 * next create succeeds.
	 */
	private static Connection getLocked(IBinder connectionBinder) {
		Connection connection = null;
		WeakReference<Connection> connectionRef = mConnections.get(connectionBinder);
		
		if (connectionRef == null) {
			mConnections.remove(connectionBinder);
		} else {
			connection = connectionRef.get();
			// drop entries whose connection has already been collected
			if (connection == null)
				mConnections.remove(connectionBinder);
		}
		
		return connection;
	}
}
