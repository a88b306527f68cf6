/*
 * Receives the battery level as a truncated percentage from 0 to 100.
 */
package com.melsalin.accessory.processor;

public interface IBatteryLevelProcessorCallback {

	public void onResponseReceived(int percentage);

}
