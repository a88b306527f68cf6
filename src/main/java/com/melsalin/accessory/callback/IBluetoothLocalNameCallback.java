/*
 * Single-method callback that receives a Bluetooth local name as a string.
 */
package com.melsalin.accessory.callback;

public interface IBluetoothLocalNameCallback {
	void onResponseReceived(String bluetoothLocalName);
}
