package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IHardwareVersionCallback;
import com.melsalin.accessory.processor.HardwareVersionProcessor;
import com.melsalin.accessory.processor.IHardwareVersionProcessorCallback;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * API for managing hardware requests to the Muzik Accessory communicating with
 * this device. The relevant API methods are prefixed with "get."<br/>
 * <br/>
 * NOTE: callbacks are queued and answered in request order.<br/>
 */
public class HardwareVersionRequestManager implements IHardwareVersionProcessorCallback {
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	private Queue<IHardwareVersionCallback> callbackQueue;
	/**
	 * Set from the first response that finds a callback queued and never changed afterwards.
	 */
	private String cachedVersion;

	public HardwareVersionRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new HardwareVersionProcessor(this));
		this.packetFactory = packetFactory;
		callbackQueue = new LinkedList<IHardwareVersionCallback>();
	}
	
	/**
	 * Registers for the hardware version of the Muzik Accessory communicating
	 * with this device.
	 * @param callback The callback that will be called when Bluetooth responds with the
	 * current hardware version.
	 */
	public synchronized void getHardwareVersion(IHardwareVersionCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Hardware callback cannot be null.");
		}
		
		callbackQueue.add(callback);
		// Once a value is cached no packet is sent. The cached value is passed through
		// onResponseReceived, which answers the head of the queue.
		if (cachedVersion == null) {
			server.sendPacket(packetFactory.packetGetHardwareVersion());
		} else {
			onResponseReceived(cachedVersion);
		}
	}

	@Override
	public synchronized void onResponseReceived(String response) {
		// A response with nothing queued is dropped and does not fill the cache.
		if (callbackQueue.isEmpty()) {
			return;
		}
		
		if (cachedVersion == null) {
			cachedVersion = response;
		}
		
		IHardwareVersionCallback callback = callbackQueue.poll();
		callback.onResponseReceived(response);
	}
}
