/*
 * Client-side facade for a remote Wfd service reached through an IWfd binder. It forwards sink
 * discovery, sink listing, connect, cancel, disconnect, negotiation settings, capability queries
 * and renegotiation to that service. Each public listener is wrapped in a small binder stub that
 * the service calls back on. Most stubs call the listener directly on whatever thread the service
 * uses, while connection results are posted to a Handler on the context's main looper. Every
 * RemoteException is rethrown as an unchecked IllegalStateException.
 */
package com.evranix.server.protocols.wfd;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.internal.protocols.ConnectionCache;
import com.evranix.server.internal.protocols.ICancelConnectionCallback;
import com.evranix.server.internal.protocols.IDisconnectionCallback;
import com.evranix.server.internal.protocols.IOnConnectionListener;
import com.evranix.server.internal.protocols.IProtocol;
import com.evranix.server.internal.protocols.IRenegotiationCallback;
import com.evranix.server.internal.protocols.IWfd;
import com.evranix.server.internal.protocols.IWfdDiscoveryCallback;
import com.evranix.server.internal.protocols.IWfdSinkListCallback;
import com.evranix.server.protocols.Connection;
import com.evranix.server.protocols.Protocol;

import java.util.List;

public class Wfd extends Protocol {
    /**
     * Static, so every Wfd instance shares it. renegotiateConnectionParameters sets it just before
     * the remote call, and the renegotiation stub reads it when success arrives.
     */
    private static long sReNegotiationTs;

    public static final String ACTION_WFD_SINKS_CHANGED = "com.evranix.wfd.action.WFD_SINKS_CHANGED";

    /**
     * "what" codes for WfdHandler; for MSG_ON_FAILURE, arg1 carries the reason.
     */
    public static final int MSG_ON_FAILURE = 0;
    public static final int MSG_ON_SUCCESS = 1;

    private IWfd mWfd;

    private WfdHandler mHandler;


    public Wfd(IProtocol protocolService, IWfd wfdService, Context context) {
        super(protocolService, context);

        // Uses the context's main looper, so connection results reach the listener on the main
        // thread whichever thread the service calls back on.
        mHandler = new WfdHandler(context.getMainLooper());

        mWfd = wfdService;
    }

    /**
     * Adapts the platform WifiP2pManager.ActionListener to the service's discovery callback,
     * passing success and the failure reason through unchanged.
     */
    private static class DiscoveryActionListener extends IWfdDiscoveryCallback.Stub {
        private WifiP2pManager.ActionListener mActionListener;

        public DiscoveryActionListener(WifiP2pManager.ActionListener actionListener) {
            mActionListener = actionListener;
        }

        @Override
        public void onSuccess() {
            mActionListener.onSuccess();
        }

        @Override
        public void onFailure(int reason) {
            mActionListener.onFailure(reason);
        }
    }

    public void discoverSinks(WifiP2pManager.ActionListener listener) {
        try {
            IWfdDiscoveryCallback intListener = new DiscoveryActionListener(listener);
            // The service receives only the stub's binder and calls back through it; the listener
            // object itself stays in this process.
            mWfd.discoverSinks(intListener.asBinder());
        } catch (RemoteException ex) {
            // RemoteException is checked, so it is wrapped as an unchecked IllegalStateException;
            // every service call in this class follows the same pattern.
            throw new IllegalStateException(ex);
        }
    }

    public interface SinkListListener {
        void onSinksAvailable(List<SinkInfo> sinks);
    }

    private static class SinkListCallback extends IWfdSinkListCallback.Stub {
        private SinkListListener mListener;

        public SinkListCallback(SinkListListener listener) {
            mListener = listener;
        }

        @Override
        public void onSinksAvailable(List<SinkInfo> sinks) {
            // Hands the service's sink list to the listener as received, without copying or
            // filtering.
            mListener.onSinksAvailable(sinks);
        }
    }

