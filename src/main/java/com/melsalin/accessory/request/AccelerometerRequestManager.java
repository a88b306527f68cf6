package com.melsalin.accessory.request;

import android.util.Log;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IAccelerometerCallback;
import com.melsalin.accessory.callback.IMotionCallback;
import com.melsalin.accessory.motion.AccelerometerBuffer;
import com.melsalin.accessory.motion.MzMotionAnalyzer;
import com.melsalin.accessory.processor.AccelerometerProcessor;
import com.melsalin.accessory.processor.IAccelerometerProcessorCallback;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * API for managing accelerometer requests to the Muzik Accessory communicating with
 * this device. Manages three types of requests:<br/>
 * <br/>
 * 1) Single-shot accelerometer samples:<br/>
 * <br/>
 * These receive a single accelerometer sample and calculated quantities. The underlying callback
 * is executed when the next accelerometer sample is received. The callback contains the received
 * accelerometer sample.<br/>
 * <br/>
 * The relevant API method is "getAccelerometerSample."<br/>
 * <br/>
 * 2) Accelerometer data streaming:<br/> 
 * <br/>
 * This repeatedly sends the device's accelerometer data from an accelerometer sensor. The
 * underlying callback is executed whenever an accelerometer sample is received.<br/>
 * <br/>
 * Two sets of methods are associated with registering and unregistering for the data stream:
 * <br/>
 * RELEVANT API METHODS FOR REGISTERING: methods prefixed with "register."<br/>
 * RELEVANT API METHODS FOR UNREGISTERING: methods prefixed with "unregister."<br/>
 * <br/>
 * While the stream is running, buffered samples can be accessed by "getBufferSnapshot."
 * Calling "startBufferingAccelerometerData" also causes samples to be buffered.<br/>
 * <br/>
 * 3) Motion detection:<br/>
 * <br/>
 * These analyze streaming accelerometer data in the background and notify the user when
 * a motion is detected.<br/>
 * <br/>
 * Three types of methods are associated with requesting motion detection:<br/>
 * <br/>
 * METHODS FOR SETTING MOTION ANALYZER: "setMotionAnalyzer" and "resetDefaultMotionAnalyzer."<br/>
 * METHODS FOR REGISTERING AND UNREGISTERING: "registerForMotions," "unregisterForMotions"<br/>
 * or "unregisterForAllMotions."<br/>
 * METHODS FOR MODIFYING BUFFER: "setAccelerometerBufferSize."<br/>
 * <br/>
 * Registering for motions starts the accelerometer stream if it is not already started.
 * <br/><br/>
 * NOTE: callbacks for single-shot requests are queued and answered in request order.<br/>
 */
public class AccelerometerRequestManager implements IAccelerometerProcessorCallback, Observer {
	/**
	 * The three angle and norm values passed to callbacks come from SampleProcessor, in the order
	 * norm, the result of getForwardAngle, then the result of getSideAngle.
	 */
	private static final String TAG = "AccelRequestManager";
	
	private final BluetoothServer server;
	private final PacketFactory packetFactory;
	
	/**
	 * Single-shot callbacks, oldest first. Each received sample answers at most one of them,
	 * whether it came from a one-off request or from the running stream.
	 */
	private Queue<IAccelerometerCallback> accelerometerCallbackQueue;
	/**
	 * At most one streaming callback is held; a later registration replaces the earlier one.
	 */
	private IAccelerometerCallback accelerometerWithIntervalCallback;
	
	private AccelerometerBuffer accelerometerBuffer;
	private MzMotionAnalyzer mzMotionAnalyzer;
	private boolean motionAnalyzerIsStarted;
	/**
	 * One callback per motion id, so registering the same id again replaces the earlier callback.
	 */
	private HashMap<Integer, IMotionCallback> motionCallbacks;

	private boolean explicitBufferingIsStarted;
	/**
	 * Count of active users: explicit buffering, the stream callback and the motion analyzer each
	 * hold at most one. The start packet is sent only when it goes from 0 to 1 and the stop packet
	 * only when it returns to 0, so every increment needs exactly one matching decrement.
	 * Single-shot requests never change it.
	 */
	private int accelerometerActivityCount;
	
	private static final int ACCELEROMETER_INTERVAL_MS = 100;

	public AccelerometerRequestManager(BluetoothServer server, PacketFactory packetFactory) {
		this.server = server;
		this.server.addProcessor(new AccelerometerProcessor(this));
		this.packetFactory = packetFactory;
		
		accelerometerCallbackQueue = new LinkedList<IAccelerometerCallback>();
		motionCallbacks = new HashMap<Integer, IMotionCallback>();
		accelerometerBuffer = new AccelerometerBuffer();
		
		accelerometerActivityCount = 0;
	}
	

