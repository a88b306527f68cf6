/*
 * Single-method callback that receives an MzGesture together with its raw response bytes.
 */
package com.melsalin.accessory.callback;

import com.melsalin.accessory.MzGesture;

public interface IMzGestureCallback {
	void onResponseReceived(MzGesture gesture, byte[] response);
}
