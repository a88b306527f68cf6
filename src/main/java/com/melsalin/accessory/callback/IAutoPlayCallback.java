/*
 * Single-method callback that receives an auto-play setting as an enabled flag.
 */
package com.melsalin.accessory.callback;

public interface IAutoPlayCallback {
	void onResponseReceived(boolean enabled);
}