	/**
	 * Sets motion analyzer to use. Only one motion analyzer is used
	 * at a time. If one already exists, it is replaced by this
	 * one. The new analyzer is given the existing buffer.
	 * @param analyzer The motion analyzer to use.
	 */
	public synchronized void setMotionAnalyzer(MzMotionAnalyzer analyzer) {
		// Read before stopping the old analyzer, because stopMotionAnalyzer clears the flag.
		// Stopping and restarting leaves the activity count unchanged.
		boolean startNewAnalyzer = motionAnalyzerIsStarted;
		
		if ((mzMotionAnalyzer != null) && motionAnalyzerIsStarted) {
			stopMotionAnalyzer();
		}
		
		// analyzer must be non-null. It shares the manager's buffer and reports detected motions
		// to update().
		mzMotionAnalyzer = analyzer;
		mzMotionAnalyzer.setBuffer(accelerometerBuffer);
		mzMotionAnalyzer.addObserver(this);
		
		if (startNewAnalyzer) {
			startMotionAnalyzer();
		}
	}
	
	/**
	 *  Resets motion analyzer to default one.<br/><br/>
	 *  NOTE: see notes for setMotionAnalyzer.
	 */
	public synchronized void resetDefaultMotionAnalyzer() {
		setMotionAnalyzer(new MzMotionAnalyzer(accelerometerBuffer));
	}
	
	/**
	 * Explicitly starts buffering data. If this method is not
	 * explicitly called, the buffer may or may not get data,
	 * depending on other requests.<br/><br/>
	 * NOTE: this method should be matched with a "stop" method,
	 * else the request manager could continue to collect samples
	 * to the buffer.
	 */
	public synchronized void startBufferingAccelerometerData() {
		// The flag turns repeated start calls into no-ops, so explicit buffering never holds more
		// than one count.
		if (explicitBufferingIsStarted) {
			return;
		}
		
		startUsingAccelerometer();
		explicitBufferingIsStarted = true;
	}
	
	/**
	 * Stops explicitly buffering data. If this method is not
	 * explicitly called, the buffer may or may not get data,
	 * depending on other requests.
	 */
	public synchronized void stopBufferingAccelerometerData() {
		// Without this guard a second stop would release a count held by another user.
		if (!explicitBufferingIsStarted) {
			return;
		}
		
		stopUsingAccelerometer();
		explicitBufferingIsStarted = false;
	}
	
	/**
	 * Sets buffer size. Size cannot be negative.
	 * @param size The maximum number of samples to be stored in the buffer.
	 */
	public synchronized void setAccelerometerBufferSize(int size) {
		// Zero is accepted.
		if (size < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}
		
		accelerometerBuffer.setMaxSampleCount(size);
	}
	
	/**
	 * @return A copy of the buffer.
	 */
	public AccelerometerBuffer getBufferSnapshot() {
		return accelerometerBuffer.clone();
	}
	
	/**
	 * Registers for a single accelerometer sample to be returned.
	 * @param callback The callback to be executed when Bluetooth responds with an accelerometer sample.
	 */
	public synchronized void getAccelerometerSample(IAccelerometerCallback callback) {
		if (callback == null) {
			throw new IllegalArgumentException("Accelerometer callback cannot be null.");
		}
		
		accelerometerCallbackQueue.add(callback);
		// While the stream is running no packet is sent, and the next streamed sample answers this
		// callback. Otherwise a one-off sample is requested.
		if (!accelerometerIsInUse()) {
			server.sendPacket(packetFactory.packetGetAccelerometerSample());
		}
	}
	
	/**
	 * Registers for a stream of accelerometer data. Accelerometer data will be sent every
	 * 100ms, but only one stream-registered callback is allowed at a time.
	 * @param callback The callback to be executed when Bluetooth responds with an accelerometer sample.
	 */
	public synchronized void registerForAccelerometerDataStream(IAccelerometerCallback callback) {
		// A null callback is ignored rather than rejected.
		if (callback == null) {
			return;
		}
		
		// Only the first registration takes a count. Replacing an existing callback does not, so a
		// single unregister balances it.
		if (accelerometerWithIntervalCallback == null) {
			startUsingAccelerometer();
		}
		accelerometerWithIntervalCallback = callback;
	}

