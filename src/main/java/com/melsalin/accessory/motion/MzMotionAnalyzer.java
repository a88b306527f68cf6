package com.melsalin.accessory.motion;

import android.util.Log;

import com.melsalin.accessory.MzMotion;

import java.util.Observable;

/**
 * Analyzes streaming accelerometer data in the background and notifies its observers with an
 * Integer {@link MzMotion} constant when the detected motion changes. Every 500 ms a pass takes
 * the last 2 s of the buffer and decides one motion from the spread and rhythm of the norms and
 * forward angles in that window. Apps may subclass it and hand their own to setMotionAnalyzer.
 */
public class MzMotionAnalyzer extends Observable {
	private static final String TAG = "MzMotionAnalyzer";

	private static final long PASS_INTERVAL_MS = 500;
	private static final float WINDOW_SECONDS = 2.0f;

	/**
	 * Norm deviations in m/s2: at or above MOVING_NORM_DEVIATION the user is moving; below
	 * STILL_NORM_DEVIATION the norm counts as steady.
	 */
	private static final float MOVING_NORM_DEVIATION = 3.0f;
	private static final float STILL_NORM_DEVIATION = 0.3f;
	/**
	 * Forward angles in degrees: a deviation at or above this is a nod; a steady mean at or above
	 * VERTICAL_ANGLE either way means the headphones stand vertical.
	 */
	private static final float BOBBING_ANGLE_DEVIATION = 5.0f;
	private static final float VERTICAL_ANGLE = 60.0f;

	/**
	 * Rhythms in Hz, inclusive.
	 */
	private static final float WALKING_MIN_HZ = 1.0f;
	private static final float WALKING_MAX_HZ = 3.0f;
	private static final float BOBBING_MIN_HZ = 0.5f;
	private static final float BOBBING_MAX_HZ = 3.0f;

	private AccelerometerBuffer buffer;
	/**
	 * The running pass thread, or null when stopped.
	 */
	private Thread analyzerThread;
	/**
	 * The last motion reported since start(), or null when none has been.
	 */
	private Integer lastMotion;

	public MzMotionAnalyzer(AccelerometerBuffer buffer) {
		this.buffer = buffer;
	}

	public synchronized void setBuffer(AccelerometerBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * Starts analyzing on a thread of its own. Calling it while running does nothing.
	 */
	public synchronized void start() {
		if (analyzerThread != null) {
			return;
		}

		lastMotion = null;
		analyzerThread = new Thread(TAG) {
			@Override
			public void run() {
				while (isRunning(this)) {
					try {
						Thread.sleep(PASS_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
					analyze(this);
				}
			}
		};
		analyzerThread.start();
	}

	/**
	 * Stops analyzing. start() may be called again afterwards.
	 */
	public synchronized void stop() {
		if (analyzerThread != null) {
			analyzerThread.interrupt();
			analyzerThread = null;
		}
	}

	private synchronized boolean isRunning(Thread thread) {
		return analyzerThread == thread;
	}

	private void analyze(Thread thread) {
		AccelerometerBuffer window;
		synchronized (this) {
			window = buffer.getDataSince(WINDOW_SECONDS);
		}
		// getDataSince hands back the whole buffer when it spans no more than the window; a pass
		// skips a buffer shorter than the window.
		float seconds = window.getBufferLengthSeconds();
		if (seconds < WINDOW_SECONDS) {
			return;
		}

		int motion = detectMotion(window.getNormArray(), window.getForwardAngleArray(), seconds);
		synchronized (this) {
			if (!isRunning(thread) || Integer.valueOf(motion).equals(lastMotion)) {
				return;
			}
			lastMotion = motion;
		}
		Log.d(TAG, "Detected motion " + motion);
		setChanged();
		notifyObservers(Integer.valueOf(motion));
	}

	private int detectMotion(float[] norms, float[] angles, float seconds) {
		float normDeviation = deviation(norms);
		float angleDeviation = deviation(angles);

		if (normDeviation >= MOVING_NORM_DEVIATION) {
			return MzMotion.MOVING;
		}
		float normRhythm = rhythm(norms, seconds);
		if (normDeviation >= STILL_NORM_DEVIATION && normRhythm >= WALKING_MIN_HZ && normRhythm <= WALKING_MAX_HZ) {
			return MzMotion.WALKING;
		}
		float angleRhythm = rhythm(angles, seconds);
		if (angleDeviation >= BOBBING_ANGLE_DEVIATION && angleRhythm >= BOBBING_MIN_HZ && angleRhythm <= BOBBING_MAX_HZ) {
			return MzMotion.BOBBING;
		}
		if (normDeviation < STILL_NORM_DEVIATION && angleDeviation < BOBBING_ANGLE_DEVIATION) {
			return Math.abs(mean(angles)) >= VERTICAL_ANGLE ? MzMotion.VERTICAL : MzMotion.STILL;
		}
		return normDeviation >= STILL_NORM_DEVIATION ? MzMotion.MOVING : MzMotion.OTHER;
	}

	private static float mean(float[] values) {
		double sum = 0;
		for (float value : values) {
			sum += value;
		}
		return (float) (sum / values.length);
	}

	/**
	 * Population standard deviation.
	 */
	private static float deviation(float[] values) {
		float mean = mean(values);
		double sum = 0;
		for (float value : values) {
			sum += (value - mean) * (value - mean);
		}
		return (float) Math.sqrt(sum / values.length);
	}

	/**
	 * How many times the series crosses its own mean, halved, per second.
	 */
	private static float rhythm(float[] values, float seconds) {
		float mean = mean(values);
		int crossings = 0;
		for (int i = 1; i < values.length; i++) {
			if ((values[i] >= mean) != (values[i - 1] >= mean)) {
				crossings++;
			}
		}
		return crossings / 2.0f / seconds;
	}
}
