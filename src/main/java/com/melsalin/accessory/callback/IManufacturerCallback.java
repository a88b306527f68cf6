/*
 * Single-method callback that receives a manufacturer name as a string value.
 */
package com.melsalin.accessory.callback;

public interface IManufacturerCallback {
	void onResponseReceived(String manufacturer);
}
