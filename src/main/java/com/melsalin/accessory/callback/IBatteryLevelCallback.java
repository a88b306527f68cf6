/*
 * Single-method callback that receives a battery level as an int value.
 */
package com.melsalin.accessory.callback;

public interface IBatteryLevelCallback {
	void onResponseReceived(int level);
}
