/*
 * Builds a dotted hardware version string from a device info response and hands it to the
 * callback. canHandle accepts only device info packets whose first body byte is the hardware
 * selector, so other processors can share that command. process then expects the selector plus
 * three version bytes, and claims the packet even when the length is wrong.
 */
package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

public class HardwareVersionProcessor implements IProcessor {

	private final static String TAG = "HwVersionProcessor";

	private static final int HW_VERSION_BYTE_LENGTH = 3;

	IHardwareVersionProcessorCallback requestCallback;

	public HardwareVersionProcessor(IHardwareVersionProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override
	public boolean process(Packet responsePacket) {
		if (canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			
			if (body.length == HW_VERSION_BYTE_LENGTH + 1) {
				if (requestCallback != null) {
					// Masking keeps each part unsigned, so a body of {selector, 2, 0, 255} gives
					// "2.0.255".
					String version = String.format("%d.%d.%d",
										body[1] & 0x000000FF,
										body[2] & 0x000000FF,
										body[3] & 0x000000FF);
					requestCallback.onResponseReceived(version);
				}
			} else {
				Log.e(TAG, "Hardware version expected byte length: " + HW_VERSION_BYTE_LENGTH
						+ " but got: " + (body.length - 1));
			}
			return true;
		} else {
			return false;
		}
	}

	// Version response (packet type 0, command 5) whose first body byte selects the hardware version
	private boolean canHandle(Packet response) {
		if (response.getType() == Packet.Type.COMMON
				&& response.getCommand() == Packet.CommonCommand.RET_DEVICE_INFO
				&& response.getBody().length > 0
				&& response.getBody()[0] == Packet.CommonCommandBody.DEV_INFO_HW_VER)
			return true;

		return false;
	}

}
