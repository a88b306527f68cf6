package com.melsalin.accessory.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.melsalin.accessory.MzGesture;
import com.melsalin.accessory.Packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the real Muzik headphones, a device that can't be had here. It connects to the
 * server socket that the library listens on through Robolectric's Bluetooth shadows, reads the
 * library's framed requests and answers them from the values that its caller sets, keeps the name,
 * the auto play setting and the gesture passthrough mask that the library sets, sends gestures when
 * told to and streams the caller's raw accelerometer samples at the interval that the library asks
 * for. Create it before the library starts listening.
 */
public class Headphones {
    private static final String TAG = "Headphones";
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final long TIMEOUT_MS = 20000;

    // What the headphones report, set by their caller.
    public volatile int millivolts;
    public volatile boolean charging;
    public volatile boolean autoPlay;
    /**
     * The name as the headphones keep it: [n, n bytes of UTF-8 name].
     */
    public volatile byte[] localName = {0};
    public volatile byte[] serialNumber = new byte[4];
    public volatile byte[] firmwareVersion = new byte[3];
    public volatile byte[] hardwareVersion = new byte[3];
    public volatile byte[] mspVersion = new byte[3];
    public volatile String manufacturer = "";
    /**
     * Raw accelerometer samples {x, y, z}, sent in turn and then over again.
     */
    public volatile int[][] samples = {{0, 0, 0}};
    /**
     * The gesture passthrough mask that the library last set.
     */
    public volatile byte passthroughMask;

    /**
     * Every request received, oldest first.
     */
    private final BlockingQueue<Packet> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private BluetoothServerSocket nextServerSocket;
    /**
     * The connection's stream to the library; the threads of a dropped connection see it changed.
     */
    private volatile OutputStream feeder;
    private Thread writer;
    private volatile int sampleInterval;
    private volatile long nextSampleTime;
    private int nextSample;
    private byte sequenceNumber;

    public Headphones() {
        HeadphonesAdapterShadow.LISTENING.clear();
    }

    /**
     * Connects to the server socket on which the library listens last.
     */
    public void connect() throws InterruptedException {
        BluetoothServerSocket serverSocket = nextServerSocket != null ? nextServerSocket : awaitListening();
        nextServerSocket = null;
        for (BluetoothServerSocket newer; (newer = HeadphonesAdapterShadow.LISTENING.poll()) != null; ) {
            serverSocket = newer;
        }
        stopWriter();
        BluetoothSocket socket = shadowOf(serverSocket)
            .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
        outgoing.clear();
        sampleInterval = 0;
        final OutputStream connectionFeeder = shadowOf(socket).getInputStreamFeeder();
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        feeder = connectionFeeder;
        Thread reader = new Thread("HeadphonesReader") {
            @Override
            public void run() {
                read(new DataInputStream(sink), connectionFeeder);
            }
        };
        writer = new Thread("HeadphonesWriter") {
            @Override
            public void run() {
                write(connectionFeeder);
            }
        };
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    /**
     * Drops the connection and waits until the library listens again.
     */
    public void disconnect() throws InterruptedException, IOException {
        OutputStream connectionFeeder = feeder;
        feeder = null;
        stopWriter();
        connectionFeeder.close();
        nextServerSocket = awaitListening();
    }

    private void stopWriter() throws InterruptedException {
        if (writer != null) {
            writer.interrupt();
            writer.join(TIMEOUT_MS);
        }
    }

    /**
     * Sends a gesture to the library.
     */
    public void sendGesture(MzGesture gesture, byte... data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(gesture.getValue());
        body.write(data, 0, data.length);
        send(frame(0x13, 0x03, body.toByteArray()));
    }

    /**
     * Queues bytes to be written to the library as they are.
     */
    public void send(byte[] bytes) {
        outgoing.add(bytes);
    }

    /**
     * Frames a packet: FE, length, sequence number, type, command, body, checksum.
     */
    public synchronized byte[] frame(int type, int command, byte... body) {
        Packet packet = new Packet.Builder().setType((byte) type).setCommand((byte) command).pushToBody(body).build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Packet.HEADER_DEFAULT);
        if (packet.getLength() > 127) {
            out.write(0);
            out.write(packet.getLength() >> 8);
        }
        out.write(packet.getLength());
        byte sequence = sequenceNumber++;
        out.write(sequence);
        out.write(type);
        out.write(command);
        out.write(body, 0, body.length);
        out.write(packet.calculateChecksum(sequence));
        return out.toByteArray();
    }

    /**
     * Waits for the next request of the given type and command, passing over others.
     *
     * @return The request, or null if none came in time.
     */
    public Packet awaitRequest(int type, int command) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        Packet request;
        while ((request = requests.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (request.getType() == (byte) type && request.getCommand() == (byte) command) {
                return request;
            }
        }
        return null;
    }

