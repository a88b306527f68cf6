/*
 * Receives the manufacturer text that follows the selector byte of the body.
 */
package com.melsalin.accessory.processor;

public interface IManufacturerProcessorCallback {

	public void onResponseReceived(String manufacturer);

}
