/*
 * STAND-IN, not product code: a plain stand-in of the SmartLink car head unit (a device, not
 * rebuilt), on Robolectric's Bluetooth shadows. It advertises as "SmartLink", exposes the
 * 0000aa81 service and characteristic when the app connects, reads the frames the app writes
 * (reassembling 20-byte pieces), answers each request on para + 1 from the small state below,
 * pushes the new state frame after a change, and can send the unit's own frames and drop the link.
 */
package com.evrerex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class HeadUnit {
    public static final UUID UUID_AA81 = UUID.fromString("0000aa81-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MAX_CHUNK = 20;

    public String name = "SmartLink";
    public String address = "00:11:22:33:AA:81";

    // The unit's state.
    public int mode = 0x2000;            // 4/56 and 4/0x38: 3 bytes
    public int funcList = 0x6121;        // 1/14: 3 bytes
    public int options = 0x0002;         // 11/34: 2 bytes of setup bits
    public int mute = 0, volume = 12;    // 11/4
    public byte[] mainInfo = {0, 0, 40, 14, 14, 10}; // 11/10: byte 2 max volume
    public byte[] date = {1, 7, (byte) 234, 12, 17, 8, 0, 0}; // 11/36: flag, year, month, day, h, m, s
    public boolean answering = true;     // false: requests go unanswered
    public int lastSource = 0x2000;      // the source a power-on returns to
    public int powerOnDelay = 2000;      // ms the unit takes to power on

    /** Every complete frame the app wrote, as {cmd, para, data...}. */
    public final List<int[]> requests = new ArrayList<>();
    public volatile int framesReceived = 0;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream mRecv = new ByteArrayOutputStream();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mCharacteristic;

    /** Makes the unit visible to a scan and ready to take a connection. */
    public void advertise(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    private void onConnectGatt(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mAppCallback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID_AA81, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new BluetoothGattCharacteristic(UUID_AA81,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mCharacteristic);
        // Writes reach the unit through the callback the shadow calls; the rest goes to the app.
        final BluetoothGattCallback app = mAppCallback;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // The link comes up a moment later, as a real one would.
        mMain.post(() -> {
            if (!shadow.isClosed()) shadow.notifyConnection(address);
        });
    }

    /** Drops the link as a unit going out of range would. */
    public void dropLink() {
        if (mGatt != null) shadowOf(mGatt).notifyDisconnection(address);
        mGatt = null;
    }

    public boolean connected() {
        return mGatt != null && shadowOf(mGatt).isConnected();
    }

    /** Reassembles the app's writes on the writing thread; each whole frame is read on the main thread. */
    private synchronized void receive(byte[] chunk) {
        mRecv.write(chunk, 0, chunk.length);
        final byte[] buf = mRecv.toByteArray();
        if (buf.length < 10) return;
        final int total = 10 + (buf[6] & 0xff);
        if (buf.length < total) return;
        mRecv.reset();
        framesReceived++;
        mMain.post(() -> read(buf, total));
    }

    private void read(byte[] buf, int total) {
        if ((buf[0] & 0xff) != 0x59 || (buf[1] & 0xff) != 0x59 || (buf[2] & 0xff) != 0xaa || (buf[3] & 0xff) != 0x81
                || (buf[total - 2] & 0xff) != 0x48 || (buf[total - 1] & 0xff) != 0x48) return;
        byte xor = 0;
        for (int i = 4; i < total - 3; i++) xor ^= buf[i];
        if (xor != buf[total - 3]) return;
        int[] request = new int[total - 8];
        for (int i = 0; i < request.length; i++) request[i] = buf[4 + (i < 2 ? i : i + 1)] & 0xff;
        requests.add(request);
        if (answering) handle(request[0], request[1], Arrays.copyOfRange(request, 2, request.length));
    }

    /** The last request the app sent with this cmd and para, as its data; null if none. */
    public int[] lastRequest(int cmd, int para) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            int[] r = requests.get(i);
            if (r[0] == cmd && r[1] == para) return Arrays.copyOfRange(r, 2, r.length);
        }
        return null;
    }

    /** Answers one request from the state; an unknown one goes unanswered. */
    protected void handle(int cmd, int para, int[] data) {
        boolean answered = start(cmd, para, data)
                || main(cmd, para, data)
                || radio(cmd, para, data)
                || media(cmd, para, data)
                || audio(cmd, para, data)
                || setup(cmd, para, data);
    }

    // ---- The start path: status, functions, mode, power, volume, setup options, date ----
    private boolean start(int cmd, int para, int[] data) {
        switch (cmd << 8 | para) {
            case 0x0101: send(1, 2); return true;
            case 0x010d: send(1, 14, be(funcList, 3)); return true;
            case 0x0437: send(4, 56, be(mode, 3)); return true; // 4/55: the mode, 0 in standby
            case 0x0a21: // 10/33: power on; the unit answers once it is up
                if (mode != 0) send(10, 34, 1);
                else mMain.postDelayed(() -> powerOn(lastSource), powerOnDelay);
                return true;
            case 0x0b03: send(11, 4, mute, volume); return true;
            case 0x0b09: send(11, 10, mainInfo); return true;
            case 0x0b21: send(11, 34, be(options, 2)); return true;
            case 0x0b23: send(11, 36, date); return true;
            case 0x0b25: {
                // A changed 12/24-hour flag (byte 0) is pushed back as the new date state.
                boolean format = data.length > 0 && (byte) data[0] != date[0];
                for (int i = 0; i < date.length && i < data.length; i++) date[i] = (byte) data[i];
                send(11, 38);
                if (format) send(11, 36, date);
                return true;
            }
            default: return false;
        }
    }

    // ---- Main screen (issue 4) ----
    private boolean main(int cmd, int para, int[] data) {
        return false;
    }

    // ---- Radio (issue 5) ----
    private boolean radio(int cmd, int para, int[] data) {
        return false;
    }

    // ---- Media player, Bluetooth music (issue 6) ----
    private boolean media(int cmd, int para, int[] data) {
        return false;
    }

    // ---- Audio: EQ, bass and treble, balance and fade (issue 7) ----
    private boolean audio(int cmd, int para, int[] data) {
        return false;
    }

    // ---- Setup: options, versions, beep, key light, radio area (issue 8) ----
    // The setup options (11/34) and the date with its 24-hour flag (11/36) are answered by start.
    public String hardware = "HW 2.1", firmware = "FW 1.08", machineName = "SL-200", model = "SmartLink SL-200";
    public int beep = 1;                 // 11/50: 0 off, 1 on
    public int[] keyLight = {2, 0};      // 11/40: colour (0 blue .. 6 white, 7 auto), second byte
    public int radioArea = 1;            // 2/40 byte 0: OIRT, EUROPE, USA, USA2, LATIN, BRAZIL, JAPAN

    private boolean setup(int cmd, int para, int[] data) {
        switch (cmd << 8 | para) {
            case 0x0105: send(1, 6, hardware.getBytes()); return true;     // 1/5
            case 0x0107: send(1, 8, firmware.getBytes()); return true;     // 1/7
            case 0x0109: send(1, 10, machineName.getBytes()); return true; // 1/9
            case 0x010f: send(1, 16, model.getBytes()); return true;       // 1/15
            case 0x0227: { // 2/39: the area, then 6 bytes the app does not read
                byte[] area = new byte[7];
                area[0] = (byte) radioArea;
                send(2, 40, area);
                return true;
            }
            case 0x0229: // 2/41: 0 steps to the previous area, 1 to the next; the app asks 2/39 again
                radioArea = (radioArea + (data.length > 0 && data[0] == 1 ? 1 : 6)) % 7;
                send(2, 42);
                return true;
            case 0x0b27: send(11, 40, keyLight); return true; // 11/39
            case 0x0b29: // 11/41: the bytes to set, 0xFF keeps one; then the new light is pushed
                for (int i = 0; i < keyLight.length && i < data.length; i++) if (data[i] != 0xff) keyLight[i] = data[i];
                send(11, 42);
                send(11, 40, keyLight);
                return true;
            case 0x0b31: // 11/49: 0xFF asks, 0 or 1 sets
                if (data.length > 0 && data[0] != 0xff) beep = data[0];
                send(11, 50, beep);
                return true;
            default: return false;
        }
    }

    /** Leaves standby: answers the power request and pushes the new mode. */
    public void powerOn(int newMode) {
        mode = newMode;
        send(10, 34, 1);
        send(4, 56, be(mode, 3));
    }

    /** Goes to standby: the unit pushes mode 0. */
    public void powerOff() {
        if (mode != 0) lastSource = mode;
        mode = 0;
        send(4, 56, be(0, 3));
    }

    /** The unit's own keys: 102 map, 104 SMS, 106 phone. */
    public void key(int para) {
        send(10, para);
    }

    public static byte[] be(int value, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) b[i] = (byte) (value >> (8 * (len - 1 - i)));
        return b;
    }

    public void send(int cmd, int para, int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < data.length; i++) b[i] = (byte) data[i];
        send(cmd, para, b);
    }

    /** Sends one frame in notifications of at most 20 bytes. */
    public void send(int cmd, int para, byte[] data) {
        sendRaw(frame(cmd, para, data));
    }

    public static byte[] frame(int cmd, int para, byte[] data) {
        byte[] f = new byte[10 + data.length];
        f[0] = 0x55; f[1] = (byte) 0xaa; f[2] = (byte) 0xaa; f[3] = 0x18;
        f[4] = (byte) cmd; f[5] = (byte) para; f[6] = (byte) data.length;
        System.arraycopy(data, 0, f, 7, data.length);
        byte xor = 0;
        for (int i = 4; i < 7 + data.length; i++) xor ^= f[i];
        f[7 + data.length] = xor;
        f[8 + data.length] = 0x44; f[9 + data.length] = (byte) 0xbb;
        return f;
    }

    public void sendRaw(byte[] f) {
        if (mGatt == null) return;
        for (int pos = 0; pos < f.length; pos += MAX_CHUNK) {
            byte[] chunk = Arrays.copyOfRange(f, pos, Math.min(f.length, pos + MAX_CHUNK));
            mCharacteristic.setValue(chunk);
            mAppCallback.onCharacteristicChanged(mGatt, mCharacteristic, chunk);
        }
    }
}
