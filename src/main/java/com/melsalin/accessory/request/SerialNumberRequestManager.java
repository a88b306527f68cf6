/*
 * Answers serial number requests in first-in, first-out order. Each request queues its callback
 * and, until a serial number has arrived, sends a request packet. Each response delivered by the
 * SerialNumberProcessor pops one callback. The first serial number received is cached and answers
 * later requests without sending a packet.
 */
package com.melsalin.accessory.request;

import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.ISerialNumberCallback;
import com.melsalin.accessory.processor.ISerialNumberProcessorCallback;
import com.melsalin.accessory.processor.SerialNumberProcessor;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Tracks serial number requests and caches the first serial number received.
 */
public class SerialNumberRequestManager implements ISerialNumberProcessorCallback {
    private final BluetoothServer server;
    private final PacketFactory packetFactory;
    private String cachedSerialNumber;
    private Queue<ISerialNumberCallback> callbackQueue;

    public SerialNumberRequestManager(BluetoothServer server, PacketFactory packetFactory) {
        this.server = server;
        this.server.addProcessor(new SerialNumberProcessor(this));

        this.packetFactory = packetFactory;
        callbackQueue = new LinkedList<ISerialNumberCallback>();
    }

    public synchronized void getSerialNumber(ISerialNumberCallback callback) {
        if (null == callback) {
            throw new IllegalArgumentException("Serial number callback cannot be null.");
        }

        callbackQueue.add(callback);
        // With nothing cached, every call sends its own packet, so two early calls send two
        // requests and each response answers the oldest waiting callback.
        if (null == cachedSerialNumber) {
            server.sendPacket(packetFactory.packetGetSerialNumber());
        }
        else {
            // The cached path answers synchronously through the response handler, which pops the
            // oldest waiting callback; that is the one just queued unless earlier requests still
            // wait.
            onResponseReceived(cachedSerialNumber);
        }
    }

    @Override
    public synchronized void onResponseReceived(String serialNumber) {
        // A response with no waiting callback is dropped and is not cached either.
        if (callbackQueue.isEmpty()) {
            return;
        }

        // Only the first value is kept; later responses still reach their callback but never
        // replace the cache.
        if (null == cachedSerialNumber) {
            cachedSerialNumber = serialNumber;
        }

        ISerialNumberCallback callback = callbackQueue.poll();
        callback.onResponseReceived(serialNumber);
    }
}
