/*
 * Runs a background service that owns one Bluetooth LE link through BleManager and relays bytes
 * between bound app components and the device. A start intent carrying EXTRA_CMD_START connects to
 * the address in EXTRA_DEVICE_ADDRESS and starts a send thread; EXTRA_CMD_STOP, or destruction,
 * tears both down. Bound clients send MSG_REQUEST messages whose MSG_DATA bytes go into a one-slot
 * mailbox guarded by mMessenger. The send thread drains that mailbox and writes to the
 * characteristic chosen in onServiceDiscovered, in packets of up to MAX_PACKAGE_SIZE bytes.
 * Incoming notifications are joined in mRecvData until Action.isEnd reports a whole packet, which
 * goes back as MSG_RESPONSE to the last client's reply Messenger; that client also receives
 * connection changes as MSG_BLE_STATUS.
 */
package com.evrerex.smartlink;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import com.evrerex.ble.BleManager;
import com.evrerex.ble.BleServiceListener;

import java.util.List;
import java.util.UUID;

public class SmartLinkService extends Service implements BleServiceListener {
    public static final String TAG = "SmartLinkService";
    /**
     * The package name, so the actions read "com.evrerex.smartlink.ACTION_GATT_CONNECTED" and so
     * on.
     */
    private static final String INTENT_PREFIX = SmartLinkService.class.getPackage().getName();

    public static final String ACTION_NAME = "com.evrerex.smartlink.SmartLinkService";
    public static final boolean DEBUG = false;
    public static final String DEVICE_NAME = "SmartLink";
    public static final String DEVICE_NAME_ANGHUI = "AnghuiBT iPlug";
    public static final String DEVICE_NAME_MULTILASER = "EVOLVE CONNECT";
    public static final int SERVICE_BOUND = 2;
    public static final int SERVICE_STARTED = 1;
    public static final int SERVICE_STOPPED = 0;

    public static final int BLE_CONNECT_DEVICE_TIMEOUT = 20 * 1000;
    public static final int BLE_SCANNING_DEVICES_TIMEOUT = 30 * 1000;
    public static final int BLE_SCANNING_DEVICES_INTERVAL = 30 * 1000;
    /**
     * Milliseconds the send thread sleeps between consecutive chunks of one request.
     */
    public static final int BLE_DATA_INTERVAL = 200;
    public static final int BLE_DELAY_TIME = 3000;

    /**
     * Compared with the upper 32 bits of a discovered UUID's most significant half;
     * CHARACTERISTIC_UUID is matched the same way.
     */
    public static final int SERVICE_UUID = 0x0000AA81;
    public static final int CHARACTERISTIC_UUID = 0x0000AA81;
    /**
     * Largest single characteristic write; longer requests are split into pieces of this size.
     */
    public static final int MAX_PACKAGE_SIZE = 20;

    /**
     * MSG_REQUEST goes from client to service with bytes under MSG_DATA, MSG_RESPONSE carries
     * reassembled incoming packets back, and MSG_BLE_STATUS carries BleManager.getState() in arg1.
     */
    public static final int MSG_REQUEST = 1;
    public static final int MSG_RESPONSE = 2;
    public static final int MSG_BLE_STATUS = 3;
    public static final String MSG_DATA = "MSG_DATA";

    /**
     * Values of EXTRA_CMD; an intent without the extra counts as a start.
     */
    public static final int EXTRA_CMD_START = 1;
    public static final int EXTRA_CMD_STOP = 0;

    public static final String ACTION_GATT_CONNECTED = INTENT_PREFIX + ".ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + ".ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + ".ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = INTENT_PREFIX + ".ACTION_DATA_AVAILABLE";
    public static final String EXTRA_SERVICE_UUID = INTENT_PREFIX + ".EXTRA_SERVICE_UUID";
    public static final String EXTRA_CHARACTERISTIC_UUID = INTENT_PREFIX + ".EXTRA_CHARACTERISTIC_UUID";
    public static final String EXTRA_DATA = INTENT_PREFIX + ".EXTRA_DATA";
    public static final String EXTRA_TEXT = INTENT_PREFIX + ".EXTRA_TEXT";
    public static final String EXTRA_DEVICE_ADDRESS = INTENT_PREFIX + ".EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_CMD = INTENT_PREFIX + ".EXTRA_CMD";

