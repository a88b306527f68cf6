package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IBluetoothLocalNameCallback;
import com.melsalin.accessory.processor.DeviceBluetoothLocalNameProcessor;
import com.melsalin.accessory.processor.IDeviceBluetoothLocalNameProcessorCallback;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * API for managing platform requests to the Muzik Accessory communicating with
 * this device. The current supported requests are related to the Bluetooth
 * local name, which controls what the device name is broadcasted when in range.
 * The relevant API methods are prefixed with "get" or "set."<br/>
 * <br/>
 * NOTE: callbacks are queued and answered in request order.<br/>
 */
public class BluetoothLocalNameRequestManager implements IDeviceBluetoothLocalNameProcessorCallback {
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	/**
	 * Callbacks for get requests only, answered in request order.
	 */
	private Queue<IBluetoothLocalNameCallback> callbackQueue;
	
	public BluetoothLocalNameRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new DeviceBluetoothLocalNameProcessor(this));
		this.packetFactory = packetFactory;
		
		callbackQueue = new LinkedList<IBluetoothLocalNameCallback>();
	}
	
	/**
	 * Registers for the current Bluetooth local name.
	 * @param callback The callback that will be called when Bluetooth responds with the
	 * current Bluetooth local name.
	 */
	public synchronized void getBluetoothLocalName(IBluetoothLocalNameCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Bluetooth local name callback cannot be null.");
		}
		
		callbackQueue.add(callback);
		server.sendPacket(packetFactory.packetGetBluetoothLocalName());
	}
	
	/**
	 * Changes the Bluetooth local name.
	 * @param name The new Bluetooth local name.
	 */
	public synchronized void setBluetoothLocalName(String name) {
		// The set request queues no callback, so the queue still holds only get callbacks.
		server.sendPacket(packetFactory.packetSetBluetoothLocalName(name));
	}

	@Override
	public synchronized void onResponseReceived(String bluetoothLocalName) {
		// Responses that arrive with nothing queued are dropped.
		if (callbackQueue.isEmpty()) {
			return;
		}
		
		IBluetoothLocalNameCallback callback = callbackQueue.poll();
		callback.onResponseReceived(bluetoothLocalName);
	}
}
