/*
 * Stores a speed dial callback but declines every packet, returning false without reading it.
 */
package com.melsalin.accessory.processor;

import com.melsalin.accessory.Packet;

public class SpeedDialProcessor implements IProcessor {
	
	private ISpeedDialProcessorCallback requestCallback;
	
	public SpeedDialProcessor(ISpeedDialProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override
	public boolean process(Packet responsePacket) {
		return false;
	}
}
