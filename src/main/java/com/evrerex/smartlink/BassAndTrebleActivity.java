/*
 * Builds on EqActivity's request queue and shared mEqValues: queryStatus asks for main info and EQ
 * info, processResponse fills mMaxToneValue and mEqValues from the replies, and updateTone shows
 * the seek bars only once both are known. A finished drag queues one tuning request carrying the
 * whole EQ array with only the dragged byte changed; mEqValues itself changes only when an EQ info
 * reply arrives. That reply also carries loudness in byte 3, handed to the inherited loudness
 * display on change.
 */
package com.evrerex.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Screen for bass and treble, bytes 1 and 2 of the 12-byte EQ state. Their maximum is byte 1 of
 * the 6-byte main info, and values are shown as offsets around its midpoint, as the band labels
 * are. Every request echoes the state last reported by the device.
 */
public class BassAndTrebleActivity extends EqActivity {

    /**
     * Indices into mEqValues and the tuning payload; each ToneSeekBarListener also uses its index
     * to pick the text it relabels.
     */
    private static final int BASS = 1;
    private static final int TREBLE = 2;

    private int mMaxToneValue;
    private boolean mToneKnown;

    private TextView mBassText;
    private TextView mTrebleText;
    private SeekBar mBassSeekBar;
    private SeekBar mTrebleSeekBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContentLayoutId = R.layout.activity_bass_and_treble;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initData() {
        super.initData();

        // -1 and false until the device reports them; until then the seek bars are hidden and send
        // nothing.
        mMaxToneValue = -1;
        mToneKnown = false;
    }

    @Override
    public void initViews() {
        super.initViews();

        ((RadioButton) findViewById(R.id.button_bass)).setChecked(true);
        mBassText = (TextView) findViewById(R.id.text_bass);
        mTrebleText = (TextView) findViewById(R.id.text_treble);
        mBassSeekBar = (SeekBar) findViewById(R.id.seekbar_bass);
        mTrebleSeekBar = (SeekBar) findViewById(R.id.seekbar_treble);
        mBassSeekBar.setOnSeekBarChangeListener(new ToneSeekBarListener(BASS));
        mTrebleSeekBar.setOnSeekBarChangeListener(new ToneSeekBarListener(TREBLE));
    }

    @Override
    public void updateViews() {
        super.updateViews();

        updateTone();
    }

    private class ToneSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final int mByte;

        ToneSeekBarListener(int index) {
            mByte = index;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags relabel here; progress set by updateTone comes with its own text.
            if (fromUser) {
                (mByte == BASS ? mBassText : mTrebleText).setText(getToneText(progress, mMaxToneValue));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Without both replies the payload would carry no reported state, so the drag sends
            // nothing.
            if (!mToneKnown || mMaxToneValue < 0) {
                return;
            }

            // All 12 bytes are copied so fields this screen does not edit, such as loudness in
            // byte 3, go back unchanged.
            byte[] data = new byte[12];
            for (int j = 0; j < 12; j++) {
                data[j] = (byte) mEqValues[j];
            }
            data[mByte] = (byte) seekBar.getProgress();
            mRequests.add(new Action(Action.INFO, Action.EQ_TUNING_REQ, data));
            request();
        }
    }

    /**
     * With a maximum of 14, 7 reads "0", 10 reads "+3" and 4 reads "-3".
     */
    public static String getToneText(int value, int max) {
        // max / 2 truncates, so with an odd maximum of 15 the scale runs from -7 to +8; negatives
        // carry their own minus sign.
        int offset = value - max / 2;
        return offset > 0 ? "+" + offset : String.valueOf(offset);
    }

    private void updateTone() {
        if (mMaxToneValue < 0 || !mToneKnown) {
            mBassText.setText("");
            mTrebleText.setText("");
            mBassSeekBar.setVisibility(View.INVISIBLE);
            mTrebleSeekBar.setVisibility(View.INVISIBLE);
            return;
        }
        mBassSeekBar.setVisibility(View.VISIBLE);
        mTrebleSeekBar.setVisibility(View.VISIBLE);
        // setMax comes before setProgress, since a SeekBar clamps progress to its current maximum.
        mBassSeekBar.setMax(mMaxToneValue);
        mTrebleSeekBar.setMax(mMaxToneValue);
        mBassSeekBar.setProgress(mEqValues[BASS]);
        mTrebleSeekBar.setProgress(mEqValues[TREBLE]);
        mBassText.setText(getToneText(mEqValues[BASS], mMaxToneValue));
        mTrebleText.setText(getToneText(mEqValues[TREBLE], mMaxToneValue));
    }

    @Override
    public void queryStatus() {
        super.queryStatus();

        // Either reply may arrive first; the bars stay hidden until both have been processed.
        mRequests.add(new Action(Action.INFO, Action.MAIN_INFO_REQ));
        mRequests.add(new Action(Action.INFO, Action.EQ_INFO_REQ));
        request();
    }

    @Override
    public int processResponse(Action action) {
        int cmd = action.cmd();
        int para = action.para();
        int dataLen = action.dataLen();
        if (cmd != Action.INFO) {
            return super.processResponse(action);
        }
        switch (para) {
            case Action.MAIN_INFO_RES:
                // A reply of the wrong length returns ERROR_DATA and leaves the stored state as it
                // was.
                if (dataLen != 6) return Action.ERROR_DATA;
                mMaxToneValue = action.data(1);
                updateTone();
                return Action.ERROR_OK;
            case Action.EQ_TUNING_RES:
                // The tuning acknowledgement carries no data and changes nothing here.
                return dataLen == 0 ? Action.ERROR_OK : Action.ERROR_DATA;
            case Action.EQ_INFO_RES:
                if (dataLen != 12) return Action.ERROR_DATA;
                for (int j = 0; j < mEqValues.length; j++) {
                    mEqValues[j] = action.data(j);
                }
                mToneKnown = true;
                updateTone();
                // updateLoudness runs only on a change, so repeated identical replies do not
                // redraw it.
                int loudness = action.data(3);
                if (mLoudness != loudness) {
                    mLoudness = loudness;
                    updateLoudness(loudness);
                }
                return Action.ERROR_OK;
            default:
                // Other INFO replies go to the parent unhandled here.
                return super.processResponse(action);
        }
    }
}
