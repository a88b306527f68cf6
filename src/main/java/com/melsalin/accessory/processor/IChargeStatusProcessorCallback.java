/*
 * Receives true when the charge status byte is nonzero, otherwise false.
 */
package com.melsalin.accessory.processor;

public interface IChargeStatusProcessorCallback {

	public void onResponseReceived(boolean charging);
	
}
