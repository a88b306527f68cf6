/*
 * Renders a four-byte serial number response as an uppercase hexadecimal string for the callback.
 * Matching packets are always claimed; a body of any other length is only logged.
 */
package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

public class SerialNumberProcessor implements IProcessor {

	private final static String TAG = "SerialNumberProcessor";

	private static final int SERIAL_NUMBER_BYTE_LENGTH = 4;

	private ISerialNumberProcessorCallback requestCallback;
	
	public SerialNumberProcessor(ISerialNumberProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override
	public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			
			if(body.length == SERIAL_NUMBER_BYTE_LENGTH) {
				// Each byte prints as two hex digits of its unsigned value. For example, {0x01,
				// 0xAB, 0x00, 0xFF} gives "01ab00FF", which becomes "01AB00FF" after uppercasing.
				// The %02x pads 0x01 to "01".
				String serialNumber = String.format("%02x%02x%02x%02X", body[0], body[1], body[2], body[3]);
				serialNumber = serialNumber.toUpperCase();
				if(requestCallback != null)
					requestCallback.onResponseReceived(serialNumber);
			} else {
				Log.e(TAG, "Serial number expected byte length: " + SERIAL_NUMBER_BYTE_LENGTH
						+ " but got: " + body.length);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if we know how to process this packet (packet type 0, command 2).
	 */
	private boolean canHandle(Packet response) {
		if(	response.getType() 		== Packet.Type.COMMON &&	
			response.getCommand() 	== Packet.CommonCommand.RET_SERIAL_NUMBER) {
			return true;
		}
		return false;
	}
}
