package com.melsalin.accessory;

import java.util.ArrayList;

/**
 * A representation of a packet sent to and from the headphones.<br />
 * <br />
 * 
 * A packet contains:
 * <ul>
 * <li>a header ({@link #HEADER_DEFAULT}),</li>
 * <li>a one- or three-byte length field,</li>
 * <li>a one-byte type,</li>
 * <li>a one-byte command,</li>
 * <li>a body, and</li>
 * <li>a one-byte checksum.</li>
 * </ul>
 */
public class Packet {
    /**
     * Default packet header.
     */
    public static final byte HEADER_DEFAULT = (byte) 0xFE;
    /**
     * Song metadata packet header.
     */
    public static final byte HEADER_SONG_METADATA = (byte) 0xFD;

    /**
     * Values for the type byte of a packet. Each command class below belongs to one of these
     * types, so a command byte is only meaningful together with its type.
     */
    public static class Type {
        public static final byte COMMON = (byte) 0x00;
        public static final byte APPCESSORY = (byte) 0x13;
        public static final byte MSP430 = (byte) 0x14;
        public static final byte SW_UPDATE = (byte) 0x40;
    }

    public static class CommonCommand {
        public static final byte GET_SERIAL_NUMBER = (byte) 0x01;
        public static final byte RET_SERIAL_NUMBER = (byte) 0x02;
        public static final byte RESET_DATABASE = (byte) 0x03;
        public static final byte GET_DEVICE_INFO = (byte) 0x04;
        public static final byte RET_DEVICE_INFO = (byte) 0x05;
    }

    /**
     * Sent as the single body byte of a GET_DEVICE_INFO request to choose which item of device
     * info is asked for.
     */
    public static class CommonCommandBody {
        public static final byte DEV_INFO_NAME = (byte) 0x01;
        public static final byte DEV_INFO_FW_VER = (byte) 0x02;
        public static final byte DEV_INFO_HW_VER = (byte) 0x03;
        public static final byte DEV_INFO_MANUFACTURER = (byte) 0x04;
    }

    /**
     * Command bytes used with Type.APPCESSORY. They are not in numeric order; for example
     * PSKEY_SEGMENT_RSP is 0x21, between 0x17 and 0x18.
     */
    public static class AppcessoryCommand {
        /**
         * Gesture packet command.
         */
        public static final byte GESTURE = (byte) 0x03;
        /**
         * Battery level request command.
         */
        public static final byte BATT_LEVEL_REQ = (byte) 0x04;
        /**
         * Battery level reply command.
         */
        public static final byte BATT_LEVEL_RSP = (byte) 0x05;
        /**
         * Accelerometer request command.
         */
        public static final byte SET_ACCEL_QUERY = (byte) 0x06;
        /**
         * Accelerometer reply command.
         */
        public static final byte RET_ACCEL_QUERY = (byte) 0x07;
        /**
         * Get the app launch setting.
         */
        public static final byte APP_LAUNCH_GET = (byte) 0x08;
        /**
         * Set the app launch setting.
         */
        public static final byte APP_LAUNCH_SET = (byte) 0x09;
        /**
         * App launch setting reply.
         */
        public static final byte APP_LAUNCH_RSP = (byte) 0x0A;
        /**
         * Get the auto play setting.
         */
        public static final byte AUTO_PLAY_GET = (byte) 0x0B;
        /**
         * Set the auto play setting.
         */
        public static final byte AUTO_PLAY_SET = (byte) 0x0C;
        /**
         * Auto play setting reply.
         */
        public static final byte AUTO_PLAY_RSP = (byte) 0x0D;
        public static final byte SET_PSKEY = (byte) 0x0E;
        public static final byte SET_PSKEY_RSP = (byte) 0x0F;
        public static final byte GET_PSKEY = (byte) 0x10;
        public static final byte GET_PSKEY_RSP = (byte) 0x11;
        public static final byte GET_CHARGER_STATUS = (byte) 0x12;
        public static final byte GET_CHARGER_STATUS_RSP = (byte) 0x13;
        public static final byte SET_LOCAL_NAME = (byte) 0x14;
        public static final byte SET_GESTURE_PASSTHROUGH = (byte) 0x15;
        public static final byte PSKEY_SEGMENT_PREAMBLE = (byte) 0x16;
        public static final byte PSKEY_SEGMENT = (byte) 0x17;
        public static final byte PSKEY_SEGMENT_RSP = (byte) 0x21;
        public static final byte GET_LOCAL_NAME = (byte) 0x18;
        public static final byte GET_LOCAL_NAME_RSP = (byte) 0x19;
        public static final byte GESTURE_DATA = (byte) 0xC0;
    }

