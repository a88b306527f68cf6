package com.melsalin.accessory;

/**
 * Flags for connection status of the Muzik Headphones Bluetooth connection.
 * 
 */
public enum MzConnectionState {
    /**
     * User is not currently connected to his or her headphones.
     */
    HEADPHONES_NOT_CONNECTED(0x00),
    /**
     * Internal library error.
     */
    INTERNAL_ERROR(0x01),
    /**
     * Bluetooth is not supported on this device.
     */
    NO_BLUETOOTH_SUPPORT(0x02),
    /**
     * Bluetooth is not enabled on this device.
     */
    BLUETOOTH_NOT_ENABLED(0x03),
    /**
     * User is currently connected to his or her headphones.
     */
    HEADPHONES_CONNECTED(0x04);

    /**
     * Integer representation of the state.
     */
    private final int value;

    /**
     * Enumerator constructor.
     * 
     * @param value Integer representation of connection state.
     */
    private MzConnectionState(int value) {
        // The value is fixed by the constructor argument, not by position. It matches ordinal()
        // today, but reordering the constants would not change it.
        this.value = value;
    }

    /**
     * Gets the integer representation of the state.
     * 
     * @return Integer representation of the state.
     */
    public int getValue() {
        return value;
    }
}
