/*
 * Receives a firmware version as three dot-separated decimal numbers, like "1.2.3".
 */
package com.melsalin.accessory.processor;

public interface IFirmwareVersionProcessorCallback {

	public void onResponseReceived(String version);
}