    public void requestSinks(SinkListListener listener) {
        try {
            IWfdSinkListCallback intListener = new SinkListCallback(listener);
            mWfd.requestSinks(intListener.asBinder());
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void stopSinkDiscovery() {
        try {
            mWfd.stopSinkDiscovery();
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Non-static because it posts to the enclosing instance's mHandler instead of calling the
     * listener directly.
     */
    private class OnConnectionListenerInternal extends IOnConnectionListener.Stub {
        private OnConnectionListener mOnConnectionListener;

        public OnConnectionListenerInternal(OnConnectionListener onConnectionListener) {
            mOnConnectionListener = onConnectionListener;
        }

        @Override
        public void onFailure(int reason) {
            // Packs the reason into arg1 and the listener into obj; arg2 is unused.
            mHandler.obtainMessage(MSG_ON_FAILURE, reason, 0, mOnConnectionListener).sendToTarget();
        }

        @Override
        public void onSuccess(IBinder connectionBinder) {
            // Two values must travel in one obj, so they go into an Object array that
            // handleMessage unpacks by index: listener at 0, binder at 1.
            mHandler.obtainMessage(MSG_ON_SUCCESS, new Object[]{mOnConnectionListener, connectionBinder}).sendToTarget();
        }
    }

    /**
     * Non-static so it can read the inherited mContext when building the Connection.
     */
    private class WfdHandler extends Handler {
        public WfdHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Any other "what" value matches no case and is dropped.
            switch (msg.what) {
               case MSG_ON_FAILURE :
                  {
                      OnConnectionListener l = (OnConnectionListener)msg.obj;
                      int reason = msg.arg1;
                      l.onFailure(reason);
                  }
                  break;
               case MSG_ON_SUCCESS :
                  {
                      Object[] objs = (Object[])msg.obj;
                      OnConnectionListener l = (OnConnectionListener)objs[0];
                      IBinder connectionBinder = (IBinder)objs[1];
                      // Turns the raw binder into a Connection through ConnectionCache, on the
                      // main thread, before the listener sees it.
                      Connection connection = ConnectionCache.createAndAdd(connectionBinder, mContext);
                      l.onSuccess(connection);
                  }
                  break;
           }
        }
    }

    public interface OnConnectionListener {
        void onSuccess(Connection connection);
        void onFailure(int reason);
    }

    /**
     * Returns once the service call returns; the outcome arrives later through
     * OnConnectionListenerInternal and mHandler.
     */
    public void connect(SinkInfo sink, AuthenticationParameters authParams, OnConnectionListener listener) {
        try {
            IOnConnectionListener listenerInternal = new OnConnectionListenerInternal(listener);
            mWfd.connect(sink, authParams, listenerInternal.asBinder());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface CancelConnectionCallback {
        void onSuccess();
        void onFailure(int reason);
    }

    private static class CancelConnectionCallbackInternal extends ICancelConnectionCallback.Stub {
        private CancelConnectionCallback mCallback;

        public CancelConnectionCallbackInternal(CancelConnectionCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            mCallback.onSuccess();
        }

        @Override
        public void onFailure(int reason) {
            mCallback.onFailure(reason);
        }
    }

    public void cancelConnect(CancelConnectionCallback callback) throws IllegalStateException {
        try {
            ICancelConnectionCallback iCallback = new CancelConnectionCallbackInternal(callback);
            mWfd.cancelConnect(iCallback.asBinder());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface RenegotiationCallback {
        void onFailure();

        boolean onSuccess();
    }

    /**
     * Calls the user callback on the thread the service uses, not through mHandler as connection
     * results are.
     */
    private static class RenegotiationCallbackInternal extends IRenegotiationCallback.Stub {
        private RenegotiationCallback mCallback;

        public RenegotiationCallbackInternal(RenegotiationCallback callback) {
            mCallback = callback;
        }

        /**
         * Logs the time since sReNegotiationTs. For example, a call started at 1000 ms that
         * succeeds at 1250 ms logs 250. The callback's return value goes back to the service.
         */
        @Override
        public boolean onSuccess() {
            Log.d("WFD", "KPI: Time for Renegotiation is: " + (System.currentTimeMillis() - sReNegotiationTs) + " millisecs");
            return mCallback.onSuccess();
        }

        @Override
        public void onFailure() {
            mCallback.onFailure();
        }
    }


    public interface DisconnectionCallback {
        void onSuccess();
        void onFailure(int error);
    }

    private static class DisconnectionCallbackInternal extends IDisconnectionCallback.Stub {
        private DisconnectionCallback mCallback;

        public DisconnectionCallbackInternal(DisconnectionCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            mCallback.onSuccess();
        }

        @Override
        public void onFailure(int reason) {
            mCallback.onFailure(reason);
        }
    }

    /**
     * Disconnect the current WFD connection
     */
    public void disconnect(DisconnectionCallback callback) throws IllegalStateException {
        try {
            IDisconnectionCallback iCallback = new DisconnectionCallbackInternal(callback);
            mWfd.disconnect(iCallback.asBinder());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setDefaultNegotiationParameters(NegotiationParameters params) {
        try {
            mWfd.setDefaultNegotiationParameters(params);
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public NegotiationParameters getDefaultNegotiationParameters() {
        try {
            return mWfd.getDefaultNegotiationParameters();
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public SinkCapabilities getSinkCapabilities(Connection connection) {
        try {
            // Identifies the connection to the service by the binder of its service object, the
            // same key that getDlnaUuid and renegotiateConnectionParameters use.
            return mWfd.getSinkCapabilities(connection.getService().asBinder());
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String getDlnaUuid(Connection connection) {
        try {
            return mWfd.getDlnaUuid(connection.getService().asBinder());
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public boolean renegotiateConnectionParameters(Connection connection,
            RenegotiationParameters params, RenegotiationCallback callback)
            throws IllegalStateException {
        try {
            // Set before the remote call, so the time logged on success covers the whole round
            // trip.
            sReNegotiationTs = System.currentTimeMillis();
            IRenegotiationCallback iCallback = new RenegotiationCallbackInternal(callback);
            // Returns the service's boolean directly; the success or failure callback comes
            // separately through the stub.
            return mWfd.renegotiateConnectionParameters(connection.getService().asBinder(), params,
                    iCallback.asBinder());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Passes the caller's binder to the service unchanged; unregisterClient takes no argument.
     */
    public void registerClient(IBinder clientBinder) {
      try {
          mWfd.registerClient(clientBinder);
      } catch (RemoteException e) {
          throw new IllegalStateException(e);
      }
    }

    public void unregisterClient() {
      try {
          mWfd.unregisterClient();
      } catch (RemoteException e) {
          throw new IllegalStateException(e);
      }
    }
}