    private static final int NOTIFICATION_ID = 1;
    /**
     * One BleManager for the service's lifetime; each start command re-initializes it rather than
     * replacing it.
     */
    private final BleManager mBleManager = new BleManager();
    private String mDeviceAddress;
    private String mServiceUuid;
    private String mCharacteristicUuid;
    /**
     * Both fields point at the same characteristic once discovery finds a match; null means
     * nothing can be written yet.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;
    private BluetoothGattCharacteristic mDataCharacteristic = null;
    public static UUID getServiceUuid() {
        // Builds a new UUID on each call from fixed most- and least-significant 64-bit halves.
        return new UUID(187471027507200L, -9223371485494954757L);
    }
    /**
     * Set by a start command and cleared by a stop command or destruction; the send loop checks it
     * to decide whether to keep running.
     */
    private boolean mServiceStarted = false;
    private Thread mSendThread = null;
    /**
     * Number of bytes of the current incoming packet already held in mRecvData.
     */
    private int mRecvPos = 0;
    /**
     * Reassembly buffer of Action.MAX_LENGTH bytes; a fragment that would overflow it discards the
     * partial packet.
     */
    private byte[] mRecvData = new byte[Action.MAX_LENGTH];
    /**
     * Reply target of the most recent client message; responses and status updates go only to it,
     * and unbinding clears it.
     */
    private Messenger mReplyMessenger = null;



    @Override
    public void onCreate() {
        super.onCreate();
        // Registers for connection, discovery and data callbacks before any start command can
        // connect.
        mBleManager.setServiceListener(this);
    }

