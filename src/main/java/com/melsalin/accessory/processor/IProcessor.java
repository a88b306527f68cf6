/*
 * process returns true when it claims the packet, and false to decline it.
 */
package com.melsalin.accessory.processor;

import com.melsalin.accessory.Packet;

public interface IProcessor {

	boolean process(Packet responsePacket);

}
