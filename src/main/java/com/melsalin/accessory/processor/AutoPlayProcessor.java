/*
 * Turns an auto play response into an enabled flag for the callback. Every matching packet is
 * claimed by returning true. Only a one-byte body reaches the callback; any other length is just
 * logged.
 */
package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

public class AutoPlayProcessor implements IProcessor {

	private final static String TAG = "AutoPlayProcessor";

	private IAutoPlayProcessorCallback requestCallback;

	public AutoPlayProcessor(IAutoPlayProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			if(body.length == 1) {
				if(requestCallback != null) {
					// Any nonzero byte counts as enabled.
					requestCallback.onResponseReceived(body[0] != 0x00);
				}
			} else {
				Log.e(TAG,"Received auto play packet with no body.");
			}
			return true;
		} else {
			return false;
		}
	}

	// Auto play response: packet type 19, command 13
	private boolean canHandle(Packet response) {
		if(	response.getType() 		== Packet.Type.APPCESSORY &&	
			response.getCommand() 	== Packet.AppcessoryCommand.AUTO_PLAY_RSP) {
			return true;
		}
		return false;
	}
}
