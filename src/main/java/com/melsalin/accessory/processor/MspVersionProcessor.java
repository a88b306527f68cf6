/*
 * Formats an MSP430 version response as a dotted version string for the callback. Unlike the
 * device info processors, this body carries no selector byte, so all three bytes are version
 * parts. Other lengths are logged, and the packet is still claimed.
 */
package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

public class MspVersionProcessor implements IProcessor {

	private final static String TAG = "MspVersionProcessor";

	private static final int MSP_VERSION_BYTE_LENGTH 		= 3;

	private IMspVersionProcessorCallback requestCallback;

	public MspVersionProcessor(IMspVersionProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override
	public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			
			if(body.length == MSP_VERSION_BYTE_LENGTH) {
				// Masking keeps each part in 0-255, so bytes 0x01, 0x00 and 0xFF give "1.0.255".
				String version = String.format("%d.%d.%d",
										body[0] & 0x000000FF,
										body[1] & 0x000000FF,
										body[2] & 0x000000FF);
				if(requestCallback != null) 
					requestCallback.onResponseReceived(version);
			} else {
				Log.e(TAG, "Msp version expected byte length: " + MSP_VERSION_BYTE_LENGTH 
						+ " but got: " + body.length);
			}
			return true;
		} else {
			return false;
		}
	}

	// Msp version response: packet type 20, command 17
	private boolean canHandle(Packet response) {
		if(	response.getType() 		== Packet.Type.MSP430 &&
			response.getCommand() 	== Packet.Msp430Command.RET_VERSION) {
			return true;
		}
		
		return false;
	}
}
