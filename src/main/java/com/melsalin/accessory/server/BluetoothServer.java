package com.melsalin.accessory.server;

import android.util.Log;

import com.melsalin.accessory.MzConnectionState;
import com.melsalin.accessory.Packet;
import com.melsalin.accessory.processor.IProcessor;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bluetooth server of the accessory. Handles accepting the bluetooth connection
 * and communication between the Android device and the headphones.
 */
public class BluetoothServer extends Observable {
    private static final String TAG = "BluetoothServer";

    private boolean serverStarted;
    private volatile MzConnectionState connectionState = null;
    private TransactionThread transactionThread;
    private List<IProcessor> processorsCache;
    /**
     * Packets sent while the server is not running, handed to the next TransactionThread.
     */
    private List<Packet> packetsCache;

    /**
     * Constructor for BluetoothServer. Prepares the server for being started.
     */
    public BluetoothServer() {
        processorsCache = new LinkedList<IProcessor>();
        packetsCache = new LinkedList<Packet>();
        serverStarted = false;
    }

    @Override
    public void addObserver(Observer observer) {

        super.addObserver(observer);
        if (connectionState != null) {
            observer.update(this, connectionState);
        }
    }

    /**
     * Adds a processor to a list of processors used by the server when the server is running.
     * When this function is called when the server is not running (i.e., when stopServer() is called,
     * or when the server hasn't been started yet) the given processor will be added to the next instance of
     * the TransactionThread.
     * @param processor Processor to be added.
     */
    public synchronized void addProcessor(IProcessor processor) {
        processorsCache.add(processor);

        if (null != transactionThread) {
            transactionThread.addProcessor(processor);
        }
    }

    /**
     * Starts the server. If the server has already been started this method will have no outcome.
     */
    public synchronized void startServer() {
        if (serverStarted) {
            Log.i(TAG, "Server already running");
            return;
        }

        serverStarted = true;
        // The thread gets its own copy, which addProcessor may add to while the thread walks it.
        transactionThread = new TransactionThread(this, new CopyOnWriteArrayList<IProcessor>(processorsCache));
        for (Packet p : packetsCache) {
            transactionThread.sendOrQueue(p);
        }
        packetsCache.clear();
        transactionThread.start();
    }

    /**
     * Requests the server to stop. Once this method is invoked, the entire server stops working, and
     * the only way to use this instance is by starting with startServer().
     */
    public synchronized void stopServer() {
        if (!serverStarted) {
            Log.i(TAG, "Server not running");
            return;
        }

        transactionThread.kill();
        transactionThread = null;
        serverStarted = false;
        setConnectionState(null);
    }

    /**
     * Returns whether the accessory head-set is in the range and connected to this Bluetooth server.
     * @return True if the head-set is connected to this server.
     */
    public synchronized boolean isConnected() {

        return connectionState == MzConnectionState.HEADPHONES_CONNECTED;
    }

    /**
     * Sends a packet to the head-set. If a transaction is in place, the packet will be queued. Once
     * the next transaction is requested, the packet will be sent. When the server is not running, the
     * packet is sent once it is started and the head-set connects.
     * @param p Packet to be sent.
     */
    public synchronized void sendPacket(Packet p) {

        if (null == transactionThread) {
            packetsCache.add(p);
            return;
        }
        transactionThread.sendOrQueue(p);
    }

    void setConnectionState(MzConnectionState connectionState) {

        MzConnectionState previous = this.connectionState;
        this.connectionState = connectionState;
        if (this.connectionState == MzConnectionState.INTERNAL_ERROR) {
            stopServer();
        }

        if (null != connectionState && previous != connectionState) {
            setChanged();
            notifyObservers(connectionState);
        }
    }
}
