/*
 * Drives each public call of MzAccessory against the Headphones helper over Robolectric's
 * Bluetooth shadows. Before each test, Bluetooth is switched on, the server starts, the helper
 * connects and the test waits for HEADPHONES_CONNECTED; after each test the server stops. Answers
 * reach the test through the shared results queue, which next() polls for up to 20 s, so each test
 * reads them in the order they arrive. Requests the library sends are checked through awaitBody,
 * which waits for one type and command and passes over the rest.
 */
package com.melsalin.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.melsalin.accessory.callback.IAccelerometerCallback;
import com.melsalin.accessory.callback.IMzGestureCallback;
import com.melsalin.accessory.motion.AccelerometerBuffer;
import com.melsalin.accessory.motion.MzMotionAnalyzer;
import com.melsalin.accessory.processor.BluetoothLocalNameProcessor;
import com.melsalin.accessory.stubs.Headphones;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each public job of MzAccessory, with the headphones stand-in connected.
 */
@RunWith(RobolectricTestRunner.class)
public class MzAccessoryTest {
    /**
     * Wait limit in seconds for every queue poll; a missing answer shows up as null after this
     * long rather than as a hang.
     */
    private static final long TIMEOUT_S = 20;
    /**
     * Raw accelerometer counts in 1 g, so -G / 2 is half a g; the accelerometer tests build their
     * raw samples from it.
     */
    private static final int G = 17408;

    private final Headphones headphones = new Headphones();
    private final MzAccessory accessory = new MzAccessory();
    private final BlockingQueue<MzConnectionState> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Records only the gesture and its first data byte, as a list, so tests compare against
     * Arrays.asList(gesture, byte).
     */
    private final IMzGestureCallback gestures = (gesture, data) -> results.add(Arrays.asList(gesture, data[0]));
    /**
     * Packs the six callback values into one array in callback order: x, y, z, norm, forward
     * angle, side angle.
     */
    private final IAccelerometerCallback accelerometerListener =
        (x, y, z, norm, forwardAngle, sideAngle) -> results.add(new float[] {x, y, z, norm, forwardAngle, sideAngle});