    /**
     * Waits until the library listens on a server socket, and returns that socket.
     */
    public BluetoothServerSocket awaitListening() throws InterruptedException {
        BluetoothServerSocket serverSocket = HeadphonesAdapterShadow.LISTENING.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (serverSocket == null) {
            throw new IllegalStateException("The library is not listening.");
        }
        return serverSocket;
    }

    private void read(DataInputStream in, OutputStream connectionFeeder) {
        try {
            while (true) {
                if (in.readByte() != Packet.HEADER_DEFAULT) {
                    continue;
                }
                int length = in.readUnsignedByte();
                if (length == 0) {
                    length = in.readUnsignedShort();
                }
                byte sequence = in.readByte();
                byte type = in.readByte();
                byte command = in.readByte();
                byte[] body = new byte[length - 3];
                in.readFully(body);
                byte checksum = in.readByte();
                Packet request = new Packet.Builder().setType(type).setCommand(command).pushToBody(body).build();
                if (request.calculateChecksum(sequence) != checksum) {
                    Log.e(TAG, "Bad checksum from the library.");
                } else if (feeder == connectionFeeder) {
                    answer(request);
                    requests.add(request);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "Reader ended: " + e.getMessage());
        }
    }

    private void answer(Packet request) {
        byte[] body = request.getBody();
        switch ((request.getType() & 0xFF) << 8 | (request.getCommand() & 0xFF)) {
            case 0x1304: // battery level
                send(frame(0x13, 0x05, (byte) millivolts, (byte) (millivolts >> 8)));
                break;
            case 0x1312: // charge status
                send(frame(0x13, 0x13, (byte) (charging ? 1 : 0)));
                break;
            case 0x130C: // auto play set, answered with the new value
                autoPlay = body[0] != 0;
                // fall through
            case 0x130B: // auto play get
                send(frame(0x13, 0x0D, (byte) (autoPlay ? 1 : 0)));
                break;
            case 0x1318: // local name get
                send(frame(0x13, 0x19, localName));
                break;
            case 0x1314: // local name set, no answer
                localName = body;
                break;
            case 0x1315: // gesture passthrough, no answer
                passthroughMask = body[0];
                break;
            case 0x1306: // accelerometer: [00] one sample, [01, interval] periodic, [02] stop
                if (body[0] == 1) {
                    sampleInterval = (body[1] & 0xFF) | (body[2] & 0xFF) << 8 | (body[3] & 0xFF) << 16 | body[4] << 24;
                    nextSampleTime = System.currentTimeMillis() + sampleInterval;
                } else if (body[0] == 2) {
                    sampleInterval = 0;
                    break;
                }
                send(sampleFrame());
                break;
            case 0x0001: // serial number
                send(frame(0x00, 0x02, serialNumber));
                break;
            case 0x0004: // device info, by selector
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(body[0]);
                byte[] value = body[0] == 2 ? firmwareVersion
                    : body[0] == 3 ? hardwareVersion
                    : body[0] == 4 ? manufacturer.getBytes() : new byte[0];
                info.write(value, 0, value.length);
                send(frame(0x00, 0x05, info.toByteArray()));
                break;
            case 0x1410: // MSP version
                send(frame(0x14, 0x11, mspVersion));
                break;
            default:
                Log.i(TAG, "No answer to type " + request.getType() + " command " + request.getCommand());
        }
    }

    private synchronized byte[] sampleFrame() {
        int[][] all = samples;
        int[] sample = all[nextSample++ % all.length];
        byte[] body = new byte[6];
        for (int axis = 0; axis < 3; axis++) {
            body[2 * axis] = (byte) sample[axis];
            body[2 * axis + 1] = (byte) (sample[axis] >> 8);
        }
        return frame(0x13, 0x07, body);
    }

    private void write(OutputStream connectionFeeder) {
        try {
            while (feeder == connectionFeeder) {
                long wait = sampleInterval > 0 ? nextSampleTime - System.currentTimeMillis() : 50;
                byte[] bytes = outgoing.poll(Math.max(0, wait), TimeUnit.MILLISECONDS);
                if (bytes == null && sampleInterval > 0 && System.currentTimeMillis() >= nextSampleTime) {
                    nextSampleTime += sampleInterval;
                    bytes = sampleFrame();
                }
                if (bytes != null) {
                    connectionFeeder.write(bytes);
                    connectionFeeder.flush();
                }
            }
        } catch (InterruptedException | IOException e) {
            Log.i(TAG, "Writer ended: " + e);
        }
    }
}
