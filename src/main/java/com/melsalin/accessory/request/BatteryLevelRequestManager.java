package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IBatteryLevelCallback;
import com.melsalin.accessory.processor.BatteryLevelProcessor;
import com.melsalin.accessory.processor.IBatteryLevelProcessorCallback;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * API for managing request to get the battery level of a Muzik Accessory connected to
 * this device. The relevant API method is prefixed with "get."<br/>
 * <br/>
 * NOTE: callbacks are queued and answered in request order.<br/>
 */
public class BatteryLevelRequestManager implements IBatteryLevelProcessorCallback {
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	/**
	 * Pending callbacks matched to responses by order: each response answers the oldest remaining
	 * request.
	 */
	private Queue<IBatteryLevelCallback> callbackQueue;
	
	public BatteryLevelRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new BatteryLevelProcessor(this));
		this.packetFactory = packetFactory;
		
		callbackQueue = new LinkedList<IBatteryLevelCallback>();
	}
	
	/**
	 * Sends a request to the Bluetooth Device to return its battery level.
	 * @param callback The callback built for handling the data
	 */
	public synchronized void getBatteryLevel(IBatteryLevelCallback callback) {		
		if (callback == null) {
			throw new IllegalArgumentException("Battery level callback cannot be null.");
		}
		
		callbackQueue.add(callback);
		server.sendPacket(packetFactory.packetGetBatteryLevel());
	}

	@Override
	public synchronized void onResponseReceived(int batteryLevel) {
		// A response with no request waiting is dropped.
		if (callbackQueue.isEmpty()) {
			return;
		}
		
		IBatteryLevelCallback callback = callbackQueue.poll();
		callback.onResponseReceived(batteryLevel);
	}
}
