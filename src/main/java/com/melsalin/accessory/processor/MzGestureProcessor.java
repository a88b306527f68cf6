package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

/**
 * Splits a gesture response into a gesture number and its trailing data.
 */
public class MzGestureProcessor implements IProcessor {

	private static String TAG = "MzGestureProcessor";

	private IMzGestureProcessorCallback requestCallback;
	
	public MzGestureProcessor(IMzGestureProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			
			if(body.length > 0) {
				//Read the gesture number...
				if(requestCallback != null) {
					// Masking keeps gesture numbers from 128 to 255 from turning negative.
					int gestureNumber = body[0] 	& 0x000000FF;
					
					//Copy the remaining data...
					byte[] data = new byte[body.length - 1];
					// A one-byte body gives an empty data array, never null.
					for(int i = 0; i < data.length; i++) {
						data[i] = body[i + 1];
					}
					
					requestCallback.onResponseReceived(gestureNumber, data);
				}
			} else {
				//The MZ device returned no gesture number.
				Log.e(TAG, "MzGesture response had no associated gesture index.");
			}
			// The packet is claimed even when its body is empty.
			return true;
		}
		return false;
	}

	/**
	 * Returns true if we know how to process this packet (packet type 19, command 3).
	 */
	private boolean canHandle(Packet response) {
		if(	response.getType() 		== Packet.Type.APPCESSORY &&	
			response.getCommand() 	== Packet.AppcessoryCommand.GESTURE) {
			return true;
		}
		return false;
	}
}
