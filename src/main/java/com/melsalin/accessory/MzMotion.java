package com.melsalin.accessory;

/**
 * Motion constants.
 * 
 */
public interface MzMotion {
    /**
     * User is moving.
     */
    public static final int MOVING = 0;

    /**
     * Headphones are vertical.
     */
    public static final int VERTICAL = 1;
    /**
     * User is still.
     */
    public static final int STILL = 2;
    /**
     * User is walking.
     */
    public static final int WALKING = 3;
    /**
     * User is bobbing.
     */
    public static final int BOBBING = 4;
    /**
     * Something else; undefined state.
     */
    public static final int OTHER = 5;
}
