package com.melsalin.accessory.request;

import com.melsalin.accessory.MzConnectionState;
import com.melsalin.accessory.callback.IMzConnectionStateCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * Registers for changes in Muzik Accessory connection state. States are 
 * notified to the registered callback.
 */
public class MzConnectionStateManager implements Observer {

	private static String TAG = "MzConnectionStateManager";
	
	/**
	 * Single slot: registering replaces any earlier callback, and registering null has the same
	 * effect as unregistering.
	 */
	private IMzConnectionStateCallback callback;
	
	public MzConnectionStateManager(Observable observable) {
		observable.addObserver(this);
	}
	
	/**
	 * Registers a callback to be executed whenever the connection state changes.
	 * @param callback Callback to be executed on connection state change.
	 */
	public synchronized void registerForConnectionState(IMzConnectionStateCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Unregisters for all connection state changes.
	 */
	public synchronized void unregisterForConnectionState() {
		callback = null;
	}

	@Override
	public synchronized void update(Observable observable, Object data) {
		// Changes with no callback registered are dropped. data is cast to MzConnectionState.
		if (callback != null) {
			callback.onConnectionStateChange((MzConnectionState) data);
		}
	}
}
