package com.evvitix.i91phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Binds to SipService and exchanges Messenger messages; replies are forwarded to the context,
 * which must implement ServiceCallback.
 */
public class SipServiceConnector {

	private static final String TAG = ".SipServiceConnector";

	private Context mContext;
	// Is the main activity currently bound to the service?
	private boolean mIsBound;
	
	// Handler to process messages from service
	class IncomingHandler extends Handler { 

		@Override
		public void handleMessage(Message msg) { 
			Log.v(TAG, "handleMessage: " + msg.what);
			// Runs on the thread that created this connector, which needs a looper.
			callback.handleMessage(msg);
		} 
	}
	
	public SipServiceConnector(Context context) {

		Log.v(TAG, "New instance");
		mContext = context;
		// Fails with ClassCastException if the context does not implement ServiceCallback.
		callback = (ServiceCallback) context;
	}
	
	private Messenger mService = null;
	final Messenger mMessenger = new Messenger(new IncomingHandler()); 
	private ServiceCallback callback;	
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {

			Log.v(TAG, "serviceConnected");
			// Registering this client with the service to receive events
			
			mService = new Messenger(service);
			try {
				// 201: register client
				Message msg = Message.obtain(null, 201);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do anything with it
				e.printStackTrace();
			}
			// Called even when registration failed, so the callback cannot assume events will
			// arrive.
			callback.onServiceConnected();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			Log.v(TAG, "serviceDisconnected");
			mService = null;
			callback.onServiceDisconnected();
		}
	};
	
	public void doBindService() {
		// Establish a connection with the service.
		Log.v(TAG, "doBindService");

		mContext.bindService(new Intent(mContext, SipService.class), mConnection, Context.BIND_AUTO_CREATE);
		// Marked bound as soon as the bind is requested, before the service has connected.
		mIsBound = true;
	}
	
	public void doUnbindService() {

		Log.v(TAG, "doUnbindService");
		if (mIsBound) {
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null) {
				try {
					// 202: unregister client
					Message msg = Message.obtain(null, 202);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
					e.printStackTrace();
				}
			}
			// Detach our existing connection.
			mContext.unbindService(mConnection);
			// The connection listener is not called after unbind, so mService keeps its last value
			// here.
			mIsBound = false;
		}
	}
	
	public void sendMessage(int msgId, Bundle data) {

		Log.v(TAG, "sendMessage");
		try {
		    Message m = Message.obtain(null, msgId);
			if (data != null) {
				m.setData(data);
			}
			m.replyTo = mMessenger;
			// Throws NullPointerException if called before the service is connected or after it
			// has disconnected.
			mService.send(m);
		} catch (RemoteException e) {
			e.printStackTrace();
		}  	
	}
	
	public interface ServiceCallback {
		
		void onServiceConnected();
		void onServiceDisconnected();
		void handleMessage(Message msg);
	}
}
