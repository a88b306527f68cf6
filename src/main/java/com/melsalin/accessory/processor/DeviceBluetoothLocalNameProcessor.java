/*
 * Decodes a length-prefixed local name from an accessory response packet and hands it to a
 * callback. process accepts only packets of the appcessory type with the local-name response
 * command, and returns false for any other packet. The first body byte gives the name length, and
 * the bytes after it are decoded as the name. A matching packet returns true even with an empty
 * body, and in that case the callback is not called.
 */
package com.melsalin.accessory.processor;

import android.util.Log;

import com.melsalin.accessory.Packet;

import java.io.UnsupportedEncodingException;

public class DeviceBluetoothLocalNameProcessor implements IProcessor {

  private static final String TAG = "LocalNameProcessor";

  private IDeviceBluetoothLocalNameProcessorCallback requestCallback;

  public DeviceBluetoothLocalNameProcessor(IDeviceBluetoothLocalNameProcessorCallback
      requestCallback) {
    this.requestCallback = requestCallback;
  }

  @Override
  public boolean process(Packet packet) {
    if (canHandle(packet)) {
      byte[] body = packet.getBody();
      if (body.length > 0) {
        // Masking reads the byte as unsigned, so 0xFF gives 255 rather than -1.
        int nameLength = body[0] & 0xff;
        // A mismatch is only logged; for example, a length byte of 10 with 3 trailing bytes
        // decodes just those 3.
        if (nameLength != body.length - 1) {
          Log.d(TAG, "Name expected to be " + nameLength + " bytes but was " +
              (body.length - 1) + ".");
        }
        // Never read past the end of the body, even if the length byte claims more
        int decodeLength = Math.min(nameLength, body.length - 1);
        // Stays empty if both charsets fail, and the callback still receives it.
        String name = "";
        try {
          name = new String(body, 1, decodeLength, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
          Log.e(TAG, "UTF-8 not supported. Falling back to ASCII.");
          try {
            name = new String(body, 1, decodeLength, "US-ASCII");
          } catch (UnsupportedEncodingException ex2) {
            Log.e(TAG, "Couldn't decode local name: UTF-8 and ASCII not supported.");
          }
        }
        // The callback may be null, and the decoded name is then dropped.
        if (requestCallback != null) {
          requestCallback.onResponseReceived(name);
        }
      } else {
        Log.e(TAG, "Received a DeviceBluetoothLocalName packet, but with an empty body.");
      }
      return true;
    }
    return false;
  }

  private boolean canHandle(Packet packet) {
    return packet.getType() == Packet.Type.APPCESSORY && packet.getCommand() == Packet.AppcessoryCommand.GET_LOCAL_NAME_RSP;
  }

}
