package com.melsalin.accessory;

import com.melsalin.accessory.Packet.Builder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

/**
 * Singleton factory that produces packets to send to the headphones.
 * 
 */
public class PacketFactory {
    /**
     * Maximum number of bytes available to relay the Bluetooth local name.
     */
    private static final int BLUETOOTH_NAME_MAX_LENGTH = 32;

    /**
     * Instance of this singleton.
     */
    private static PacketFactory instance;

    /**
     * Blank Constructor.
     */
    private PacketFactory() {

    }

    /**
     * Gets the singleton instance.
     * 
     * @return Singleton instance.
     */
    public static synchronized PacketFactory getInstance() {
        // Created lazily under the class lock, so concurrent first calls still produce one
        // instance.
        if (instance == null) {
            instance = new PacketFactory();
        }
        return instance;
    }

    /**
     * Creates a packet that requests a single accelerometer update from the Appcessory.
     * 
     * @return Accelerometer sample request packet.
     */
    public synchronized Packet packetGetAccelerometerSample() {
        // Every factory method is synchronized on the single instance, so packets are built one at
        // a time across threads. Each call returns a new Packet.
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.SET_ACCEL_QUERY)
            .pushToBody(Packet.AppcessoryCommandBody.ACCEL_QUERY_NOW).build();
    }

    /**
     * Creates a packet that continuously retrieves accelerometer data from the Appcessory every {@code interval}.
     * A non-positive interval produces a stop packet instead.
     * 
     * @param interval Interval for the Appcessory to send back an accelerometer response, sent as four
     *        little-endian bytes.
     * @return Accelerometer sample request packet
     */
    public synchronized Packet packetGetAccelerometerWithInterval(int interval) {
        // Zero or a negative interval returns the stop packet, whose body is the single byte
        // ACCEL_STOP_QUERY.
        if (interval <= 0)
            return packetGetStopAccelerometerWithInterval();

        ArrayList<Byte> body = new ArrayList<Byte>();
        // The body is the mode byte followed by interval, least significant byte first. For
        // example, 1000 (0x3E8) gives 01 E8 03 00 00 and a packet length of 8.
        body.add(Packet.AppcessoryCommandBody.ACCEL_QUERY_PERIODIC);
        body.add((byte) interval);
        body.add((byte) (interval >> 8));
        body.add((byte) (interval >> 16));
        body.add((byte) (interval >> 24));
        byte[] obody = new byte[body.size()];
        for (int i = 0; i < body.size(); i++)
            obody[i] = body.get(i);
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.SET_ACCEL_QUERY)
            .pushToBody(obody).build();
    }

    /**
     * Creates a packet that stops the Appcessory from retrieving accelerometer data.
     * 
     * @return Accelerometer stop request packet
     */
    public synchronized Packet packetGetStopAccelerometerWithInterval() {
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.SET_ACCEL_QUERY)
            .pushToBody(Packet.AppcessoryCommandBody.ACCEL_STOP_QUERY).build();
    }

    /**
     * Creates a packet that queries the auto play setting.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetAutoPlaySetting() {
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.AUTO_PLAY_GET)
            .build();
    }

    /**
     * Creates a packet that sets the auto play setting.
     * 
     * @param autoPlay New state of the auto play setting.
     * @return Packet
     */
    public synchronized Packet packetSetAutoPlaySetting(boolean autoPlay) {
        // Sent as a one-byte body: 0x01 turns auto play on and 0x00 turns it off.
        byte setting = (byte) (autoPlay ? 0x01 : 0x00);
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.AUTO_PLAY_SET)
            .pushToBody(setting).build();
    }

    /**
     * Creates a packet that queries the current charge status of the headphones.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetChargeStatus() {
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.GET_CHARGER_STATUS)
            .build();
    }

    /**
     * Creates a packet that queries the battery level of the headphones.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetBatteryLevel() {
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.BATT_LEVEL_REQ)
            .build();
    }

    /**
     * Creates a packet that requests the MSP-430 firmware version.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetMspVersion() {
        return new Builder().setType(Packet.Type.MSP430).setCommand(Packet.Msp430Command.GET_VERSION).build();
    }

    /**
     * Creates a packet that queries the Bluetooth local name.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetBluetoothLocalName() {
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.GET_LOCAL_NAME)
            .build();
    }

    /**
     * Creates a packet that sets the Bluetooth local name. The name is limited to 32 bytes.
     * 
     * @param newName New Bluetooth local name.
     * @return Packet
     */
    public synchronized Packet packetSetBluetoothLocalName(String newName) {
        // Input that UTF-8 cannot encode is rejected before any bytes are produced.
        CharsetEncoder utf8Encoder = Charset.forName("UTF-8").newEncoder();
        if (!utf8Encoder.canEncode(newName)) {
            throw new IllegalArgumentException("Cannot encode name in UTF-8 format.");
        }
        byte[] nameUTF8 = {};
        try {
            nameUTF8 = newName.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Cannot encode name in UTF-8 format.");
        }
        // The limit counts encoded bytes, not characters. A 40-byte name keeps its first 32 bytes.
        if (nameUTF8.length > BLUETOOTH_NAME_MAX_LENGTH) {
            byte[] temp = new byte[BLUETOOTH_NAME_MAX_LENGTH];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = nameUTF8[i];
            }
            nameUTF8 = temp;
        }
        // The body is a one-byte count followed by the name bytes. A 32-byte name gives the count
        // 0x20, a 33-byte body and a packet length of 36.
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.SET_LOCAL_NAME)
            .pushToBody((byte) nameUTF8.length).pushToBody(nameUTF8).build();
    }

    /**
     * Creates a packet that sets gesture passthrough.
     *
     * @return Packet
     * @param passthroughByteMask passthrough byte mask
     */
    public synchronized Packet packetSetGesturePassthrough(byte passthroughByteMask) {
        return new Builder().setType(Packet.Type.APPCESSORY).setCommand(Packet.AppcessoryCommand.SET_GESTURE_PASSTHROUGH)
            .pushToBody(passthroughByteMask).build();
    }

    /**
     * Creates a packet that queries the hardware serial number.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetSerialNumber() {
        return new Builder().setType(Packet.Type.COMMON).setCommand(Packet.CommonCommand.GET_SERIAL_NUMBER).build();
    }

    /**
     * Creates a packet that queries the firmware version.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetFirmwareVersion() {
        // The firmware, hardware, manufacturer and model queries share GET_DEVICE_INFO and differ
        // only in the single body byte taken from CommonCommandBody.
        return new Builder().setType(Packet.Type.COMMON).setCommand(Packet.CommonCommand.GET_DEVICE_INFO)
            .pushToBody(Packet.CommonCommandBody.DEV_INFO_FW_VER).build();
    }

    /**
     * Creates a packet that queries the hardware version.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetHardwareVersion() {
        return new Builder().setType(Packet.Type.COMMON).setCommand(Packet.CommonCommand.GET_DEVICE_INFO)
            .pushToBody(Packet.CommonCommandBody.DEV_INFO_HW_VER).build();
    }

    /**
     * Creates a packet that queries the manufacturer.
     * 
     * @return Packet
     */
    public synchronized Packet PacketGetManufacturer() {
        return new Builder().setType(Packet.Type.COMMON).setCommand(Packet.CommonCommand.GET_DEVICE_INFO)
            .pushToBody(Packet.CommonCommandBody.DEV_INFO_MANUFACTURER).build();
    }

    /**
     * Creates a packet that queries the model name.
     * 
     * @return Packet
     */
    public synchronized Packet packetGetModelName() {
        return new Builder().setType(Packet.Type.COMMON).setCommand(Packet.CommonCommand.GET_DEVICE_INFO)
            .pushToBody(Packet.CommonCommandBody.DEV_INFO_NAME).build();
    }
}
