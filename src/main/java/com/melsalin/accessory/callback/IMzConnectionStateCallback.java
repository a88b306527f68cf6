/*
 * Single-method callback that is told of each MzConnectionState change as it happens.
 */
package com.melsalin.accessory.callback;

import com.melsalin.accessory.MzConnectionState;

public interface IMzConnectionStateCallback {
	void onConnectionStateChange(MzConnectionState state);
}
