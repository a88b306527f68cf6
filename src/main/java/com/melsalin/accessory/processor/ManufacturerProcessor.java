/*
 * Extracts the manufacturer name from a device info response whose first body byte is the
 * manufacturer selector, and passes it to the callback. Every matching packet is claimed. There is
 * no length check, so a body holding only the selector yields an empty string.
 */
package com.melsalin.accessory.processor;

import com.melsalin.accessory.Packet;

public class ManufacturerProcessor implements IProcessor {

	private IManufacturerProcessorCallback requestCallback;

	public ManufacturerProcessor(IManufacturerProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override
	public boolean process(Packet responsePacket) {
		if (canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			byte[] stringBytes = new byte[body.length - 1];
			for (int x = 1; x < body.length; x++) {
				stringBytes[x - 1] = body[x];
			}
			if (requestCallback != null) {
				// The bytes are decoded with the platform default charset.
				requestCallback.onResponseReceived(new String(stringBytes));
			}
			return true;
		} else {
			return false;
		}
	}

	// Version response (packet type 0, command 5) whose first body byte selects the manufacturer
	private boolean canHandle(Packet response) {
		if (response.getType() == Packet.Type.COMMON
				&& response.getCommand() == Packet.CommonCommand.RET_DEVICE_INFO
				&& response.getBody().length > 0
				&& response.getBody()[0] == Packet.CommonCommandBody.DEV_INFO_MANUFACTURER)
			return true;

		return false;
	}
}