    /**
     * The first three are the leading body byte of a SET_ACCEL_QUERY packet: single sample,
     * periodic, or stop.
     */
    public static class AppcessoryCommandBody {
        public static final byte ACCEL_QUERY_NOW = 0x00;
        public static final byte ACCEL_QUERY_PERIODIC = 0x01;
        public static final byte ACCEL_STOP_QUERY = 0x02;
        public static final int SPEED_DIAL_GESTURE_12_KEY = 38;
        public static final int SPEED_DIAL_GESTURE_3_KEY = 39;
        public static final int SPEED_DIAL_GESTURE_6_KEY = 29;
        public static final int SPEED_DIAL_GESTURE_9_KEY = 32;
        public static final int SPEED_DIAL_GESTURE_OLD_12_KEY = 0x26;
        public static final int SPEED_DIAL_GESTURE_OLD_3_KEY = 0x27;
        public static final int SPEED_DIAL_GESTURE_OLD_6_KEY = 0x29;
        public static final int SPEED_DIAL_GESTURE_OLD_9_KEY = 0x2B;
    }

    /**
     * Command bytes used with Type.MSP430.
     */
    public static class Msp430Command {
        public static final byte GET_VERSION = (byte) 0x10;
        public static final byte RET_VERSION = (byte) 0x11;
    }

    /**
     * Several constants here share a number, for example SW_UPDATE_START and SW_RESULT_SUCCESS are
     * both 0x00. A value has to be read in the context of the command it goes with.
     */
    public static class SwUpdateCommand {
        public static final byte SW_UPDATE_START = (byte) 0x00;
        public static final int UDPATE_DST_STELLARIS = (byte) 0x00;
        public static final int UDPATE_DST_MSP430 = (byte) 0x01;
        public static final int UPDATE_DST_CSR = (byte) 0x02;
        public static final int UPDATE_DST_MAX = (byte) 0x03;
        public static final byte SW_UPDATE_START_ACK = (byte) 0x01;
        public static final byte SW_BLOCK_DATA = (byte) 0x02;
        public static final byte SW_BLOCK_DATA_ACK = (byte) 0x03;
        public static final byte SW_BSL_PASS_THRU = (byte) 0x04;
        public static final byte SW_BSL_PASS_THRU_ACK = (byte) 0x05;
        public static final byte SW_UPDATE_RESULT = (byte) 0x06;
        public static final byte SW_RESULT_SUCCESS = (byte) 0x00;
        public static final byte SW_RESULT_CKSUM_PASS = (byte) 0x01;
        public static final byte SW_RESULT_CKSUM_FAIL = (byte) 0x02;
        public static final byte SW_UPDATE_FLASH = (byte) 0x07;
        public static final byte SW_UPDATE_FLASH_ACK = (byte) 0x00;
        public static final byte SW_UPDATE_FLASH_NACK = (byte) 0x01;
        public static final byte SW_UPDATE_ABORT = (byte) 0x08;
        public static final byte SW_UPDATE_ABORT_ACK = (byte) 0x09;
        public static final byte SW_UPDATE_CHIP_ERASE = (byte) 0x0A;
        public static final byte SW_UPDATE_CHIP_ERASE_ACK = (byte) 0x0B;
        public static final byte CHIP_ERASE_STARTING = (byte) 0x00;
        public static final byte CHIP_ERASE_COMPLETE = (byte) 0x01;
        public static final byte SW_UPDATE_SYNC = (byte) 0x0C;
        public static final byte SW_UPDATE_SYNC_ACK = (byte) 0x0D;
        public static final byte SW_SYNC_ACK_OK = (byte) 0x00;
        public static final byte SW_SYNC_ACK_FAIL = (byte) 0x01;
        public static final byte SW_UPDATE_CHKSUM = (byte) 0x0E;
        public static final byte SW_UPDATE_CHKSUM_ACK = (byte) 0x0F;
        public static final byte SW_UPDATE_REQ = (byte) 0x10;
        public static final byte SW_UPDATE_SYNC_DEST = (byte) 0x11;
        public static final byte SW_UPDATE_SYNC_DEST_ACK = (byte) 0x12;
    }

    /**
     * Packet {@code header} value.
     */
    private byte header;

    /**
     * Packet {@code length} value.
     */
    private int length;
    /**
     * Packet {@code type} value.
     */
    private byte type;

    /**
     * Packet {@code command} value.
     */
    private byte command;

    /**
     * Packet {@code body} value.
     */
    private byte[] body;

    /**
     * Constructor.
     * 
     * @param header Header of the packet.
     * @param length Length of the packet.
     * @param type Type of the packet.
     * @param command Command of the packet.
     * @param body Body of the packet.
     */
    private Packet(byte header, int length, byte type, byte command, byte[] body) {
        this.header = header;
        this.length = length;
        this.type = type;
        this.command = command;
        this.body = body;
    }

    /**
     * Get this packet's header.
     * 
     * @return This packet's header
     */
    public byte getHeader() {
        return header;
    }

