/*
 * Receives a hardware version as three dot-separated decimal numbers, like "2.0.1".
 */
package com.melsalin.accessory.processor;

public interface IHardwareVersionProcessorCallback {

	public void onResponseReceived(String version);

}
