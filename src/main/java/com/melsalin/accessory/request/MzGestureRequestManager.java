package com.melsalin.accessory.request;

import android.util.Log;

import com.melsalin.accessory.MzConnectionState;
import com.melsalin.accessory.MzGesture;
import com.melsalin.accessory.PacketFactory;
import com.melsalin.accessory.callback.IMzGestureCallback;
import com.melsalin.accessory.processor.IMzGestureProcessorCallback;
import com.melsalin.accessory.processor.MzGestureProcessor;
import com.melsalin.accessory.server.BluetoothServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Tracks server gesture packet callbacks.
 */
public class MzGestureRequestManager implements IMzGestureProcessorCallback, Observer {
    private static final String TAG = "MzGestureRequestManager";
    private final BluetoothServer server;
    private final PacketFactory packetFactory;
    private HashMap<Integer, IMzGestureCallback> callbacks;

    private final byte DISABLE_ALL = 0;
    private final byte ENABLE_SWIPE_UP = 1;
    private final byte ENABLE_SWIPE_FAST_UP = 2;
    private final byte ENABLE_SWIPE_DOWN = 4;
    private final byte ENABLE_SWIPE_FAST_DOWN = 8;
    private final byte ENABLE_SWIPE_BACK = 16;
    private final byte ENABLE_SWIPE_FWD = 32;
    private final byte ENABLE_TAP = 64;
    private final byte ENABLE_TAP_HOLD = -128;
    private byte passthroughState;

    public MzGestureRequestManager(BluetoothServer server, PacketFactory packetFactory) {
        this.server = server;
        this.server.addProcessor(new MzGestureProcessor(this));

        this.packetFactory = packetFactory;
        callbacks = new HashMap<Integer, IMzGestureCallback>();
        server.addObserver(this);
    }

    /**
     * Registers for all gestures.
     * @param callback Callback that will be notified when a gesture is received.
     * @param includePassthroughGestures Indicates whether passthrough gestures are registered as well.
     */
    public synchronized void registerForAllGestures(IMzGestureCallback callback, boolean includePassthroughGestures) {
        if (null == callback) {
            throw new IllegalArgumentException("MzGesture callback cannot be null.");
        }

        if (includePassthroughGestures) {
            registerForGestures(callback, MzGesture.values());
        }
        else {
            ArrayList<MzGesture> gesturesToRegister = new ArrayList<MzGesture>();
            for (MzGesture gesture : MzGesture.values()) {
                if (!gesture.isPassthrough()) {
                    gesturesToRegister.add(gesture);
                }
            }
            registerForGestures(callback, gesturesToRegister.toArray(new MzGesture[gesturesToRegister.size()]));
        }
    }

    /**
     * Registers for specific gestures.
     * @param callback Callback that will be notified when a gesture is received.
     * @param gestures MzGesture(s) to be registered.
     */
    public synchronized void registerForGestures(IMzGestureCallback callback, MzGesture... gestures) {
        if (null == callback) {
            throw new IllegalArgumentException("MzGesture callback cannot be null.");
        }

        for (MzGesture gesture : gestures) {
            callbacks.put(gesture.getValue(), callback);
        }

        updatePassthroughStateAndSync(gestures, true);
    }

    /**
     * Unregister for all registered gestures.
     * @param includePassthroughGestures Indicates whether to unregister passthrough gestures as well.
     */
    public synchronized void unregisterForAllGestures(boolean includePassthroughGestures) {
        if (includePassthroughGestures) {
            unregisterForGestures(MzGesture.values());
        }
        else {
            ArrayList<MzGesture> gesturesToRemove = new ArrayList<MzGesture>();
            for (MzGesture gesture : MzGesture.values()) {
                if (!gesture.isPassthrough()) {
                    gesturesToRemove.add(gesture);
                }
            }
            unregisterForGestures(gesturesToRemove.toArray(new MzGesture[gesturesToRemove.size()]));
        }
    }

    /**
     * Unregisters for the given gestures, removing the callback registered for each of them.
     * @param gestures MzGesture(s) to be unregistered.
     */
    public synchronized void unregisterForGestures(MzGesture... gestures) {
        for (MzGesture gesture : gestures) {
            callbacks.remove(gesture.getValue());
        }

        updatePassthroughStateAndSync(gestures, false);
    }

    @Override
    public synchronized void onResponseReceived(int gesturePacketCommand, byte[] data) {
        IMzGestureCallback callback = callbacks.get(gesturePacketCommand);
        if (null != callback) {
            MzGesture commandAsGesture = null;

            // Retrieve the MzGesture from the integer command received from the headphones
            for (MzGesture gesture : MzGesture.values()) {
                if (gesture.getValue() == gesturePacketCommand) {
                    commandAsGesture = gesture;
                    break;
                }
            }

            if (null != commandAsGesture) {
                callback.onResponseReceived(commandAsGesture, data);
            }
            else {
                Log.e(TAG, "Received unknown gesture index: " + gesturePacketCommand);
            }
        }
    }

    private void updatePassthroughStateAndSync(MzGesture[] gesturesToUpdate, boolean register) {
            byte passthroughStateNew = passthroughState; // keep a copy of the current state of passthrough packet

            // Update the passthroughState (the variable) to reflect the new state of the
            // gesture stuff like a composite state
            for (MzGesture gesture : gesturesToUpdate) {
                if (gesture.isPassthrough()) {
                    passthroughStateNew = register ?
                                            (byte)(passthroughStateNew | getPassthroughByte(gesture.getValue())) // if true, set the new gesture as enabled
                                          : (byte)(passthroughStateNew & (byte)~getPassthroughByte(gesture.getValue())); // if false, set the gesture to disabled
                }
            }

            // IF the new state is different then the old state, send a packet to update the state
            if (passthroughState != passthroughStateNew) {
                passthroughState = passthroughStateNew;
                server.sendPacket(packetFactory.packetSetGesturePassthrough(passthroughState));
            }
    }

    private byte getPassthroughByte(int gesture) {
        if (MzGesture.SWIPE_UP.getValue() == gesture) {
            return ENABLE_SWIPE_UP;
        }
        else if (MzGesture.SWIPE_FAST_UP.getValue() == gesture) {
            return ENABLE_SWIPE_FAST_UP;
        }
        else if (MzGesture.SWIPE_DOWN.getValue() == gesture) {
            return ENABLE_SWIPE_DOWN;
        }
        else if (MzGesture.SWIPE_FAST_DOWN.getValue() == gesture) {
            return ENABLE_SWIPE_FAST_DOWN;
        }
        else if (MzGesture.SWIPE_BACK.getValue() == gesture) {
            return ENABLE_SWIPE_BACK;
        }
        else if (MzGesture.SWIPE_FORWARD.getValue() == gesture) {
            return ENABLE_SWIPE_FWD;
        }
        else if (MzGesture.TAP.getValue() == gesture) {
            return ENABLE_TAP;
        } else if (MzGesture.TAP_HOLD.getValue() == gesture) {
            return ENABLE_TAP_HOLD;
        }

        return DISABLE_ALL;
    }

    @Override
    public void update(Observable observable, Object data) {
        MzConnectionState connectionState = (MzConnectionState)data;
        if (passthroughState != DISABLE_ALL && connectionState == MzConnectionState.HEADPHONES_CONNECTED) {
            // Since the current connection state was headphones connected, just reset the passthrough state
            server.sendPacket(packetFactory.packetSetGesturePassthrough(passthroughState));
        }
    }
}
