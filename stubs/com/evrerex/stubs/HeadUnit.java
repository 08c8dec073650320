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
    public byte[] mainInfo = {0, 14, 40, 14, 14, 10}; // 11/10: byte 2 max volume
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

    /** Answers one request from the state; false when it is unknown and goes unanswered. */
    protected boolean handle(int cmd, int para, int[] data) {
        return start(cmd, para, data)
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
            case 0x0a21: // 10/33: power key; the unit answers once it is up, or goes to standby (10/34 = 0)
                if (mode != 0) {
                    lastSource = mode;
                    mode = 0;
                    send(10, 34, 0);
                }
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

    // ---- Main screen ----
    public int sources = 0x6121;         // sources ready to play; USB and SD only with a stick or card in

    private boolean main(int cmd, int para, int[] data) {
        switch (cmd << 8 | para) {
            case 0x0411: return select(para, 1);      // 4/17: radio
            case 0x041b: return select(para, 0x2000); // 4/27: USB
            case 0x041d: return select(para, 0x4000); // 4/29: SD
            case 0x0421: return select(para, 0x20);   // 4/33: Bluetooth
            case 0x0427: return select(para, 0x100);  // 4/39: AUX
            case 0x0a27: // 10/39: mute key; the unit answers the new mute state
                mute = mute == 0 ? 1 : 0;
                send(10, 40, mute);
                return true;
            case 0x0a2b: // 10/43: set volume (2 bytes), then the unit pushes 11/4
                volume = Math.min(data[0] << 8 | data[1], mainInfo[2]);
                send(10, 44);
                send(11, 4, mute, volume);
                return true;
            case 0x0a63: send(10, 100); return true; // 10/99: voice key
            default: return false;
        }
    }

    /** A source switch: 1 and the new mode when the source can play, 0 and no change when not. */
    private boolean select(int para, int source) {
        boolean ok = (sources & source) != 0;
        if (ok) mode = source;
        send(4, para + 1, ok ? 1 : 0);
        return true;
    }

    /** The unit's own source key: the new mode is pushed as 4/56. */
    public void changeSource(int newMode) {
        mode = newMode;
        send(4, 56, be(mode, 3));
    }

    // ---- Radio ----
    public int band = 0;                 // 0..4: FM1, FM2, FM3, AM1, AM2; sent 1-based
    public int[] freqs = {9810, 8750, 8750, 999, 531}; // each band's tuned frequency: FM in 10 kHz, AM in kHz
    public int[][] presets = {{8850, 9390, 9810, 10110, 10450, 10620}, {8750, 9000, 9800, 10600, 10800, 8750},
            {8750, 8750, 8750, 8750, 8750, 8750}, {612, 999, 1215, 1404, 531, 1620}, {531, 603, 1080, 1440, 1602, 1620}};
    public int preset = 2;               // the current preset slot, -1 none; sent 1-based (0 none)
    public int local = 0, stereo = 1;
    public int[] stations = {8850, 9390, 9810, 10110, 10450, 10620, 612, 999, 1215, 1404}; // what seek and auto store find
    public int presetScanMs = 5000;      // how long the preset scan plays each preset
    private int mScanSlot = -1;          // the preset the preset scan plays, -1 while not scanning
    private final Runnable mPresetScan = new Runnable() {
        @Override
        public void run() {
            preset = mScanSlot;
            freqs[band] = presets[band][preset];
            send(2, 27, band + 1, 0, freqs[band] >> 8, freqs[band], preset + 1); // 2/27: the tuned preset
            if (++mScanSlot < 6) mMain.postDelayed(this, presetScanMs);
            else mScanSlot = -1;
        }
    };

    private boolean radio(int cmd, int para, int[] data) {
        boolean fm = band < 3;
        int min = fm ? 8750 : 531, max = fm ? 10800 : 1620, step = fm ? 10 : 9;
        int freq = freqs[band];
        switch (cmd << 8 | para) {
            case 0x0221: { // 2/33: band, 0, frequency, current preset, preset count, two bytes per preset
                byte[] info = new byte[6 + 12];
                info[0] = (byte) (band + 1);
                info[2] = (byte) (freq >> 8); info[3] = (byte) freq;
                info[4] = (byte) (preset + 1);
                info[5] = 6;
                for (int i = 0; i < 6; i++) System.arraycopy(be(presets[band][i], 2), 0, info, 6 + 2 * i, 2);
                send(2, 34, info);
                return true;
            }
            case 0x0233: send(2, 52, local); return true; // 2/51: local
            case 0x0205: // 2/5: select preset {band, slot}, both 1-based
                if (data[0] >= 1 && data[0] <= 5) band = data[0] - 1;
                preset = data[1] - 1;
                freqs[band] = presets[band][preset];
                send(2, 6);
                send(2, 27, band + 1, 0, freqs[band] >> 8, freqs[band], preset + 1);
                return true;
            case 0x0223: // 2/35: save the tuned frequency into slot data[0] (1-based)
                preset = data[0] - 1;
                presets[band][preset] = freq;
                send(2, 36);
                return true;
            case 0x0aa1: { // 10/161: a key {long press, code}
                int key = data[0] << 8 | data[1];
                if (key != 0x0012 && key != 0x0013 && key != 0x0112 && key != 0x0113 && key != 0x001f
                        && key != 0x012d && key != 0x002d && key != 0x0030 && key != 0x002f) return false;
                mMain.removeCallbacks(mPresetScan);
                boolean scanning = mScanSlot >= 0;
                mScanSlot = -1;
                send(10, 162);
                switch (key) {
                    case 0x0012: case 0x0013: // step down / up: 2/8, 2/10
                        freq += key == 0x0013 ? step : -step;
                        freq = freq > max ? min : freq < min ? max : freq;
                        break;
                    case 0x0112: case 0x0113: { // seek down / up to the next station: 2/18, 2/20
                        boolean hit = false; // no station: once round the band, back where it was
                        for (int i = 0; i <= (max - min) / step && !hit; i++) {
                            freq += key == 0x0113 ? step : -step;
                            freq = freq > max ? min : freq < min ? max : freq;
                            for (int s : stations) hit |= s == freq;
                        }
                        break;
                    }
                    case 0x001f: // band: the next band's frequency and presets, 2/34
                        band = (band + 1) % 5;
                        freq = freqs[band];
                        break;
                    case 0x012d: { // scan: auto store the band's first six stations, tune the first, 2/34
                        int n = 0;
                        for (int s : stations) if (s >= min && s <= max && n < 6) presets[band][n++] = s;
                        for (; n < 6; n++) presets[band][n] = min;
                        freq = presets[band][0];
                        break;
                    }
                    case 0x002d: // preset scan: plays each preset in turn (a second press stops it), 2/27
                        if (!scanning) {
                            mScanSlot = 0;
                            mPresetScan.run();
                        }
                        return true;
                    case 0x0030: local ^= 1; send(2, 52, local); return true;
                    case 0x002f: stereo ^= 1; send(2, 50, stereo); return true;
                }
                freqs[band] = freq;
                preset = -1;
                for (int i = 5; i >= 0; i--) if (presets[band][i] == freq) preset = i;
                if (key == 0x001f || key == 0x012d) return radio(2, 33, data);
                int push = key == 0x0012 ? 8 : key == 0x0013 ? 10 : key == 0x0112 ? 18 : 20;
                send(2, push, band + 1, 0, freq >> 8, freq);
                return true;
            }
            default: return false;
        }
    }

    // ---- Media player, Bluetooth music ----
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

    // ---- Audio: EQ, bass and treble, balance and fade ----
    // The maxima in mainInfo (11/10): byte 1 bass and treble, 3 fade, 4 balance, 5 EQ.
    /** 11/18: preset, bass, treble, loudness, the seven bands, manual flag. */
    public byte[] eq = {1, 7, 7, 0, 5, 5, 5, 5, 5, 5, 5, 0};
    public int[] userBands = {5, 5, 5, 5, 5, 5, 5};   // the bands of preset 0, kept by manual edits
    /** The bands of presets 1..5 (flat, pop, classic, rock, jazz) around the EQ midpoint. */
    public static final int[][] PRESETS = {{0, 0, 0, 0, 0, 0, 0}, {-1, 1, 3, 3, 1, -1, -1},
            {3, 2, 0, -1, 0, 2, 3}, {3, 1, -1, -1, 1, 3, 4}, {2, 1, -1, 1, -1, 1, 2}};
    public int balance = 7, fade = 7;    // 11/22

    private boolean audio(int cmd, int para, int[] data) {
        switch (cmd << 8 | para) {
            case 0x0b11: send(11, 18, eq); return true; // 11/17
            case 0x0b13: // 11/19: a manual edit (byte 11 = 1) keeps its bands, a preset choice takes the preset's
                for (int i = 0; i < eq.length && i < data.length; i++) eq[i] = (byte) data[i];
                for (int j = 0; j < 7; j++) {
                    if (eq[11] != 0) userBands[j] = eq[4 + j];
                    else eq[4 + j] = (byte) (eq[0] == 0 ? userBands[j] : mainInfo[5] / 2 + PRESETS[eq[0] - 1][j]);
                }
                send(11, 20);
                send(11, 18, eq);
                return true;
            case 0x0b15: send(11, 22, balance, fade); return true; // 11/21
            case 0x0b17: // 11/23
                balance = data[0];
                fade = data[1];
                send(11, 24);
                send(11, 22, balance, fade);
                return true;
            default: return false;
        }
    }

    // ---- Setup: options, versions, beep, key light, radio area ----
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

    private void sendRaw(byte[] f) {
        if (mGatt == null) return;
        for (int pos = 0; pos < f.length; pos += MAX_CHUNK) {
            byte[] chunk = Arrays.copyOfRange(f, pos, Math.min(f.length, pos + MAX_CHUNK));
            mCharacteristic.setValue(chunk);
            mAppCallback.onCharacteristicChanged(mGatt, mCharacteristic, chunk);
        }
    }
}
