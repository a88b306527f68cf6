package com.melsalin.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.melsalin.accessory.stubs.Headphones;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The connection state while Bluetooth is off, and once it is on and the headphones connect.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStateTest {
    private static final long TIMEOUT_S = 20;

    private final Headphones headphones = new Headphones();
    private final MzAccessory accessory = new MzAccessory();
    private final BlockingQueue<MzConnectionState> states = new LinkedBlockingQueue<>();

    @After
    public void stop() {
        accessory.stopServer();
    }

    @Test
    public void connectionStateFollowsBluetoothAndHeadphones() throws Exception {
        accessory.registerForConnectionState(states::add);
        accessory.startServer();
        assertEquals(MzConnectionState.BLUETOOTH_NOT_ENABLED, states.poll(TIMEOUT_S, TimeUnit.SECONDS));
        assertFalse(accessory.isConnected());
        // The library looks at the adapter again every 10 s.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        headphones.connect();
        assertEquals(MzConnectionState.HEADPHONES_CONNECTED, states.poll(TIMEOUT_S, TimeUnit.SECONDS));
        assertTrue(accessory.isConnected());
    }

    @Test
    public void callsBeforeTheServerStartsWaitForIt() throws Exception {
        // Cleanup before anything was registered or started does nothing.
        accessory.unregisterForConnectionState();
        accessory.stopServer();
        // A request made before the start is sent once the headphones connect.
        headphones.millivolts = 3912;
        BlockingQueue<Object> levels = new LinkedBlockingQueue<>();
        accessory.getBatteryLevel(levels::add);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        accessory.startServer();
        headphones.connect();
        assertEquals(80, levels.poll(TIMEOUT_S, TimeUnit.SECONDS));
    }

    @Test
    public void listeningSocketsAreClosedAfterTheTimeoutAndOnStop() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        accessory.startServer();
        BluetoothServerSocket timed = headphones.awaitListening();
        // No headphones connect within the 7 s accept timeout, so the library listens again.
        BluetoothServerSocket untimed = headphones.awaitListening();
        assertClosed(timed);
        accessory.stopServer();
        assertClosed(untimed);
    }

    /**
     * Robolectric's server socket refuses accept with "Socket closed" once it is closed.
     */
    private static void assertClosed(BluetoothServerSocket socket) {
        long deadline = System.currentTimeMillis() + TIMEOUT_S * 1000;
        String message;
        do {
            try {
                socket.accept(10);
                message = "accepted";
            } catch (IOException e) {
                message = e.getMessage();
            }
        } while (!"Socket closed".equals(message) && System.currentTimeMillis() < deadline);
        assertEquals("Socket closed", message);
    }
}
