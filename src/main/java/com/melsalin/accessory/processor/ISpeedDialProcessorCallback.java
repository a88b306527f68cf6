/*
 * Receives one raw speed dial byte for each of two buttons.
 */
package com.melsalin.accessory.processor;

public interface ISpeedDialProcessorCallback {

	public void onResponseReceived(byte buttonOneSpeedDial, byte buttonTwoSpeedDial);

}