	/**
	 * Unregisters streaming accelerometer callback.
	 */
	public synchronized void unregisterForAccelerometerDataStream() {
		// The null check keeps a repeated unregister from releasing the count twice.
		if (accelerometerWithIntervalCallback != null) {
			accelerometerWithIntervalCallback = null;
			stopUsingAccelerometer();
		}
	}
	/**
	 * Registers for motions being detected. Registering for streaming data is not required for
	 * using this functionality. If multiple callbacks are provided for the same motion,
	 * only the last one will be executed on detection.
	 * @param callback The callback to be executed when a gesture is detected.
	 * @param motions Variadic argument describing the motions to detect.
	 */
	public synchronized void registerForMotions(IMotionCallback callback, int... motions) {		
		if (callback == null) {
			throw new IllegalArgumentException("Motion callback cannot be null.");
		}
		
		// The analyzer starts even when no motions are given. It then runs until an unregister
		// call finds the map empty.
		if (!motionAnalyzerIsStarted) {
			startMotionAnalyzer();
		}
		
		for (int i : motions) {
			motionCallbacks.put(i, callback);
		}
	}
	
	/**
	 * Unregisters for gesture detection for each motion provided. Gesture detection will
	 * stop if there are no more motions being detected.
	 * @param motions Variadic argument describing the motions to stop detection. If invalid
	 * motions are requested, they will be ignored.
	 */
	public synchronized void unregisterForMotions(int... motions) {
		for (int i : motions) {
			motionCallbacks.remove(i);
		}
		
		// Stops the analyzer once no motion is registered. This does nothing if the analyzer was
		// not running.
		if (motionCallbacks.isEmpty()) {
			stopMotionAnalyzer();
		}
	}
	
	/**
	 * Unregisters for all motions. Motion analyzer will stop if it is detecting any
	 * motions.
	 */
	public synchronized void unregisterForAllMotions() {
		motionCallbacks.clear();
		stopMotionAnalyzer();
	}