    /**
     * Get this packet's length.
     * 
     * @return This packet's length
     */
    public int getLength() {
        return length;
    }

    /**
     * Get this packet's total bytes length, to include header, length and checksum bytes. <br />
     * Let <i>t = total length</i> and <i>l = length</i>.<br />
     * t = 1 + ((l > 127) ? 3 : 1) + l + 1;
     * 
     * @return This packet's total bytes length, to include header, length and checksum bytes.
     */
    public int getTotalLength() {
        // Adds the header byte, the length field, the counted bytes and the checksum byte. For
        // example, length 5 gives 1 + 1 + 5 + 1 = 8, and length 200 gives 1 + 3 + 200 + 1 = 205.
        return 1 + (getLength() > 127 ? 3 : 1) + getLength() + 1;
    }

    /**
     * Get this packet's type.
     * 
     * @return This packet's type
     */
    public byte getType() {
        return type;
    }

    /**
     * Get this packet's command.
     * 
     * @return This packet's command
     */
    public byte getCommand() {
        return command;
    }

    /**
     * Get this packet's body.
     * 
     * @return This packet's body
     */
    public byte[] getBody() {
        // Returns the stored array itself, so changes made by a caller change this packet.
        return body;
    }

    /**
     * Get this packet's checksum byte, excluding the header byte. The checksum is zero minus the length bytes, the
     * sequence number, the type, the command and every body byte.
     * 
     * @param seq Sequence number.
     * @return The checksum byte for this packet.
     */
    public byte calculateChecksum(byte seq) {
        // Byte arithmetic wraps modulo 256, so the covered bytes plus the checksum sum to zero.
        // For example, length 3, seq 0, type 0x13, command 0x04 and an empty body give 0 - 26 =
        // 0xE6.
        byte chk = 0x00;

        if (length > 127) {
            // Above 127 the low and high bytes of length are subtracted separately. Bits above 16
            // are dropped by the byte cast.
            byte LSB = (byte) (length & 0xFF);
            byte MSB = (byte) (length >> 8);

            chk -= LSB;
            chk -= MSB;
        }
        else {
            chk -= length;
        }
        chk -= seq;
        chk -= type;
        chk -= command;
        // body must be non-null. build() always supplies an array, empty when nothing was pushed.
        for (int i = 0; i < body.length; i++) {
            chk -= body[i];
        }

        return chk;
    }

    /**
     * Creates a valid Packet object that's easy to build and modify.
     */
    public static class Builder {
        /**
         * The length counts the body plus three fixed bytes. A one-byte body gives length 4, and
         * an empty body gives 3. The field is static, so it applies to every Builder.
         */
        private static int MIN_LENGTH = 3;

        /**
         * Defaults: the standard header, the COMMON type and command 0x00, unless overridden.
         */
        private byte header = HEADER_DEFAULT;
        private int length;
        private byte type = Type.COMMON;
        private byte command = (byte) 0x00;
        private ArrayList<Byte> body = new ArrayList<Byte>();

        /**
         * Blank constructor.
         */
        public Builder() {
        }

        /**
         * Sets this packet's header.
         * 
         * @param header Header byte to set.
         * @return {@code this} Builder instance.
         */
        public Builder setHeader(byte header) {
            this.header = header;
            return this;
        }

        /**
         * Sets this packet's type.
         * 
         * @param type Type to set.
         * @return {@code this} Builder instance.
         */
        public Builder setType(byte type) {
            this.type = type;
            return this;
        }

        /**
         * Sets this packet's command.
         * 
         * @param command Command to set.
         * @return {@code this} Builder instance.
         */
        public Builder setCommand(byte command) {
            this.command = command;
            return this;
        }

        /**
         * Pushes a byte to this packet's body.
         * 
         * @param data Byte to push to this packet's body.
         * @return {@code this} Builder instance.
         */
        public Builder pushToBody(byte data) {
            body.add(data);
            return this;
        }

        /**
         * Pushes an array of bytes to this packet's body.
         * 
         * @param data Array of bytes to push to this packet's body.
         * @return {@code this} Builder instance.
         */
        public Builder pushToBody(byte[] data) {
            // A null array is ignored and adds nothing to the body.
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    body.add(data[i]);
                }
            }
            return this;
        }

        /**
         * Builds a proper Packet object according to this Builder's specifications.
         * 
         * @return Proper Packet object according to this Builder's specifications.
         */
        public Packet build() {
            // Length is computed here from the current body size. Calling build() again after more
            // pushes gives a new Packet with the larger length.
            length = MIN_LENGTH + body.size();
            byte[] bytes = new byte[body.size()];
            for (int i = 0; i < body.size(); i++)
                bytes[i] = body.get(i).byteValue();
            return new Packet(header, length, type, command, bytes);
        }
    }
}