    @Before
    public void connect() throws Exception {
        // Bluetooth has to be on before startServer, or the first state reported is
        // BLUETOOTH_NOT_ENABLED rather than a connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        accessory.registerForConnectionState(states::add);
        accessory.startServer();
        headphones.connect();
        // Waiting for the connected state here means every test starts with a live connection.
        assertEquals(MzConnectionState.HEADPHONES_CONNECTED, states.poll(TIMEOUT_S, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        accessory.stopServer();
    }

    private Object next() throws InterruptedException {
        return results.poll(TIMEOUT_S, TimeUnit.SECONDS);
    }

    /**
     * Returns the body of the next request with this type and command; the helper skips other
     * requests in between, and a null after its own 20 s wait fails the test.
     */
    private byte[] awaitBody(int type, int command) throws InterruptedException {
        Packet request = headphones.awaitRequest(type, command);
        assertNotNull(request);
        return request.getBody();
    }

    @Test
    public void batteryLevel() throws Exception {
        // 3912 mV comes back as 80 percent.
        headphones.millivolts = 3912;
        accessory.getBatteryLevel(results::add);
        assertEquals(80, next());
    }

    @Test
    public void batteryPercentageRanges() throws Exception {
        // Pairs of millivolts and expected percent; 3724 and 3723, and 3588 and 3587, show that
        // values 1 mV apart give the same percent.
        int[][] millivoltsToPercent = {{4200, 100}, {3724, 60}, {3723, 60}, {3588, 5}, {3587, 5}, {3100, 0}};
        for (int[] pair : millivoltsToPercent) {
            headphones.millivolts = pair[0];
            accessory.getBatteryLevel(results::add);
            // The message names the millivolts, so a failing pair is easy to find.
            assertEquals(pair[0] + " mV", pair[1], next());
        }
    }

    @Test
    public void bluetoothLocalNameSetThenGet() throws Exception {
        accessory.setBluetoothLocalName("Mz One");
        accessory.getBluetoothLocalName(results::add);
        assertEquals("Mz One", next());
        // The helper keeps the name as the library sent it: a length byte of 6, which is the UTF-8
        // byte count of "Mz One", then those bytes.
        assertArrayEquals(new byte[] {6, 'M', 'z', ' ', 'O', 'n', 'e'}, headphones.localName);
    }

    @Test
    public void bluetoothLocalNameRules() throws Exception {
        // A name past 32 bytes is cut to its first 32.
        accessory.setBluetoothLocalName("0123456789012345678901234567890123456789");
        accessory.getBluetoothLocalName(results::add);
        // 40 ASCII characters are 40 bytes, so only the first 32 come back.
        assertEquals("01234567890123456789012345678901", next());
        // A length byte past the body decodes only what the body holds, and later requests still
        // get answers.
        headphones.localName = new byte[] {10, 'a', 'b'};
        accessory.getBluetoothLocalName(results::add);
        assertEquals("ab", next());
        // Type 19 and command 25 are 0x13 and 0x19, the same answer the helper sends for a name
        // request, here fed straight to the processor without Bluetooth.
        new BluetoothLocalNameProcessor(results::add).process(new Packet.Builder().setType((byte) 19)
            .setCommand((byte) 25).pushToBody(new byte[] {10, 'a', 'b'}).build());
        assertEquals("ab", next());
        // A battery request after the short name shows the connection still answers.
        headphones.millivolts = 4100;
        accessory.getBatteryLevel(results::add);
        assertEquals(100, next());
        try {
            // A lone high surrogate has no UTF-8 form, so the call throws instead of sending a
            // name.
            accessory.setBluetoothLocalName("\uD800");
            fail("A name that UTF-8 cannot encode is refused.");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void autoPlaySetThenGet() throws Exception {
        // Setting is answered with the value the helper now holds, and the helper keeps it.
        accessory.setAutoPlaySetting(results::add, true);
        assertEquals(true, next());
        assertTrue(headphones.autoPlay);
        // Changing the helper's flag directly shows that the get returns what the headphones
        // report.
        headphones.autoPlay = false;
        accessory.getAutoPlaySetting(results::add);
        assertEquals(false, next());
    }

    @Test
    public void chargeStatus() throws Exception {
        headphones.charging = true;
        accessory.getChargeStatus(results::add);
        assertEquals(true, next());
    }

    @Test
    public void serialNumber() throws Exception {
        // Each byte becomes two uppercase hex digits with any leading zero kept: 0x0A gives "0A"
        // and 0xAC gives "AC".
        headphones.serialNumber = new byte[] {0x0A, 0x1B, (byte) 0xAC, 0x3D};
        accessory.getSerialNumber(results::add);
        assertEquals("0A1BAC3D", next());
    }

    @Test
    public void manufacturerPastOneLengthByte() throws Exception {
        // 200 characters make a packet longer than 127, framed with a three-byte length.
        char[] name = new char[200];
        // The answer body is the selector byte plus 200 name bytes, so the packet length passes
        // 127 and the helper writes a zero followed by a two-byte length.
        Arrays.fill(name, 'm');
        headphones.manufacturer = new String(name);
        accessory.getManufacturer(results::add);
        assertEquals(new String(name), next());
    }

    @Test
    public void firmwareVersionIsCached() throws Exception {
        // The first answer is kept: after the helper's version changes, the second call still
        // gives 1.4.10.
        headphones.firmwareVersion = new byte[] {1, 4, 10};
        accessory.getFirmwareVersion(results::add);
        assertEquals("1.4.10", next());
        headphones.firmwareVersion = new byte[] {9, 9, 9};
        accessory.getFirmwareVersion(results::add);
        assertEquals("1.4.10", next());
    }

    @Test
    public void hardwareVersion() throws Exception {
        // The byte 255 shows as 255, not -1, so each version byte is read unsigned.
        headphones.hardwareVersion = new byte[] {2, 0, (byte) 255};
        accessory.getHardwareVersion(results::add);
        assertEquals("2.0.255", next());
    }

    @Test
    public void mspVersion() throws Exception {
        headphones.mspVersion = new byte[] {1, 0, 3};
        accessory.getMspVersion(results::add);
        assertEquals("1.0.3", next());
    }

    @Test
    public void libraryVersion() {
        // The version is returned directly rather than through a callback.
        assertEquals("2.0.2", accessory.getLibraryVersion());
    }

    @Test
    public void gestures() throws Exception {
        // Two gestures are registered; the mask the library sends for them is 1, and the helper
        // keeps it.
        accessory.registerForGestures(gestures, MzGesture.SWIPE_UP, MzGesture.BUTTON_UP);
        assertArrayEquals(new byte[] {1}, awaitBody(0x13, 0x15));
        assertEquals(1, headphones.passthroughMask);
        // The 7 after the gesture arrives as the callback's first data byte.
        headphones.sendGesture(MzGesture.SWIPE_UP, (byte) 7);
        assertEquals(Arrays.asList(MzGesture.SWIPE_UP, (byte) 7), next());
        // Removing SWIPE_UP leaves BUTTON_UP registered, yet the mask sent drops to 0.
        accessory.unregisterForGestures(MzGesture.SWIPE_UP);
        assertArrayEquals(new byte[] {0}, awaitBody(0x13, 0x15));
    }

    @Test
    public void gesturePacketsWithBadChecksumsAreDropped() throws Exception {
        // With passthrough on, every gesture is registered and the mask sent is 0xFF.
        accessory.registerForAllGestures(gestures, true);
        assertArrayEquals(new byte[] {(byte) 0xFF}, awaitBody(0x13, 0x15));
        byte[] bad = headphones.frame(0x13, 0x03, (byte) MzGesture.TAP.getValue(), (byte) 1);
        // Raising the last byte, which is the checksum, spoils the TAP frame.
        bad[bad.length - 1]++;
        headphones.send(bad);
        // Since results is read in order, getting BUTTON_BACK first shows the TAP frame never
        // reached the callback.
        headphones.sendGesture(MzGesture.BUTTON_BACK, (byte) 2);
        assertEquals(Arrays.asList(MzGesture.BUTTON_BACK, (byte) 2), next());
        // Without passthrough gestures only the buttons are registered, and no mask is sent.
        accessory.unregisterForAllGestures(true);
        assertArrayEquals(new byte[] {0}, awaitBody(0x13, 0x15));
        accessory.registerForAllGestures(gestures, false);
        // SWIPE_DOWN brings nothing, so the first result is BUTTON_DOWN.
        headphones.sendGesture(MzGesture.SWIPE_DOWN, (byte) 3);
        headphones.sendGesture(MzGesture.BUTTON_DOWN, (byte) 4);
        assertEquals(Arrays.asList(MzGesture.BUTTON_DOWN, (byte) 4), next());
        assertEquals(0, headphones.passthroughMask);
    }

    @Test
    public void accelerometerSample() throws Exception {
        // Raw x is flipped; 17408 counts are 1 g.
        headphones.samples = new int[][] {{-G, 0, -G / 2}};
        // x = -G flips to +9.80665 m/s², z = -G / 2 gives -4.903325, and the norm is sqrt(9.80665²
        // + 4.903325²), about 10.964.
        accessory.getAccelerometerSample(accelerometerListener);
        float[] sample = (float[]) next();
        assertEquals(9.80665f, sample[0], 1e-4f);
        assertEquals(0f, sample[1], 1e-4f);
        assertEquals(-4.903325f, sample[2], 1e-4f);
        assertEquals(10.9642f, sample[3], 1e-3f);
        assertEquals(116.565f, sample[4], 1e-2f);
        assertEquals(-26.565f, sample[5], 1e-2f);
        // The library asked for a single sample with [0].
        assertArrayEquals(new byte[] {0}, awaitBody(0x13, 0x06));
        // With no one else using the accelerometer the library stops it after the answer.
        assertArrayEquals(new byte[] {2}, awaitBody(0x13, 0x06));
    }

    @Test
    public void accelerometerStream() throws Exception {
        // The helper sends these in turn and then starts over, so y goes -1 g, -0.5 g, -1 g;
        // unlike x, y is not flipped.
        headphones.samples = new int[][] {{0, -G, 0}, {0, -G / 2, 0}};
        accessory.registerForAccelerometerDataStream(accelerometerListener);
        // [1, 100, 0, 0, 0] asks for periodic samples, with the interval 100 as a little-endian
        // 32-bit number. The helper sends one sample at once and then one every 100 ms.
        assertArrayEquals(new byte[] {1, 100, 0, 0, 0}, awaitBody(0x13, 0x06));
        assertEquals(-9.80665f, ((float[]) next())[1], 1e-4f);
        assertEquals(-4.903325f, ((float[]) next())[1], 1e-4f);
        assertEquals(-9.80665f, ((float[]) next())[1], 1e-4f);
        accessory.unregisterForAccelerometerDataStream();
        assertArrayEquals(new byte[] {2}, awaitBody(0x13, 0x06));
    }

    @Test
    public void bufferingWithSnapshotAndSize() throws Exception {
        try {
            // A negative size throws IllegalArgumentException before anything is started.
            accessory.setAccelerometerBufferSize(-1);
            fail("A negative buffer size is refused.");
        } catch (IllegalArgumentException expected) {
        }
        accessory.setAccelerometerBufferSize(3);
        headphones.samples = new int[][] {{0, -G, 0}};
        accessory.startBufferingAccelerometerData();
        assertArrayEquals(new byte[] {1, 100, 0, 0, 0}, awaitBody(0x13, 0x06));
        // Two more samples than the buffer holds.
        accessory.registerForAccelerometerDataStream(accelerometerListener);
        for (int i = 0; i < 5; i++) {
            // Five samples pass through, two more than the buffer holds.
            assertNotNull(next());
        }
        AccelerometerBuffer snapshot = accessory.getBufferSnapshot();
        // Only three are kept; each sample here is 1 g on one axis, so the norm at index 2 is
        // 9.80665.
        assertEquals(3, snapshot.getSampleCount());
        assertEquals(9.80665f, snapshot.getNormArray()[2], 1e-4f);
        // The snapshot takes a fourth sample, so it is not held to the size of 3.
        snapshot.addSample(0, 9.8f, 0);
        assertEquals(9.8f, snapshot.getYArray()[3], 1e-4f);
        // Stopping one user keeps the stream; stopping the last clears the buffer and stops it.
        accessory.stopBufferingAccelerometerData();
        // The stream listener still gets samples after buffering stops.
        assertNotNull(next());
        accessory.unregisterForAccelerometerDataStream();
        assertArrayEquals(new byte[] {2}, awaitBody(0x13, 0x06));
        // Once no user is left, the buffer is empty.
        assertEquals(0, accessory.getBufferSnapshot().getSampleCount());
    }

    @Test
    public void motions() throws Exception {
        // A steady 1 g on y is reported as STILL.
        headphones.samples = new int[][] {{0, -G, 0}};
        accessory.registerForMotions(results::add, MzMotion.STILL, MzMotion.WALKING);
        assertArrayEquals(new byte[] {1, 100, 0, 0, 0}, awaitBody(0x13, 0x06));
        assertEquals(MzMotion.STILL, next());
        // A 2 Hz swing of 3500 counts on y, sampled every 100 ms.
        headphones.samples = new int[][] {{0, -G, 0}, {0, -G + 3329, 0}, {0, -G + 2057, 0}, {0, -G - 2057, 0},
            {0, -G - 3329, 0}};
        // Each cycle takes five samples at 100 ms, which is 500 ms or 2 Hz; 3329 and 2057 are
        // 3500·sin 72° and 3500·sin 144°, rounded.
        assertEquals(MzMotion.WALKING, next());
        accessory.unregisterForAllMotions();
        // Unregistering all motions stops the accelerometer with [2].
        assertArrayEquals(new byte[] {2}, awaitBody(0x13, 0x06));
    }

    @Test
    public void ownMotionAnalyzer() throws Exception {
        class OwnAnalyzer extends MzMotionAnalyzer {
            OwnAnalyzer() {
                super(null);
            }

            /**
             * setChanged has to come before notifyObservers, because Observable notifies no one
             * unless the changed flag is set.
             */
            void report(int motion) {
                setChanged();
                notifyObservers(motion);
            }
        }
        OwnAnalyzer own = new OwnAnalyzer();
        // The library takes this analyzer before any motion is registered, so its reports are the
        // ones passed on.
        accessory.setMotionAnalyzer(own);
        accessory.registerForMotions(results::add, MzMotion.BOBBING);
        // Registering for motions still starts the 100 ms stream, even with this analyzer.
        assertArrayEquals(new byte[] {1, 100, 0, 0, 0}, awaitBody(0x13, 0x06));
        own.report(MzMotion.BOBBING);
        assertEquals(MzMotion.BOBBING, next());
        // Unregistering the last motion stops the accelerometer.
        accessory.unregisterForMotions(MzMotion.BOBBING);
        assertArrayEquals(new byte[] {2}, awaitBody(0x13, 0x06));
    }

    @Test
    public void nullCallbacksAreRefused() {
        // Four calls, each with a null callback; each has to throw IllegalArgumentException, and
        // the loop fails on the first one that does not.
        List<Runnable> calls = Arrays.asList(
            () -> accessory.getBatteryLevel(null),
            () -> accessory.getAccelerometerSample(null),
            () -> accessory.registerForMotions(null, MzMotion.STILL),
            () -> accessory.registerForGestures(null, MzGesture.TAP));
        for (Runnable call : calls) {
            try {
                call.run();
                fail("A null callback is refused.");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void requestWhileReconnectingIsAnsweredAfterwards() throws Exception {
        headphones.millivolts = 3912;
        // disconnect returns once the library listens again, so the request is made while no
        // headphones are connected.
        headphones.disconnect();
        accessory.getBatteryLevel(results::add);
        headphones.connect();
        // The request was kept and is answered after the reconnect.
        assertEquals(80, next());
    }

    @Test
    public void restartWithActiveListenersStreamsToTheNewListener() throws Exception {
        accessory.registerForGestures((gesture, data) -> { }, MzGesture.SWIPE_UP);
        accessory.registerForAccelerometerDataStream((x, y, z, norm, forwardAngle, sideAngle) -> { });
        // Stops and starts the server while a gesture listener and a stream listener are
        // registered.
        accessory.stopServer();
        accessory.startServer();
        headphones.connect();
        assertEquals(MzConnectionState.HEADPHONES_CONNECTED, states.poll(TIMEOUT_S, TimeUnit.SECONDS));
        headphones.samples = new int[][] {{0, -G, 0}};
        // A stream listener registered after the reconnect gets samples, with y at -1 g.
        accessory.registerForAccelerometerDataStream((x, y, z, norm, forwardAngle, sideAngle) -> results.add(y));
        assertEquals(-9.80665f, (Float) next(), 1e-4f);
    }
}
