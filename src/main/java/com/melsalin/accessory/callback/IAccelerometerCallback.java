/*
 * Callback that receives one reading as six floats: three axis accelerations, their norm and two
 * angles.
 */
package com.melsalin.accessory.callback;

public interface IAccelerometerCallback {
	void onResponseReceived(float xAcceleration, float yAcceleration, float zAcceleration, float norm, float forwardAngle, float sideAngle);
}
