package com.melsalin.accessory;

import com.melsalin.accessory.callback.IAccelerometerCallback;
import com.melsalin.accessory.callback.IAutoPlayCallback;
import com.melsalin.accessory.callback.IBatteryLevelCallback;
import com.melsalin.accessory.callback.IBluetoothLocalNameCallback;
import com.melsalin.accessory.callback.IChargeStatusCallback;
import com.melsalin.accessory.callback.IFirmwareVersionCallback;
import com.melsalin.accessory.callback.IHardwareVersionCallback;
import com.melsalin.accessory.callback.IManufacturerCallback;
import com.melsalin.accessory.callback.IMotionCallback;
import com.melsalin.accessory.callback.IMspVersionCallback;
import com.melsalin.accessory.callback.IMzConnectionStateCallback;
import com.melsalin.accessory.callback.IMzGestureCallback;
import com.melsalin.accessory.callback.ISerialNumberCallback;
import com.melsalin.accessory.motion.AccelerometerBuffer;
import com.melsalin.accessory.motion.MzMotionAnalyzer;
import com.melsalin.accessory.request.AccelerometerRequestManager;
import com.melsalin.accessory.request.AutoPlayRequestManager;
import com.melsalin.accessory.request.BatteryLevelRequestManager;
import com.melsalin.accessory.request.BluetoothLocalNameRequestManager;
import com.melsalin.accessory.request.ChargeStatusRequestManager;
import com.melsalin.accessory.request.FirmwareVersionRequestManager;
import com.melsalin.accessory.request.HardwareVersionRequestManager;
import com.melsalin.accessory.request.ManufacturerRequestManager;
import com.melsalin.accessory.request.MspVersionRequestManager;
import com.melsalin.accessory.request.MzConnectionStateManager;
import com.melsalin.accessory.request.MzGestureRequestManager;
import com.melsalin.accessory.request.SerialNumberRequestManager;
import com.melsalin.accessory.server.BluetoothServer;

/**
 * An abstraction of the Muzik Headphones accessory. <br />
 * <br />
 * Check a connection's status by calling {@link MzAccessory#isConnected()}.
 * 
 */
public class MzAccessory {
    /**
     * This library version string.
     */
    private static final String LIBRARY_VERSION = "2.0.2";

    /**
     * Instance of local Bluetooth server.
     */
    private BluetoothServer server = new BluetoothServer();

    /**
     * Instance of accelerometer request manager.
     */
    private AccelerometerRequestManager accelerometerRequestManager;

    /**
     * Instance of auto play request manager.
     */
    private AutoPlayRequestManager autoPlayRequestManager;

    /**
     * Instance of battery level request manager.
     */
    private BatteryLevelRequestManager batteryLevelRequestManager;

    /**
     * Instance of bluetooth local name request manager.
     */
    private BluetoothLocalNameRequestManager bluetoothLocalNameRequestManager;

    /**
     * Instance of charge status request manager.
     */
    private ChargeStatusRequestManager chargeStatusRequestManager;

    /**
     * Instance of firmware version request manager.
     */
    private FirmwareVersionRequestManager firmwareVersionRequestManager;

    /**
     * Instance of gesture subscription manager.
     */
    private MzGestureRequestManager mzGestureRequestManager;

    /**
     * Instance of hardware version request manager.
     */
    private HardwareVersionRequestManager hardwareVersionRequestManager;

    /**
     * Instance of MSP430 microcontroller firmware version request manager.
     */
    private MspVersionRequestManager mspVersionRequestManager;

    /**
     * Instance of a manufacturer request manager.
     */
    private ManufacturerRequestManager manufacturerRequestManager;

    /**
     * Instance of serial number request manager.
     */
    private SerialNumberRequestManager serialNumberRequestManager;

    /**
     * Manager for current connection state.
     */
    private MzConnectionStateManager mzConnectionStateManager;

    /**
     * Blank constructor. Connection is not established until {@link MzAccessory#startServer()} is called.
     */
    public MzAccessory() {
    }

    /**
     * Starts the server for connecting to the headphones.
     */
    public void startServer() {
        // The server is started before the accelerometer manager is built. This is the only place
        // that manager is created, so every motion, accelerometer and buffer method needs
        // startServer to have run at least once. Later calls reuse the manager built by the first,
        // so its processor stays the only one that claims accelerometer samples.
        server.startServer();
        accelerometerRequestManager = accelerometerRequestManager == null
            ? new AccelerometerRequestManager(server, PacketFactory.getInstance())
            : accelerometerRequestManager;
    }

