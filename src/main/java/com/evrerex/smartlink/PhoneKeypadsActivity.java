/*
 * Dial-pad screen: each digit, '#' and '*' method appends its character to mPhoneNumner and shows
 * the result, the delete method drops the last character, and the call method dials the string
 * once it is non-empty. The typed number lives only in mPhoneNumner; mPhoneNumnerText just mirrors
 * it, and updateViews redraws it from the field.
 */
package com.evrerex.smartlink;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * 键盘界面
 *
 */
public class PhoneKeypadsActivity extends PhoneActivity {

    /**
     * Starts empty so the length checks and appends never meet null.
     */
    private String mPhoneNumner = "";
    private TextView mPhoneNumnerText;

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, as the contacts screen does.
        mContentLayoutId = R.layout.activity_phone_keypads;
        super.onCreate(savedInstanceState);
        Settings.setLastPhoneScene(this, GeneralActivity.PHONE_KEYPADS_SCENE);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void initData() {
        super.initData();
    }

    public void initViews() {
        super.initViews();

        RadioButton button = findViewById(R.id.button_phone_keypads);
        button.setChecked(true);

        mPhoneNumnerText = findViewById(R.id.text_phone_number);
    }

    public void updateViews() {
        super.updateViews();
        // Redraws the text from mPhoneNumner, which keeps the typed number.
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhoneDel(View view) {
        hideVolumeBar();
        // Nothing happens on an empty number; otherwise one character is removed, e.g. "123"
        // becomes "12".
        int n = mPhoneNumner.length();
        if (n > 0) {
            mPhoneNumner = mPhoneNumner.substring(0, n - 1);
            mPhoneNumnerText.setText(mPhoneNumner);
        }
    }

    /**
     * Each key method follows the same steps: hide the volume bar, append one character, show the
     * new string. No length limit is applied.
     */
    public void onClickButtonPhone0(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "0";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone1(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "1";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone2(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "2";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone3(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "3";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone4(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "4";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone5(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "5";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone6(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "6";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone7(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "7";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone8(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "8";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhone9(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "9";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhoneHash(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "#";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    public void onClickButtonPhoneStar(View view) {
        hideVolumeBar();
        mPhoneNumner = mPhoneNumner + "*";
        mPhoneNumnerText.setText(mPhoneNumner);
    }

    /**
     * An empty number is not dialled; a non-empty one is passed exactly as typed, including any
     * '#' or '*'.
     */
    public void onClickButtonPhoneCall(View view) {
        hideVolumeBar();
        if (!mPhoneNumner.isEmpty()) {
            // 呼叫...
            callPhoneNumber(mPhoneNumner);
        }
    }

    /**
     * Requests no status from the device on this screen.
     */
    public void queryStatus() {
    }

    public int processResponse(Action action) {
        // Every response is handled by the base class.
        return super.processResponse(action);
    }
}
