/*
 * Serves as the client entry point to a connectivity service looked up by interface name. It turns
 * the service's protocol and connection binders into Protocol, Wfd and Connection wrappers.
 * Protocol wrappers are reused through a weak-reference cache matched by binder identity, so the
 * same binder yields the same object from getProtocols and getEnabledProtocols while it stays
 * reachable. Connections go through ConnectionCache instead. A RemoteException from any service
 * call becomes IllegalStateException.
 */
package com.evranix.server.protocols;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.internal.protocols.ConnectionCache;
import com.evranix.server.internal.protocols.IConnectivityManager;
import com.evranix.server.internal.protocols.IProtocol;
import com.evranix.server.internal.protocols.IWfd;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.util.ServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectivityManager
{
    private static final String TAG = "ConnectivityManager";
    
    /**
     * Compared with Protocol.getName() by getProtocol(String).
     */
    public static final String PROTOCOL_WIVU = "com.evranix.protocols.wivu";
    public static final String PROTOCOL_WFD = "com.evranix.protocols.wfd";
    public static final String PROTOCOL_EVRANIX_DISCOVERY = "com.evranix.protocols.discovery";

    /**
     * Replaced on every getInstance call, guarded by sInstanceSync.
     */
    private static ConnectivityManager sInstance;
    static final Object sInstanceSync = new Object();
    
    private IConnectivityManager mService;
    
    public static final String ACTION_WFD_CONNECTED = "com.evranix.action.WFD_CONNECTED";
    
    public static final String EXTRA_WFD_CONNECTED_STATE = "state";
    
    private Context mContext;
    /**
     * Weak references let unused wrappers be collected; cleared entries are pruned during lookups,
     * not on insert.
     */
    private List<WeakReference<Protocol>> mProtocolsCache;

    
    private ConnectivityManager(IConnectivityManager service, Context context)
    {
        mService = service;
        mContext = context;
        mProtocolsCache = new ArrayList<WeakReference<Protocol>>();
    }
    
    /**
     * Get the instance of ConnectivityManager. Will return null if the service has not been started.
     * 
     * @param context The context used by the protocols and connections
     *                created through the ConnectivityManager.
     * @return The instance of ConnectivityManager
     */
    public static ConnectivityManager getInstance(Context context)
    {
        // Every call repeats the service lookup and builds a new instance with the latest context,
        // replacing sInstance; a failed lookup sets it back to null.
        synchronized (sInstanceSync)
        {
            IBinder b = ServiceManager.getService(IConnectivityManager.class.getName());
            if (b == null)
            {
                Log.e(TAG, "Unable to get service: " + IConnectivityManager.class.getName());
                sInstance = null;
            }
            else
            {
            	IConnectivityManager service = IConnectivityManager.Stub.asInterface(b);
                sInstance = new ConnectivityManager(service, context);
            }
            
            return sInstance;
        }
    }
    
    public Protocol getProtocol(String protocolName)
    {
        // Fetches and wraps the full list with one binder call, then scans it linearly. The first
        // name match wins, and null means no protocol has that name.
        List<Protocol> protocols = getProtocols();
        for (Protocol protocol : protocols)
        {
        	if (protocol.getName().equals(protocolName))
        	{
        		return protocol;
        	}
        }

        return null;
    }
    
    public List<Protocol> getEnabledProtocols()
    {
    	List<Protocol> protocols = new ArrayList<Protocol>();
    	try
        {
    		// The wrappers come from the same cache as getProtocols, so an enabled protocol is the
    		// same object in both lists.
    		List<IBinder> protocolBinders = mService.getEnabledProtocols();
    		for (IBinder protocolBinder : protocolBinders)
    		{
    			// A cache miss creates a wrapper and caches it weakly. The returned list holds it
    			// strongly only for as long as the caller keeps the list.
    			Protocol protocol = getProtocolFromCache(protocolBinder);
    			if (protocol == null)
    			{
    				protocol = createProtocol(protocolBinder, mContext);
    				WeakReference<Protocol> protocolRef = new WeakReference<Protocol>(protocol);
    				mProtocolsCache.add(protocolRef);
    			}
    		    protocols.add(protocol);    			
    		}
    		
			return protocols;
        }
        catch (RemoteException ex)
        {
            throw new IllegalStateException(ex);
        }    	
    }
    
    public List<Protocol> getProtocols()
    {
    	List<Protocol> protocols = new ArrayList<Protocol>();
    	try
        {
    		List<IBinder> protocolBinders = mService.getProtocols();
    		for (IBinder protocolBinder : protocolBinders)
    		{
    			Protocol protocol = getProtocolFromCache(protocolBinder);
    			if (protocol == null)
    			{
    				protocol = createProtocol(protocolBinder, mContext);
    				WeakReference<Protocol> protocolRef = new WeakReference<Protocol>(protocol);
    				mProtocolsCache.add(protocolRef);
    			}
    		    protocols.add(protocol);    			
    		}
    		
			return protocols;
        }
        catch (RemoteException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
    
    
    public List<Connection> getConnections()
    {
        List<IBinder> connectionBinders;
        try
        {
        	connectionBinders = mService.getConnections();
        }
        catch (RemoteException e)
        {
			throw new IllegalStateException(e);        	
        }
        
        // Presized to the binder count, since the result holds exactly one Connection per binder.
        List<Connection> result = new ArrayList<Connection>(connectionBinders.size());
        for (IBinder connectionBinder : connectionBinders)
        {
        	Connection connection = ConnectionCache.createAndAddIfNotCached(connectionBinder, mContext);
        	result.add(connection);
        }        
        return result;       
    }
    
    static Protocol createProtocol(IBinder protocolBinder, Context context)
    {
    	Protocol protocol = null;
		try
		{
			// Picks the wrapper class by interface descriptor. Wfd is chosen only when the
			// extension binder's descriptor equals IWfd's class name; a null extension or any
			// other descriptor falls back to a plain Protocol. getInterfaceDescriptor is itself
			// remote and can throw RemoteException.
			IProtocol protocolService = IProtocol.Stub.asInterface(protocolBinder);			

			IBinder protocolExtensionsBinder = protocolService.getProtocolExtensions();
			if (protocolExtensionsBinder != null) 
			{
				Log.d("dbg", "protocolExtensionsBinder is " + protocolExtensionsBinder.getInterfaceDescriptor());

				if (protocolExtensionsBinder.getInterfaceDescriptor().equals(IWfd.class.getName()))
				{
					IWfd protocolExtensionsService = IWfd.Stub.asInterface(protocolExtensionsBinder);
					protocol = new Wfd(protocolService, protocolExtensionsService, context);							
				}
			}
			else
			{
				Log.d("dbg", "protocolExtensionsBinder is null");
			}
			
			if (protocol == null)
			{
				protocol = new Protocol(protocolService, context);
			}
			
			return protocol;
		}
		catch (RemoteException e)
		{
			throw new IllegalStateException(e);
		}
    }
    
    /**
     * Matches by binder identity. Cleared references are removed.
     */
    private Protocol getProtocolFromCache(IBinder protocolBinder)
    {
    	// An explicit iterator is used so cleared references can be removed during the same pass.
    	// The cost is linear in the number of cached entries.
    	Iterator<WeakReference<Protocol>> it = mProtocolsCache.iterator();
    	while (it.hasNext())
    	{
    		Protocol protocol = it.next().get();
    		if (protocol == null)
    		{
    			// the wrapper was collected: drop its reference
    			it.remove();
    		}
    		else if (protocol.getService().asBinder().equals(protocolBinder))
    		{
    			return protocol;
    		}
    	}
    	return null;
    }
}