    /**
     * Stops the server for connecting to the headphones, removes <i>ALL</i> registered data listeners and resets
     * the motion analyzer and accelerometer buffer size.
     */
    public void stopServer() {
        // Unregister all current listeners while the server still runs, since removing them sends
        // packets; the server is stopped last.
        unregisterForAllGestures(true);
        // The accelerometer manager exists only once startServer has run.
        if (accelerometerRequestManager != null) {
            unregisterForAllMotions();
            unregisterForAccelerometerDataStream();
            stopBufferingAccelerometerData();
            resetDefaultMotionAnalyzer();
            // Puts the buffer size back to the library default, so the next session does not
            // inherit a size set during this one.
            setAccelerometerBufferSize(AccelerometerBuffer.DEFAULT_MAX_SIZE);
        }
        server.stopServer();
    }

    /**
     * Tests if the headphones are connected.
     * 
     * @return True if the headphones are currently connected.
     */
    public boolean isConnected() {
        // Answers from the local server's state; nothing is sent to the headphones.
        return server.isConnected();
    }

    /**
     * Registers a listener to receive connection status updates.
     * 
     * @param listener Listener to receive connection status updates.
     */
    public void registerForConnectionState(IMzConnectionStateCallback listener) {
        // Created on first registration and then reused, so all connection listeners go through
        // one manager. It is bound to server, which is assigned once and never replaced.
        mzConnectionStateManager = mzConnectionStateManager == null
            ? new MzConnectionStateManager(server)
            : mzConnectionStateManager;
        mzConnectionStateManager.registerForConnectionState(listener);
    }

    /**
     * Unregisters the data listener registered for receiving connection status updates.
     * 
     * @see MzAccessory#registerForConnectionState(IMzConnectionStateCallback)
     */
    public synchronized void unregisterForConnectionState() {
        // The manager is only created in registerForConnectionState; before that there is nothing
        // to unregister.
        if (mzConnectionStateManager != null) {
            mzConnectionStateManager.unregisterForConnectionState();
        }
    }

    /**
     * Registers a listener to listen for the given gestures.
     * 
     * @param listener Listener to receive registered gesture callbacks.
     * @param gestures Gestures to register for.
     */
    public void registerForGestures(IMzGestureCallback listener, MzGesture... gestures) {
        // Whichever of the four gesture methods runs first creates the manager, and all four then
        // share it. Registrations and removals therefore act on the same state.
        mzGestureRequestManager = mzGestureRequestManager == null
            ? new MzGestureRequestManager(server, PacketFactory.getInstance())
            : mzGestureRequestManager;
        mzGestureRequestManager.registerForGestures(listener, gestures);
    }

    /**
     * Registers a listener to listen for <b>ALL</b> gestures.
     * 
     * @param listener Listener to receive registered gesture callbacks.
     * @param includePassthroughGestures Whether passthrough gestures are included.
     */
    public void registerForAllGestures(IMzGestureCallback listener, boolean includePassthroughGestures) {
        mzGestureRequestManager = mzGestureRequestManager == null
            ? new MzGestureRequestManager(server, PacketFactory.getInstance())
            : mzGestureRequestManager;
        mzGestureRequestManager.registerForAllGestures(listener, includePassthroughGestures);
    }

    /**
     * Unregisters a listener currently listening for given gestures.
     * 
     * @param gestures Gestures to unregister for.
     * @see MzAccessory#registerForGestures(IMzGestureCallback, MzGesture...)
     */
    public void unregisterForGestures(MzGesture... gestures) {
        // Called before any registration, this still builds a manager and forwards the request
        // instead of skipping it.
        mzGestureRequestManager = mzGestureRequestManager == null
            ? new MzGestureRequestManager(server, PacketFactory.getInstance())
            : mzGestureRequestManager;
        mzGestureRequestManager.unregisterForGestures(gestures);
    }

    /**
     * Unregisters listeners currently listening for <b>ALL</b> gestures.
     * 
     * @param includePassthroughGestures Whether passthrough gestures are included.
     * @see MzAccessory#registerForAllGestures(IMzGestureCallback, boolean)
     */
    public void unregisterForAllGestures(boolean includePassthroughGestures) {
        mzGestureRequestManager = mzGestureRequestManager == null
            ? new MzGestureRequestManager(server, PacketFactory.getInstance())
            : mzGestureRequestManager;
        mzGestureRequestManager.unregisterForAllGestures(includePassthroughGestures);
    }

    /**
     * Registers a listener to listen for the given motions.
     * 
     * @param listener Listener to receive registered motion callbacks.
     * @param motions Motions to register for.
     */
    public void registerForMotions(IMotionCallback listener, int... motions) {
        // Uses the manager built in startServer, with no lazy creation, so this fails if
        // startServer has not been called.
        accelerometerRequestManager.registerForMotions(listener, motions);
    }

