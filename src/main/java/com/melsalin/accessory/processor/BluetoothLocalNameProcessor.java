package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

import java.io.UnsupportedEncodingException;

/**
 * Decodes the device's Bluetooth local name from a length-prefixed body.
 */
public class BluetoothLocalNameProcessor implements IProcessor {

	private final static String TAG = "LocalNameProcessor";

	private IBluetoothLocalNameProcessorCallback requestCallback;
	
	public BluetoothLocalNameProcessor(IBluetoothLocalNameProcessorCallback callback) {
		this.requestCallback = callback;		
	}
	
	@Override public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			
			if(body.length > 0) {		
				// Grab the length of the string from the first byte
				int lengthOfName = 0x000000FF & body[0];
				Log.i(TAG, "Length of name: " + lengthOfName);
				
				// A length mismatch is only logged. Decoding uses the prefix length, but never reads
				// past the end of the body.
				if(lengthOfName != body.length - 1) {
					Log.d(TAG, "Name expected to be " + lengthOfName + " bytes but was " + (body.length - 1) + ".");
				}
				lengthOfName = Math.min(lengthOfName, body.length - 1);
				
				// Try to decode the string as UTF-8, and if that fails, try US-ASCII
				String localName = "";
				try {
					// Reads lengthOfName bytes after the prefix byte. Any extra trailing bytes are
					// ignored.
					localName = new String(body, 1, lengthOfName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UTF-8 not supported. Falling back to ASCII.");
					try {
						localName = new String(body, 1, lengthOfName, "US-ASCII");
					} catch (UnsupportedEncodingException e2) {
						Log.e(TAG, "Couldn't decode local name: UTF-8 and ASCII not supported.");
					}
				}
				// If both charsets fail, the callback receives an empty string.
				if(requestCallback != null) {
					requestCallback.onResponseReceived(localName);
				}
			} else {
				Log.e(TAG, "Received a DeviceBluetoothLocalName packet, but with an empty body.");
			}
			// The packet is claimed even when its body was empty.
			return true;
		} else {
			return false;
		}
	}

	// Bluetooth local name response: packet type 19, command 25
	private boolean canHandle(Packet response) {
		if(	response.getType() 		== Packet.Type.APPCESSORY &&	
			response.getCommand() 	== Packet.AppcessoryCommand.GET_LOCAL_NAME_RSP) {
			return true;
		}
		return false;
	}
}
