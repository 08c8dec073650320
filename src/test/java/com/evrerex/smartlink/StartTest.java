/*
 * Robolectric tests of the start path, from the launcher through the splash screen's checks and
 * the BLE connection to Main, and of the frames exchanged with the stub head unit. Host starts the
 * app against a HeadUnit whose fields set its replies, and each test checks what the app shows and
 * which requests the unit logged.
 */
package com.evrerex.smartlink;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Message;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final HeadUnit unit = new HeadUnit();
    private final Host host = new Host(unit);

    @Test
    public void launcherOpensTheSplashScreen() {
        host.phone();
        SplashActivity splash = host.launch();
        assertNotNull(splash.findViewById(R.id.video));
        assertTrue(host.top() instanceof SplashActivity);
    }

    @Test
    public void startConnectsAndMainShowsTheUnitsSourceAndVolume() throws Exception {
        unit.mode = 0x100;
        unit.volume = 17;
        MainActivity main = host.start();
        host.run(2000);
        assertEquals(0x100, main.mMode);
        assertEquals(17, main.mCurVolume);
        assertEquals(40, main.mMaxVolume);
        // Connecting saves the unit's address as the last device and keeps the function list it
        // reported, 0x6121 here.
        assertEquals(unit.address, Settings.getLastDevice(main));
        assertEquals(0x6121, Settings.getFuncList(main));
        assertNotNull(unit.lastRequest(1, 1));
        assertNotNull(unit.lastRequest(11, 33));

        // A request without its data is skipped, and a restart by the system, with no intent,
        // leaves the link as it is: the next key still reaches the unit.
        main.mService.send(Message.obtain(null, SmartLinkService.MSG_REQUEST));
        host.service.onStartCommand(null, 0, 99);
        main.findViewById(R.id.button_mute).performClick();
        host.run(500);
        // The mute key still reaching the unit as 10/39 proves the link survived both.
        assertNotNull(unit.lastRequest(10, 39));
    }

    @Test
    public void startErrorsAreToldInADialog() {
        host.phone();
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.launch();
        // Each later launch clears one cause and adds the next, and the dialog message names the
        // newest one.
        assertEquals(host.app.getString(R.string.this_mobile_not_support_ble), dialogMessage());

        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowLocationManager location = shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(false);
        host.launch();
        assertEquals(host.app.getString(R.string.please_enable_location), dialogMessage());

        location.setLocationEnabled(true);
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        SplashActivity splash = host.launch();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Only the first requested permission is reported denied; that alone brings up the
        // location message.
        splash.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertEquals(host.app.getString(R.string.location_is_not_permitted), dialogMessage());
        // None of the failed starts sent a single frame to the unit.
        assertEquals(0, unit.framesReceived);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void timeSyncSendsThePhonesTime() {
        unit.options = 0x0002;
        host.phone();
        Settings.setTimeSyncSetting(host.app, 1);
        host.launch();
        // Waits up to 20 s of host time for the time request, which the 0x0002 option and the
        // saved setting allow.
        host.until(() -> unit.lastRequest(11, 37) != null, 20000);
        int[] date = unit.lastRequest(11, 37);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The year goes high byte first in data 1 and 2, and the month is counted from 1, so
        // Calendar's 0-based month gets 1 added.
        assertEquals(now.get(java.util.Calendar.YEAR), date[1] * 256 + date[2]);
        assertEquals(now.get(java.util.Calendar.MONTH) + 1, date[3]);
    }

    @Test
    public void aUnitInStandbyIsPoweredOnBeforeMainOpens() {
        unit.mode = 0;
        host.phone();
        host.launch();
        // In standby the unit must get the 10/33 request while the splash is still on top; Main
        // opens only afterwards and shows the source the unit switched to.
        host.until(() -> unit.lastRequest(10, 33) != null, 20000);
        assertTrue(host.top() instanceof SplashActivity);
        host.until(() -> host.top() instanceof MainActivity, 10000);
        host.run(500);
        assertEquals(unit.lastSource, ((MainActivity) host.top()).mMode);
    }

    @Test
    public void noUnitInRangeRetriesTheScanAfter30Seconds() {
        host.phone(false);
        host.launch();
        // 29 s is just under the retry interval, so no frame has reached the unit yet.
        host.run(29000);
        assertEquals(0, unit.framesReceived);
        assertTrue(host.top() instanceof SplashActivity);
        unit.advertise(host.adapter());
        // Once the unit advertises, a later scan finds it within the 70 s allowed.
        host.until(() -> host.top() instanceof MainActivity, 70000);
    }

    @Test
    public void aLostLinkReconnectsThroughSplashWithoutTheVideo() {
        host.start();
        host.run(1000);
        unit.dropLink();
        host.until(() -> host.top() instanceof SplashActivity, 1000);
        SplashActivity splash = (SplashActivity) host.top();
        // The splash is restarted in reconnect mode and keeps its video hidden.
        assertEquals(BleActivity.MODE_RECONNECT, splash.getIntent().getIntExtra(BleActivity.EXTRAS_MODE, 0));
        assertFalse(splash.findViewById(R.id.video).isShown());
        host.until(() -> host.top() instanceof MainActivity, 70000);
        assertTrue(unit.connected());
    }

    @Test
    public void actionFramesCarryLengthAndChecksum() {
        byte[] frame = new Action(10, 0x21, 1).getBytes();
        // The expected bytes are pinned in full, so any change in framing or checksum fails here.
        assertArrayEquals(new byte[]{0x59, 0x59, (byte) 0xaa, (byte) 0x81, 0x0a, 0x21, 1, 1, 0x2b, 0x48, 0x48}, frame);

        byte[] reply = HeadUnit.frame(11, 4, new byte[]{0, 9});
        Action ok = new Action();
        assertEquals(Action.ERROR_OK, ok.setBytes(reply, reply.length));
        assertEquals(9, ok.data(1));

        byte[] badSum = reply.clone();
        // Changing one byte of the reply makes setBytes report ERROR_DATA, as does a frame one
        // byte short.
        badSum[9]++;
        assertEquals(Action.ERROR_DATA, new Action().setBytes(badSum, badSum.length));
        assertEquals(Action.ERROR_DATA, new Action().setBytes(reply, reply.length - 1));
    }

    @Test
    public void aReplySplitOverNotificationsIsReassembled() {
        MainActivity main = host.start();
        host.run(1000);
        // The 22-byte play info makes a 32-byte frame, sent as two notifications; byte 18 is pause.
        byte[] info = new byte[22];
        info[18] = 1;
        unit.send(3, 26, info);
        host.run(100);
        // mPause is set only if both notifications were joined into one frame.
        assertEquals(1, main.mPause);
    }
}
