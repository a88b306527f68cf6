package com.melsalin.accessory.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Part of the headphones stand-in: Robolectric's Bluetooth adapter, which also hands each server
 * socket that the library listens on to {@link Headphones}, so that the stand-in can connect to it.
 * Registered in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class HeadphonesAdapterShadow extends ShadowBluetoothAdapter {
    static final BlockingQueue<BluetoothServerSocket> LISTENING = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        BluetoothServerSocket serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        LISTENING.add(serverSocket);
        return serverSocket;
    }
}
