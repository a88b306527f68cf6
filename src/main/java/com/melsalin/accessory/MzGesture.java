package com.melsalin.accessory;

/**
 * A reference to all known gestures emitted by the Muzik Headphones.
 * 
 */
public enum MzGesture {
    /**
     * Button forward press.
     */
    BUTTON_FORWARD(0x02, false),
    /**
     * Button up press.
     */
    BUTTON_UP(0x03, false),
    /**
     * Button back press.
     */
    BUTTON_BACK(0x04, false),
    /**
     * Button down press.
     */
    BUTTON_DOWN(0x05, false),
    /**
     * Swipe up.
     */
    SWIPE_UP(0x06, true),
    /**
     * Swipe fast up.
     */
    SWIPE_FAST_UP(0x07, true),
    /**
     * Swipe down.
     */
    SWIPE_DOWN(0x08, true),
    /**
     * Swipe fast down.
     */
    SWIPE_FAST_DOWN(0x09, true),
    /**
     * Swipe back.
     */
    SWIPE_BACK(0x0A, true),
    /**
     * Swipe forward.
     */
    SWIPE_FORWARD(0x0B, true),
    /**
     * Tap.
     */
    TAP(0x0C, true),
    /**
     * Tap and hold.
     */
    TAP_HOLD(0x0D, true);

    /**
     * Gesture value.
     */
    private final int value;

    /**
     * Gesture passthrough status.
     */
    private final boolean isPassthrough;

    /**
     * Enumerator constructor.
     * 
     * @param value Gesture value.
     * @param isPassthrough Gesture passthrough status.
     */
    private MzGesture(int value, boolean isPassthrough) {
        // Values run from 0x02 to 0x0D with no gaps. The four button gestures are the only ones
        // that are not passthrough; every swipe and tap gesture is.
        this.value = value;
        this.isPassthrough = isPassthrough;
    }

    /**
     * Gets the gesture value.
     * 
     * @return The gesture value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Gets the gesture passthrough status.
     * 
     * @return True if this is a passthrough gesture.
     */
    public boolean isPassthrough() {
        return isPassthrough;

    }
}
