/*
 * Single-method callback that receives a serial number as a string value.
 */
package com.melsalin.accessory.callback;

public interface ISerialNumberCallback {
	void onResponseReceived(String serial_number);
}
