/*
 * Runs one Bluetooth link to the headphones: it listens on an RFCOMM server socket, accepts a
 * connection, starts a ReadThread and a WriteThread on it, then loops taking received packets from
 * a blocking queue and dispatching them to processors. Outgoing packets go out one at a time.
 * While one is in transaction, the rest wait in a deque until a solicited reply or, for packets
 * without a reply, a 500 ms timer ends it and starts the next. An interrupt from the ReadThread or
 * a kill makes the loop close the connection, requeue the in-flight packet at the front and,
 * unless killed, reconnect. Connection states are reported to the BluetoothServer.
 */
package com.melsalin.accessory.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.melsalin.accessory.MzConnectionState;
import com.melsalin.accessory.Packet;
import com.melsalin.accessory.processor.IProcessor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class TransactionThread extends BaseThread {

    private static final String TAG = "TransactionThread";

    /**
     * Milliseconds the first accept waits; after it times out, the second accept waits without
     * limit.
     */
    private final int ACCEPT_TIMEOUT = 7000;
    /**
     * Milliseconds between checks while the Bluetooth adapter is off.
     */
    private final long BLUETOOTH_NOT_ENABLED_WAIT_INTERVAL = 10000L;
    /**
     * Milliseconds after which a packet that gets no reply ends its transaction.
     */
    private final int NO_RESPONSE_TRANSACTION_TIME = 500;
    private final UUID MUZIK_UUID = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFA");
    private final String MUZIK_SERVICE_NAME = "muzik";

    private BluetoothServer server;
    private List<IProcessor> processors;
    private BlockingQueue<Packet> receivedPacketQueue;
    /**
     * Packets waiting for the current transaction to end; the front is also where a cancelled
     * packet is put back.
     */
    private Deque<Packet> outgoingPacketDeque;
    /**
     * Non-null while a packet awaits its reply or its timer; its presence makes sendOrQueue queue.
     */
    private Packet packetInTransaction;
    private WriteThread writeThread;
    private ReadThread readThread;

    private volatile BluetoothServerSocket serverSocket;
    private BluetoothSocket muzikSocket;
    private BufferedInputStream muzikSocketBufferedInputStream;

    /**
     * True only between a successful initializeConnection and the next closeConnection; while
     * false, packets are queued rather than written.
     */
    private boolean connected;

    public TransactionThread(BluetoothServer server, List<IProcessor> processors) {

        setName(TAG);
        this.server = server;
        this.processors = processors;
        receivedPacketQueue = new LinkedBlockingQueue<Packet>();
        outgoingPacketDeque = new LinkedList<Packet>();
    }

    public synchronized void sendOrQueue(Packet p) {

        // Packets handed over in startServer before run begins are always queued here, because
        // connected is still false.
        if (!ongoingTransaction() && connected) {
            startTransaction(p);
        }
        else {
            Log.i(TAG, "Queuing packet type " + p.getType() + " command " + p.getCommand());
            outgoingPacketDeque.offer(p);
        }
    }

    public synchronized boolean addReceivedPacket(Packet p) {

        // Called from the ReadThread; the queue is unbounded, so offer does not block.
        return receivedPacketQueue.offer(p);
    }

    /**
     * Adds a processor to the processor list.
     * @param processor Processor to be added.
     */
    public void addProcessor(IProcessor processor) {

        if (null == processor) {
            return;
        }

        // Not synchronized; the BluetoothServer passes a CopyOnWriteArrayList, so adding while
        // handleReceivedPacket iterates is allowed.
        processors.add(processor);
    }

    public void run() {
 
        Log.i(TAG, Thread.currentThread().getName() + " started. " + this);

        // If the first connection attempt fails, the loop is skipped and the thread only releases
        // its sockets and ends.
        if (initializeConnection()) {
            Packet receivedPacket;
            while (true) {

                receivedPacket = null;
                try {

                    // Thread.interrupted also clears the interrupt flag, so the reconnect below
                    // starts with a clear flag.
                    if (dead() || Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    receivedPacket = receivedPacketQueue.take();
                }
                catch (InterruptedException e) {
                    // Reconnect path: the old link is torn down and rebuilt; the loop ends if the
                    // thread was killed or the new attempt fails.
                    closeConnection();
                    if (dead() || !initializeConnection()) {
                        break;
                    }
                    continue;
                }

                // Conditions in place to support unsolicited packets from the device
                if (!isUnsolicitedPacket(receivedPacket)) {
                    // Any solicited packet counts as the reply to the packet in transaction,
                    // ending it and starting the next queued packet.
                    endTransaction(true);
                }

                // Processors are tried in list order; the first to return true consumes the
                // packet.
                handleReceivedPacket(receivedPacket);
            }
        }

        // The sockets are released whichever way the thread ends.
        closeConnection();
        Log.i(TAG, Thread.currentThread().getName() + " ended. " + this);
    }

    /**
     * Also closes the listening socket, since an interrupt does not unblock accept.
     */
    @Override
    public void kill() {

        super.kill();
        // Read into a local because run may set the field to null concurrently.
        BluetoothServerSocket socket = serverSocket;
        if (null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "kill: Unable to close server socket.");
            }
        }
    }

    private void startWorkerThreads() {

        // The ReadThread gets this thread so it can add received packets and interrupt the loop.
        readThread = new ReadThread(this, muzikSocketBufferedInputStream);
        readThread.start();
        writeThread = new WriteThread(this, muzikSocket);
        writeThread.start();
    }

    private void killWorkerThreads() {

        Log.d(TAG, "Transaction thread kills write and read threads.");
        if (null != writeThread) {
            writeThread.kill();
            writeThread = null;
        }
        if (null != readThread) {
            // Both workers are killed and dropped so the next connection starts fresh ones.
            readThread.kill();
            readThread = null;
        }
    }

    private void handleReceivedPacket(Packet p) {

        boolean processed = false;
        for (IProcessor processor : processors) {
            if (processor.process(p)) {
                processed = true;
                break;
            }
        }

        if (!processed) {
            Log.d(TAG, "Received packet that wasn't handled by any processor. Type " + p.getType() + ", command " + p.getCommand());
        }
    }

    private void startTransaction(Packet packet) {

        Log.d(TAG, "Transaction started.");
        // Packets without a response end their transaction after a fixed delay
        if (!hasResponse(packet)) {
            // Each no-reply packet gets its own Timer, whose background thread ends when cancel is
            // called after the task runs.
            final Timer t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {

                    // Ends only this packet's transaction, then lets the timer's thread end.
                    synchronized (TransactionThread.this) {
                        // Identity check: if a reply or cancellation already ended this packet's
                        // transaction, the timer does nothing to the packet now in flight.
                        if (packetInTransaction == packet) {
                            TransactionThread.this.endTransaction(true);
                        }
                    }
                    t.cancel();
                }
            }, NO_RESPONSE_TRANSACTION_TIME);
        }

        // Marked as in transaction before it is handed to the WriteThread, so concurrent
        // sendOrQueue calls queue behind it.
        packetInTransaction = packet;
        writeThread.schedulePacket(packet);
    }

    private void cancelTransaction() {

        if (!ongoingTransaction()) {
            return;
        }

        // Put at the front so the interrupted packet is resent before packets queued after it.
        if (!outgoingPacketDeque.offerFirst(packetInTransaction)) {
            Log.e(TAG, "Unable to reschedule packet in cancelled transaction: queue capacity exceeded.");
        }

        // No next packet is started because the connection is being closed.
        endTransaction(false);
    }

    private void endTransaction(boolean dequeueAndStartNextTransaction) {

        Log.d(TAG, "Transaction ended.");
        packetInTransaction = null;
        if (dequeueAndStartNextTransaction) {
            synchronized (this) {

                // While disconnected, packets stay queued; initializeConnection starts the front
                // one after reconnecting.
                if (connected && !outgoingPacketDeque.isEmpty()) {

                    Packet packetToSend = outgoingPacketDeque.poll();
                    startTransaction(packetToSend);
                }
            }
        }
    }

    private boolean ongoingTransaction() {
        return null != packetInTransaction;
    }

    private boolean hasResponse(Packet p) {

        boolean setsLocalName = p.getType() == Packet.Type.APPCESSORY && p.getCommand() == Packet.AppcessoryCommand.SET_LOCAL_NAME;
        boolean queriesAccelerometer = p.getType() == Packet.Type.APPCESSORY && p.getCommand() == Packet.AppcessoryCommand.SET_ACCEL_QUERY;
        boolean setsGesturePassthrough = p.getType() == Packet.Type.APPCESSORY && p.getCommand() == Packet.AppcessoryCommand.SET_GESTURE_PASSTHROUGH;
        // These three APPCESSORY commands get no reply from the headphones, so a timer ends their
        // transaction; every other packet waits for a reply.
        return !setsLocalName && !queriesAccelerometer && !setsGesturePassthrough;
    }

    private boolean isUnsolicitedPacket(Packet p) {

        boolean isGesture = p.getType() == Packet.Type.APPCESSORY && p.getCommand() == Packet.AppcessoryCommand.GESTURE;
        boolean isAccelerometerSample = p.getType() == Packet.Type.APPCESSORY && p.getCommand() == Packet.AppcessoryCommand.RET_ACCEL_QUERY;

        // Gestures and accelerometer samples arrive without a request, so they must not end the
        // current transaction.
        return isGesture || isAccelerometerSample;
    }

    private boolean initializeConnection() {

        BluetoothAdapter bluetoothAdapter;

        // The dead checks between blocking steps let a kill abort the attempt at each stage.
        if(dead()) {
            return false;
        }

        // A null adapter means the device has no Bluetooth; the attempt fails and run ends.
        if(null == (bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()))
        {
            Log.d(TAG, "No Bluetooth adapter found.");
            server.setConnectionState(MzConnectionState.NO_BLUETOOTH_SUPPORT);

            return false;
        }

        if (dead()) {
            return false;
        }

        if(!bluetoothAdapter.isEnabled())
        {
            Log.d(TAG, "Bluetooth not turned on");
            server.setConnectionState(MzConnectionState.BLUETOOTH_NOT_ENABLED);

            // Fails only if the sleep is interrupted, e.g. by kill.
            if (!waitForAdapter()) {
                return false;
            }
        }

        if(dead()) {
            return false;
        }

        try
        {
            serverSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(MUZIK_SERVICE_NAME, MUZIK_UUID);
        }
        catch(IOException e)
        {
            Log.e(TAG, "Failed to listen to muzik's bluetooth service.");
            // Reporting INTERNAL_ERROR makes the BluetoothServer stop itself, which kills this
            // thread.
            server.setConnectionState(MzConnectionState.INTERNAL_ERROR);

            return false;
        }

        Log.d(TAG, "Waiting on accept...");
        if (dead()) {
            return false;
        }

        try
        {
            long time = System.currentTimeMillis();
            // Throws IOException on timeout and also when kill closes the server socket, so the
            // catch checks dead first.
            muzikSocket = serverSocket.accept(ACCEPT_TIMEOUT);
            time = System.currentTimeMillis() - time;
            Log.i(TAG, "Accepted connection. Took " + time + "ms.");
        }
        catch(IOException e)
        {
            if (dead()) {
                return false;
            }

            Log.d(TAG, "Accept timeout (" + ACCEPT_TIMEOUT + "ms). Headphones not connected.");
            // Observers learn the headphones are absent while the thread keeps waiting below.
            server.setConnectionState(MzConnectionState.HEADPHONES_NOT_CONNECTED);

            // Close the socket that timed out, then listen to the service again and wait for a
            // connection without a timeout.
            closeConnection();
            try
            {
                serverSocket = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(MUZIK_SERVICE_NAME, MUZIK_UUID);
                // Blocks until the headphones connect or kill closes the socket.
                muzikSocket = serverSocket.accept();
            }
            catch(IOException e1)
            {
                if (dead()) {
                    return false;
                }

                // Restart the server so a new instance tries again.
                server.stopServer();
                // stopServer kills this thread, and startServer launches a new TransactionThread
                // with the server's cached processors; this thread then returns false and ends.
                server.startServer();

                // Terminate.
                return false;
            }
        }

        if (dead()) {
            return false;
        }

        try
        {
            // The ReadThread reads through this buffered stream.
            muzikSocketBufferedInputStream = new BufferedInputStream(muzikSocket.getInputStream());
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to retrieve socket's input stream.");
            closeConnection();
            server.setConnectionState(MzConnectionState.INTERNAL_ERROR);

            return false;
        }

        // The server socket is no longer needed once a connection has been accepted.
        try {
            // The link is already accepted, so the listening socket is released.
            serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Unable to close server socket: " + e.getMessage());
        }
        serverSocket = null;

        if (dead()) {
            return false;
        }

        // The workers start before connected is set, so queued packets are still held back at this
        // point.
        startWorkerThreads();

        if (dead()) {
            killWorkerThreads();
            return false;
        }

        synchronized (this) {
            if (!outgoingPacketDeque.isEmpty()) { // there are packets that we still need to process

                Log.d(TAG, "Connection established, starting transaction with dequeued packet.");
                // Only the front packet is started here; the others follow one per ended
                // transaction.
                startTransaction(outgoingPacketDeque.poll());
            }
        }

        connected = true;
        // Observers are notified of the connection, e.g. the gesture manager resends its
        // passthrough state.
        server.setConnectionState(MzConnectionState.HEADPHONES_CONNECTED);
        return true;
    }

    private synchronized void closeConnection() {

        // Cleared first so packets sent during teardown are queued rather than written to closing
        // workers.
        connected = false;
        killWorkerThreads();

        if (ongoingTransaction()) {
            cancelTransaction(); // Cancels the transaction and reschedules it
        }

        if (null != muzikSocketBufferedInputStream) {
            try {
                muzikSocketBufferedInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "stopServer: Unable to close socket's buffered input stream.");
            }
            muzikSocketBufferedInputStream = null;
        }

        if (null != muzikSocket) {
            try {
                muzikSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "stopServer: Unable to close socket.");
            }
            muzikSocket = null;
        }

        // Non-null when teardown happens while still listening, as on the accept-timeout path.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "stopServer: Unable to close server socket.");
            }
            serverSocket = null;
        }
    }

    /**
     * Waits for the local Bluetooth adapter to be turned on. If Bluetooth is turned on, the method
     * immediately returns true. Otherwise, it will wait until it's turned on and will return true
     * or will simply return false if the thread was interrupted.
     * @return true if BT is turned on, false otherwise.
     */
    private boolean waitForAdapter() {


        // Polls every 10 seconds, e.g. an adapter enabled 25 seconds in is seen on the check at 30
        // seconds.
        while(!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            try
            {
                Log.i(TAG, "Bluetooth not enabled. Retrying...");
                Thread.sleep(BLUETOOTH_NOT_ENABLED_WAIT_INTERVAL);
            }
            catch (InterruptedException e)
            {
                // Interrupted, e.g. by kill, so initializeConnection gives up.
                return false;
            }
        }

        Log.i(TAG, "Bluetooth on!");

        return true;
    }
}
