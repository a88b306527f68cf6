/*
 * Sends charge-status requests to the accessory through the Bluetooth server and passes each
 * boolean reply to a waiting caller. The constructor registers a ChargeStatusProcessor that routes
 * replies back into onResponseReceived, which hands each reply to the oldest queued callback.
 */
package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IChargeStatusCallback;
import com.melsalin.accessory.processor.ChargeStatusProcessor;
import com.melsalin.accessory.processor.IChargeStatusProcessorCallback;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

public class ChargeStatusRequestManager implements IChargeStatusProcessorCallback {	
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	private Queue<IChargeStatusCallback> callbackQueue;

	public ChargeStatusRequestManager(BluetoothServer server, PacketFactory packetFactory){
		this.server = server;
		this.server.addProcessor(new ChargeStatusProcessor(this));
		this.packetFactory = packetFactory;
		
		callbackQueue = new LinkedList<IChargeStatusCallback>();
	}
	
	/**
	 * Request charge status for the connected bluetooth device
	 * @param callback a charge status callback to be executed when a response is received
	 */
	public synchronized void getChargeStatus(IChargeStatusCallback callback){
		if(callback == null){
			throw new IllegalArgumentException("Charge status callback cannot be null.");
		}
		
		// The callback is queued before the packet goes out. A reply is matched to whichever
		// callback is at the head of the queue, not to this particular send.
		callbackQueue.add(callback);
		server.sendPacket(packetFactory.packetGetChargeStatus());		
	}
	
	@Override
	public synchronized void onResponseReceived(boolean charging) {
		// A reply that arrives with no callback waiting is dropped.
		if (callbackQueue.isEmpty()){
			return;
		}
		
		IChargeStatusCallback callback = callbackQueue.poll();
		callback.onResponseReceived(charging);
	}
}
