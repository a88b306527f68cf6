package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IAutoPlayCallback;
import com.melsalin.accessory.processor.AutoPlayProcessor;
import com.melsalin.accessory.processor.IAutoPlayProcessorCallback;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * API for managing auto play requests to the Muzik Accessory communicating with
 * this device. The relevant API methods are prefixed with "get" or "set."<br/>
 * <br/>
 * NOTE: callbacks are queued and answered in request order.<br/>
 */
public class AutoPlayRequestManager implements IAutoPlayProcessorCallback {
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	/**
	 * Pending callbacks, oldest first. Each response from the device answers the head of the
	 * queue.
	 */
	private Queue<IAutoPlayCallback> callbackQueue;
	
	public AutoPlayRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new AutoPlayProcessor(this));
		this.packetFactory = packetFactory;
		
		callbackQueue = new LinkedList<IAutoPlayCallback>();
	}

	/**
	 * Registers for the current auto play setting as an auto-play-enabled boolean on/off setting.
	 * @param callback The callback that will be called when Bluetooth responds with the
	 * current auto play setting.
	 */
	public synchronized void getAutoPlaySetting(IAutoPlayCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Auto play callback cannot be null.");
		}
		
		callbackQueue.add(callback);
		server.sendPacket(packetFactory.packetGetAutoPlaySetting());
	}
	
	/**
	 * Changes the auto play setting. The response is ignored.
	 * @param enabled The auto play enabled value.
	 */
	public synchronized void setAutoPlaySetting(boolean enabled) {
		// A no-op callback is still queued so the reply to this set request takes its own slot and
		// does not answer a pending get request.
		IAutoPlayCallback dummyCallback = new IAutoPlayCallback() {
			@Override
			public void onResponseReceived(boolean autoPlayIsEnabled) {
				// Does absolutely nothing.
			}
		};
		
		setAutoPlaySetting(dummyCallback, enabled);
	}
	
	/**
	 * Changes the auto play setting. The callback receives the device's response
	 * to confirm whether or not auto play is now enabled. Nothing is sent if the
	 * callback is null.
	 * @param callback The auto play callback.
	 * @param enabled The auto play enabled value.
	 */
	public synchronized void setAutoPlaySetting(IAutoPlayCallback callback, boolean enabled) {
		// A null callback is ignored and no packet is sent, whereas the get method throws.
		if (callback == null) {
			return;
		}
		
		callbackQueue.add(callback);
		server.sendPacket(packetFactory.packetSetAutoPlaySetting(enabled));
	}

	@Override
	public synchronized void onResponseReceived(boolean autoPlayIsEnabled) {
		// Responses that arrive with nothing queued are dropped.
		if (callbackQueue.isEmpty()) {
			return;
		}
		
		IAutoPlayCallback callback = callbackQueue.poll();
		callback.onResponseReceived(autoPlayIsEnabled);
	}
}
