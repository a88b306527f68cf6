/*
 * Decodes accelerometer reading packets into three signed axis values and passes them to the
 * callback given at construction. process first filters with canHandle, then requires a six-byte
 * body. It returns true for every matching packet, even one whose body is rejected and only
 * logged.
 */
package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

public class AccelerometerProcessor implements IProcessor {

	private final static String TAG = "AccelerometerProcessor";

	private IAccelerometerProcessorCallback requestCallback;

	private static int ACCELEROMETER_BODY_LENGTH = 6;
	
	public AccelerometerProcessor(IAccelerometerProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override
	public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			if(body.length == ACCELEROMETER_BODY_LENGTH) {
				// Little endian axis values; the high byte keeps its sign
				int x = (body[0] & 0x000000FF) | body[1] << 8;
				// Same decoding as x. Because the high byte is not masked, bytes 0x10 and 0xFF
				// give 0x10 | 0xFFFFFF00 = -240.
				int y = (body[2] & 0x000000FF) | body[3] << 8;
				int z = (body[4] & 0x000000FF) | body[5] << 8;
				if (requestCallback != null) {
					requestCallback.onResponseReceived(x, y, z);
				}
			} else {
				Log.e(TAG, "Received accelerometer packet with body of length " + body.length + ". Expected length " + ACCELEROMETER_BODY_LENGTH);
			}
			return true;
		} else {
			return false;
		}
	}

	// Accelerometer reading response: packet type 19, command 7
	private boolean canHandle(Packet response) {
		if(	response.getType() == Packet.Type.APPCESSORY &&	
			response.getCommand() == Packet.AppcessoryCommand.RET_ACCEL_QUERY) {
			return true;
		}
		return false;
	}
}
