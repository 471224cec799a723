/*
 * Client-side wrapper around an IProtocol binder interface. Each getter and setter forwards to the
 * remote object and turns a RemoteException into an IllegalStateException, so callers only see
 * unchecked failures. A second binder for extensions is stored untouched and handed back as is.
 * getConnections maps each connection binder returned by the remote side to a Connection through
 * ConnectionCache, using the stored Context. When parcelled, only the two binders travel, and the
 * receiving side rebuilds the interface with IProtocol.Stub.asInterface.
 */
package com.evranix.server.protocols;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evranix.server.internal.protocols.ConnectionCache;
import com.evranix.server.internal.protocols.IProtocol;

import java.util.ArrayList;
import java.util.List;

public class Protocol implements Parcelable {
    private static final String TAG = "Protocol";
    /**
     * Passed to ConnectionCache for every Connection built; protected so subclasses can reach it.
     */
    protected Context mContext;
    private IProtocol mProtocol;
    /**
     * Optional binder for extra interfaces; null when the two-argument constructor is used.
     */
    private IBinder mExtensions;

    private Protocol() {}

    public Protocol(IProtocol protocol, Context context) {
        this(protocol, null, context);
    }

    public Protocol(IProtocol protocol, IBinder extensions, Context context) {
        mProtocol = protocol;
        mExtensions = extensions;
        mContext = context;
    }

    public String getName() {
        try {
            return mProtocol.getName();
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public VideoFormat getPreferredVideoFormat() {
        try {
            return mProtocol.getPreferredVideoFormat();
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void setPreferredVideoFormat(final VideoFormat preferredVideoFormat) {
        // Rejects null locally before any remote call, with IllegalArgumentException rather than
        // the IllegalStateException used for remote failures.
        if(preferredVideoFormat == null)
            throw new IllegalArgumentException("preferredVideoFormat is null");
        try {
            mProtocol.setPreferredVideoFormat(preferredVideoFormat);
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public AudioFormat getPreferredAudioFormat() {
        try {
            return mProtocol.getPreferredAudioFormat();
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void setPreferredAudioFormat(final AudioFormat preferredAudioFormat) {
        if(preferredAudioFormat == null)
            throw new IllegalArgumentException("preferredAudioFormat is null");
        try {
            mProtocol.setPreferredAudioFormat(preferredAudioFormat);
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public IBinder getProtocolExtensions() {
        return mExtensions;
    }

    public void setEnabled(boolean enabled) {
        try {
            mProtocol.setEnabled(enabled);
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public boolean isEnabled() {
        try {
            return mProtocol.isEnabled();
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public List<Connection> getConnections() {
        final List<IBinder> connectionBinders;
        try {
            connectionBinders = mProtocol.getConnections();
        }catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }

        // Presized to the binder count, since exactly one Connection is added per binder, in the
        // same order.
        final List<Connection> connections = new ArrayList<>(connectionBinders.size());

        for(IBinder connectionBinder : connectionBinders)
            connections.add(getConnection(connectionBinder));

        return connections;
    }

    protected IProtocol getProtocol() { return mProtocol; }

    /**
     * Delegates to ConnectionCache with this wrapper's Context and returns whatever Connection it
     * yields.
     */
    private Connection getConnection(final IBinder connectionBinder) {
        return ConnectionCache.createAndAddIfNotCached(
                connectionBinder,
                mContext);
    }

    /**
     * Package-private twin of getProtocol, returning the same remote interface.
     */
    IProtocol getService() { return mProtocol; }

    /**
     * Reads the two binders in the order writeToParcel writes them: protocol first, then
     * extensions.
     */
    private Protocol(Parcel in) {
        mProtocol = IProtocol.Stub.asInterface(in.readStrongBinder());
        mExtensions = in.readStrongBinder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, int flags) {
        // Writes the protocol's underlying binder rather than the wrapper, so the receiver gets a
        // reference to the same remote object.
        out.writeStrongBinder(mProtocol.asBinder());
        out.writeStrongBinder(mExtensions);
    }

    public static final Parcelable.Creator<Protocol> CREATOR = new Parcelable.Creator<Protocol>() {
        @Override
        public Protocol createFromParcel(Parcel in) {
            return new Protocol(in);
        }

        @Override
        public Protocol[] newArray(int size) {
            return new Protocol[size];
        }
    };
}
