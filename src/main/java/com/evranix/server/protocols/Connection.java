/*
 * Wraps a remote IConnection binder so callers can query formats and network info, drive suspend,
 * resume, pause and disconnect, and receive change events. Binder failures surface as unchecked
 * IllegalStateException, and nonzero service return codes surface as IOException. The public
 * constructor registers a binder stub with the service. The stub runs on binder threads and posts
 * each event to a ConnectionHandler on the context's main looper, which then calls every
 * registered listener. A connection status of 2 first disconnects a Wfd protocol with the stored
 * callback. As a Parcelable the object carries only the binder, and equality is decided by that
 * binder's identity.
 */
package com.evranix.server.protocols;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evranix.server.internal.protocols.IConnection;
import com.evranix.server.internal.protocols.IOnConnectionChangedListener;
import com.evranix.server.protocols.wfd.Wfd;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class Connection implements Parcelable
{
	/**
	 * Callbacks arrive on the main looper thread because ConnectionHandler calls them, not on the
	 * binder thread that received the event.
	 */
	public interface OnConnectionChangedListener
	{
        void onVideoParametersChanged(VideoFormat format);
        void onAudioParametersChanged(AudioFormat format);		
        void onConnectionParametersChanged(NetworkInfo info);
        void onSourceVideoParametersChanged(SourceVideoFormat format);
        void onFrameDrop(FrameDropInfo info);
        void onDisplayStatusChanged(DisplayStatus status);
        void onProtectionEvent(ProtectionEvent event); 
        void onAudioStatusChanged(AudioStatus status);
        void onHdcpEvent(HdcpEvent status);
        void onStreamStatusChanged(StreamEvent status);
     }
    
	/**
	 * One code per listener callback; ConnectionHandler switches on these, so each value has to
	 * stay distinct and match the code its stub method posts.
	 */
	private static final int MSG_VIDEO_PARAMS_CHANGED = 0;
	private static final int MSG_AUDIO_PARAMS_CHANGED = 1;
	private static final int MSG_CONNECTION_PARAMS_CHANGED = 2;
	private static final int MSG_FRAMEDROP_PARAMS_CHANGED = 3;
	private static final int MSG_DISPLAYSTATUS_PARAMS_CHANGED = 4;
	private static final int MSG_PROTECTION_PARAMS_CHANGED = 5;
	private static final int MSG_SOURCE_VIDEO_PARAMS_CHANGED = 6;
	private static final int MSG_AUDIOSTATUS_PARAMS_CHANGED = 7;
	private static final int MSG_HDCP_PARAMS_CHANGED = 8;
	private static final int MSG_STREAMSTATUS_PARAMS_CHANGED = 9;
    
    /**
     * Target of every remote call; its binder also defines equals and hashCode.
     */
    private IConnection mConnection;
    /**
     * Created on the first add. Being copy-on-write, the handler can iterate it while listeners
     * are added or removed, including from inside a callback.
     */
    private CopyOnWriteArrayList<OnConnectionChangedListener> mOnConnectionChangedListeners;
    /**
     * Bound to the main looper of the context given to the public constructor.
     */
    private Handler mHandler;
	/**
	 * Holds a single callback that is handed to Wfd.disconnect when a status-2 network event
	 * arrives; it may still be null at that point.
	 */
	private Wfd.DisconnectionCallback mOnDisconnectListener = null;
    /**
     * Service-facing stub. Each method wraps its argument as msg.obj with the matching code and
     * posts it, so listener code never runs on a binder thread. Events reach listeners in the
     * order they were posted to this one handler.
     */
    private IOnConnectionChangedListener mOnConnectionChangedListener = new IOnConnectionChangedListener.Stub()
    {		
        public void onVideoParametersChanged(VideoFormat format)
        {
            mHandler.obtainMessage(MSG_VIDEO_PARAMS_CHANGED, format).sendToTarget();
        }
        
        public void onAudioParametersChanged(AudioFormat format)
        {
            mHandler.obtainMessage(MSG_AUDIO_PARAMS_CHANGED, format).sendToTarget();    	
        }

        public void onConnectionParametersChanged(NetworkInfo info)
        {
        	mHandler.obtainMessage(MSG_CONNECTION_PARAMS_CHANGED, info).sendToTarget();
        }

        public void onSourceVideoParametersChanged(SourceVideoFormat format) {
        	mHandler.obtainMessage(MSG_SOURCE_VIDEO_PARAMS_CHANGED, format).sendToTarget();
        }

        public void onFrameDrop(FrameDropInfo info) {
        	mHandler.obtainMessage(MSG_FRAMEDROP_PARAMS_CHANGED, info).sendToTarget();
        }

        public void onDisplayStatusChanged(DisplayStatus status) {
        	mHandler.obtainMessage(MSG_DISPLAYSTATUS_PARAMS_CHANGED, status).sendToTarget();
        }

        public void onProtectionEvent(ProtectionEvent event) {
        	mHandler.obtainMessage(MSG_PROTECTION_PARAMS_CHANGED, event).sendToTarget();
        }

    	@Override
    	public void onAudioStatusChanged(AudioStatus status)
    	{
        	mHandler.obtainMessage(MSG_AUDIOSTATUS_PARAMS_CHANGED, status).sendToTarget();

    	}
    	@Override
    	public void onHdcpEvent(HdcpEvent status) {
        	mHandler.obtainMessage(MSG_HDCP_PARAMS_CHANGED, status).sendToTarget();
    	}
    	@Override
    	public void onStreamStatusChanged(StreamEvent status) {
        	mHandler.obtainMessage(MSG_STREAMSTATUS_PARAMS_CHANGED, status).sendToTarget();

    	}
    };
    
    /**
     * Passed to ConnectivityManager.createProtocol by getProtocol.
     */
    @SuppressWarnings("unused")
	private Context mContext;
    
    /**
     * The context must be non-null because its main looper is read here. If registration fails,
     * the constructor throws instead of returning an instance that would never get events.
     */
    public Connection(IConnection connection, Context context)
    {
        mContext = context;        
        mConnection = connection;
        // Set before registering the stub, since events may arrive as soon as registration
        // completes and every stub method posts through this handler.
        mHandler = new ConnectionHandler(context.getMainLooper());
        
        try
        {
            // Sends the stub's binder, not the stub object, because only a binder can cross to the
            // service.
            mConnection.addOnConnectionChangedListener(mOnConnectionChangedListener.asBinder());            
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Each call makes a binder round trip and builds a fresh wrapper.
     * ConnectivityManager.createProtocol returns a Wfd when the protocol exposes IWfd extensions
     * and a plain Protocol otherwise.
     */
    public Protocol getProtocol()
    {
    	IBinder protocolBinder;
        try
        {
            protocolBinder = mConnection.getProtocol();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
        
        return ConnectivityManager.createProtocol(protocolBinder, mContext);
    }
    
    /**
     * Each getter is one binder call; a RemoteException is rethrown unchecked, so callers need no
     * catch.
     */
    public VideoFormat getVideoFormat()
    {
        try
        {
            return mConnection.getVideoFormat();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    public AudioFormat getAudioFormat()
    {
        try
        {
            return mConnection.getAudioFormat();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    public NetworkInfo getNetworkInfo()
    {
        try
        {
            return mConnection.getNetworkInfo();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * The service reports a status code where 0 means success. Any other value, for example -1,
     * becomes IOException("Unable to suspend, error -1"). A transport failure throws
     * IllegalStateException instead, so callers can tell the two apart.
     */
    public void suspend() throws IOException
    {
    	int returnValue;
        try
        {
            returnValue = mConnection.suspend();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }   
        if (returnValue != 0)
        {
        	throw new IOException("Unable to suspend, error " + returnValue);
        }
    }
    
    /**
     * Same contract as suspend: 0 succeeds, any other code is an IOException, and a binder failure
     * is an IllegalStateException.
     */
    public void resume() throws IOException
    {
    	int returnValue;
        try
        {
            returnValue = mConnection.resume();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }   
        
        if (returnValue != 0)
        {
        	throw new IOException("Unable to resume, error " + returnValue);
        }
    }
    
    /**
     * Same status-code contract as suspend. The handler may also disconnect on its own through Wfd
     * when network status 2 arrives.
     */
    public void disconnect() throws IOException
    {   	
    	int returnValue;
        try
        {
            returnValue = mConnection.disconnect();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }           
        
        if (returnValue != 0)
        {
        	throw new IOException("Unable to disconnect, error " + returnValue);
        }  
    }
    
    /**
     * Same status-code contract as suspend.
     */
    public void pause() throws IOException
    {
    	int returnValue;
        try
        {
            returnValue = mConnection.pause();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }           
        
        if (returnValue != 0)
        {
        	throw new IOException("Unable to pause, error " + returnValue);
        }
    }
    
    /**
     * Returns the muxer statistics. This call goes across the binder.
     * @return MuxerStats from the service.
     */
    public MuxerStats getMuxerStats()
    {
        try
        {
            return mConnection.getMuxerStats();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Forces an I frame to be generated at the first new frame **after**
     * this call.
     */
    public void forceIDR()
    {
        try
        {
            mConnection.forceIDR();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }    	
    }
    
    /**
     * Return the current HDCP status. 
     * @return HdcpEvent describing the current status
     */
    public HdcpEvent getHdcpStatus()
    {
        try
        {
            return mConnection.getHdcpStatus();
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }    	
    }
   
    /**
     * Duplicates are kept: a listener added twice is called twice per event.
     */
    public void addOnConnectionChangedListener(OnConnectionChangedListener listener)
    {
    	if (mOnConnectionChangedListeners == null)
    	{
    		mOnConnectionChangedListeners = new CopyOnWriteArrayList<OnConnectionChangedListener>();
    	}
        mOnConnectionChangedListeners.add(listener);
    }
   
    /**
     * Holds a single slot despite the name, so a second call replaces the first callback.
     */
    public void addOnDisconnectListener(Wfd.DisconnectionCallback listener)
    {
    	mOnDisconnectListener = listener;
    }
    

    /**
     * With no list yet there is nothing to remove. Otherwise only the first matching entry is
     * removed, so a listener added twice stays registered once.
     */
    public void removeOnConnectionChangedListener(OnConnectionChangedListener listener)
    {
    	if (mOnConnectionChangedListeners != null)
    	{
    		mOnConnectionChangedListeners.remove(listener);
    	}        
    }
    
    /**
     * Two Connection objects wrapping the same remote binder compare equal, for example one
     * rebuilt from a Parcel and one built locally. hashCode uses the same binder, which keeps
     * hash-based collections consistent.
     */
    @Override
    public boolean equals(Object o)
    {
    	if (o instanceof Connection)
    	{
    		Connection connection = (Connection) o;
    		return connection.getService().asBinder().equals(getService().asBinder());
    	}
    	return false;
    }
    
    @Override
    public int hashCode()
    {
    	return getService().asBinder().hashCode();
    }
    
    public IConnection getService()
    {
    	return mConnection;
    }
    
    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Connection> CREATOR
            = new Parcelable.Creator<Connection>()
    {
        public Connection createFromParcel(Parcel in)
        {
            return new Connection(in);
        }

        public Connection[] newArray(int size)
        {
            return new Connection[size];
        }
    };

    private Connection()
    { }

    /**
     * Restores only the binder proxy. Unlike the public constructor, it sets no context or handler
     * and registers no stub with the service.
     */
    private Connection(Parcel in) {
		mConnection = IConnection.Stub.asInterface(in.readStrongBinder());
	}

	@Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Must write exactly what the Parcel constructor reads: one strong binder.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write the connection binder
    	out.writeStrongBinder(mConnection.asBinder());
    }
    
    /**
     * Runs every listener callback on the main looper, so listeners need no locking against each
     * other.
     */
    private class ConnectionHandler extends Handler
    {
        public ConnectionHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
        	// Each case reads the field into this local, so a list created meanwhile by
        	// addOnConnectionChangedListener is only seen on the next message.
        	CopyOnWriteArrayList<OnConnectionChangedListener> listeners;
            // Codes outside the ten constants match no case and are dropped without action.
            switch (msg.what)
            {
                case MSG_VIDEO_PARAMS_CHANGED:
                    listeners = mOnConnectionChangedListeners;
                    // A null list means no listener was ever added; size 0 means all were removed.
                    if (listeners != null && listeners.size() > 0)
                    {
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onVideoParametersChanged((VideoFormat) msg.obj);
                        }
                    }
                    break;

                case MSG_AUDIO_PARAMS_CHANGED:
                    listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0)
                    {
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onAudioParametersChanged((AudioFormat) msg.obj);
                        }
                    } 
                    break;
                
                case MSG_CONNECTION_PARAMS_CHANGED:
                	// Status 2 triggers a disconnect before listeners are told. getProtocol is a
                	// blocking binder call made on the main thread, and a protocol other than Wfd
                	// skips the disconnect.
                	if (((NetworkInfo)msg.obj).status == 2)
                	{
                		Protocol protocol = getProtocol();
                        if (protocol instanceof Wfd) {
                            Wfd wfd = (Wfd) protocol;
                            wfd.disconnect(mOnDisconnectListener);
                        }
                	}
                	// Listeners still receive the status-2 event after the disconnect request has
                	// been issued.
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onConnectionParametersChanged((NetworkInfo)msg.obj);
                        }
                	}
                	break;
                	
                case MSG_FRAMEDROP_PARAMS_CHANGED:
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onFrameDrop((FrameDropInfo)msg.obj);
                        }
                	}
                	break;

                case MSG_DISPLAYSTATUS_PARAMS_CHANGED:
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onDisplayStatusChanged((DisplayStatus)msg.obj);
                        }
                	}
                	break;

                case MSG_PROTECTION_PARAMS_CHANGED:
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onProtectionEvent((ProtectionEvent)msg.obj);
                        }
                	}
                	break;

                case MSG_SOURCE_VIDEO_PARAMS_CHANGED:
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onSourceVideoParametersChanged((SourceVideoFormat)msg.obj);
                        }
                	}
                	break;

                case MSG_AUDIOSTATUS_PARAMS_CHANGED:
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onAudioStatusChanged((AudioStatus)msg.obj);
                        }
                	}
                	break;

                case MSG_HDCP_PARAMS_CHANGED:
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onHdcpEvent((HdcpEvent)msg.obj);
                        }
                	}
                	break;

                case MSG_STREAMSTATUS_PARAMS_CHANGED:
                	listeners = mOnConnectionChangedListeners;
                	if (listeners != null && listeners.size() > 0)
                	{
                        for (OnConnectionChangedListener listener : listeners)
                        {
                        	listener.onStreamStatusChanged((StreamEvent)msg.obj);
                        }
                	}
                	break;
            }
        }
    }
}
