/*
 * Reports whether the accessory is charging, and accepts both command codes of the charge status
 * pair. Matching packets are claimed with true. A body of at least one byte reaches the callback;
 * an empty body is only logged.
 */
package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

public class ChargeStatusProcessor implements IProcessor {

	private final static String TAG = "ChargeStatusProcessor";

	private IChargeStatusProcessorCallback requestCallback;
	
	public ChargeStatusProcessor(IChargeStatusProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			if(body.length > 0) {				
				if(requestCallback != null) {
					// Only the first byte matters: nonzero means charging, and any extra bytes are
					// ignored.
					boolean charging = (body[0] != 0x00);
					requestCallback.onResponseReceived(charging);
				}
			} else {
				Log.e(TAG,"Received a charge status packet with no body.");
			}
			return true;
		} else {
			return false;
		}
	}
	
	// Charge status responses: packet type 19, command 18 or 19
	private boolean canHandle(Packet response) {
		if(	response.getType() 		== Packet.Type.APPCESSORY &&	
			response.getCommand() 	== Packet.AppcessoryCommand.GET_CHARGER_STATUS)
			return true;
		
		if(	response.getType() 		== Packet.Type.APPCESSORY &&	
			response.getCommand() 	== Packet.AppcessoryCommand.GET_CHARGER_STATUS_RSP)
			return true;
		
		return false;
	}
}
