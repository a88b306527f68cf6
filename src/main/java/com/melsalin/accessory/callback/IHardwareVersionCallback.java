/*
 * Single-method callback that receives a hardware version as a string value.
 */
package com.melsalin.accessory.callback;

public interface IHardwareVersionCallback {
	void onResponseReceived(String hardwareVersion);
}
