/*
 * Shows pressure and temperature for four tyres, each with a warning state, in units the user
 * picks. Readings live in mCurPresure and mCurTemp, indexed by the TIRE_ constants, with pressure
 * in tenths of a bar, temperature in °C and -1 meaning no reading. updateValue turns those arrays
 * into text and selection states. It runs after each unit change, in updateViews, and on every
 * tick of mTestRunnable, which is posted in onResume and cancelled in onPause. Unit choices are
 * read from and saved to Settings.
 */
package com.evrerex.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class TpmsActivity extends GeneralActivity {

    private static final int TIRE_LF = 0;
    private static final int TIRE_RF = 1;
    private static final int TIRE_LR = 2;
    private static final int TIRE_RR = 3;
    private static final int TEMP_UNIT_C = 0;
    private static final int TEMP_UNIT_F = 1;
    private static final int PRESSURE_UNIT_BAR = 0;
    private static final int PRESSURE_UNIT_PSI = 1;
    private static final int PRESSURE_MIN = 18; // unit: 0.1 Bar, actual is 1.8 Bar
    private static final int PRESSURE_MAX = 32; // unit: 0.1 Bar, actual is 3.2 Bar
    /**
     * Temperature limit in °C; a tire above it is flagged even when its pressure is in range.
     */
    private static final int TEMP_MAX = 70;
    private int mTempUnit;
    private int mPressureUnit;
    private TextView mPressureLFText;
    private TextView mPressureRFText;
    private TextView mPressureLRText;
    private TextView mPressureRRText;
    private TextView mTempLFText;
    private TextView mTempRFText;
    private TextView mTempLRText;
    private TextView mTempRRText;
    private ImageView mTireLFView;
    private ImageView mTireRFView;
    private ImageView mTireLRView;
    private ImageView mTireRRView;
    private ImageView mWarningView;
    private RadioButton mUnitCRadio;
    private RadioButton mUnitFRadio;
    private RadioButton mUnitBarRadio;
    private RadioButton mUnitPsiRadio;
    /**
     * One slot per TIRE_ index in each array, holding raw readings that are never converted in
     * place.
     */
    private int[] mCurPresure;
    private int[] mCurTemp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContentLayoutId = R.layout.activity_tpms;
        mMode = Action.MODE_TPMS;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback stops the 500 ms self-reposting loop while the screen is not in
        // the foreground; onResume starts a fresh chain.
        mHandler.removeCallbacks(mTestRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.postDelayed(mTestRunnable, 500);
    }

    @Override
    public void initData() {
        super.initData();
        // All slots start at -1, which makes updateValue blank every field until the first tick
        // fills them.
        mCurPresure = new int[]{-1, -1, -1, -1};
        mCurTemp = new int[]{-1, -1, -1, -1};
        mTempUnit = Settings.getTempUnit(mContext);
        mPressureUnit = Settings.getPressureUnit(mContext);
    }

    @Override
    public void queryStatus() {

    }

    @Override
    public void initViews() {
        super.initViews();
        ((TextView)findViewById(R.id.text_title)).setText(R.string.tpms);
        mUnitCRadio = (RadioButton)findViewById(R.id.button_unit_c);
        mUnitFRadio = (RadioButton)findViewById(R.id.button_unit_f);
        mUnitBarRadio = (RadioButton)findViewById(R.id.button_unit_bar);
        mUnitPsiRadio = (RadioButton)findViewById(R.id.button_unit_psi);
        mPressureLFText = (TextView)findViewById(R.id.text_pressure_lf);
        mPressureRFText = (TextView)findViewById(R.id.text_pressure_rf);
        mPressureLRText = (TextView)findViewById(R.id.text_pressure_lr);
        mPressureRRText = (TextView)findViewById(R.id.text_pressure_rr);
        mTempLFText = (TextView)findViewById(R.id.text_temp_lf);
        mTempRFText = (TextView)findViewById(R.id.text_temp_rf);
        mTempLRText = (TextView)findViewById(R.id.text_temp_lr);
        mTempRRText = (TextView)findViewById(R.id.text_temp_rr);
        mTireLFView = (ImageView)findViewById(R.id.image_tire_lf);
        mTireRFView = (ImageView)findViewById(R.id.image_tire_rf);
        mTireLRView = (ImageView)findViewById(R.id.image_tire_lr);
        mTireRRView = (ImageView)findViewById(R.id.image_tire_rr);
        mWarningView = (ImageView)findViewById(R.id.image_warning);
    }

    @Override
    public void updateViews() {
        super.updateViews();
        // Both buttons of each pair are written from the stored unit, so for the values 0 or 1
        // exactly one of each pair ends up checked.
        mUnitCRadio.setChecked(mTempUnit == TEMP_UNIT_C);
        mUnitFRadio.setChecked(mTempUnit == TEMP_UNIT_F);
        mUnitBarRadio.setChecked(mPressureUnit == PRESSURE_UNIT_BAR);
        mUnitPsiRadio.setChecked(mPressureUnit == PRESSURE_UNIT_PSI);
        updateValue();
    }

    @Override
    public int processResponse(Action action) {
        return super.processResponse(action);
    }

    /**
     * Each unit handler saves the choice and redraws from the raw readings, so switching units
     * back and forth loses no precision.
     */
    public void onClickButtonUnitC(View v) {
        mTempUnit = TEMP_UNIT_C;
        Settings.setTempUnit(mContext, mTempUnit);
        updateValue();
    }

    public void onClickButtonUnitF(View v) {
        mTempUnit = TEMP_UNIT_F;
        Settings.setTempUnit(mContext, mTempUnit);
        updateValue();
    }

    public void onClickButtonUnitBar(View v) {
        mPressureUnit = PRESSURE_UNIT_BAR;
        Settings.setPressureUnit(mContext, mPressureUnit);
        updateValue();
    }

    public void onClickButtonUnitPsi(View v) {
        mPressureUnit = PRESSURE_UNIT_PSI;
        Settings.setPressureUnit(mContext, mPressureUnit);
        updateValue();
    }

    /**
     * Input is in tenths of a bar and 1 bar is 14.5 psi, so multiplying by 145/100 gives psi
     * directly. Integer division truncates: 25 (2.5 bar) gives 3625 / 100 = 36 PSI, not 36.25.
     */
    private int toPsi(int bar) {
        return 145 * bar / 100;
    }

    private int toUnitF(int c) {
        // Integer math truncates toward zero: 37 gives 333 / 5 + 32 = 98, and -1 gives -9 / 5 + 32
        // = 31.
        return 9 * c / 5 + 32;
    }

    private void updateValue() {
        // Only the LF pressure decides the no-data case. When it is negative, all four tires and
        // the warning are cleared whatever the other slots hold.
        if (mCurPresure[TIRE_LF] < 0) {
            mPressureLFText.setText("");
            mTempLFText.setText("");
            mTireLFView.setSelected(false);

            mPressureRFText.setText("");
            mTempRFText.setText("");
            mTireRFView.setSelected(false);

            mPressureLRText.setText("");
            mTempLRText.setText("");
            mTireLRView.setSelected(false);

            mPressureRRText.setText("");
            mTempRRText.setText("");
            mTireRRView.setSelected(false);

            mWarningView.setSelected(false);
            return;
        }
        int presureLF = mCurPresure[TIRE_LF];
        // Bar text divides the tenths by 10 as a float, so 25 shows as 2.5 Bar. String.format uses
        // the default locale, which may print a comma as the decimal separator.
        mPressureLFText.setText(mPressureUnit == PRESSURE_UNIT_BAR ? String.format("%.1f Bar", presureLF / 10.f) : String.format("%d PSI", toPsi(presureLF)));
        int tempLF = mCurTemp[TIRE_LF];
        mTempLFText.setText(mTempUnit == TEMP_UNIT_C ? String.format("%d℃", tempLF) : String.format("%d℉", toUnitF(tempLF)));
        // A tire is flagged when pressure falls outside 18–32 or temperature exceeds 70. For
        // example, pressure 35 or temperature 75 selects it, while exactly 18, 32 or 70 does not.
        mTireLFView.setSelected(presureLF > PRESSURE_MAX || presureLF < PRESSURE_MIN || tempLF > TEMP_MAX);

        int presureRF = mCurPresure[TIRE_RF];
        mPressureRFText.setText(mPressureUnit == PRESSURE_UNIT_BAR ? String.format("%.1f Bar", presureRF / 10.f) : String.format("%d PSI", toPsi(presureRF)));
        int tempRF = mCurTemp[TIRE_RF];
        mTempRFText.setText(mTempUnit == TEMP_UNIT_C ? String.format("%d℃", tempRF) : String.format("%d℉", toUnitF(tempRF)));
        mTireRFView.setSelected(presureRF > PRESSURE_MAX || presureRF < PRESSURE_MIN || tempRF > TEMP_MAX);

        int presureLR = mCurPresure[TIRE_LR];
        mPressureLRText.setText(mPressureUnit == PRESSURE_UNIT_BAR ? String.format("%.1f Bar", presureLR / 10.f) : String.format("%d PSI", toPsi(presureLR)));
        int tempLR = mCurTemp[TIRE_LR];
        mTempLRText.setText(mTempUnit == TEMP_UNIT_C ? String.format("%d℃", tempLR) : String.format("%d℉", toUnitF(tempLR)));
        mTireLRView.setSelected(presureLR > PRESSURE_MAX || presureLR < PRESSURE_MIN || tempLR > TEMP_MAX);

        int presureRR = mCurPresure[TIRE_RR];
        mPressureRRText.setText(mPressureUnit == PRESSURE_UNIT_BAR ? String.format("%.1f Bar", presureRR / 10.f) : String.format("%d PSI", toPsi(presureRR)));
        int tempRR = mCurTemp[TIRE_RR];
        mTempRRText.setText(mTempUnit == TEMP_UNIT_C ? String.format("%d℃", tempRR) : String.format("%d℉", toUnitF(tempRR)));
        mTireRRView.setSelected(presureRR > PRESSURE_MAX || presureRR < PRESSURE_MIN || tempRR > TEMP_MAX);

        // The warning icon is on when any tire was flagged, read back from the selection states
        // just set.
        mWarningView.setSelected(mTireLFView.isSelected() || mTireRFView.isSelected() || mTireLRView.isSelected() || mTireRRView.isSelected());
    }

    /**
     * Each tick lowers every pressure by 3, wrapping to 40 once it drops below 10. It also raises
     * every temperature by 5, wrapping to 0 once it passes 100. From the initial -1, the first
     * tick gives pressure -4, which wraps to 40, and temperature 4; pressure then runs 37, 34 … 10
     * before wrapping again.
     */
    private Runnable mTestRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i  < 4; i++) {
                mCurPresure[i] -= 3;
                if (mCurPresure[i] < 10) {
                    mCurPresure[i] = 40;
                }
                mCurTemp[i] += 5;
                if (mCurTemp[i] > 100) {
                    mCurTemp[i] = 0;
                }
            }
            updateValue();
            // Reposting from inside run keeps the 500 ms loop going until onPause removes it.
            mHandler.postDelayed(mTestRunnable, 500);
        }
    };
}
