/*
 * Requests the MSP version string from the accessory on every call, with no caching. The
 * constructor registers an MspVersionProcessor that routes each reply to onResponseReceived, where
 * the oldest waiting callback receives it.
 */
package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IMspVersionCallback;
import com.melsalin.accessory.processor.IMspVersionProcessorCallback;
import com.melsalin.accessory.processor.MspVersionProcessor;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

public class MspVersionRequestManager implements IMspVersionProcessorCallback {
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	private Queue<IMspVersionCallback> callbackQueue;
	
	public MspVersionRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new MspVersionProcessor(this));
		this.packetFactory = packetFactory;
		
		callbackQueue = new LinkedList<IMspVersionCallback>();
	}
	
	/**
	 * Registers for the MSP version.
	 * @param callback The callback that will be called when Bluetooth responds with the current msp version.
	 */
	public synchronized void getMspVersion(IMspVersionCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Msp version callback cannot be null.");
		}
		
		// Each call sends its own packet, so two pending calls expect two replies. Replies are
		// paired with callbacks by arrival order alone.
		callbackQueue.add(callback);
		server.sendPacket(packetFactory.packetGetMspVersion());
	}

	@Override
	public synchronized void onResponseReceived(String response) {
		// Replies that arrive with nothing waiting are ignored.
		if (callbackQueue.isEmpty()) {
			return;
		}
		
		IMspVersionCallback callback = callbackQueue.poll();
		callback.onResponseReceived(response);
	}
}