    /**
     * Unregisters a listener currently listening for given motions.
     * 
     * @param motions Motions to unregister for.
     * @see MzAccessory#registerForMotions(IMotionCallback, int...)
     */
    public void unregisterForMotions(int... motions) {
        accelerometerRequestManager.unregisterForMotions(motions);
    }

    /**
     * Unregisters listeners currently listening for all motions.
     */
    public synchronized void unregisterForAllMotions() {
        accelerometerRequestManager.unregisterForAllMotions();
    }

    /**
     * Sets the {@link MzMotionAnalyzer} used for analyzing accelerometer motion data.
     * 
     * @param analyzer {@link MzMotionAnalyzer} instance to use for analyzing accelerometer motion data.
     */
    public void setMotionAnalyzer(MzMotionAnalyzer analyzer) {
        accelerometerRequestManager.setMotionAnalyzer(analyzer);
    }

    /**
     * Resets the {@link MzMotionAnalyzer} instance to the default instance.
     */
    public void resetDefaultMotionAnalyzer() {
        accelerometerRequestManager.resetDefaultMotionAnalyzer();
    }

    /**
     * Fetches a single accelerometer sample from the accessory.
     * 
     * @param listener Listener to receive the accelerometer data callback.
     */
    public void getAccelerometerSample(IAccelerometerCallback listener) {
        accelerometerRequestManager.getAccelerometerSample(listener);
    }

    /**
     * Registers a listener to receive a stream of accelerometer data.
     * 
     * @param listener Listener to receive accelerometer data callbacks.
     */
    public void registerForAccelerometerDataStream(IAccelerometerCallback listener) {
        accelerometerRequestManager.registerForAccelerometerDataStream(listener);
    }

    /**
     * Unregisters the data listener currently listening for accelerometer data.
     * 
     * @see MzAccessory#registerForAccelerometerDataStream(IAccelerometerCallback)
     */
    public void unregisterForAccelerometerDataStream() {
        accelerometerRequestManager.unregisterForAccelerometerDataStream();
    }

    /**
     * Starts buffering accelerometer data.
     */
    public void startBufferingAccelerometerData() {
        accelerometerRequestManager.startBufferingAccelerometerData();
    }

    /**
     * Stops buffering accelerometer data.
     */
    public void stopBufferingAccelerometerData() {
        accelerometerRequestManager.stopBufferingAccelerometerData();
    }

    /**
     * Takes a snapshot of the current accelerometer buffer.
     * 
     * @return Snapshot of the current accelerometer buffer.
     * @see MzAccessory#startBufferingAccelerometerData()
     * @see MzAccessory#setAccelerometerBufferSize(int)
     */
    public AccelerometerBuffer getBufferSnapshot() {
        return accelerometerRequestManager.getBufferSnapshot();
    }

    /**
     * Sets the maximum size of the accelerometer buffer.
     *
     * @param size Maximum number of elements the accelerometer buffer can contain.
     */
    public void setAccelerometerBufferSize(int size) {
        // Shares the manager used for streaming and buffering. stopServer sets the size back to
        // AccelerometerBuffer.DEFAULT_MAX_SIZE.
        accelerometerRequestManager.setAccelerometerBufferSize(size);
    }

    /**
     * Requests the battery level from the headphones.
     * 
     * @param listener Listener that receives this request's battery level update.
     */
    public void getBatteryLevel(IBatteryLevelCallback listener) {
        // Created on first request and reused afterwards. Every request manager gets the same
        // server and the singleton PacketFactory.
        batteryLevelRequestManager = batteryLevelRequestManager == null
            ? new BatteryLevelRequestManager(server, PacketFactory.getInstance())
            : batteryLevelRequestManager;
        batteryLevelRequestManager.getBatteryLevel(listener);
    }

    /**
     * Gets the Bluetooth local name of the headphones. The callback contains the Bluetooth local name.
     * To change this name see {@link MzAccessory#setBluetoothLocalName(String)}.
     * 
     * @param listener Listener to receive the Bluetooth local name update.
     */
    public void getBluetoothLocalName(IBluetoothLocalNameCallback listener) {
        // The get and set name methods share one manager, and whichever runs first creates it.
        bluetoothLocalNameRequestManager = bluetoothLocalNameRequestManager == null
            ? new BluetoothLocalNameRequestManager(server, PacketFactory.getInstance())
            : bluetoothLocalNameRequestManager;
        bluetoothLocalNameRequestManager.getBluetoothLocalName(listener);
    }

