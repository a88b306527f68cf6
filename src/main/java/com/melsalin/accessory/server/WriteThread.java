/*
 * Runs one background thread that takes pending packets one at a time from a one-slot queue and
 * writes each to a Bluetooth socket. Each packet is framed as header, length, sequence number,
 * type, command, body and checksum. Callers hand packets in through schedulePacket. An I/O failure
 * interrupts the linked transaction thread and stops this one.
 */
package com.melsalin.accessory.server;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.melsalin.accessory.Packet;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class WriteThread extends BaseThread {

	private static final String TAG = "WriteThread";
	private BluetoothSocket muzikSocket;
	private byte sequenceNumber;
	private TransactionThread transactionThread;

	/**
	 * With capacity one, only a single packet can wait to be sent; another packet scheduled before
	 * this thread takes the first is dropped.
	 */
	private BlockingQueue<Packet> writeQueue = new ArrayBlockingQueue<Packet>(1);

	public WriteThread(TransactionThread transactionThread, BluetoothSocket muzikSocket) {
		super();
		setName(TAG);
		this.transactionThread = transactionThread;
		this.muzikSocket = muzikSocket;
		sequenceNumber = 0;
	}

	public void schedulePacket(Packet p) {
		// offer never blocks, so a packet that finds the slot full is discarded and only logged.
		if (!writeQueue.offer(p)) {
			Log.e(TAG, "WriteThread schedulePacket: there's already a packet to be sent.");
		}
	}

	private void sendPacket(Packet p) throws IOException {
		byte pkt[] = new byte[p.getTotalLength()];
		int index = 0;
		pkt[index++] = p.getHeader();
		// Lengths up to 127 fit in one byte. For example, a length of 300 is written as 0, 0x01,
		// 0x2C.
		if (p.getLength() > 127) {
			// long lengths: a zero marker byte followed by the length as two big-endian bytes
			pkt[index++] = 0;
			pkt[index++] = (byte) ((p.getLength() & 0xFF00) >> 8);
			pkt[index++] = (byte) (p.getLength() & 0x00FF);
		} else {
			pkt[index++] = (byte) p.getLength();
		}
		byte sn = getPacketSequenceNumber();
		pkt[index++] = sn;
		pkt[index++] = p.getType();
		pkt[index++] = p.getCommand();
		byte body[] = p.getBody();
		for (int i = 0; i < body.length; i++)
			pkt[index++] = body[i];
		// The checksum takes the last slot. It is given the same sequence number that went into
		// the frame.
		pkt[index] = p.calculateChecksum(sn);
		muzikSocket.getOutputStream().write(pkt, 0, pkt.length);
		muzikSocket.getOutputStream().flush();
	}

	@Override
	public void run() {
		Log.i(TAG, Thread.currentThread().getName() + " started. " + this);
		while (!dead()) {
			try {
				Log.d(TAG, "WriteThread blocking on writeQueue");
				Packet p = writeQueue.take();
				Log.d(TAG, "WriteThread unblocked writeQueue. Packet type " + p.getType() + " command " + p.getCommand());
				sendPacket(p);
			} catch (InterruptedException e) {
				kill();
			} catch (IOException e) {
				// Unless the transaction thread is already dead, the socket failure is passed on
				// to it by interrupting it.
				if (transactionThread.dead() == false)
					transactionThread.interrupt();
				kill();
			}
		}
		transactionThread = null;
		Log.i(TAG, Thread.currentThread().getName() + " exited. " + this);
	}

	private byte getPacketSequenceNumber() {
		// The post-increment returns the current value, starting at 0. The byte then wraps from
		// 127 to -128.
		return sequenceNumber++;
	}
}
