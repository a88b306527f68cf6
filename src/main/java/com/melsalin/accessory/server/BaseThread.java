/*
 * A thread whose kill sets a dead flag and interrupts it.
 */
package com.melsalin.accessory.server;

class BaseThread extends Thread {

    private boolean dead;

    public void kill() {

        dead = true;
        interrupt();
    }

    public boolean dead() {

        return dead;
    }
}
