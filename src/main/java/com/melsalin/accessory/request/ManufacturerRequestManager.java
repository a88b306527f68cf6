/*
 * Fetches the accessory's manufacturer string and caches it after the first reply. Once the string
 * is cached, getManufacturer skips the Bluetooth round trip and passes the cached value through
 * onResponseReceived, under the same lock. Callbacks are answered first in, first out.
 */
package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IManufacturerCallback;
import com.melsalin.accessory.processor.IManufacturerProcessorCallback;
import com.melsalin.accessory.processor.ManufacturerProcessor;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

public class ManufacturerRequestManager implements IManufacturerProcessorCallback {
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	private Queue<IManufacturerCallback> callbackQueue;
	private String cachedManufacturer;
	
	public ManufacturerRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new ManufacturerProcessor(this));
		this.packetFactory = packetFactory;
		callbackQueue = new LinkedList<IManufacturerCallback>();
	}
	
	/**
	 * Registers for the manufacturer of the Muzik Accessory communicating
	 * with this device.
	 * @param callback The callback that will be called when Bluetooth responds with the
	 * current manufacturer.
	 */
	public synchronized void getManufacturer(IManufacturerCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Manufacturer callback cannot be null.");
		}
		
		callbackQueue.add(callback);
		// This reply goes to the head of the queue. Suppose A and B were both sent, and the first
		// reply cached the value and answered A. A call C then answers B from the cache, and C
		// waits for the device's reply to B's packet.
		if (cachedManufacturer == null) {
			server.sendPacket(packetFactory.PacketGetManufacturer());
		} else {
			onResponseReceived(cachedManufacturer);
		}
	}

	@Override
	public synchronized void onResponseReceived(String response) {
		if (callbackQueue.isEmpty()) {
			return;
		}
		
		// Only the first reply is kept. Later replies still reach their callbacks but never
		// replace the cache.
		if (cachedManufacturer == null) {
			cachedManufacturer = response;
		}
		
		IManufacturerCallback callback = callbackQueue.poll();
		callback.onResponseReceived(response);
	}
}
