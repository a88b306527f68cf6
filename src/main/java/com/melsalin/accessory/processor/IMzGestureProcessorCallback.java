/*
 * Receives the gesture index (0-255) and a copy of the remaining body bytes.
 */
package com.melsalin.accessory.processor;

public interface IMzGestureProcessorCallback {

	public void onResponseReceived(int gestureNumber, byte[] data);

}
