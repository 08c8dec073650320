/*
 * Robolectric tests that drive the Radio screen against the stub head unit and check both sides:
 * the requests the unit logged and the band, frequency, preset and button state the screen shows.
 * open() sets radio mode, starts Main, waits until Main shows 98.10 and then taps Play, so each
 * test begins on a RadioActivity fed by the unit's defaults unless a unit field is changed first.
 * Each gesture helper then runs the host for 500 ms, so the assertions see the screen after the
 * unit has answered.
 */
package com.evrerex.smartlink;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * The six preset rows in slot order; the slot helpers index into this array, so slot 0 is the
     * first row.
     */
    private static final int[] PRESETS = {R.id.button_preset1, R.id.button_preset2, R.id.button_preset3,
            R.id.button_preset4, R.id.button_preset5, R.id.button_preset6};

    private final HeadUnit unit = new HeadUnit();
    private final Host host = new Host(unit);
    private RadioActivity radio;

    /** From the start, in radio mode, Main's Play button opens the Radio screen. */
    private RadioActivity open() {
        unit.mode = 1;
        MainActivity main = host.start();
        host.run(1000);
        // Checking Main's frequency first makes sure the unit's radio state has arrived before
        // Play is tapped.
        assertEquals("98.10", ((TextView) main.findViewById(R.id.text_freq)).getText().toString());
        tap(main.findViewById(R.id.button_play));
        radio = (RadioActivity) host.top();
        host.run(1000);
        return radio;
    }

    private void tap(View v) {
        v.performClick();
        host.run(500);
    }

    private void hold(View v) {
        v.performLongClick();
        host.run(500);
    }

    private View byText(int text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings regardless of case, so this takes the first view
        // anywhere in the window whose text holds the label.
        radio.getWindow().getDecorView().findViewsWithText(found, radio.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private String freq() {
        return text(R.id.text_freq) + " " + text(R.id.text_unit);
    }

    /** The preset's frequency text. */
    private String preset(int slot) {
        // Relies on each preset row holding a group whose second child is the frequency text; a
        // change to that layout breaks every preset check.
        return ((TextView) ((ViewGroup) ((ViewGroup) radio.findViewById(PRESETS[slot])).getChildAt(0)).getChildAt(1))
                .getText().toString();
    }

    /** The highlighted preset slot, -1 for none. */
    private int highlight() {
        int selected = -1;
        // If several slots were selected the last one wins, so the result is the highest selected
        // slot.
        for (int i = 0; i < PRESETS.length; i++) if (radio.findViewById(PRESETS[i]).isSelected()) selected = i;
        return selected;
    }

    @Test
    public void showsBandFrequencyPresetsHighlightAndLocal() {
        unit.local = 1;
        open();
        assertEquals("FM1", text(R.id.text_band));
        assertEquals("98.10 MHz", freq());
        assertEquals("88.50", preset(0));
        assertEquals("106.20", preset(5));
        assertEquals(2, highlight());
        assertTrue(radio.findViewById(R.id.button_local).isSelected());
        tap(radio.findViewById(R.id.button_list));
        assertTrue(radio.mListBar.isShow());
    }

    @Test
    public void prevNextStepAndLongPressSeeks() {
        open();
        tap(radio.findViewById(R.id.button_next));
        // A tap on next sends 0 with 19 and moves 98.10 to 98.20, a 0.10 MHz step; a hold sends 1
        // with 19 instead.
        assertArrayEquals(new int[]{0, 19}, unit.lastRequest(10, 161));
        assertEquals("98.20 MHz", freq());
        tap(radio.findViewById(R.id.button_prev));
        tap(radio.findViewById(R.id.button_prev));
        assertEquals("98.00 MHz", freq());
        hold(radio.findViewById(R.id.button_next));
        assertArrayEquals(new int[]{1, 19}, unit.lastRequest(10, 161));
        assertEquals("98.10 MHz", freq());
        hold(radio.findViewById(R.id.button_prev));
        // A held prev does not step: from 98.10 it lands on 93.90, the station the stub reports.
        assertEquals("93.90 MHz", freq());
    }

    @Test
    public void bandScanPresetScanAndLocalSendTheirKeys() {
        unit.presetScanMs = 1000;
        open();
        tap(byText(R.string.lb_band));
        tap(byText(R.string.lb_band));
        tap(byText(R.string.lb_band));
        // Three band taps leave 0 with 31 as the last request and reach AM1, whose frequencies
        // show as whole KHz without decimals.
        assertArrayEquals(new int[]{0, 31}, unit.lastRequest(10, 161));
        assertEquals("AM1", text(R.id.text_band));
        assertEquals("999 KHz", freq());
        assertEquals("612", preset(0));

        tap(radio.findViewById(R.id.button_scan));
        // The scan key goes out as 1 with 45; the presets refill with AM values and the screen
        // tunes to slot 0's 612.
        assertArrayEquals(new int[]{1, 45}, unit.lastRequest(10, 161));
        assertEquals("1404", preset(3));
        assertEquals("531", preset(4));
        assertEquals("612 KHz", freq());

        tap(radio.findViewById(R.id.button_intro));
        // Intro sends the same 45, but with 0 instead of 1.
        assertArrayEquals(new int[]{0, 45}, unit.lastRequest(10, 161));
        // One more second, the presetScanMs set above, moves the shown frequency from 612 to 999
        // KHz and the highlight to slot 1.
        host.run(1000);
        assertEquals("999 KHz", freq());
        assertEquals(1, highlight());

        tap(radio.findViewById(R.id.button_local));
        assertArrayEquals(new int[]{0, 48}, unit.lastRequest(10, 161));
        assertTrue(radio.findViewById(R.id.button_local).isSelected());
        // A second tap clears local again, so the button follows a toggle rather than staying on.
        tap(radio.findViewById(R.id.button_local));
        assertFalse(radio.findViewById(R.id.button_local).isSelected());

        // The unit reports stereo on; the button shows it and its key toggles it.
        unit.send(2, 50, 1);
        host.run(100);
        assertTrue(radio.findViewById(R.id.button_stereo).isSelected());
        tap(radio.findViewById(R.id.button_stereo));
        assertArrayEquals(new int[]{0, 47}, unit.lastRequest(10, 161));
        assertFalse(radio.findViewById(R.id.button_stereo).isSelected());
    }

    @Test
    public void tapSelectsAPresetAndLongPressSavesIntoIt() {
        // With -1 no preset is current, so the first highlight can only come from the tap.
        unit.preset = -1;
        open();
        assertEquals(-1, highlight());
        tap(radio.findViewById(PRESETS[4]));
        // Slot index 4 goes out as 5, one above the array index.
        assertArrayEquals(new int[]{1, 5}, unit.lastRequest(2, 5));
        assertEquals("104.50 MHz", freq());
        assertEquals(4, highlight());
        // Stepping away clears the tapped preset's highlight.
        tap(radio.findViewById(R.id.button_next));
        assertEquals(-1, highlight());

        hold(radio.findViewById(PRESETS[0]));
        // Saving into slot 0 sends 1, again index plus one, and the slot takes the current
        // frequency: 104.50 stepped once to 104.60.
        assertArrayEquals(new int[]{1}, unit.lastRequest(2, 35));
        assertEquals("Preset saved", ShadowToast.getTextOfLatestToast());
        assertEquals("104.60", preset(0));
        assertEquals(0, highlight());
    }

    @Test
    public void aPushedFrequencyMovesOrClearsTheHighlight() {
        open();
        // Frequencies travel as hundredths of MHz split high byte first: 10110 goes as 39 and 126,
        // is shown as 101.10 and highlights slot 3.
        unit.send(2, 10, 1, 0, 10110 >> 8, 10110 & 0xff);
        host.run(100);
        assertEquals(3, highlight());
        // 10100, sent as 39 and 116, makes the highlight clear.
        unit.send(2, 8, 1, 0, 10100 >> 8, 10100 & 0xff);
        host.run(100);
        assertEquals(-1, highlight());
        // With nothing highlighted, a preset's frequency is not matched.
        unit.send(2, 27, 1, 0, 8850 >> 8, 8850 & 0xff, 1);
        host.run(100);
        assertEquals("88.50 MHz", freq());
        assertEquals(-1, highlight());
        // A list of two slots with slot 3 selected: the rest stay blank and 90.00 is matched.
        unit.send(2, 34, 1, 0, 9000 >> 8, 9000 & 0xff, 3, 2, 8850 >> 8, 8850 & 0xff, 9000 >> 8, 9000 & 0xff);
        host.run(100);
        assertEquals("90.00 MHz", freq());
        assertEquals("", preset(2));
        assertEquals(1, highlight());
    }

    @Test
    public void nothingIsSentWhileFrequencyAndPresetsAreUnknown() {
        unit.mode = 1;
        MainActivity main = host.start();
        host.run(1000);
        // With answering off the Radio screen opens without a frequency or presets, so every tap
        // and hold below must be dropped rather than sent.
        unit.answering = false;
        tap(main.findViewById(R.id.button_play));
        radio = (RadioActivity) host.top();
        for (int id : new int[]{R.id.button_prev, R.id.button_next, R.id.button_scan, R.id.button_intro,
                R.id.button_local, R.id.button_list}) {
            tap(radio.findViewById(id));
        }
        hold(radio.findViewById(R.id.button_prev));
        hold(radio.findViewById(R.id.button_next));
        tap(byText(R.string.lb_band));
        unit.answering = true;
        // Waits up to 11 s of host time for the screen to learn a frequency once the unit answers
        // again.
        host.until(() -> radio.mCurFreq >= 0, 11000);
        host.run(1000);
        assertEquals("98.10 MHz", freq());
        // The list tap made while nothing was known did not open the list bar.
        assertFalse(radio.mListBar.isShow());
        // No 10/161 request may appear anywhere in the log, including after answering resumed.
        for (int[] r : unit.requests) assertFalse(r[0] == 10 && r[1] == 161);
    }
}
