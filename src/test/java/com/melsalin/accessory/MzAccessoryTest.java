package com.melsalin.accessory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.melsalin.accessory.stubs.Headphones;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MzAccessoryTest {
    private final Headphones headphones = new Headphones();
    private final MzAccessory accessory = new MzAccessory();
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BlockingQueue<MzConnectionState> states = new LinkedBlockingQueue<>();
        accessory.registerForConnectionState(states::add);
        accessory.startServer();
        headphones.connect();
        assertEquals(MzConnectionState.HEADPHONES_CONNECTED, states.poll(20, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        accessory.stopServer();
    }

    private Object next() throws InterruptedException {
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void batteryLevel() throws Exception {
        headphones.millivolts = 3912;
        accessory.getBatteryLevel(results::add);
        assertEquals(80, next());
    }
}
