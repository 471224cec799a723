package com.evranix.server.internal.protocols;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.util.ServiceManager;

import java.util.List;

/**
 * Baseclass used to bind a native wfd protocol implementation to Java code
 *
 */
public abstract class BaseProtocol extends IProtocol.Stub {
	
	/**
	 * IConnectivityManager interface
	 */
	protected IConnectivityManager mManager = null;

	/**
	 * Application context of this service
	 */
	protected Context mContext = null;

	/**
	 * Address of the native protocol object
	 */
	private long mNativeObject;
	
	/**
	 * Constructs a new BaseProtocol object
	 * 
	 * @param context Context
	 */
	public BaseProtocol(Context context) {
		// Subclass overrides such as getProtocolName() run from here before the subclass
		// constructor body, so they must not rely on subclass instance fields.
		mContext = context;
		
		IBinder binder = ServiceManager.getService(IConnectivityManager.class.getName());
		// If the manager service is not found, mManager ends up null and registration is silently
		// skipped.
		mManager = IConnectivityManager.Stub.asInterface(binder);
		
		registerWithConnectivityManager();
		
		initNative();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Unregister first so the manager drops this binder before the native object is released;
		// the native object is released even if unregistering throws.
		try {
			unregisterFromConnectivityManager();
		} finally {
			releaseNative();
		}
	}

	/**
	 * Registers the service with the connectivity manager
	 */
	private void registerWithConnectivityManager() {
		Log.d(getProtocolName(), "Registering protocol with evranix protocol manager: " + getProtocolName());
		
		if (mManager != null) {
			try {
				// The manager receives this stub's own binder, which is also what
				// unregisterProtocol must pass to remove it.
				mManager.registerProtocol(this.asBinder());
				Log.d(getProtocolName(), "Protocol registered");
			} catch (RemoteException e) {
				// A dead manager makes construction fail with an unchecked exception.
				throw new RuntimeException("Unable to register protocol, service is dead", e);
			}
		}
	}

	/**
	 * Removes the protocol interface from the connecticity manager
	 */
	private void unregisterFromConnectivityManager() {
		Log.d(getProtocolName(), "Unregistering protocol from evranix protocol manager: " + getProtocolName());
	
		try {
			if (mManager != null) {
				mManager.unregisterProtocol(asBinder());
			}
		} catch (RemoteException e) {
			throw new RuntimeException("Unable to register protocol, service is dead", e);
		}
	}
	
	/**
	 * Gets a name to identify the protocol
	 * 
	 * @return The protocol name
	 */
	protected abstract String getProtocolName();
	
	/**
	 * Gets a binder that allows access to the protocols extensions
	 * 
	 * @return The protocol extensions binder
	 */
	@Override
	public abstract IBinder getProtocolExtensions();
	
	/**
	 * Initializes the native protocol implementation
	 */
	protected abstract void initNative();
	
	/**
	 * Call to release the native protocol implementation, must be called when the implementation is no longer needed
	 */
	protected native void releaseNative();
	
	// IProtocol implementation

	@Override
	public abstract String getName();

	@Override
	public abstract void setEnabled(boolean enable);

	@Override
	public native boolean isEnabled();
	
	/**
	 * Sets the enables state of the protocol
	 * 
	 * @param enable true to enable, false to disable
	 */
	protected native void setEnabledNative(boolean enable);

	@Override
	public native void setPreferredVideoFormat(VideoFormat format);

	@Override
	public native VideoFormat getPreferredVideoFormat();

	@Override
	public native void setPreferredAudioFormat(AudioFormat format);

	@Override
	public native AudioFormat getPreferredAudioFormat();

	@Override
	public native List<IBinder> getConnections();
}
