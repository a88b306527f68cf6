/*
 * Receives the decoded local name, which may be an empty string.
 */
package com.melsalin.accessory.processor;

public interface IDeviceBluetoothLocalNameProcessorCallback {
  void onResponseReceived(String name);
}
