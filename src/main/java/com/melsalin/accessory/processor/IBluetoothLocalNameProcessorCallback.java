/*
 * Receives the Bluetooth local name decoded from a length-prefixed body.
 */
package com.melsalin.accessory.processor;

public interface IBluetoothLocalNameProcessorCallback {

	public void onResponseReceived(String localName);
	
}
