/*
 * Turns the callbacks of one BluetoothGatt link into BleServiceListener calls and keeps the handle
 * that writes, notifications and the service list use. initialize must run first, since connect
 * returns false while no adapter is stored. mState moves to CONNECTING in connect, to CONNECTED
 * only after a successful discovery, and back to DISCONNECTED on disconnect, a dropped link or a
 * failing connect; close releases the handle.
 */
package com.evrerex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.evrerex.smartlink.SmartLinkService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One GATT connection. Once connected it discovers the services, lets the listener pick its
 * characteristic and only then reports the link as connected.
 */
public class BleManager {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BleServiceListener mListener;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Volatile because the GATT callbacks may change it on a thread other than the one calling
     * getState.
     */
    private volatile int mState = STATE_DISCONNECTED;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mState != STATE_DISCONNECTED) {
                // Reached only while mState is not yet DISCONNECTED: disconnect() sets it first,
                // so a drop the app asked for reports nothing to the listener.
                mState = STATE_DISCONNECTED;
                if (mListener != null) mListener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery returns here, leaving mState at CONNECTING and the listener
            // uncalled.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            // onServiceDiscovered runs before mState becomes CONNECTED, so the listener chooses
            // its characteristic while getState still reports CONNECTING.
            if (mListener != null) mListener.onServiceDiscovered();
            mState = STATE_CONNECTED;
            if (mListener != null) mListener.onConnected();
        }

        // Two overloads cover both callback forms: this one reads the value off the
        // characteristic, the next gets it as an argument; both end in dataAvailable.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dataAvailable(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            dataAvailable(characteristic, value);
        }
    };

    /**
     * mListener is read on each call, so a listener set after connecting still receives data.
     */
    private void dataAvailable(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (mListener != null) {
            mListener.onDataAvailable(characteristic.getService().getUuid().toString(),
                    characteristic.getUuid().toString(), SmartLinkService.ACTION_DATA_AVAILABLE, value);
        }
    }

    public void setServiceListener(BleServiceListener listener) {
        mListener = listener;
    }

    public boolean initialize(Context context) {
        mBluetoothAdapter = BleUtils.getBluetoothAdapter(context);
        return mBluetoothAdapter != null;
    }

    public boolean connect(Context context, String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Set before connectGatt so a callback arriving meanwhile sees CONNECTING; an
            // exception, such as getRemoteDevice rejecting a malformed address, restores
            // DISCONNECTED.
            mState = STATE_CONNECTING;
            BluetoothGatt gatt = device.connectGatt(context, false, mGattCallback);
            // A handle the state callback already stored is kept; only when none exists is the
            // returned one taken.
            if (mBluetoothGatt == null) mBluetoothGatt = gatt;
            return gatt != null;
        } catch (Exception e) {
            mState = STATE_DISCONNECTED;
            return false;
        }
    }

    public void disconnect() {
        mState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public int getState() {
        return mState;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return new ArrayList<>();
        return mBluetoothGatt.getServices();
    }

    /**
     * True only when every step that ran succeeded; without the descriptor only the local enable
     * counts.
     */
    public boolean setNotification(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) return false;
        boolean result = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // writeDescriptor is called before result is read, so the descriptor write is
            // attempted even when the local enable returned false.
            result = mBluetoothGatt.writeDescriptor(descriptor) && result;
        }
        return result;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt == null) return false;
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