	@Override
	public synchronized void onResponseReceived(int x, int y, int z) {
		float convertedX = SampleProcessor.convertRawX(x);
		float convertedY = SampleProcessor.convertRawY(y);
		float convertedZ = SampleProcessor.convertRawZ(z);
		float norm = SampleProcessor.getNorm(convertedX, convertedY, convertedZ);
		float forwardAngle = SampleProcessor.getForwardAngle(convertedX, convertedY, norm);
		float sideAngle = SampleProcessor.getSideAngle(convertedZ, convertedY, norm);

		// Samples are buffered only while some user holds a count. The reply to a single-shot
		// request made with nothing else active is not buffered.
		if (accelerometerIsInUse()) {
			accelerometerBuffer.addSample(convertedX, convertedY, convertedZ);
		}
		
		if (!accelerometerCallbackQueue.isEmpty()) {
			IAccelerometerCallback callback = accelerometerCallbackQueue.poll();
			callback.onResponseReceived(convertedX, convertedY, convertedZ, norm, forwardAngle, sideAngle);
		}
		
		if (accelerometerWithIntervalCallback != null) {
			accelerometerWithIntervalCallback.onResponseReceived(convertedX, convertedY, convertedZ,
					norm, forwardAngle, sideAngle);
		}
		
		// Reached after the reply to a lone single-shot request, or when a sample arrives after
		// every user has stopped. In both cases the stop packet is sent.
		if (accelerometerCallbackQueue.isEmpty() && !accelerometerIsInUse()) {
			Log.d(TAG, "Received accel packet when no one using - sending stop packet");
			server.sendPacket(packetFactory.packetGetStopAccelerometerWithInterval());
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// data is cast to Integer as the motion id. Motions with no registered callback are
		// ignored.
		Integer motion = (Integer) data;
		
		IMotionCallback callback;
		synchronized (this) {
			callback = motionCallbacks.get(motion);
		}
		
		if (callback != null) {
			callback.onMotionDetected(motion);
		}
	}
	
	private void startMotionAnalyzer() {
		if (motionAnalyzerIsStarted) {
			return;
		}
		
		// A default analyzer is created on first use when none has been set.
		if (mzMotionAnalyzer == null) {
			mzMotionAnalyzer = new MzMotionAnalyzer(accelerometerBuffer);
			mzMotionAnalyzer.addObserver(this);
		}
		
		mzMotionAnalyzer.start();
		// The running analyzer holds one accelerometer count, which is released in
		// stopMotionAnalyzer.
		startUsingAccelerometer();
		motionAnalyzerIsStarted = true;
	}
	
	private void stopMotionAnalyzer() {
		if (!motionAnalyzerIsStarted) {
			return;
		}
		
		mzMotionAnalyzer.stop();
		stopUsingAccelerometer();
		motionAnalyzerIsStarted = false;
	}
	
	private void startUsingAccelerometer() {
		if (!accelerometerIsInUse()) {
			server.sendPacket(packetFactory.packetGetAccelerometerWithInterval(ACCELEROMETER_INTERVAL_MS));
		}
		
		accelerometerActivityCount++;
	}
	
	private void stopUsingAccelerometer() {
		accelerometerActivityCount--;
		
		// On reaching zero the buffer is cleared, so later snapshots are empty, and the stop
		// packet is sent.
		if (!accelerometerIsInUse()) {
			accelerometerBuffer.clear();
			server.sendPacket(packetFactory.packetGetStopAccelerometerWithInterval());
		}
	}
	
	private boolean accelerometerIsInUse() {
		return (accelerometerActivityCount != 0);
	}
	
	/**
	 * Contains methods that translate raw samples
	 * from accelerometer signals into values.
	 */
	private static class SampleProcessor {
		public static final float GRAVITY_CONSTANT = (float) 9.80665;
		public static final float RIGHT_SHIFT_MULTIPLIER = (float) 0.00390625;
		public static final int HEADPHONE_GRAVITY_EQUIVALENT = 68;
		/**
		 * Metres per second squared per raw count: (1/256) * 9.80665 / 68, about 0.000563. A raw
		 * value of 17408 (256 * 68) converts to 9.80665.
		 */
		public static final float CORRECTION_FACTOR = RIGHT_SHIFT_MULTIPLIER * GRAVITY_CONSTANT / HEADPHONE_GRAVITY_EQUIVALENT;
		
		/**
		 * Axis orientation multipliers applied to the converted raw samples.
		 */
		private static final int FLIP_X_AXIS_REFERENCE = -1;
		private static final int FLIP_Y_AXIS_REFERENCE = 1;
		private static final int FLIP_Z_AXIS_REFERENCE = 1;
		
		/**
		 * Calculates x-axis acceleration from raw signal. Applies a
		 * correction factor and the x-axis orientation.
		 * @return x-axis acceleration in m/s/s.
		 */
		public static float convertRawX(int x) {
			// The -1 multiplier reverses the sign, so a raw x of 17408 gives -9.80665.
			return (CORRECTION_FACTOR * x) * FLIP_X_AXIS_REFERENCE;
		}
		
		/**
		 * Calculates y-axis acceleration from raw signal. Applies a
		 * correction factor and the y-axis orientation.
		 * @return y-axis acceleration in m/s/s.
		 */
		public static float convertRawY(int y) {
			return (CORRECTION_FACTOR * y) * FLIP_Y_AXIS_REFERENCE;
		}
		
		/**
		 * Calculates z-axis acceleration from raw signal. Applies a
		 * correction factor and the z-axis orientation.
		 * @return z-axis acceleration in m/s/s.
		 */
		public static float convertRawZ(int z) {
			return (CORRECTION_FACTOR * z) * FLIP_Z_AXIS_REFERENCE;
		}
		
		/**
		 * @return Forward tilt angle in degrees, derived from the x-axis component and
		 * the sign of the y-axis component.
		 */
		public static float getForwardAngle(float x, float y, float norm) {
			// With y < 0 the result is asin in degrees, within [-90, 90]. Otherwise it is mirrored
			// past 90: x > 0 gives 180 - a, within [90, 180), and x <= 0 gives -180 - a, within
			// [-180, -90]. Example: x/norm = 0.5 with y >= 0 gives 180 - 30 = 150.
			if (y < 0) {
				return (float) Math.toDegrees(Math.asin(x/norm));
			} else if (x > 0) {
				return 180 - (float) Math.toDegrees(Math.asin(x/norm));
			} else {
				return -180 - (float) Math.toDegrees(Math.asin(x/norm));
			}
		}
		
		/**
		 * @return Side tilt angle in degrees, derived from the z-axis component.
		 */
		public static float getSideAngle(float z, float y, float norm) {
			// The result lies in [-90, 90], and y does not affect it.
			return (float) (Math.toDegrees(Math.asin(z/norm)));
		}
		
		/**
		 * @return Vector magnitude.
		 */
		public static float getNorm(float x, float y, float z) {
			// Example: (3, 4, 0) gives 5. A zero norm makes the angle methods compute 0/0, so they
			// return NaN.
			return (float) (Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2)));
		}
	}
}
