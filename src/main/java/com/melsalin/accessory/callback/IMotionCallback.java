/*
 * Single-method callback that is told a motion was detected, given as int.
 */
package com.melsalin.accessory.callback;

public interface IMotionCallback {
	void onMotionDetected(int motion_type);
}
