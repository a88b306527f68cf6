/*
 * Reads the socket stream in chunks of up to 1024 bytes and rebuilds packets one byte at a time
 * with a state machine. Each packet whose checksum matches is handed to the TransactionThread's
 * received queue. The parser state, remaining length and sequence number live in fields, so a
 * packet may be split across reads. Bytes before a header are skipped. When the stream fails or
 * ends, the thread interrupts its TransactionThread, which closes the connection, and then stops
 * itself.
 */
package com.melsalin.accessory.server;

import android.util.Log;

import com.melsalin.accessory.Packet;

import java.io.BufferedInputStream;
import java.io.IOException;

class ReadThread extends BaseThread {

    private static final String TAG = "ReadThread";

    /**
     * Parser states in wire order: header, length (one byte, or a zero followed by a big-endian
     * two-byte length), sequence number, type, command, body, checksum.
     */
    private static final byte BUILDER_STATE_HEADER = 0;
    private static final byte BUILDER_STATE_LENGTH = 1;
    private static final byte BUILDER_STATE_LENGTH_MSB = 2;
    private static final byte BUILDER_STATE_LENGTH_LSB = 3;
    private static final byte BUILDER_STATE_SEQUENCE_NUMBER = 4;
    private static final byte BUILDER_STATE_PACKET_TYPE = 5;
    private static final byte BUILDER_STATE_PACKET_COMMAND = 6;
    private static final byte BUILDER_STATE_PACKET_BODY = 7;
    private static final byte BUILDER_STATE_CHECKSUM = 8;

    private static final int INPUT_BUFFER_SIZE = 1024;

    private BufferedInputStream muzikSocketBufferedInputStream;
    private TransactionThread transactionThread;

    private Packet.Builder packetBuilder;
    /**
     * These fields survive between calls to processReceivedBytes, so parsing resumes mid-packet
     * when the next chunk arrives.
     */
    private byte packetBuilderState = BUILDER_STATE_HEADER;
    private byte packetSequenceNumber = 0;
    /**
     * Counts the sequence, type, command and body bytes still expected, so a length of 3 means a
     * packet with no body.
     */
    private int lengthToProcess = 0;

    public ReadThread(TransactionThread transactionThread, BufferedInputStream muzikSocketBufferedInputStream) {

        setName(TAG);
        this.muzikSocketBufferedInputStream = muzikSocketBufferedInputStream;
        this.transactionThread = transactionThread;
    }

    public void run() {

        Log.i(TAG, Thread.currentThread().getName() + " started.");
        int availableBytes;
        byte[] inputBuffer = new byte[INPUT_BUFFER_SIZE];

        while (!dead()) {

            try {
                // The read blocks until data arrives; end of stream (-1) takes the same path as a
                // read error.
                if ((availableBytes = muzikSocketBufferedInputStream.read(inputBuffer, 0, inputBuffer.length)) == -1) {
                    throw new IOException();
                }
            }
            catch (IOException e) {

                // An IOException means we couldn't read from the socket, so the
                // TransactionThread is interrupted to close the connection, unless
                // it has already been killed.
                if (!transactionThread.dead()) {

                    // The interrupt wakes the TransactionThread from its blocking take, which
                    // makes it close the connection and try to reconnect.
                    transactionThread.interrupt();
                }

                // This reader is not reused; the TransactionThread starts new worker threads when
                // it reconnects.
                kill();
                break;
            }

            if (availableBytes > 0) {
                processReceivedBytes(inputBuffer, availableBytes);
            }
        }

        transactionThread = null;
        Log.i(TAG, Thread.currentThread().getName() + " exited.");
    }

    private void processReceivedBytes(byte[] bytes, int bytesLength) {

        byte data = 0x00;
        for (int index = 0; index < bytesLength; index++) {

            data = bytes[index];
            switch (packetBuilderState) {

                case BUILDER_STATE_HEADER:
                    // Packet delimiter
                    if (data == Packet.HEADER_DEFAULT) {
                        packetBuilderState = BUILDER_STATE_LENGTH;
                        packetBuilder = new Packet.Builder();
                    }
                    break;
                case BUILDER_STATE_LENGTH:
                    // A zero length byte selects the two-byte form, e.g. 0x00 0x01 0x04 gives a
                    // length of 260.
                    if (data == 0) {
                        packetBuilderState = BUILDER_STATE_LENGTH_MSB;
                        break;
                    }
                    // Masked so that length bytes from 128 to 255 are not read as negative.
                    lengthToProcess = data & 0xFF;
                    packetBuilderState = BUILDER_STATE_SEQUENCE_NUMBER;
                    break;
                case BUILDER_STATE_LENGTH_MSB:
                    lengthToProcess = (data & 0xFF) << 8;
                    packetBuilderState = BUILDER_STATE_LENGTH_LSB;
                    break;
                case BUILDER_STATE_LENGTH_LSB:
                    lengthToProcess |= data & 0xFF;
                    packetBuilderState = BUILDER_STATE_SEQUENCE_NUMBER;
                    break;
                case BUILDER_STATE_SEQUENCE_NUMBER:
                    // The sequence number is passed to the checksum rather than to the builder.
                    packetSequenceNumber = data;
                    lengthToProcess--;
                    packetBuilderState = BUILDER_STATE_PACKET_TYPE;
                    break;
                case BUILDER_STATE_PACKET_TYPE:
                    packetBuilder.setType(data);
                    lengthToProcess--;
                    packetBuilderState = BUILDER_STATE_PACKET_COMMAND;
                    break;
                case BUILDER_STATE_PACKET_COMMAND:
                    packetBuilder.setCommand(data);
                    lengthToProcess--;

                    // Without a body, the checksum follows the command directly
                    packetBuilderState = lengthToProcess == 0 ? BUILDER_STATE_CHECKSUM : BUILDER_STATE_PACKET_BODY;
                    // Example: a length of 4 leaves 1 after the command, so one body byte is read
                    // before the checksum.
                    break;
                case BUILDER_STATE_PACKET_BODY:
                    packetBuilder.pushToBody(data);

                    lengthToProcess--;
                    if (lengthToProcess == 0) {

                        packetBuilderState = BUILDER_STATE_CHECKSUM;
                    }
                    break;
                case BUILDER_STATE_CHECKSUM:
                    // This byte is the checksum; the packet is built first so its checksum can be
                    // computed with the saved sequence number and compared.
                    Packet packet = packetBuilder.build();
                    if (packet.calculateChecksum(packetSequenceNumber) == data) {
                        transactionThread.addReceivedPacket(packet);
                    } else {
                        // A mismatched packet is dropped after logging, and parsing still returns
                        // to looking for a header.
                        Log.e(TAG, "Bad packet checksum. Expected: " + packet.calculateChecksum(packetSequenceNumber) + ". Received: " + data);
                    }

                    // Let's go find another packet
                    packetBuilderState = BUILDER_STATE_HEADER;
                    break;
                // Reached only if the state held a value outside the constants above; the byte is
                // skipped.
                default:
                    Log.e(TAG, "Invalid packet builder state: " + packetBuilderState);
                    break;
            }
        }
    }
}
