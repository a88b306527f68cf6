package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IFirmwareVersionCallback;
import com.melsalin.accessory.processor.FirmwareVersionProcessor;
import com.melsalin.accessory.processor.IFirmwareVersionProcessorCallback;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * API for managing firmware requests to the Muzik Accessory communicating with
 * this device. The relevant API methods are prefixed with "get."<br/>
 * <br/>
 * NOTE: callbacks are queued and answered in request order.<br/>
 */
public class FirmwareVersionRequestManager implements IFirmwareVersionProcessorCallback {
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	private Queue<IFirmwareVersionCallback> callbackQueue;
	/**
	 * Set from the first response that finds a callback queued and never changed afterwards.
	 */
	private String cachedVersion;

	public FirmwareVersionRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new FirmwareVersionProcessor(this));
		this.packetFactory = packetFactory;
		callbackQueue = new LinkedList<IFirmwareVersionCallback>();
	}
	
	/**
	 * Registers for the firmware version of the Muzik Accessory communicating
	 * with this device.
	 * @param callback The callback that will be called when Bluetooth responds with the
	 * current firmware version.
	 */
	public synchronized void getFirmwareVersion(IFirmwareVersionCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Firmware callback cannot be null.");
		}
		
		callbackQueue.add(callback);
		// Once a value is cached no packet is sent. The cached value is passed through
		// onResponseReceived, which answers the head of the queue.
		if (cachedVersion == null) {
			server.sendPacket(packetFactory.packetGetFirmwareVersion());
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
		
		IFirmwareVersionCallback callback = callbackQueue.poll();
		callback.onResponseReceived(response);
	}
}
