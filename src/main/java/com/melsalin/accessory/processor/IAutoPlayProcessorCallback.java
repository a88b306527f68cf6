/*
 * Receives the auto play state decoded from a one-byte response.
 */
package com.melsalin.accessory.processor;

public interface IAutoPlayProcessorCallback {

	public void onResponseReceived(boolean enabled);

}
