/*
 * Single-method callback that receives an MSP version as a string value.
 */
package com.melsalin.accessory.callback;

public interface IMspVersionCallback {
	void onResponseReceived(String mspVersion);
}
