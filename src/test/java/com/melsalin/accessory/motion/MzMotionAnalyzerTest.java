/*
 * Feeds a running MzMotionAnalyzer one prepared 2 s buffer after another and checks the motion it
 * reports for each. Each case gives a different motion from the one before, so every setBuffer
 * should bring exactly one new report within 10 s, with passes every 500 ms.
 */
package com.melsalin.accessory.motion;

import static org.junit.Assert.assertEquals;

import com.melsalin.accessory.MzMotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MzMotionAnalyzerTest {
    private static final float NORM = 9.8f;

    /**
     * A buffer of 21 samples 100 ms apart, spanning exactly 2 s, with x and y set from each
     * sample's norm and forward angle in degrees.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static AccelerometerBuffer buffer(float[] norms, float[] angles) {
        // Four columns: times in ms, then x, y and z, with z always 0.
        ArrayList<ArrayList> columns = new ArrayList<>();
        for (int column = 0; column < 4; column++) {
            columns.add(new ArrayList());
        }
        for (int i = 0; i <= 20; i++) {
            double angle = Math.toRadians(angles[i]);
            columns.get(0).add(100L * i);
            columns.get(1).add((float) (norms[i] * Math.sin(angle)));
            columns.get(2).add((float) (norms[i] * Math.cos(angle)));
            columns.get(3).add(0f);
        }
        return new AccelerometerBuffer(columns);
    }

    /**
     * A ramp goes from base - swing to base + swing across the 2 s; otherwise the values follow a
     * sine of the given frequency around base.
     */
    private static float[] series(float base, float swing, float hertz, boolean ramp) {
        float[] values = new float[21];
        for (int i = 0; i <= 20; i++) {
            double t = i / 10.0;
            values[i] = base + (float) (ramp ? swing * (t - 1) : swing * Math.sin(2 * Math.PI * hertz * t));
        }
        return values;
    }

    @Test
    public void reportsEachChangeOfMotion() throws Exception {
        float[] steadyNorm = series(NORM, 0, 0, false);
        float[] level = series(0, 0, 0, false);
        // The ramp norm, 8.8 to 10.8, spreads by about 0.6, above 0.3, but crosses its mean once,
        // which is 0.25 Hz and too slow for walking, so it ends as MOVING. The ±30° angle ramp
        // spreads past 5° at the same 0.25 Hz, too slow for a nod, with a steady norm, so it ends
        // as OTHER.
        Object[][] cases = {
            {buffer(steadyNorm, level), MzMotion.STILL},
            {buffer(steadyNorm, series(70, 0, 0, false)), MzMotion.VERTICAL},
            {buffer(series(NORM, 5, 2.5f, false), level), MzMotion.MOVING},
            {buffer(steadyNorm, series(0, 20, 1, false)), MzMotion.BOBBING},
            {buffer(series(NORM, 1, 0, true), level), MzMotion.MOVING},
            {buffer(steadyNorm, series(0, 30, 0, true)), MzMotion.OTHER},
        };
        BlockingQueue<Object> motions = new LinkedBlockingQueue<>();
        // The empty starting buffer spans less than 2 s, so passes report nothing until the first
        // case is set.
        MzMotionAnalyzer analyzer = new MzMotionAnalyzer(new AccelerometerBuffer());
        analyzer.addObserver((observable, motion) -> motions.add(motion));
        analyzer.start();
        try {
            for (Object[] pair : cases) {
                analyzer.setBuffer((AccelerometerBuffer) pair[0]);
                assertEquals(pair[1], motions.poll(10, TimeUnit.SECONDS));
            }
            // A restart reports the motion again.
            analyzer.stop();
            analyzer.start();
            // start() resets the last motion to null, so the buffer still set from the last case
            // counts as a change.
            assertEquals(MzMotion.OTHER, motions.poll(10, TimeUnit.SECONDS));
        } finally {
            analyzer.stop();
        }
    }
}
