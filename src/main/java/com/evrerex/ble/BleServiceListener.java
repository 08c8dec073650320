package com.evrerex.ble;

/**
 * Callbacks from BleManager to the service that owns it.
 */
public interface BleServiceListener {
    void onConnected();

    void onDisconnected();

    void onServiceDiscovered();

    /**
     * One notification chunk of a characteristic; data may be null.
     */
    void onDataAvailable(String serviceUuid, String characteristicUuid, String action, byte[] data);
}
