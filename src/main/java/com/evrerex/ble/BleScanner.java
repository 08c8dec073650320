/*
 * Wraps BluetoothLeScanner in a start/stop pair guarded by mScanning, so a second start while
 * scanning does nothing. Results are re-posted to the main looper and dropped there once stopped;
 * the same handler runs the timed stop when setScanPeriod gave a positive period before start.
 */
package com.evrerex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs an LE scan and hands each result to the callback on the main thread. A scan period above
 * zero ends the scan after that many milliseconds.
 */
public class BleScanner {

    public interface BleScanCallback {
        void onLeScan(BluetoothDevice device, int rssi);
    }

    private final BluetoothAdapter mBluetoothAdapter;
    private final BleScanCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mScanPeriod = 0;
    private boolean mScanning = false;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, so results queued before stop() are discarded
                    // rather than delivered after it.
                    if (mScanning) {
                        mCallback.onLeScan(result.getDevice(), result.getRssi());
                    }
                }
            });
        }
    };

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    public BleScanner(BluetoothAdapter adapter, BleScanCallback callback) {
        mBluetoothAdapter = adapter;
        mCallback = callback;
    }

    public void setScanPeriod(int period) {
        mScanPeriod = period;
    }

    public void start() {
        if (mScanning) {
            return;
        }
        // The adapter gives no scanner while Bluetooth is off; start then returns without scanning
        // and mScanning stays false.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        mScanning = true;
        scanner.startScan(mScanCallback);
        if (mScanPeriod > 0) {
            mHandler.postDelayed(mStopRunnable, mScanPeriod);
        }
    }

    public void stop() {
        // Removed before the mScanning check, so a pending timed stop is cancelled even when no
        // scan runs.
        mHandler.removeCallbacks(mStopRunnable);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        // Exceptions from stopping are ignored; mScanning is already false, so a later start can
        // scan again.
        try {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        } catch (Exception e) {
        }
    }
}
