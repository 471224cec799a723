/*
 * Discovery protocol built on BaseProtocol, whose constructor registers it with the connectivity
 * manager before running the native initNative; enabling is handed straight to the native layer.
 */
package com.evranix.server.internal.protocols;

import android.content.Context;
import android.os.IBinder;

/**
 * Discovery protocol implementation
 *
 */
public class Discovery extends BaseProtocol {
	
	/**
	 * Protocol name
	 */
	private static final String PROTOCOL_NAME = "Discovery";
	
	/**
	 * Protocol id
	 */
	public static final String PROTOCOL_ID = "com.evranix.protocols.discovery";

	/**
	 * Constructor
	 * 
	 * @param context	Application context
	 */
	public Discovery(Context context) {
		super(context);
	}

	@Override
	public IBinder getProtocolExtensions() {
		return null;
	}

	@Override
	public String getName() {
		// Callers see the protocol id, while getProtocolName gives the short name used as log tag.
		return PROTOCOL_ID;
	}

	@Override
	protected String getProtocolName() {
		return PROTOCOL_NAME;
	}

	@Override
	public void setEnabled(boolean enable) {
		setEnabledNative(enable);
	}

	@Override
	protected native void initNative();
}
