/*
 * Screen for picking an EQ preset and, in user mode, dragging each of seven bands to a level
 * between 0 and the device's maximum. queryStatus asks for the main info, which supplies the
 * maximum, and for the EQ info, which supplies mode, loudness and band values. processResponse
 * stores these and refreshes the labels, preset radio and band bars. Touch drags on the band area
 * rescale one bar live and, on release, send a full 12-byte EQ frame built from the last received
 * one. Bars fill vertically in landscape and horizontally in portrait, with the portrait bar order
 * reversed.
 */
package com.evrerex.smartlink;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class EqBandsActivity extends EqActivity {

    private final int[] mEqRadioIds = new int[]{
            R.id.button_user,
            R.id.button_flat,
            R.id.button_pop,
            R.id.button_classic,
            R.id.button_rock,
            R.id.button_jazz,
    };
    private final int[] mEqBandViewIds = new int[]{
            R.id.view_band1,
            R.id.view_band2,
            R.id.view_band3,
            R.id.view_band4,
            R.id.view_band5,
            R.id.view_band6,
            R.id.view_band7,
    };
    private final int[] mEqBandTextIds = new int[]{
            R.id.text_band1,
            R.id.text_band2,
            R.id.text_band3,
            R.id.text_band4,
            R.id.text_band5,
            R.id.text_band6,
            R.id.text_band7,
    };
    /**
     * Band count; bands map to frame bytes 4 to 10.
     */
    private final int mEqBands = 7;

    private int mCurEq;
    private int mMaxEqValue;
    /**
     * Levels range from 0 to mMaxEqValue, where the midpoint is shown as 0 and the ends as minus
     * and plus half of the maximum.
     */
    private int[] mEqBandValues;
    private String[] mEqBandFreqs;
    private int mCurEqBand;
    private int mDelta;

    private HorizontalScrollView mEqScroll;
    private RadioGroup mEqRadioGroup;
    private TextView mMinEqText;
    private TextView mMaxEqText;
    private TextView mMidEqText;
    private TextView mMinEq2Text;
    private TextView mMaxEq2Text;
    private TextView mMidEq2Text;
    private View[] mEqBandViews;
    private View mBandsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs.
        mContentLayoutId = R.layout.activity_eqbands;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initData() {
        super.initData();

        mCurEq = -1;

        // -1 means the maximum is unknown. Integer division gives -1 / 2 = 0, so the bands start
        // at 0 and the bars stay hidden until a response arrives.
        mMaxEqValue = -1;
        mEqBandValues = new int[mEqBands];
        for (int j = 0; j < mEqBandValues.length; j++) {
            mEqBandValues[j] = mMaxEqValue / 2;
        }
        mEqBandFreqs = new String[]{
                "60Hz",
                "150Hz",
                "400Hz",
                "1KHz",
                "3KHz",
                "7KHz",
                "15KHz",
        };

        mCurEqBand = -1;
        // Height, in pixels, of the touch target around each bar's end: 80 on each side.
        mDelta = 160;
    }

    @Override
    public void initViews() {
        super.initViews();

        // Marks this screen's tab in the shared navigation radio buttons.
        RadioButton adjsutButton = (RadioButton) findViewById(R.id.button_adjust);
        adjsutButton.setChecked(true);
        RadioButton bassButton = (RadioButton) findViewById(R.id.button_bass);
        bassButton.setChecked(false);
        RadioButton balanceButton = (RadioButton) findViewById(R.id.button_balance);
        balanceButton.setChecked(false);

        mEqScroll = (HorizontalScrollView) findViewById(R.id.scroll_eq);
        mEqRadioGroup = (RadioGroup) findViewById(R.id.radio_eq);
        mMinEqText = (TextView) findViewById(R.id.text_min_eq);
        mMaxEqText = (TextView) findViewById(R.id.text_max_eq);
        mMidEqText = (TextView) findViewById(R.id.text_mid_eq);
        mMinEq2Text = (TextView) findViewById(R.id.text_min_eq2);
        mMaxEq2Text = (TextView) findViewById(R.id.text_max_eq2);
        mMidEq2Text = (TextView) findViewById(R.id.text_mid_eq2);

        mEqBandViews = new View[mEqBandViewIds.length];
        for (int j = 0; j < mEqBandViewIds.length; j++) {
            TextView textBand = (TextView) findViewById(mEqBandTextIds[j]);
            textBand.setText(mEqBandFreqs[j]);

            mEqBandViews[j] = findViewById(mEqBandViewIds[j]);
            // Hidden until updateEq has real values to draw.
            mEqBandViews[j].setVisibility(View.INVISIBLE);
        }

        mBandsView = findViewById(R.id.view_bands);
        mBandsView.setLongClickable(true);
        mBandsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Band dragging works only in user mode. Returning false here and below
                        // lets other handling see the event.
                        if (mCurEq != Action.EQ_MODE_USER) {
                            return false;
                        }

                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // Hit-tests each band's end: a strip mDelta wide centred on the bar's
                        // current level, spanning the band view across the other axis.
                        mCurEqBand = -1;

                        // in portrait the band views are laid out in reverse order
                        for (int j = 0; j < mEqBands; j++) {
                            Rect rect = new Rect();
                            if (mLandscape) {
                                rect.left = mEqBandViews[j].getLeft();
                                rect.right = mEqBandViews[j].getRight();
                                // Example: height 600, max 12, value 9 gives top 600 * 3 / 12 - 80
                                // = 70 and bottom 230.
                                rect.top = mBandsView.getHeight() * (mMaxEqValue - mEqBandValues[j]) / mMaxEqValue - mDelta / 2;
                                rect.bottom = rect.top + mDelta;
                            } else {
                                // Example: width 1000, max 12, value 6 gives left 500 - 80 = 420
                                // and right 580.
                                rect.left = mBandsView.getWidth() * mEqBandValues[j] / mMaxEqValue - mDelta / 2;
                                rect.right = rect.left + mDelta;
                                rect.top = mEqBandViews[mEqBands - j - 1].getTop();
                                rect.bottom = mEqBandViews[mEqBands - j - 1].getBottom();
                            }
                            if (rect.contains(x, y)) {
                                mCurEqBand = j;
                                break;
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        // Move and up events act only if the down event landed on a band end.
                        if (mCurEq != Action.EQ_MODE_USER) {
                            return false;
                        }
                        if (mCurEqBand < 0) {
                            return false;
                        }
                        x = (int) event.getX();
                        y = (int) event.getY();
                        int value;
                        if (mLandscape) {
                            // Rounds the touch position to a level, with the top edge as the
                            // maximum. Example: max 12, y 150, height 600 gives 12 * 150 / 600 =
                            // 3, so the value is 9.
                            value = mMaxEqValue - (int) (((float) mMaxEqValue * y / mEqBandViews[mCurEqBand].getHeight()) + 0.5f);
                        } else {
                            value = (int) ((float) mMaxEqValue * x / mEqBandViews[mEqBands - mCurEqBand - 1].getWidth() + 0.5f);
                        }
                        // A finger dragged past either end is clamped to 0..mMaxEqValue.
                        if (value < 0) {
                            value = 0;
                        }
                        if (value > mMaxEqValue) {
                            value = mMaxEqValue;
                        }
                        mEqBandValues[mCurEqBand] = value;
                        // Scales the bar from its base, the bottom in landscape and the left edge
                        // in portrait, so its length is value / max of the full size.
                        if (mLandscape) {
                            mEqBandViews[mCurEqBand].setPivotY(mEqBandViews[mCurEqBand].getBottom());
                            mEqBandViews[mCurEqBand].setScaleY((float) mEqBandValues[mCurEqBand] / mMaxEqValue);
                        } else {
                            mEqBandViews[mEqBands - mCurEqBand - 1].setPivotX(0);
                            mEqBandViews[mEqBands - mCurEqBand - 1].setScaleX((float) mEqBandValues[mCurEqBand] / mMaxEqValue);
                        }
                        // Only the release sends the new level; moves just redraw.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            mCurEqBand = -1;

                            byte[] data = new byte[12];
                            for (int j = 0; j < 12; j++) {
                                data[j] = (byte) mEqValues[j];
                            }
                            // The frame keeps the stored bytes, then overwrites the mode, all
                            // seven bands and byte 11, which is set to 1 here.
                            data[0] = (byte) mCurEq;
                            for (int j = 4; j < 11; j++) {
                                data[j] = (byte) mEqBandValues[j - 4];
                            }
                            data[11] = 1;
                            mRequests.add(new Action(Action.INFO, Action.EQ_TUNING_REQ, data));
                            request();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void updateViews() {
        super.updateViews();

        updateMaxEq();

        View viewEq = findViewById(R.id.layout_eq);
        // The bar pivots and the preset scroll position need laid-out sizes, so the EQ is redrawn
        // on every global layout pass.
        viewEq.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateEq(mCurEq);
            }
        });
    }

    public void onClickButtonReset(View v) {
        if (mCurEq < 0) {
            return;
        }

        // Clearing the mode blocks further clicks until the next EQ response. It also makes that
        // response count as a change, so the reset bands are reloaded and redrawn.
        mCurEq = -1;

        byte[] data = new byte[12];
        for (int j = 0; j < 12; j++) {
            data[j] = (byte) mEqValues[j];
        }
        data[0] = Action.EQ_MODE_USER;
        for (int j = 4; j < 11; j++) {
            data[j] = (byte) (mMaxEqValue / 2);
        }
        data[11] = 1;
        mRequests.add(new Action(Action.INFO, Action.EQ_TUNING_REQ, data));
        request();
    }

    public void onClickButtonEq(View v) {
        if (mCurEq < 0) {
            return;
        }

        // Maps the clicked view to its preset index. No match leaves eq at the array length, and
        // the click is ignored.
        int eq = 0;
        for (eq = 0; eq < mEqRadioIds.length; eq++) {
            if (findViewById(mEqRadioIds[eq]) == v) {
                break;
            }
        }
        if (eq >= mEqRadioIds.length) {
            return;
        }

        // Reselecting the active preset sends nothing.
        if (mCurEq == eq) {
            return;
        }

        byte[] data = new byte[12];
        for (int j = 0; j < 12; j++) {
            data[j] = (byte) mEqValues[j];
        }
        data[0] = (byte) eq;
        for (int j = 4; j < 11; j++) {
            data[j] = (byte) (mMaxEqValue / 2);
        }
        // Preset frames carry centred bands and byte 11 set to 0, while user and reset frames set
        // it to 1.
        data[11] = 0;
        mRequests.add(new Action(Action.INFO, Action.EQ_TUNING_REQ, data));
        request();
    }

    private void updateMaxEq() {
        // Labels stay blank until the maximum is known.
        if (mMaxEqValue < 0) {
            mMinEqText.setText("");
            mMinEq2Text.setText("");
            mMaxEqText.setText("");
            mMaxEq2Text.setText("");
            mMidEqText.setText("");
            mMidEq2Text.setText("");
        } else {
            // Example: a maximum of 12 gives the labels -6, 0 and +6.
            mMinEqText.setText("-" + String.valueOf(mMaxEqValue / 2));
            mMinEq2Text.setText("-" + String.valueOf(mMaxEqValue / 2));
            mMaxEqText.setText("+" + String.valueOf(mMaxEqValue / 2));
            mMaxEq2Text.setText("+" + String.valueOf(mMaxEqValue / 2));
            mMidEqText.setText("0");
            mMidEq2Text.setText("0");
        }
    }

    private void updateEq(int eq) {
        // With no maximum or no mode, the bars are hidden.
        if (mMaxEqValue < 0 || eq < 0) {
            mEqRadioGroup.check(0);
            for (int j = 0; j < mEqBandViewIds.length; j++) {
                mEqBandViews[j].setVisibility(View.INVISIBLE);
            }
        } else {
            // A mode beyond the preset list leaves the radio group alone but still draws the bars.
            if (eq < mEqRadioIds.length) {
                mEqRadioGroup.check(mEqRadioIds[eq]);

                // keep the selected preset visible in the scroll view
                int scroll = mEqScroll.getScrollX();
                int width = mEqScroll.getWidth();
                int leftOfView = findViewById(mEqRadioIds[eq]).getLeft();
                // Scrolls the least amount that shows the whole button, aligning it to whichever
                // edge it crossed.
                if (leftOfView < scroll) {
                    mEqScroll.scrollTo(leftOfView, 0);
                }
                int rightOfView = findViewById(mEqRadioIds[eq]).getRight();
                if (rightOfView > scroll + width) {
                    mEqScroll.scrollTo(rightOfView - width, 0);
                }
            }

            // In portrait, band j is drawn on view mEqBands - j - 1.
            for (int j = 0; j < mEqBandViewIds.length; j++) {
                if (mLandscape) {
                    mEqBandViews[j].setPivotY(mEqBandViews[j].getBottom());
                    mEqBandViews[j].setScaleY((float) mEqBandValues[j] / mMaxEqValue);
                } else {
                    mEqBandViews[mEqBands - j - 1].setPivotX(0);
                    mEqBandViews[mEqBands - j - 1].setScaleX((float) mEqBandValues[j] / mMaxEqValue);
                }
                mEqBandViews[j].setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void queryStatus() {
        super.queryStatus();

        mRequests.add(new Action(Action.INFO, Action.MAIN_INFO_REQ));
        mRequests.add(new Action(Action.INFO, Action.EQ_INFO_REQ));
        request();
    }

    @Override
    public int processResponse(Action action) {
        int cmd = action.cmd();
        int para = action.para();
        int dataLen = action.dataLen();
        int result = Action.ERROR_NOT_FOUND;
        // A one-pass block: the result code is set by whichever response matched.
        do {
            if (cmd == Action.INFO) {
                result = Action.ERROR_DATA;
                switch (para) {
                    case Action.MAIN_INFO_RES:
                        // INFO responses with an unexpected length report ERROR_DATA; unknown INFO
                        // parameters fall through to the base class.
                        if (dataLen == 6) {
                            result = Action.ERROR_OK;

                            // Byte 5 of the main info is taken as the maximum band level.
                            mMaxEqValue = action.data(5);
                            updateMaxEq();
                        }
                        break;
                    case Action.EQ_TUNING_RES:
                        if (dataLen == 0) {
                            result = Action.ERROR_OK;
                        }
                        break;
                    case Action.EQ_INFO_RES:
                        // The full frame is always stored, so later requests start from it.
                        if (dataLen == 12) {
                            result = Action.ERROR_OK;

                            for (int j = 0; j < mEqValues.length; j++) {
                                mEqValues[j] = action.data(j);
                            }
                            int eq = action.data(0);
                            // Band values reload only when the mode differs. During a drag in the
                            // same mode, the locally set levels are kept, because mEqBandValues
                            // was already updated by the touch.
                            if (mCurEq != eq) {
                                mCurEq = eq;
                                for (int j = 0; j < mEqBandValues.length; j++) {
                                    mEqBandValues[j] = action.data(4 + j);
                                }
                                updateEq(eq);
                            }

                            // Byte 3 of the frame holds the loudness flag read by EqActivity.
                            int loudness = action.data(3);
                            if (mLoudness != loudness) {
                                mLoudness = loudness;
                                updateLoudness(loudness);
                            }
                        }
                        break;
                    default:
                        result = Action.ERROR_NOT_FOUND;
                        break;
                }
            }
        } while (false);

        // Only ERROR_NOT_FOUND is passed to the base class; success and data errors return
        // directly.
        if (result == Action.ERROR_OK) {
            return result;
        } else if (result == Action.ERROR_NOT_FOUND) {
            return super.processResponse(action);
        } else {
            return result;
        }
    }

}
