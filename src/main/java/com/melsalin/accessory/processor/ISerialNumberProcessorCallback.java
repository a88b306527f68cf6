/*
 * Receives the serial number as eight uppercase hexadecimal characters.
 */
package com.melsalin.accessory.processor;

public interface ISerialNumberProcessorCallback {

	public void onResponseReceived(String serialNumber);

}
