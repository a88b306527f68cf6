package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

/**
 * Converts a millivolt reading into a whole battery percentage.
 */
public class BatteryLevelProcessor implements IProcessor {

	private final static String TAG = "BatteryLevelProcessor";

	private IBatteryLevelProcessorCallback requestCallback;

	public BatteryLevelProcessor(IBatteryLevelProcessorCallback callback) {
		this.requestCallback = callback;
	}

	@Override public boolean process(Packet responsePacket) {
		if(canHandle(responsePacket)) {
			byte[] body = responsePacket.getBody();
			// Two bytes, low byte first. Both are masked, so the reading is unsigned, from 0 to
			// 65535.
			if(body.length == 2) {
				//undo the data's little endian order...
				int batteryLevelInMillivolts = (body[0] & 0x000000FF) | ((body[1] & 0x000000FF) << 8);
				
				float percentage = calculateBatteryPercentage(batteryLevelInMillivolts);
				
				if(requestCallback != null) {
					// The cast truncates, so 99.9 percent is reported as 99.
					requestCallback.onResponseReceived((int)percentage);
				}
			} else {
				Log.e(TAG,"Received a battery level packet with no body.");
			}
			return true;
		} else {
			return false;
		}
	}

	// Battery level responses: packet type 19, command 4 or 5
	private boolean canHandle(Packet response) {
		if(	response.getType() 		== Packet.Type.APPCESSORY &&	
			response.getCommand() 	== Packet.AppcessoryCommand.BATT_LEVEL_REQ)
			return true;
		
		if(	response.getType() 		== Packet.Type.APPCESSORY &&	
			response.getCommand() 	== Packet.AppcessoryCommand.BATT_LEVEL_RSP)
			return true;
		
		return false;
	}
	
	/**
	 * Maps the battery level reading in millivolts to a battery level percentage.
	 */
	private float calculateBatteryPercentage(int batteryLevelInMillivolts) {
		float percentage = 0.0f;
		
		
		// Determine the battery level and percentage
		if (batteryLevelInMillivolts >= 3724) {
			//>= 3724 millivolts is between 60 percentage and 100 percentage
			//60% - 100% is a range of 40%, as well as millivolts from 3724 to 4100.
			float percentOfMillivoltRange = (batteryLevelInMillivolts - 3724.0f) / (4100.0f - 3724.0f) * 100.0f;
			// For example, 3912 mV is 50% of its range, giving 60 + 20 = 80%.
			float percentOfMappedRange = 0.40f * percentOfMillivoltRange;
			// Readings above 4100 mV would exceed 100, hence the cap.
			percentage = Math.min(100.0f, 60.0f + percentOfMappedRange);
		} else if(batteryLevelInMillivolts <= 3723 && batteryLevelInMillivolts >= 3588) {
			//is between 5 and 60 percentage
			//60% - 5% is a range of 55%, as well as millivolts from 3588 to 3723
			float percentOfMillivoltRange = (batteryLevelInMillivolts - 3588.0f) / (3723.0f - 3588.0f) * 100.0f;
			float percentOfMappedRange = 0.55f * percentOfMillivoltRange;
			// For example, 3655 mV gives 67/135*100 ≈ 49.6, times 0.55 ≈ 27.3, so about 32.3%.
			percentage = 5.0f + percentOfMappedRange;
		} else {
			//is between 0 and 5 percentage
			float percentOfMillivoltRange = (batteryLevelInMillivolts - 3300.0f) / (3587.0f - 3300.0f) * 100.0f;
			float percentOfMappedRange = .05f * percentOfMillivoltRange;
			// Readings below 3300 mV go negative and clamp to 0. A reading of 3587 mV gives 5%.
			percentage = Math.max(0, percentOfMappedRange);
		}
		return percentage;
	}
}
