/*
 * Single-method callback that receives a speed-dial entry as two bytes: type, number.
 */
package com.melsalin.accessory.callback;

public interface ISpeedDialCallback {
	 void onResponseReceived(byte type, byte number);
}
