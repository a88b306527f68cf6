/*
 * Single-method callback that receives a charging state as a boolean flag.
 */
package com.melsalin.accessory.callback;

public interface IChargeStatusCallback {
	void onResponseReceived(boolean isCharging);
}
