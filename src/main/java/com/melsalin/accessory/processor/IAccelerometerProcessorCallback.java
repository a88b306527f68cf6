/*
 * Receives the three signed axis values of one accelerometer reading.
 */
package com.melsalin.accessory.processor;

public interface IAccelerometerProcessorCallback {

	public void onResponseReceived(int x, int y, int z);

}