    private void createNotification() {
        // Builds an ongoing notification that the user cannot swipe away and uses it to move the
        // service to the foreground under NOTIFICATION_ID.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, (String)null);
        builder.setSmallIcon(R.mipmap.ic_smartlink);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_smartlink_round));
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentTitle(this.getResources().getString(R.string.app_name));

        final Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A restart by the system brings no intent and so no device address; the app's next start
        // command connects again.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int cmd = intent.getIntExtra(EXTRA_CMD, EXTRA_CMD_START);
        if (cmd == EXTRA_CMD_START) {
            // Check service is not running
            if (this.mServiceStarted == false) {
                // A start while the service is already running is ignored, so connecting to a
                // different address needs a stop command first.
                this.mServiceStarted = true;

                // Drops any earlier link before initializing, so at most one connection is open.
                mBleManager.disconnect();
                mBleManager.initialize(this);
                mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
                mBleManager.connect(getBaseContext(), mDeviceAddress);

                // Clears any request left from a previous run so it is not written to the new
                // device.
                mSendData = null;
                if ( mSendThread != null )
                    mSendThread.interrupt();
                // The send thread runs until mServiceStarted turns false or it is interrupted.
                mSendThread = new Thread(mSendRunnable);
                mSendThread.start();
            }
        }
        else  { // EXTRA_CMD_STOP
            // A stop command while the service is not running does nothing.
            if (this.mServiceStarted == true) {
                this.mServiceStarted = false;

                if ( mSendThread != null) {
                    mSendThread.interrupt();
                    mSendThread = null;
                }
                mSendData = null;
                mBleManager.disconnect();
                mBleManager.close();
                // With these cleared, any later request is dropped by the send loop instead of
                // being written.
                mNotifyCharacteristic = null;
                mDataCharacteristic = null;
                // Ends the service; onDestroy then finds mServiceStarted already false and skips
                // its own cleanup.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Handles destruction without a prior stop command by doing the same cleanup.
        if ( this.mServiceStarted == true) {
            this.mServiceStarted = false;
            if ( mSendThread != null) {
                mSendThread.interrupt();
                mSendThread = null;
            }
            mSendData = null;
            mBleManager.disconnect();
            mBleManager.close();
            mNotifyCharacteristic = null;
            mDataCharacteristic = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every client binds to the same Messenger, so all requests pass through one LocalHandler.
        return mMessenger.getBinder();
    }
    @Override
    public boolean onUnbind(final Intent intent) {
        // After unbinding, no responses or status updates are sent until a client messages again;
        // the base method returns false, so onRebind is not requested.
        mReplyMessenger = null;
        return super.onUnbind(intent);
    }

    /**
     * Runs on the looper of the thread that constructs the service and handles client messages one
     * at a time.
     */
    public class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST: {
                    // The sender's replyTo becomes the target for responses, replacing any earlier
                    // client.
                    mReplyMessenger = msg.replyTo;
                    final Bundle bundle = msg.getData();
                    // Only one pending request is held; a newer request replaces the previous one.
                    // Set under the monitor the send thread waits on, then the thread is woken.
                    synchronized (mMessenger) {
                        mSendData = bundle.getByteArray(MSG_DATA);
                        mMessenger.notify();
                    }
                    break;
                }
                case MSG_BLE_STATUS: {
                    Message message;
                    mReplyMessenger = msg.replyTo;
                    // Replies with the current BleManager state in arg1, and the saved replyTo
                    // also receives later connection callbacks.
                    message = Message.obtain(null, MSG_BLE_STATUS, mBleManager.getState(), 0);
                    try {
                        mReplyMessenger.send(message);
                    } catch (Exception e) { }
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }
    /**
     * Also serves as the monitor that guards mSendData between the handler and the send thread.
     */
    final private Messenger mMessenger = new Messenger(new LocalHandler());
    /**
     * Pending outgoing bytes, null when none; read and written under the mMessenger monitor except
     * for the resets on start, stop and destruction.
     */
    private byte[] mSendData = null;

    // Waits for a request and writes its data to the characteristic in packets of at most MAX_PACKAGE_SIZE bytes
    private Runnable mSendRunnable = new Runnable () {
        @Override
        public void run() {
            // Interrupting the thread makes wait or sleep throw InterruptedException, which the
            // outer catch absorbs, ending the loop even while mServiceStarted is still true.
            try {
                while ( mServiceStarted == true) {
                    byte[] sendData;
                    // A request that came while the thread was busy is sent without waiting. The
                    // request is taken and cleared here, so a newer one cannot change it mid-send.
                    synchronized (mMessenger) {
                        while (mSendData == null)
                            mMessenger.wait();
                        sendData = mSendData;
                        mSendData = null;
                    }
                    // Before the services are discovered there is nothing to write to, and the
                    // request is dropped.
                    if (mDataCharacteristic == null)
                        continue;
                    // Data shorter than MAX_PACKAGE_SIZE goes out in one write; exactly 20 bytes
                    // takes the other branch but still ends up as a single chunk.
                    if ( sendData.length < MAX_PACKAGE_SIZE) {
                        mDataCharacteristic.setValue(sendData);
                        mBleManager.writeCharacteristic(mDataCharacteristic);
                    } else {
                        byte[] buffer = null;
                        int pos = 0;
                        int len = MAX_PACKAGE_SIZE;
                        // Example: 45 bytes are written as 20, 20 and 5, with a BLE_DATA_INTERVAL
                        // pause before the second and third chunks but none before the first.
                        while ( pos < sendData.length ) {
                            if ( len > sendData.length - pos )
                                len = sendData.length - pos;

                            // The buffer is reused only for full-size chunks; a shorter tail gets
                            // an array of its own length so no leftover bytes from the previous
                            // chunk are sent.
                            if ( buffer == null || len != MAX_PACKAGE_SIZE)
                                buffer = new byte[len];
                            HexUtils.copyBytes(buffer, 0, sendData, pos, len);
                            if ( pos > 0)
                                Thread.sleep(BLE_DATA_INTERVAL);
                            mDataCharacteristic.setValue(buffer);
                            mBleManager.writeCharacteristic(mDataCharacteristic);
                            pos += len;
                        }
                    }
                }
            } catch (Exception e) {

            }

        }
    };

    @Override
    public void onConnected() {
        try {
            // Nothing is sent when no client has messaged the service yet.
            if ( mReplyMessenger != null) {
                Message message = Message.obtain(null, MSG_BLE_STATUS, mBleManager.getState(), 0);
                mReplyMessenger.send(message);
            }
        } catch (Exception e) { }
    }
    @Override
    public void onDisconnected() {
        try {
            if ( mReplyMessenger != null) {
                Message message = Message.obtain(null, MSG_BLE_STATUS, mBleManager.getState(), 0);
                mReplyMessenger.send(message);
            }
        } catch (Exception e) { }
    }
    @Override
    public void onServiceDiscovered() {
        // Cleared first so a rediscovery that finds no match leaves writes disabled.
        mNotifyCharacteristic = null;
        mDataCharacteristic = null;
        List<BluetoothGattService> services = mBleManager.getSupportedGattServices();
        for  ( BluetoothGattService service : services ) {
            // Dividing by 2^32 keeps the upper 32 bits, so a most significant half of
            // 0x0000AA8100001000 gives 0x0000AA81 and matches.
            if ((int) (service.getUuid().getMostSignificantBits() / 0x100000000L) == SERVICE_UUID) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                // Only a service with exactly one characteristic is used; that characteristic
                // serves both notifications and writes.
                if (characteristics != null && characteristics.size() == 1) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(0);
                    if (characteristic != null && (int) (characteristic.getUuid().getMostSignificantBits() / 0x100000000L) == CHARACTERISTIC_UUID) {
                        mNotifyCharacteristic = characteristic;
                        mDataCharacteristic = characteristic;
                        mServiceUuid = service.getUuid().toString();
                        mCharacteristicUuid = characteristic.getUuid().toString();
                        mBleManager.setNotification(mNotifyCharacteristic);
                    }
                }
                // The first service whose UUID matches ends the search, even if its characteristic
                // did not match.
                break;
            }
        }
    }
    @Override
    public void onDataAvailable(final String serviceUuid, final String characteristicUuid, final String action, final byte[] data) {
        // A fragment that begins a packet restarts the buffer, discarding any unfinished earlier
        // packet.
        if ( Action.isBegin(data) == true) {
            mRecvPos = 0;
        }
        // A null fragment, or one too large for the remaining space, drops everything collected so
        // far.
        if ( data == null || data.length > mRecvData.length - mRecvPos ) {
            mRecvPos = 0;
            return;
        }
        // The result of copyBytes becomes the new fill level.
        mRecvPos = HexUtils.copyBytes(mRecvData, mRecvPos, data);
        // Example: fragments of 20 and 7 bytes leave mRecvPos at 27, and if isEnd then holds, 27
        // bytes are sent. mRecvPos is not reset after sending; only a beginning fragment or an
        // overflow resets it.
        if ( Action.isEnd(mRecvData, mRecvPos) == true) {
            // Response the data to activity
            if ( mReplyMessenger != null ) {
                // The client gets its own array of exactly mRecvPos bytes, separate from
                // mRecvData, which later fragments overwrite.
                byte[] pktData = new byte[mRecvPos];
                HexUtils.copyBytes(pktData, 0, mRecvData, 0, mRecvPos);
                final Bundle bundle = new Bundle();
                bundle.putByteArray(MSG_DATA, pktData);
                Message message = Message.obtain(null, MSG_RESPONSE, 0, 0);
                message.setData(bundle);
                try {
                    mReplyMessenger.send(message);
                } catch (Exception e) { }
            }
        }
    }

}
