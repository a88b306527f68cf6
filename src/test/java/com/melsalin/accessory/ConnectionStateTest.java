package com.melsalin.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.melsalin.accessory.stubs.Headphones;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
