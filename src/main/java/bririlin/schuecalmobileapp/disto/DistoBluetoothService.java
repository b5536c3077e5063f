package bririlin.schuecalmobileapp.disto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * Bluetooth LE connection to a DISTO laser meter. It does not scan: it connects to a DISTO that is
 * already connected to the phone or bonded with it, switches on the distance notifications and
 * writes ASCII commands. Everything is reported to the handler given in setup.
 */
public class DistoBluetoothService {

    // Message codes sent to the handler.
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_DISTO_MEASUREMENT = 9;
    public static final int MESSAGE_CONNECTION_FAILED = 10;
    public static final int MESSAGE_CHARACTERISTIC_READ = 12;

    // Connection states, sent as arg1 of MESSAGE_STATE_CHANGE.
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final String DEVICE_NAME = "device_name";

    private static DistoBluetoothService instance;

    private Context context;
    private BluetoothManager bluetoothManager;
    private Handler handler;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic commandCharacteristic;
    private int state = STATE_NONE;

    public static synchronized DistoBluetoothService getInstance() {
        if (instance == null) {
            instance = new DistoBluetoothService();
        }
        return instance;
    }

    public synchronized void setupInitial(Context context) {
        if (context == null) {
            return;
        }
        this.context = context.getApplicationContext();
        bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Messages go to the handler set last.
     */
    public synchronized void setup(Handler handler) {
        this.handler = handler;
    }

    /**
     * The device's Bluetooth adapter, or null without Bluetooth.
     */
    public synchronized BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothManager == null) {
            return null;
        }
        return bluetoothManager.getAdapter();
    }

    /**
     * Connects to the first device named "DISTO..." among the connected Bluetooth LE devices, then
     * among the bonded ones. An existing connection is kept and reported again, so the handler set
     * last starts from a connected state as well.
     */
    public synchronized void connectToConnectedDevices() {
        if (state == STATE_CONNECTED) {
            sendConnected(bluetoothGatt.getDevice());
            return;
        }
        if (state == STATE_CONNECTING) {
            return;
        }

        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            sendMessage(MESSAGE_CONNECTION_FAILED);
            return;
        }

        BluetoothDevice disto = null;
        try {
            List<BluetoothDevice> devices = new ArrayList<>(bluetoothManager.getConnectedDevices(BluetoothProfile.GATT));
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null) {
                devices.addAll(bondedDevices);
            }
            for (BluetoothDevice device : devices) {
                if (isDisto(device)) {
                    disto = device;
                    break;
                }
            }
        } catch (SecurityException e) {
            // From Android 12 the device lists need the BLUETOOTH_CONNECT permission.
            SysUtils.logDebug("No Bluetooth permission: " + e.getMessage());
        }

        if (disto == null) {
            sendMessage(MESSAGE_CONNECTION_FAILED);
            return;
        }

        SysUtils.logDebug("Connecting to " + disto.getName());
        setState(STATE_CONNECTING);
        bluetoothGatt = disto.connectGatt(context, false, gattCallback);
        if (bluetoothGatt == null) {
            setState(STATE_NONE);
            sendMessage(MESSAGE_CONNECTION_FAILED);
        }
    }

    /**
     * Writes an ASCII command ("o", "g", "t", "s", ...) to the DISTO.
     *
     * @return true if the command was written, false while no DISTO is connected.
     */
    public synchronized boolean sendCommandBle(String command) {
        if (bluetoothGatt == null || commandCharacteristic == null || state != STATE_CONNECTED) {
            return false;
        }
        commandCharacteristic.setValue(command.getBytes(Charset.forName("US-ASCII")));
        return bluetoothGatt.writeCharacteristic(commandCharacteristic);
    }

    /**
     * Disconnects and closes the connection.
     */
    public synchronized void stop() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        commandCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        setState(STATE_NONE);
    }

    private static boolean isDisto(BluetoothDevice device) {
        String name = device.getName();
        return name != null && name.toUpperCase(Locale.US).startsWith("DISTO");
    }

    private synchronized void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        if (handler != null) {
            handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    private synchronized void sendMessage(int what) {
        if (handler != null) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    private synchronized void sendMessage(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Always sends the connected state, also when it was connected before.
     */
    private synchronized void sendConnected(BluetoothDevice device) {
        state = STATE_CONNECTED;
        if (handler != null) {
            handler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
            Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
            Bundle bundle = new Bundle();
            bundle.putString(DEVICE_NAME, device.getName());
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * A failed connection, or a device without the DISTO service, ends the connection and is
     * reported as MESSAGE_CONNECTION_FAILED.
     */
    private synchronized void connectionFailed(BluetoothGatt gatt) {
        closed(gatt);
        sendMessage(MESSAGE_CONNECTION_FAILED);
    }

    private synchronized void closed(BluetoothGatt gatt) {
        gatt.close();
        if (gatt == bluetoothGatt) {
            bluetoothGatt = null;
            commandCharacteristic = null;
            setState(STATE_NONE);
        }
    }

    /**
     * Switches on the distance notifications. The connection counts as established once the
     * descriptor is written, so commands don't collide with that write.
     */
    private synchronized void servicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != bluetoothGatt) {
            return;
        }
        BluetoothGattService service = gatt.getService(DISTOtransfer.DISTO_SERVICE);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            connectionFailed(gatt);
            return;
        }

        commandCharacteristic = service.getCharacteristic(DISTOtransfer.DISTO_CHARACTERISTIC_COMMAND);

        BluetoothGattCharacteristic distance = service.getCharacteristic(DISTOtransfer.DISTO_CHARACTERISTIC_DISTANCE);
        if (distance != null) {
            gatt.setCharacteristicNotification(distance, true);
            BluetoothGattDescriptor descriptor = distance.getDescriptor(DISTOtransfer.CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                if ((distance.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (distance.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }
        }
        sendConnected(gatt.getDevice());
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                SysUtils.logDebug("DISTO connection failed, status " + status);
                connectionFailed(gatt);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closed(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            servicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (DistoBluetoothService.this) {
                if (gatt == bluetoothGatt) {
                    sendConnected(gatt.getDevice());
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendMessage(MESSAGE_CHARACTERISTIC_READ, characteristic);
            }
        }

        /**
         * Every value the DISTO sends goes to the handler; a distance also as a DistoMeasurement.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            sendMessage(MESSAGE_CHARACTERISTIC_READ, characteristic);

            byte[] data = characteristic.getValue();
            if (DISTOtransfer.DISTO_CHARACTERISTIC_DISTANCE.equals(characteristic.getUuid())
                    && data != null && data.length >= 4) {
                float meters = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                sendMessage(MESSAGE_DISTO_MEASUREMENT, new DistoMeasurement(meters));
            }
        }
    };
}
