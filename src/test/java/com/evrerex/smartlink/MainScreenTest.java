/*
 * Robolectric tests of the main screen against a simulated head unit held by Host. Each test sets
 * fields on unit, starts the app through start(), moves the clock with host.run or host.until, and
 * then checks the top screen, the unit's recorded requests, toasts, stored Settings and the
 * intents sent outside the app. The helpers act on whatever screen is on top and always wait
 * afterwards, so replies from the unit and screen changes land before an assert. Each test gets a
 * fresh unit and host, because JUnit builds a new instance per test.
 */
package com.evrerex.smartlink;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Mode values written into unit.mode; the same numbers come back in MainActivity.mMode and
     * Settings.getLastMode.
     */
    private static final int AUX = 0x100, USB = 0x2000;

    private final HeadUnit unit = new HeadUnit();
    private final Host host = new Host(unit);

    /**
     * The mode has to be on the unit before host.start, and the 1000 ms run lets the start-up
     * exchange finish, so tests begin with Main showing that mode.
     */
    private MainActivity start(int mode) {
        unit.mode = mode;
        MainActivity main = host.start();
        host.run(1000);
        return main;
    }

    /**
     * Clicks the view on the current top screen, not on a saved activity, then waits 500 ms for
     * the unit's reply and any screen change.
     */
    private void tap(int id) {
        host.top().findViewById(id).performClick();
        host.run(500);
    }

    private void back() {
        host.top().onBackPressed();
        host.run(500);
    }

    private String title() {
        return ((TextView) host.top().findViewById(R.id.text_title)).getText().toString();
    }

    /**
     * Compares drawables by the resource id Robolectric records when it inflates them, so asserts
     * can use R.drawable values.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void toast(int id) {
        assertEquals(host.app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The newest intent started outside the app; fails with an index error if none was sent.
     */
    private Intent lastExternal() {
        return host.external.get(host.external.size() - 1);
    }

    /**
     * Closing is checked two ways: no screen is left in the task, and the service stopped itself.
     */
    private void assertClosed() {
        assertTrue(host.task.isEmpty());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void mainShowsTheUnitsSourceVolumeAndFunctions() {
        unit.mute = 1;
        unit.volume = 17;
        unit.funcList = 0x2101;
        MainActivity main = start(AUX);
        assertEquals(R.drawable.playinfo_aux, image(main.mModeImage));
        assertTrue(main.mAnimStarted);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.text_freq).getVisibility());
        SeekBar volume = main.findViewById(R.id.seekbar_volume);
        // The bar's range is 0 to 40, and it starts at the unit's volume, 17.
        assertEquals(40, volume.getMax());
        assertEquals(17, volume.getProgress());
        assertTrue(main.findViewById(R.id.button_volume).isSelected());
        int[] ids = {R.id.button_radio, R.id.button_usb, R.id.button_sd, R.id.button_bluetooth,
                R.id.button_aux, R.id.button_tpms, R.id.button_parking};
        boolean[] enabled = {true, true, false, false, true, false, false};
        // ids and enabled are read in pairs, so both arrays must keep the same length and order.
        for (int i = 0; i < ids.length; i++) assertEquals(enabled[i], main.findViewById(ids[i]).isEnabled());
    }

    @Test
    public void volumeBarSetsTheVolumeAndMute() {
        MainActivity main = start(AUX);
        View bar = main.findViewById(R.id.bar_volume);
        tap(R.id.button_volume);
        assertEquals(View.VISIBLE, bar.getVisibility());
        SeekBar seek = main.findViewById(R.id.seekbar_volume);
        // setProgress alone does not reach the app's end-of-drag handler, so the test calls
        // onStopTrackingTouch as a finished drag would; that call sends the volume request.
        seek.setProgress(30);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        host.run(500);
        // lastRequest gives the data bytes of the newest 10/0x2B request: 0 and the new volume,
        // 30.
        assertArrayEquals(new int[]{0, 30}, unit.lastRequest(10, 0x2B));
        assertEquals(30, unit.volume);
        assertEquals(30, main.mCurVolume);
        // The stored value packs the maximum above the volume: 40 * 65536 + 30 = 2621470.
        assertEquals(40 * 0x10000 + 30, Settings.getLastVolume(main));
        tap(R.id.button_mute);
        assertEquals(1, unit.mute);
        assertEquals(1, main.mMute);
        assertTrue(main.findViewById(R.id.button_mute).isSelected());
        // With no further touches the bar hides again within the next 3.5 s.
        host.run(3500);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void playOpensTheSourceScreenOrPowersTheUnitOn() {
        MainActivity main = start(AUX);
        tap(R.id.button_play);
        assertTrue(host.top() instanceof MusicActivity);
        assertEquals("AUX", title());
        back();
        assertSame(main, host.top());
        // The unit in standby while Main still holds mode 0 (a 4/56 of 0 reaching Main closes the app).
        unit.lastSource = unit.mode;
        unit.mode = 0;
        main.mMode = 0;
        tap(R.id.button_play);
        assertNotNull(unit.lastRequest(10, 0x21));
        // until polls the condition and gives up at 5000 ms. Main's mode returning to AUX, the
        // value put in lastSource, shows that the power-on request worked without leaving Main.
        host.until(() -> main.mMode == AUX, 5000);
        assertSame(main, host.top());
    }

    @Test
    public void sourceButtonSwitchesTheUnitAndOpensItsScreen() {
        start(AUX);
        tap(R.id.button_usb);
        // A source tap sends 4/0x1B, the unit switches to USB, and the matching music screen
        // opens.
        assertNotNull(unit.lastRequest(4, 0x1B));
        assertEquals(USB, unit.mode);
        assertTrue(host.top() instanceof MusicActivity);
        assertEquals("USB", title());
    }

    @Test
    public void missingMediaAndABadSwitchReplyAreToldAndMainStays() {
        // With this source mask, the USB and SD taps are each refused with a toast and the mode
        // stays AUX.
        unit.sources = 0x0121;
        MainActivity main = start(AUX);
        tap(R.id.button_usb);
        toast(R.string.usb_not_found);
        tap(R.id.button_sd);
        toast(R.string.sd_not_found);
        assertEquals(AUX, unit.mode);
        // With answering off the unit sends nothing back, so the test injects 4/0x22 itself, which
        // the app reports as a failed switch.
        unit.answering = false;
        tap(R.id.button_bluetooth);
        unit.send(4, 0x22);
        host.run(100);
        toast(R.string.switch_mode_failed);
        assertSame(main, host.top());
    }

    @Test
    public void tpmsAndParkingOpenFromMainMusicAndRadio() {
        unit.funcList = 0x606121;
        start(AUX);
        tap(R.id.button_parking);
        assertTrue(host.top() instanceof RadarActivity);
        back();
        // Play opens the music screen, so the TPMS tap below comes from there, and the later
        // parking tap comes from the radio screen.
        tap(R.id.button_play);
        tap(R.id.button_tpms);
        assertTrue(host.top() instanceof TpmsActivity);
        back();
        tap(R.id.button_radio);
        assertTrue(host.top() instanceof RadioActivity);
        assertEquals("Radio", title());
        tap(R.id.button_parking);
        assertTrue(host.top() instanceof RadarActivity);
    }

    @Test
    public void aModeChangeFromTheUnitIsStoredAndShownOnMain() {
        MainActivity main = start(AUX);
        tap(R.id.button_play);
        // The change arrives while the music screen is on top; the app stores the new mode,
        // returns to Main and shows the USB image.
        unit.changeSource(USB);
        host.run(500);
        assertEquals(USB, Settings.getLastMode(main));
        assertSame(main, host.top());
        assertEquals(R.drawable.playinfo_usb, image(main.mModeImage));
    }

    @Test
    public void eqPhoneVoiceAndBackOnMain() {
        MainActivity main = start(AUX);
        tap(R.id.button_eq);
        assertTrue(host.top() instanceof EqBandsActivity);
        back();
        // The click handlers are called with a null view, so they must not read it.
        main.onClickButtonPhone(null);
        host.run(500);
        assertTrue(host.top() instanceof PhoneKeypadsActivity);
        back();
        main.onClickButtonVoice(null);
        host.run(500);
        assertNotNull(unit.lastRequest(10, 0x63));
        // No request is left pending once the unit has answered the voice key.
        assertNull(main.mCurRequest);
        // Back on Main ends the app rather than leaving it in the background.
        back();
        assertClosed();
    }

    @Test
    public void appButtonsStartTheChosenOrDefaultAppOrSayNotFound() {
        MainActivity main = start(AUX);
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        // The package manager has to resolve a launcher activity in the chosen map package, or the
        // map button has nothing to start.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(maps, launcher);
        Settings.setMapAppPackage(main, maps.getPackageName());
        main.onClickButtonGps(null);
        host.run(100);
        assertEquals(maps, lastExternal().getComponent());
        main.onClickButtonMessage(null);
        host.run(100);
        assertEquals("vnd.android-dir/mms-sms", lastExternal().getType());
        // From here on, an intent that no activity resolves makes startActivity throw, which the
        // music button turns into the not-found toast.
        shadowOf(host.app).checkActivities(true);
        main.onClickButtonMusic(null);
        host.run(100);
        toast(R.string.music_player_not_found);
    }

    @Test
    public void unitKeysOpenThePhoneScreenMapAndMessages() {
        start(AUX);
        // Keys 106, 102 and 104 are expected to open the phone keypad, a geo: map intent and the
        // messaging screen.
        unit.key(106);
        host.run(500);
        assertTrue(host.top() instanceof PhoneKeypadsActivity);
        back();
        unit.key(102);
        host.run(100);
        assertEquals("geo:", lastExternal().getDataString());
        unit.key(104);
        host.run(100);
        assertEquals("vnd.android-dir/mms-sms", lastExternal().getType());
    }

    @Test
    public void aKeyInTheBackgroundAsksToReturnAndTheTapDoesItsJob() throws Exception {
        MainActivity main = start(AUX);
        // Pausing and stopping Main puts the app in the background, where a unit key must not
        // launch anything directly.
        host.task.get(0).pause().stop();
        unit.key(102);
        host.run(100);
        assertTrue(host.external.isEmpty());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The prompt is posted with notification id 0.
        Notification note = shadowOf(nm).getNotification(0);
        assertEquals(main.getString(R.string.please_return_to_smartlink_app),
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent stands for the user's tap; the map intent is started only
        // then.
        note.contentIntent.send();
        host.run(100);
        assertEquals("geo:", lastExternal().getDataString());
    }

    @Test
    public void theUnitGoingToStandbyClosesTheApp() {
        start(AUX);
        unit.powerOff();
        host.run(500);
        assertClosed();
    }

    @Test
    public void thePowerButtonTurnsTheUnitOffAndTheAppCloses() {
        MainActivity main = start(AUX);
        // The power button sets the unit's mode to 0, and the app then closes itself.
        main.onClickButtonPower(null);
        host.run(500);
        assertEquals(0, unit.mode);
        assertClosed();
    }

    @Test
    public void anUnansweredRequestIsSentThreeTimesThenTheLinkReconnects() {
        MainActivity main = start(AUX);
        unit.answering = false;
        main.onClickButtonVoice(null);
        // The 16 s bound leaves room for every retry; requests are counted only once the splash
        // screen has taken over.
        host.until(() -> host.top() instanceof SplashActivity, 16000);
        long sent = unit.requests.stream().filter(r -> r[0] == 10 && r[1] == 0x63).count();
        assertEquals(3, sent);
        assertEquals(BleActivity.MODE_RECONNECT, host.top().getIntent().getIntExtra(BleActivity.EXTRAS_MODE, 0));
    }
}
