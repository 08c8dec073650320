/*
 * Static Bluetooth helpers: one fetches the adapter through the BluetoothManager system service,
 * the other combines the LE feature flag with that adapter into one of the three status codes.
 */
package com.evrerex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BleUtils {
    public static final int BLE_STATUS_OK = 0;
    public static final int BLE_STATUS_NO_BLUETOOTH = 1;
    public static final int BLE_STATUS_NO_BLE = 2;

    /**
     * The phone's adapter, or null where it has none.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static int getBleStatus(Context context) {
        // The LE feature is checked first, so a phone lacking it reports NO_BLE even when it also
        // has no adapter.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BLE_STATUS_NO_BLE;
        }
        return getBluetoothAdapter(context) == null ? BLE_STATUS_NO_BLUETOOTH : BLE_STATUS_OK;
    }
}
