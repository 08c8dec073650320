/*
 * Base screen for the equaliser pages. It keeps the last 12-byte EQ frame in mEqValues and the
 * loudness flag, which subclasses such as EqBandsActivity fill from device responses. It also
 * sends loudness toggles through the inherited request queue. Its button handlers switch between
 * the sibling EQ screens by starting the target and finishing the current one, so only one of them
 * is on the back stack.
 */
package com.evrerex.smartlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class EqActivity extends BleActivity {

	public int mLoudness;

	/**
	 * Copy of the last EQ frame: byte 0 is the mode, byte 3 loudness, and bytes 4 to 10 are the
	 * band values as EqBandsActivity reads them.
	 */
	public int[] mEqValues = new int[12];
	public View mLoudnessButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.enter_finish, R.anim.exit_finish);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void initData() {
		super.initData();

		// -1 marks loudness as unknown until a response arrives. Clicks are ignored and the button
		// shows unselected while it stays -1.
		mLoudness = -1;
	}

	@Override
	public void initViews() {
		super.initViews();

		TextView textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText(R.string.eq);

		View viewAll = findViewById(R.id.layout_root);
		viewAll.setBackground(ThemeActivity.decodeResource(this, mLandscape ? R.drawable.bg_feature_h : R.drawable.bg_feature_v));

		mLoudnessButton = findViewById(R.id.button_loudness);
	}

	@Override
	public void updateViews() {
		super.updateViews();

		updateLoudness(mLoudness);
	}

	public void onClickButtonSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
		overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
	}

	public void onClickButtonLoudness(View v) {
		if (mLoudness < 0) {
			return;
		}

		// Resends the whole stored frame with only byte 3 changed: 1 becomes 0, and any other
		// value becomes 1. The screen updates when the device's response reports the new value.
		byte[] data = new byte[12];
		for (int j = 0; j < 12; j++) {
			data[j] = (byte) mEqValues[j];
		}
		// toggle loudness
		data[3] = (byte) (mLoudness != 1 ? 1 : 0);

		mRequests.add(new Action(Action.INFO, Action.EQ_TUNING_REQ, data));
		request();
	}

	public void onClickButtonAdjust(View v) {
		// Does nothing when this screen is already the target, so a screen never restarts itself.
		if (getClass() == EqBandsActivity.class) {
			return;
		}

		startActivity(new Intent(this, EqBandsActivity.class));
		finish();
		overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
	}

	public void onClickButtonBass(View v) {
		if (getClass() == BassAndTrebleActivity.class) {
			return;
		}

		startActivity(new Intent(this, BassAndTrebleActivity.class));
		finish();
		overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
	}

	public void onClickButtonBalance(View v) {
		if (getClass() == BalanceAndFadeActivity.class) {
			return;
		}

		startActivity(new Intent(this, BalanceAndFadeActivity.class));
		finish();
		overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
	}

	public void updateLoudness(int loudness) {
		if (loudness < 0) {
			mLoudnessButton.setSelected(false);
		} else {
			// Selected only when the stored value is exactly 1.
			mLoudnessButton.setSelected(mLoudness == 1);
		}
	}

	@Override
	public void queryStatus() {
		super.queryStatus();
	}

	@Override
	public int processResponse(Action action) {
		return super.processResponse(action);
	}

}
