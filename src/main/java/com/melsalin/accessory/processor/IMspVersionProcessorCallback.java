/*
 * Receives an MSP version built from three body bytes, like "1.0.4".
 */
package com.melsalin.accessory.processor;

public interface IMspVersionProcessorCallback {

	public void onResponseReceived(String version);
}
