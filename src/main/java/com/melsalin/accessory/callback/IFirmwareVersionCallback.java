/*
 * Single-method callback that receives a firmware version as a string value.
 */
package com.melsalin.accessory.callback;

public interface IFirmwareVersionCallback {
	void onResponseReceived(String firmwareVersion);
}
