/*
 * Walks through one session against the Headphones helper under Robolectric and prints what comes
 * back. The test thread makes the calls, and each callback only adds a line to the shared results
 * queue. printResults then takes a set number of lines, waiting up to 20 s for each. Bluetooth is
 * switched on and the helper is given its values before the server starts, and the helper connects
 * only after startServer.
 */
package com.melsalin.accessory.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.melsalin.accessory.MzAccessory;
import com.melsalin.accessory.MzGesture;
import com.melsalin.accessory.stubs.Headphones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * MzAccessory in use, under Robolectric with the headphones stand-in:
 * mvn -q test -Dtest=AccessoryExample
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoryExample {
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private void printResults(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // A line that does not arrive within the wait prints as null.
            System.out.println(results.poll(20, TimeUnit.SECONDS));
        }
    }

    @Test
    public void run() throws Exception {
        Headphones headphones = new Headphones();
        headphones.millivolts = 3912;
        headphones.firmwareVersion = new byte[] {1, 4, 10};
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        MzAccessory accessory = new MzAccessory();
        accessory.registerForConnectionState(state -> results.add("Connection: " + state));
        accessory.startServer();
        headphones.connect();
        // One line: the connection state once the helper has connected.
        printResults(1);

        accessory.getBatteryLevel(level -> results.add("Battery: " + level + "%"));
        accessory.setBluetoothLocalName("My Muzik");
        accessory.getBluetoothLocalName(name -> results.add("Name: " + name));
        accessory.getFirmwareVersion(version -> results.add("Firmware: " + version));
        // Three lines come from the battery, name and firmware requests; the name set sends no
        // answer of its own.
        printResults(3);

        accessory.registerForGestures((gesture, data) -> results.add("Gesture: " + gesture), MzGesture.SWIPE_UP);
        headphones.sendGesture(MzGesture.SWIPE_UP);
        printResults(1);

        accessory.stopServer();
    }
}
