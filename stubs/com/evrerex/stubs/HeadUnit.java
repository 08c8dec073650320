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
import java.nio.charset.StandardCharsets;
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
            case 0x0b25:
                for (int i = 0; i < date.length && i < data.length; i++) date[i] = (byte) data[i];
                send(11, 38);
                return true;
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
    /** A song on the inserted USB stick or SD card. */
    public static class Song {
        public final String file, title, artist, album;
        public final int seconds;

        public Song(String file, String title, String artist, String album, int seconds) {
            this.file = file; this.title = title; this.artist = artist; this.album = album; this.seconds = seconds;
        }
    }

    /** The playing folder (USB and SD alike); 8.3 names go out as bytes, long names in UTF-16LE. */
    public List<Song> songs = new ArrayList<>(Arrays.asList(
            new Song("Blue Highway (Live at the Harbour).mp3", "Blue Highway", "The Harbour Band", "Live at the Harbour", 254),
            new Song("TRACK02.MP3", "Second Track", "Anon", "Demo", 201),
            new Song("\u00dcber den Wolken.flac", "\u00dcber den Wolken", "Reinhard", "Wolken", 233),
            new Song("\u591c\u66f2.mp3", "\u591c\u66f2", "\u5468", "\u5341\u4e00\u6708", 226),
            new Song("SUNRISE.WAV", "Sunrise", "Dawn Trio", "Morning", 188),
            new Song("Night Drive on the Coast Road.mp3", "Night Drive", "Coastline", "Roads", 312),
            new Song("INTRO~1.MP3", "Introduction", "Anon", "Demo", 95),
            new Song("Last Song of the Folder.m4a", "Last Song", "Closing Act", "Finale", 275)));
    public int folder = 1;               // 1-based folder number
    public int song = 0;                 // 0-based song playing
    public int played = 42;              // seconds played of the song
    public int pause = 0;                // 1 paused (also the phone's player in Bluetooth mode)
    public int repeat = 1;               // key {0,26}: 0 one, 1 folder, 2 all, then one again
    public int shuffle = 0;              // key {0,28}: 0 off, 2 all
    public int intro = 0;                // key {0,27}: 0 off, 1 on
    /** The phone's player in Bluetooth mode: title, artist, album per track. */
    public String[][] phoneTracks = {{"Morning Call", "Phone Artist", "Phone Album"}, {"Evening Call", "Phone Artist", "Phone Album"}};
    public int phoneTrack = 0;

    private boolean media(int cmd, int para, int[] data) {
        Song s = songs.get(song);
        switch (cmd << 8 | para) {
            case 0x0301: // 3/1: names of songs start..end, one 3/2 each
                for (int i = data[1] << 8 | data[2]; i <= (data[3] << 8 | data[4]) && i <= songs.size(); i++) {
                    byte[] name = fileName(songs.get(i - 1).file);
                    byte[] info = new byte[3 + name.length];
                    info[0] = 3;
                    info[1] = (byte) (i >> 8);
                    info[2] = (byte) i;
                    System.arraycopy(name, 0, info, 3, name.length);
                    send(3, 2, info);
                }
                return true;
            case 0x0303: // 3/3: play song {3, hi, lo}, 1-based
                send(3, 4);
                play((data[1] << 8 | data[2]) - 1);
                send(3, 26, playInfo());
                return true;
            case 0x0305: send(3, 6, s.title.getBytes(StandardCharsets.UTF_8)); return true; // 3/5 title
            case 0x0307: send(3, 8, s.artist.getBytes(StandardCharsets.UTF_8)); return true; // 3/7 artist
            case 0x0309: send(3, 10, s.album.getBytes(StandardCharsets.UTF_8)); return true; // 3/9 album
            case 0x030b: send(3, 12, playTime()); return true; // 3/11 play time
            case 0x030d: send(3, 14, fileName(s.file)); return true; // 3/13 file name
            case 0x0315: send(3, 22, status()); return true; // 3/21 status
            case 0x0319: send(3, 26, playInfo()); return true; // 3/25 play info
            case 0x0321: // 3/33: seek to {hi, lo} seconds
                played = Math.min(data[0] << 8 | data[1], s.seconds);
                send(3, 34);
                send(3, 12, playTime());
                return true;
            case 0x0611: send(6, 18, phoneTracks[phoneTrack][0].getBytes(StandardCharsets.UTF_8)); return true; // 6/17
            case 0x0613: send(6, 20, phoneTracks[phoneTrack][1].getBytes(StandardCharsets.UTF_8)); return true; // 6/19
            case 0x0615: send(6, 22, phoneTracks[phoneTrack][2].getBytes(StandardCharsets.UTF_8)); return true; // 6/21
            case 0x0a41: // 10/65 play
            case 0x0a43: // 10/67 pause
                pause = para == 0x43 ? 1 : 0;
                send(10, para + 1);
                if (mode == 0x20) send(10, 84, pause);
                else send(3, 22, status());
                return true;
            case 0x0a45: // 10/69 previous
            case 0x0a47: // 10/71 next
                int step = para == 0x45 ? -1 : 1;
                send(10, para + 1);
                if (mode == 0x20) {
                    phoneTrack = (phoneTrack + step + phoneTracks.length) % phoneTracks.length;
                    send(6, 18, phoneTracks[phoneTrack][0].getBytes(StandardCharsets.UTF_8));
                } else {
                    play((song + step + songs.size()) % songs.size());
                    send(3, 22, status());
                    send(3, 26, playInfo());
                }
                return true;
            case 0x0a53: send(10, 84, pause); return true; // 10/83: the phone's player
            case 0x0aa1: // 10/161: keys {0,26} repeat, {0,27} intro, {0,28} shuffle
                if (data.length < 2 || data[0] != 0 || data[1] < 26 || data[1] > 28) return false;
                if (data[1] == 26) repeat = (repeat + 1) % 3;
                else if (data[1] == 27) intro = 1 - intro;
                else shuffle = 2 - shuffle;
                send(10, 162);
                send(3, 22, status());
                return true;
            default: return false;
        }
    }

    private void play(int index) {
        song = index;
        played = 0;
        pause = 0;
    }

    /** 3/22: pause, repeat, shuffle, intro. */
    private byte[] status() {
        return new byte[]{0, 0, (byte) pause, (byte) repeat, (byte) shuffle, (byte) intro};
    }

    /** 3/12: total and played as h, m, s. */
    private byte[] playTime() {
        byte[] b = new byte[9];
        hms(b, 0, songs.get(song).seconds);
        hms(b, 3, played);
        return b;
    }

    /** 3/26: total, played, folder, song (1-based), songs in the folder, pause, repeat, shuffle, intro. */
    private byte[] playInfo() {
        byte[] b = new byte[22];
        System.arraycopy(playTime(), 0, b, 0, 6);
        System.arraycopy(be(folder, 2), 0, b, 6, 2);
        System.arraycopy(be(song + 1, 2), 0, b, 8, 2);
        System.arraycopy(be(songs.size(), 2), 0, b, 10, 2);
        System.arraycopy(status(), 2, b, 18, 4);
        return b;
    }

    private static void hms(byte[] b, int at, int seconds) {
        b[at] = (byte) (seconds / 3600);
        b[at + 1] = (byte) (seconds / 60 % 60);
        b[at + 2] = (byte) (seconds % 60);
    }

    /** A file name as the unit stores it: an 8.3 name in single bytes, a long name in UTF-16LE. */
    public static byte[] fileName(String name) {
        return name.getBytes(name.matches("[A-Z0-9_~]{1,8}\\.[A-Z0-9]{1,3}")
                ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16LE);
    }

    // ---- Audio: EQ, bass and treble, balance and fade (issue 7) ----
    private boolean audio(int cmd, int para, int[] data) {
        return false;
    }

    // ---- Setup: options, versions, beep, key light, radio area (issue 8) ----
    private boolean setup(int cmd, int para, int[] data) {
        return false;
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