    /**
     * Sets the local Bluetooth name for the headphones.
     * 
     * @param name New Bluetooth local name.
     */
    public void setBluetoothLocalName(String name) {
        bluetoothLocalNameRequestManager = bluetoothLocalNameRequestManager == null
            ? new BluetoothLocalNameRequestManager(server, PacketFactory.getInstance())
            : bluetoothLocalNameRequestManager;
        bluetoothLocalNameRequestManager.setBluetoothLocalName(name);
    }

    /**
     * Gets the auto play setting of the headphones. The callback contains the state of the headphones' auto play
     * setting. To set it, refer to {@link MzAccessory#setAutoPlaySetting(IAutoPlayCallback, boolean)}.
     * 
     * @param listener Listener to receive the auto play setting.
     */
    public void getAutoPlaySetting(IAutoPlayCallback listener) {
        // The get and set auto play methods share one manager, and whichever runs first creates
        // it.
        autoPlayRequestManager = autoPlayRequestManager == null
            ? new AutoPlayRequestManager(server, PacketFactory.getInstance())
            : autoPlayRequestManager;
        autoPlayRequestManager.getAutoPlaySetting(listener);
    }

    /**
     * Sets the auto play setting on the headphones.
     * 
     * @param listener Listener to update the status of setting the auto play setting.
     * @param autoPlay New state of the headphones auto play setting.
     */
    public void setAutoPlaySetting(IAutoPlayCallback listener, boolean autoPlay) {
        autoPlayRequestManager = autoPlayRequestManager == null
            ? new AutoPlayRequestManager(server, PacketFactory.getInstance())
            : autoPlayRequestManager;
        autoPlayRequestManager.setAutoPlaySetting(listener, autoPlay);
    }

    /**
     * Gets the charge status from the headphones. The callback contains the current charge status of the headphones.
     * 
     * @param listener Listener to be sent the charge status of the headphones.
     */
    public void getChargeStatus(IChargeStatusCallback listener) {
        chargeStatusRequestManager = chargeStatusRequestManager == null
            ? new ChargeStatusRequestManager(server, PacketFactory.getInstance())
            : chargeStatusRequestManager;
        chargeStatusRequestManager.getChargeStatus(listener);
    }

    /**
     * Gets the serial number from the headphones. The callback contains the serial number of the headphones.
     * 
     * @param listener Listener to be sent serial number of the headphones. 
     */
    public void getSerialNumber(ISerialNumberCallback listener) {
        serialNumberRequestManager = serialNumberRequestManager == null
            ? new SerialNumberRequestManager(server, PacketFactory.getInstance())
            : serialNumberRequestManager;
        serialNumberRequestManager.getSerialNumber(listener);
    }

    /**
     * Gets the manufacturer of the headphones. The callback contains the manufacturer of the headphones.
     * 
     * @param listener Listener to be sent manufacturer of the headphones.
     */
    public void getManufacturer(IManufacturerCallback listener) {
        manufacturerRequestManager = manufacturerRequestManager == null
            ? new ManufacturerRequestManager(server, PacketFactory.getInstance())
            : manufacturerRequestManager;
        manufacturerRequestManager.getManufacturer(listener);
    }

    /**
     * Gets the firmware version from the headphones.
     * 
     * @param listener Listener to be sent the firmware version.
     */
    public void getFirmwareVersion(IFirmwareVersionCallback listener) {
        firmwareVersionRequestManager = firmwareVersionRequestManager == null
            ? new FirmwareVersionRequestManager(server, PacketFactory.getInstance())
            : firmwareVersionRequestManager;
        firmwareVersionRequestManager.getFirmwareVersion(listener);
    }

    /**
     * Gets the hardware version from the headphones.
     * 
     * @param listener Listener to be sent the hardware version.
     */
    public void getHardwareVersion(IHardwareVersionCallback listener) {
        hardwareVersionRequestManager = hardwareVersionRequestManager == null
            ? new HardwareVersionRequestManager(server, PacketFactory.getInstance())
            : hardwareVersionRequestManager;
        hardwareVersionRequestManager.getHardwareVersion(listener);
    }

    /**
     * Gets the MSP430 microcontroller firmware version from the headphones.
     * 
     * @param listener Listener to be sent the firmware version.
     */
    public void getMspVersion(IMspVersionCallback listener) {
        mspVersionRequestManager = mspVersionRequestManager == null
            ? new MspVersionRequestManager(server, PacketFactory.getInstance())
            : mspVersionRequestManager;
        mspVersionRequestManager.getMspVersion(listener);
    }

    /**
     * Gets the current library version.
     * 
     * @return this library version.
     */
    public String getLibraryVersion() {
        // A constant of this class, not read from the headphones, so it can be read without a
        // connection.
        return LIBRARY_VERSION;
    }
}
