/*
 * Robolectric tests for the parking radar, the tyre pressure screen and the notification listener,
 * using the same HeadUnit and Host stubs. start() sets the unit's function list so Main enables
 * the navigation buttons, and open() checks a button is enabled before clicking it. The radar and
 * TPMS checks step host time in 500 ms ticks and compare the demo readings each screen draws; the
 * listener test calls onNotificationPosted directly and inspects Robolectric's recorded broadcasts
 * and the saved last song.
 */
package com.evrerex.smartlink;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private final HeadUnit unit = new HeadUnit();
    private final Host host = new Host(unit);

    /** Opens a screen from Main's navi bar, its button enabled by the unit's function list. */
    private <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        View navi = main.findViewById(button);
        assertTrue(navi.isEnabled());
        navi.performClick();
        host.run(100);
        return host.top(screen);
    }

    private MainActivity start() {
        unit.funcList = 0x606121;
        unit.mode = 0x100;
        MainActivity main = host.start();
        host.run(1000);
        return main;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(Activity screen, int id) {
        // Compares drawables by the resource id Robolectric's shadow recorded when each image was
        // set.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void parkingShowsTheDemoDistancesEvery500msColouredByLevel() {
        RadarActivity radar = open(start(), R.id.button_parking, RadarActivity.class);
        TextView l2 = radar.findViewById(R.id.text_radar_l2);
        // Empty until the first tick delivers a reading.
        assertEquals("", l2.getText().toString());
        host.until(() -> l2.length() > 0, 600);
        // Readings are hundredths shown to one decimal: 240 reads 2.4.
        assertEquals("2.4", l2.getText().toString());
        assertEquals("2.3", text(radar, R.id.text_radar_l1));
        assertEquals("2.2", text(radar, R.id.text_radar_r1));
        assertEquals(R.drawable.vld_ll_1, image(radar, R.id.image_radar_l2));
        assertEquals(Color.GREEN, l2.getCurrentTextColor());

        // 8 closer each tick; levels 0-4 green, 5-9 yellow, 10-12 red.
        int[][] steps = {{19, 88, R.drawable.vld_ll_5, Color.GREEN}, {20, 80, R.drawable.vld_ll_6, Color.YELLOW},
                {26, 32, R.drawable.vld_ll_10, Color.YELLOW}, {27, 24, R.drawable.vld_ll_11, Color.RED},
                {30, 240, R.drawable.vld_ll_1, Color.GREEN}};
        // Rows are tick, expected reading in hundredths, image and colour. The reading falls 8 per
        // tick from 240, so tick 19 gives 88; the image number is the level plus one; at tick 30
        // the countdown would reach 0 and starts again at 240.
        int ticks = 0;
        for (int[] step : steps) {
            // Runs only the ticks since the previous row, so rows must be in ascending tick order.
            host.run(500L * (step[0] - ticks));
            ticks = step[0];
            // Formatted like the screen with %.1f, so 88 expects 0.9 in a dot-decimal locale.
            assertEquals(String.format("%.1f", step[1] / 100f), l2.getText().toString());
            assertEquals(step[2], image(radar, R.id.image_radar_l2));
            assertEquals(step[3], l2.getCurrentTextColor());
        }
    }

    @Test
    public void tpmsShowsTheDemoReadingsInTheSavedUnitsAndFlagsTyresOutOfRange() {
        MainActivity main = start();
        TpmsActivity tpms = open(main, R.id.button_tpms, TpmsActivity.class);
        assertEquals("", text(tpms, R.id.text_pressure_lf));
        host.until(() -> text(tpms, R.id.text_pressure_lf).length() > 0, 600);
        // 4.0 Bar is over 3.2: every tyre and the warning are highlighted.
        assertEquals("4.0 Bar", text(tpms, R.id.text_pressure_rr));
        assertEquals("4℃", text(tpms, R.id.text_temp_lf));
        assertTrue(tpms.findViewById(R.id.image_tire_lf).isSelected());
        assertTrue(tpms.findViewById(R.id.image_warning).isSelected());

        tpms.findViewById(R.id.button_unit_f).performClick();
        tpms.findViewById(R.id.button_unit_psi).performClick();
        // A 10 ms run, short of a tick, already shows the new units: 4.0 × 14.5 = 58 PSI and 4 ×
        // 1.8 + 32 = 39.2, so 39 °F.
        host.run(10);
        assertEquals("58 PSI", text(tpms, R.id.text_pressure_lf));
        assertEquals("39℉", text(tpms, R.id.text_temp_lf));

        // Tick 3: 3.1 Bar, 19 °C, in range; the conversions truncate (44.95 PSI, 66.2 °F).
        host.run(1500);
        assertEquals("44 PSI", text(tpms, R.id.text_pressure_lf));
        assertEquals("66℉", text(tpms, R.id.text_temp_rr));
        assertFalse(tpms.findViewById(R.id.image_tire_rf).isSelected());
        assertFalse(tpms.findViewById(R.id.image_warning).isSelected());
        host.run(2000); // tick 7: 1.9 Bar, still in range
        assertFalse(tpms.findViewById(R.id.image_tire_lr).isSelected());
        host.run(500);  // tick 8: 1.6 Bar, under 1.8
        assertTrue(tpms.findViewById(R.id.image_tire_lr).isSelected());
        host.run(3000); // tick 14: 3.1 Bar but 74 °C, over 70
        // The left front pressure is unchanged; its tyre is flagged by temperature alone, which
        // also lights the warning.
        assertEquals("44 PSI", text(tpms, R.id.text_pressure_lf));
        assertTrue(tpms.findViewById(R.id.image_tire_lf).isSelected());
        assertTrue(tpms.findViewById(R.id.image_warning).isSelected());

        // The units are saved: the screen opens in them again.
        tpms.onBackPressed();
        host.run(500);
        TpmsActivity again = open(main, R.id.button_tpms, TpmsActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.button_unit_f)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.button_unit_psi)).isChecked());
        again.findViewById(R.id.button_unit_c).performClick();
        again.findViewById(R.id.button_unit_bar).performClick();
        // Read straight after the clicks with no run, so each choice is saved as it is clicked.
        assertEquals(0, Settings.getTempUnit(host.app));
        assertEquals(0, Settings.getPressureUnit(host.app));
    }

    @Test
    public void aKnownMusicPlayersNotificationIsBroadcastAndSavedOthersAreIgnored() {
        // Built and created by Robolectric and called directly, without a system binding.
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // The same notification with the ticker text is posted under three packages; two of them
        // are expected to broadcast it.
        Notification song = new Notification.Builder(host.app, "music").setTicker("Artist - Song").build();
        String[] packages = {"com.android.chrome", "com.kugou.android", "com.sec.android.app.music"};
        for (String pkg : packages) {
            listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, song,
                    Process.myUserHandle(), null, 0));
        }
        List<String> sent = new ArrayList<>();
        // Keeps only this action's broadcasts, so anything else the app broadcast is ignored.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (NotificationListener.ACTION_SONG_INFO.equals(intent.getAction())) {
                sent.add(intent.getStringExtra(NotificationListener.EXTRA_TEXT));
            }
        }
        assertEquals(List.of("Artist - Song", "Artist - Song"), sent);
        // The ticker is also stored and read back through Settings.
        assertEquals("Artist - Song", Settings.getLastSongInfo(host.app));
    }
}
