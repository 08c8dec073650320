/*
 * Robolectric tests for the EQ bands, bass and treble, and balance and fade screens, run against a
 * Host built on a HeadUnit stub: tests set the unit's fields, read what it last received through
 * lastRequest and its stored state, and advance time with host.run. Most tests open the EQ screen
 * through openEq, act by clicks, label taps or synthetic drags, then check both the unit and the
 * views. Every gesture helper runs the host for a second afterwards so requests and replies settle
 * before the asserts.
 */
package com.evrerex.smartlink;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrerex.stubs.HeadUnit;
import com.evrerex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    // Portrait: band j is drawn by view_band(7 - j).
    private static final int[] BARS = {R.id.view_band7, R.id.view_band6, R.id.view_band5, R.id.view_band4,
            R.id.view_band3, R.id.view_band2, R.id.view_band1};

    /**
     * JUnit makes a new instance per test, so each test gets its own unit and host.
     */
    private final HeadUnit unit = new HeadUnit();
    private final Host host = new Host(unit);

    @Test
    public void eqBandsShowThePresetAndSendPresetDragResetAndLoudness() {
        EqBandsActivity eq = openEq();
        assertEquals("-5", text(eq, R.id.text_min_eq));
        assertEquals("0", text(eq, R.id.text_mid_eq));
        assertEquals("+5", text(eq, R.id.text_max_eq));
        assertEquals(R.id.button_flat, checkedPreset(eq));
        assertArrayEquals(new int[]{5, 5, 5, 5, 5, 5, 5}, bars(eq));
        assertFalse(eq.findViewById(R.id.button_loudness).isSelected());

        tap(eq, R.id.button_pop);
        // Byte 0 of the last 11/19 payload is the preset number; pop sends 2.
        assertEquals(2, unit.lastRequest(11, 19)[0]);
        assertEquals(R.id.button_pop, checkedPreset(eq));
        assertArrayEquals(new int[]{4, 6, 8, 8, 6, 4, 4}, bars(eq));

        // Pop leaves the user preset's bands as they were.
        tap(eq, R.id.button_user);
        assertArrayEquals(new int[]{5, 5, 5, 5, 5, 5, 5}, bars(eq));

        // The value rounds to the nearest step: 77% of the width is 7.7, so 8.
        View bandsView = eq.findViewById(R.id.view_bands);
        dragBand(eq, 2, 5, bandsView.getWidth() * 77 / 100);
        // Band j travels in payload byte 4 + j, so band 2's 8 is byte 6.
        int[] sent = unit.lastRequest(11, 19);
        assertEquals(8, sent[6]);
        assertEquals(1, sent[11]);
        assertArrayEquals(new int[]{5, 5, 8, 5, 5, 5, 5}, bars(eq));
        assertEquals(8, unit.userBands[2]);

        tapLabel(eq, R.string.lb_reset);
        sent = unit.lastRequest(11, 19);
        assertEquals(0, sent[0]);
        for (int j = 4; j < 11; j++) assertEquals(5, sent[j]);
        assertArrayEquals(new int[]{5, 5, 5, 5, 5, 5, 5}, bars(eq));

        tap(eq, R.id.button_loudness);
        // Loudness lives in byte 3 of the unit's EQ state, the byte BassAndTrebleActivity reads
        // loudness from.
        assertEquals(1, unit.eq[3]);
        assertTrue(eq.findViewById(R.id.button_loudness).isSelected());
    }

    @Test
    public void bandDragsClampToTheRangeAndOnlyTheUserPresetTakesThem() {
        EqBandsActivity eq = openEq();
        int width = eq.findViewById(R.id.view_bands).getWidth();
        dragBand(eq, 0, 5, width);
        // Outside the user preset a band drag sends no 11/19 request at all.
        assertNull(unit.lastRequest(11, 19));

        tap(eq, R.id.button_user);
        // Drags past either edge clamp: twice the width gives 10 and a negative x gives 0, stored
        // as unit.eq[4] and eq[10] for bands 0 and 6.
        dragBand(eq, 0, 5, width * 2);
        dragBand(eq, 6, 5, -50);
        assertArrayEquals(new int[]{10, 5, 5, 5, 5, 5, 0}, bars(eq));
        assertEquals(10, unit.eq[4]);
        assertEquals(0, unit.eq[10]);
    }

    @Test
    public void loudnessWaitsForTheUnitsState() {
        unit.mode = 0x100;
        MainActivity main = host.start();
        host.run(1000);
        // Replies are held off while the EQ screen opens and loudness is tapped, so the tap meets
        // a screen without the unit's state.
        unit.answering = false;
        main.findViewById(R.id.button_eq).performClick();
        host.run(100);
        tap(host.top(EqBandsActivity.class), R.id.button_loudness);
        unit.answering = true;
        // The unanswered 11/9 is sent again after its timeout, then the state comes.
        host.run(8000);
        // The tap made before the state arrived is dropped rather than replayed: no 11/19 goes out
        // and loudness stays 0.
        assertNull(unit.lastRequest(11, 19));
        assertEquals(0, unit.eq[3]);
    }

    @Test
    public void bassAndTrebleShowAroundTheMiddleAndSendTheirByte() {
        tap(openEq(), R.id.button_bass);
        BassAndTrebleActivity tone = host.top(BassAndTrebleActivity.class);
        assertEquals(2, host.task.size());
        SeekBar bass = tone.findViewById(R.id.seekbar_bass);
        SeekBar treble = tone.findViewById(R.id.seekbar_treble);
        // The maximum of 14 is what the unit reports in byte 1 of its main info; progress 7, its
        // midpoint, reads 0.
        assertEquals(14, bass.getMax());
        assertEquals(7, treble.getProgress());
        assertEquals("0", text(tone, R.id.text_bass));

        // Snapshot before the drag: the payload must match it in every byte but 1, since the
        // screen copies the last reported state.
        byte[] before = unit.eq.clone();
        seek(bass, 10);
        int[] sent = unit.lastRequest(11, 19);
        for (int j = 0; j < 12; j++) assertEquals(j == 1 ? 10 : before[j], sent[j]);
        assertEquals(10, unit.eq[1]);
        assertEquals("+3", text(tone, R.id.text_bass));

        seek(treble, 4);
        assertEquals(4, unit.eq[2]);
        // Byte 1 still holds 10, so the unit's reply to the first drag updated the copied state
        // before the second.
        assertEquals(10, unit.eq[1]);
        assertEquals("-3", text(tone, R.id.text_treble));
        assertEquals(4, treble.getProgress());
    }

    @Test
    public void balanceAndFadeFollowSeekBarsDotAndButtons() {
        tap(openEq(), R.id.button_balance);
        BalanceAndFadeActivity bf = host.top(BalanceAndFadeActivity.class);
        SeekBar balance = bf.findViewById(R.id.seekbar_balance);
        View area = bf.findViewById(R.id.view_balance);
        View dot = bf.findViewById(R.id.view_circle);
        assertEquals(7, balance.getProgress());
        assertEquals(0, dot.getTranslationX(), 0);

        seek(balance, 10);
        assertEquals(10, unit.balance);
        assertEquals("R3", text(bf, R.id.text_balance));
        // Fifteen positions, 0 to 14, share the width, so 3 steps right of 7 shift the dot 3
        // fifteenths.
        assertEquals(3 * area.getWidth() / 15, dot.getTranslationX(), 0);

        // Dragging the dot to the top left corner: full left, full front.
        drag(area, area.getWidth() / 2f + dot.getTranslationX(), area.getHeight() / 2f + dot.getTranslationY(), 0, 0);
        // Top left gives balance 0 and fade 14, so front is fade's high end, and the fade seek bar
        // follows the drag.
        assertEquals(0, unit.balance);
        assertEquals(14, unit.fade);
        assertEquals(14, ((SeekBar) bf.findViewById(R.id.seekbar_fade)).getProgress());

        // Rows are label, expected balance and expected fade, tapped in order: each direction
        // button steps one from the current value, and reset returns both to 7.
        int[][] buttons = {{R.string.lb_rear, 0, 13}, {R.string.lb_right, 1, 13}, {R.string.lb_reset, 7, 7},
                {R.string.lb_left, 6, 7}, {R.string.lb_front, 6, 8}};
        for (int[] b : buttons) {
            tapLabel(bf, b[0]);
            assertEquals(b[1], unit.balance);
            assertEquals(b[2], unit.fade);
        }
        assertEquals(6, balance.getProgress());
    }

    @Test
    public void balanceAndFadeTextCountsFromTheMiddle() {
        unit.mainInfo[3] = 10; // fade's maximum, apart from balance's 14
        tap(openEq(), R.id.button_balance);
        Activity bf = host.top();
        assertEquals(10, ((SeekBar) bf.findViewById(R.id.seekbar_fade)).getMax());
        // Each row is balance and fade pushed by the unit, then the expected texts. Balance counts
        // from 7 with L and R; fade, with maximum 10, counts from 5 with R below and F above, so 4
        // reads R1 and 10 reads F5.
        String[][] cases = {{"10", "4", "R3", "R1"}, {"4", "10", "L3", "F5"}, {"7", "5", "0", "0"}};
        for (String[] c : cases) {
            unit.send(11, 22, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
            host.run(100);
            assertEquals(c[2], text(bf, R.id.text_balance));
            assertEquals(c[3], text(bf, R.id.text_fade));
        }
    }

    /**
     * Lets Main's start-up exchange run for a second, opens the EQ screen and gives its queries
     * two seconds.
     */
    private EqBandsActivity openEq() {
        unit.mode = 0x100;
        MainActivity main = host.start();
        host.run(1000);
        main.findViewById(R.id.button_eq).performClick();
        host.run(2000);
        return host.top(EqBandsActivity.class);
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run(1000);
    }

    /** Taps the button showing this label (the layout gives it no id). */
    private void tapLabel(Activity activity, int label) {
        find(activity.getWindow().getDecorView(), activity.getString(label)).performClick();
        host.run(1000);
    }

    /**
     * Depth-first over the view tree; the first TextView, buttons included, whose text equals the
     * label wins.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int checkedPreset(Activity eq) {
        return ((RadioGroup) eq.findViewById(R.id.radio_eq)).getCheckedRadioButtonId();
    }

    private static int[] bars(Activity eq) {
        int[] values = new int[BARS.length];
        // A bar's scaleX is its value over 10, so scaling back and rounding gives the band value:
        // 0.8 reads 8.
        for (int j = 0; j < BARS.length; j++) values[j] = Math.round(eq.findViewById(BARS[j]).getScaleX() * 10);
        return values;
    }

    /** Drags band j from its bar end (value of 10) to x, in portrait. */
    private void dragBand(Activity eq, int band, int value, float x) {
        View bandsView = eq.findViewById(R.id.view_bands);
        View bar = eq.findViewById(BARS[band]);
        // Starts value tenths across the view on the bar's vertical centre, so value 5 starts
        // mid-width.
        float y = (bar.getTop() + bar.getBottom()) / 2f;
        drag(bandsView, bandsView.getWidth() * value / 10f, y, x, y);
    }

    private void seek(SeekBar bar, int progress) {
        drag(bar, seekX(bar, bar.getProgress()), bar.getHeight() / 2f, seekX(bar, progress), bar.getHeight() / 2f);
    }

    private static float seekX(SeekBar bar, int progress) {
        // The track lies between the paddings; progress p sits p/max along it, so 10 of 14 is
        // 10/14 of the track past the left padding.
        int available = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        return bar.getPaddingLeft() + available * progress / (float) bar.getMax();
    }

    private void drag(View view, float x0, float y0, float x1, float y1) {
        float[][] moves = {{MotionEvent.ACTION_DOWN, x0, y0}, {MotionEvent.ACTION_MOVE, x1, y1}, {MotionEvent.ACTION_UP, x1, y1}};
        for (float[] m : moves) {
            MotionEvent event = MotionEvent.obtain(0, 0, (int) m[0], m[1], m[2], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        host.run(1000);
    }
}
