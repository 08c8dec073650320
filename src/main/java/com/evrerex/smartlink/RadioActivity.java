/*
 * Drives a radio screen by queuing Action requests in mRequests and sending them with request(),
 * mostly as simulated IR key presses, and mirrors the replies into local state. Preset
 * frequencies, selected slot, local and stereo are set to -1 in initData to mean not yet reported,
 * and most click handlers do nothing until the matching value is known. processResponse decodes
 * RADIO replies into band, presets, frequency, local and stereo, and passes anything it does not
 * recognise to the base class. updateFreq keeps the selected preset slot in line with the tuned
 * frequency.
 */
package com.evrerex.smartlink;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class RadioActivity extends GeneralActivity {
	/**
	 * Number of preset slots; matches the length of both id arrays below.
	 */
	public static final int PRESET_NUM = 6;
	/**
	 * Preset frequencies by slot, -1 for an unknown slot; refilled from each info reply and padded
	 * back to six entries.
	 */
	private List<Integer> mPresetFreqs;
	private final int[] mPresetButtonIds = {R.id.button_preset1, R.id.button_preset2, 
											 R.id.button_preset3, R.id.button_preset4,
											 R.id.button_preset5, R.id.button_preset6};
	private final int[] mPresetIconIds = {R.xml.icon_num1, R.xml.icon_num2, R.xml.icon_num3, 
										   R.xml.icon_num4, R.xml.icon_num5, R.xml.icon_num6};
	/**
	 * Selected preset slot, zero-based, with -1 for none; mLocal and mStereo hold the last
	 * reported flag, 1 meaning on, or -1 before any reply.
	 */
	private int mCurPreset;
	private int mLocal;
	private int mStereo;
	private ImageButton mLocalButton;
	private ImageButton mStereoButton;
	private ImageButton mDabButton;
	private ImageButton mIntroButton;
	private ImageButton mScanButton;
	private ImageButton mListButton;
	private ImageButton mNextButton;
	private ImageButton mPrevButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mContentLayoutId = R.layout.activity_radio;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * While true, the next press of prev or next only stops the matching repeat runnable and sends
	 * no key.
	 */
	public boolean mRequestFreq = false;
	
	/**
	 * Queues a backward key press, sends it and posts itself again after 500 ms, so it repeats
	 * until removed from mHandler; the next-frequency runnable does the same with the forward key.
	 */
	public Runnable mRunnableRequestPrevFreq = new Runnable() {
		@Override
		public void run() {
			mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS , Action.KEY_IR_BACKWARD}));
			request();
			mHandler.postDelayed(mRunnableRequestPrevFreq, 500);
		}
	};
	
	public Runnable mRunnableRequestNextFreq = new Runnable() {
		@Override
		public void run() {
			mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS , Action.KEY_IR_FORWARD}));
			request();
			mHandler.postDelayed(mRunnableRequestNextFreq, 500);
		}
	};
	
	@Override
	public void initData() {
		super.initData();
		mPresetFreqs = new ArrayList<Integer>();
		for (int i = 0 ; i < PRESET_NUM; i++) {
			mPresetFreqs.add(-1);
		}
		mCurPreset = -1;
		mLocal = -1;
		mStereo = -1;
	}

	@Override
	public void initViews() {
		super.initViews();
		mTitleText.setText(R.string.radio);
		mPrevButton = (ImageButton)findViewById(R.id.button_prev);
		// Long presses on prev and next send a long-press key instead of a press, and only once a
		// frequency is known; returning true consumes the event, so the plain click does not fire
		// as well.
		mPrevButton.setLongClickable(true);
		mPrevButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				hideVolumeBar();
				hideFloatInfoBar();
				if (mCurFreq >= 0) {
					mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_LONGPRESS , Action.KEY_IR_PREV}));
					request();
				}
				return true;
			}
		});
		mNextButton = (ImageButton) findViewById(R.id.button_next);
		mNextButton.setLongClickable(true);
		mNextButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				hideVolumeBar();
				hideFloatInfoBar();
				if (mCurFreq >= 0) {
					mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_LONGPRESS , Action.KEY_IR_NEXT}));
					request();
				}
				return true;
			}
		});
		mListButton = (ImageButton)findViewById(R.id.button_list);
		mScanButton = (ImageButton)findViewById(R.id.button_scan);
		mIntroButton = (ImageButton)findViewById(R.id.button_intro);
		mLocalButton = (ImageButton)findViewById(R.id.button_local);
		mStereoButton = (ImageButton)findViewById(R.id.button_stereo);
		mListBar = (BottomSlideBar)findViewById(R.id.bar_preset);
		for (int i = 0; i < mPresetButtonIds.length; i++) {
			View v = findViewById(mPresetButtonIds[i]);
			// Long press stores the current frequency into the pressed preset slot
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					hideVolumeBar();
					hideFloatInfoBar();
					// The outer loop index changes, so the listener cannot capture it; instead it
					// finds its slot by matching each preset view against the clicked one.
					for (int i = 0; i < mPresetButtonIds.length; i++) {
						View view = findViewById(mPresetButtonIds[i]);
						if (view != v)
							continue;
						// Slots are sent one-based, so the third button sends 3; the selection
						// moves locally at once, and the set reply later triggers an info request
						// that refreshes the list.
						mRequests.add(new Action(Action.RADIO, Action.RADIO_PRESET_SET_REQ, i + 1));
						request();
						if (mCurPreset != i) {
							updatePreset(i);
						}
						break;
					}
					return true;
				}
			});
		}
	}

	@Override
	public void updateViews() {
		super.updateViews();
		updateLocal(mLocal);
		updateStereo(mStereo);
		updatePresets();
		updatePreset(mCurPreset);
	}
	
	public void onClickButtonPrev(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		// A running repeat takes priority: this press stops it and clears the flag.
		if (mRequestFreq) {
			mHandler.removeCallbacks(mRunnableRequestPrevFreq);
			mRequestFreq = false;
			return;
		}
		if (mCurFreq < 0)
			return;
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS , Action.KEY_IR_PREV}));
		request();
	}
	
	public void onClickButtonNext(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if (mRequestFreq) {
			mHandler.removeCallbacks(mRunnableRequestNextFreq);
			mRequestFreq = false;
			return;
		}
		if (mCurFreq < 0)
			return;
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS , Action.KEY_IR_NEXT}));
		request();
	}
	
	public void onClickButtonBand(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if (mCurBand < 0)
			return;
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS ,  Action.KEY_IR_BAND}));
		request();
	}
	
	public void onClickButtonList(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		// The list opens only once the first slot holds a known frequency; the parent of whichever
		// panel is now shown is brought to the front so it draws above its siblings.
		if (mPresetFreqs.get(0) < 0) {
			return;
		}
		if (mListBar.isShow()) {
			hideListBar();
			((View)mNaviScroll.getParent()).bringToFront();
		} else {	
			mListBar.show();
			((View)mListBar.getParent()).bringToFront();
		}
	}
	
	public void onClickButtonPreset(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		// Selects the clicked slot, deselects the rest and asks for that slot on the current band.
		// Both values are sent one-based: with band 0 and the third slot the data is {1, 3}.
		for (int i = 0; i < mPresetButtonIds.length; i++) {
			View view = findViewById(mPresetButtonIds[i]);
			if (view == v) {
				view.setSelected(true);
				mCurPreset = i;
				byte[] data = new byte[2];
				data[0] = (byte) (mCurBand + 1);
				data[1] = (byte) (i + 1);
				
				mRequests.add(new Action(Action.RADIO, Action.RADIO_PRESET_GET_REQ, data));
				request();
			} else {
				view.setSelected(false);
			}
		}
	}
	
	/**
	 * Scan sends a long press of the AMS key and needs a known frequency; intro sends a short AMS
	 * press and needs a known first preset.
	 */
	public void onClickButtonScan(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if (mCurFreq < 0) {
			return;
		}
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_LONGPRESS, Action.KEY_IR_AMS}));
		request();
	}
	
	public void onClickButtonIntro(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if (mPresetFreqs.get(0) < 0) {
			return;
		}
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS, Action.KEY_IR_AMS}));
		request();
	}
	
	public void onClickButtonLocal(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		// Local and stereo toggles are ignored until the unit has reported their state.
		if (mLocal < 0) {
			return;
		}
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS, Action.KEY_IR_LOCAL}));
		request();
	}
	
	public void onClickButtonStereo(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
		if (mStereo < 0) {
			return;
		}
		mRequests.add(new Action(Action.SYS, Action.SYS_IR_REQ, new byte[]{Action.KEY_IR_PRESS, Action.KEY_IR_STEREO}));
		request();
	}
	
	public void onClickButtonDab(View v) {
		hideVolumeBar();
		hideFloatInfoBar();
	}
	
	private void updateLocal(int local) {
		if (local < 0) {
			mLocalButton.setSelected(false);
		} else {
			// Selected only for value 1; any other reported value shows as off.
			mLocalButton.setSelected(local == 1 ? true : false);
		}
	}
	
	private void updateStereo(int stereo) {
		// findViewById gives null when the layout lacks the view; only the stereo button is
		// guarded this way.
		if (mStereoButton == null)
			return;
		if (stereo < 0) {
			mStereoButton.setSelected(false);
		} else {
			mStereoButton.setSelected(stereo == 1 ? true : false);
		}
	}
	
	private void updatePresets() {
		for (int i = 0; i < mPresetButtonIds.length; i++) {
			// Relies on each preset button holding one child group whose children are the icon,
			// the frequency text and the unit text, in that order.
			ViewGroup presetButton = (ViewGroup) findViewById(mPresetButtonIds[i]);
			ViewGroup presetContent = (ViewGroup) presetButton.getChildAt(0);
			ImageView iconView;
			TextView presetText;
			TextView unitText;
			iconView = (ImageView)presetContent.getChildAt(0);
			iconView.setImageResource(mPresetIconIds[i]);
			if (mPresetFreqs.get(i) < 0) {
				presetText = (TextView)presetContent.getChildAt(1);
				presetText.setText("");
				unitText = (TextView)presetContent.getChildAt(2);
				unitText.setText("");
			} else {
				presetText = (TextView)presetContent.getChildAt(1);
				// Text and unit are formatted for mCurBand, so the band has to be set before this
				// runs, as the info reply does.
				presetText.setText(getFreqStr(mCurBand, mPresetFreqs.get(i)));
				unitText = (TextView)presetContent.getChildAt(2);
				unitText.setText(getFreqUnitStr(mCurBand));
			}
		}
	}
	
	private void updatePreset(int preset) {
		mCurPreset = preset;
		for (int i = 0; i < mPresetButtonIds.length; i++) {
			View view = findViewById(mPresetButtonIds[i]);
			view.setSelected(preset == i ? true : false);
		}
	}
	
	/**
	 * Preset matching runs only while a slot is selected. If the new frequency differs from that
	 * slot's, or the slot is not in the list, all slots are searched, and the selection becomes -1
	 * when none match.
	 */
	public void updateFreq(int freq) {
		// Example: slots hold {100, 200, -1, ...}, slot 0 is selected and 200 arrives; it differs
		// from 100, the search finds slot 1 and that button becomes selected. A freq of -1 skips
		// matching but is still shown and stored.
		if (freq >= 0 && mCurPreset >= 0) {
			if (mCurPreset >= mPresetFreqs.size() || freq != mPresetFreqs.get(mCurPreset)) {
				mCurPreset = -1;
				for (int i = 0; i < mPresetFreqs.size(); i++) {
					if (mPresetFreqs.get(i) == freq) {
						mCurPreset = i;
						break;
					}
				}
				updatePreset(mCurPreset);
			}
		}
		showFreq(freq);
		mCurFreq = freq;
	}

	@Override
	public void queryStatus() {
		// Asks for the full info and the local flag; both replies come back through
		// processResponse.
		mRequests.add(new Action(Action.RADIO, Action.RADIO_INFO_REQ));
		mRequests.add(new Action(Action.RADIO, Action.RADIO_LOCAL_REQ));
		request();
		super.queryStatus();
	}

	// Returns 0 when handled, -2 on a bad data length; -1 hands the response to the base class
	@Override
	public int processResponse(Action response) {
		int cmd = response.cmd();
		int para = response.para();
		int dataLen = response.dataLen();
		int ret = Action.ERROR_OK;
		switch (cmd) {
		case Action.RADIO:
			switch (para) {
			case Action.RADIO_BAND_RES:
				if (dataLen != 0) {
					ret = Action.ERROR_DATA;
					break;
				}
				// A band reply carries no data, so the new band is fetched with a fresh info
				// request.
				mRequests.add(new Action(Action.RADIO, Action.RADIO_INFO_REQ));
				request();
				break;
			case Action.RADIO_PRESET_GET_RES:
				if (dataLen != 0) {
					ret = Action.ERROR_DATA;
					break;
				}
				break;
			case Action.RADIO_FREQ_DOWN_RES:
			case Action.RADIO_FREQ_UP_RES:
			case Action.RADIO_FREQ_SEEKDOWN_RES:
			case Action.RADIO_FREQ_SEEKUP_RES:
				// Step and seek replies carry 4 bytes and the get reply 5; in both the frequency
				// is the two bytes at offset 2.
				if (dataLen != 4) {
					ret = Action.ERROR_DATA;
					break;
				}
				updateFreq(HexUtils.bytesToInt(response.data(2, 2), 0, 2));
				break;
			case Action.RADIO_FREQ_GET_RES:
				if (dataLen != 5) {
					ret = Action.ERROR_DATA;
					break;
				}
				updateFreq(HexUtils.bytesToInt(response.data(2, 2), 0, 2));
				break;
			case Action.RADIO_INFO_RES:
				if (dataLen < 0) {
					ret = Action.ERROR_DATA;
					break;
				}
				// Info layout: byte 0 band, one-based; bytes 2-3 frequency; byte 4 selected
				// preset, one-based so 0 means none; byte 5 preset count; then two bytes per
				// preset from offset 6, so six presets fill bytes 6 to 17.
				int band = response.data(0) - 1;
				// Band is applied first so that updatePresets and updateFreq below format with it.
				if (mCurBand != band) {
					mCurBand = band;
					showBand(band);
				}
				int currPreset = response.data(4) - 1;
				if (mCurPreset != currPreset) {
					mCurPreset = currPreset;
					updatePreset(mCurPreset);
				}
				int presetNum = response.data(5);
				// The list is rebuilt before updateFreq so preset matching compares against the
				// new frequencies.
				mPresetFreqs.clear();
				for (int i = 0; i < presetNum; i++) {
					int freq = HexUtils.bytesToInt(response.data(6 + i * 2, 2), 0, 2);
					mPresetFreqs.add(freq);
				}
				// Slots beyond the reported count stay unknown (-1), as before the first reply.
				while (mPresetFreqs.size() < mPresetButtonIds.length) {
					mPresetFreqs.add(-1);
				}
				updatePresets();
				int freq = HexUtils.bytesToInt(response.data(2, 2), 0, 2);
				updateFreq(freq);
				break;
			case Action.RADIO_PRESET_SET_RES:
				if (dataLen != 0) {
					ret = Action.ERROR_DATA;
					break;
				}
				// Confirms the save, then reads the info again so the preset list is refreshed.
				Toast.makeText(this, R.string.preset_has_saved, Toast.LENGTH_SHORT).show();
				mRequests.add(new Action(Action.RADIO, Action.RADIO_INFO_REQ));
				request();
				break;
			case Action.RADIO_STEREO_RES:
				if (dataLen != 1) {
					ret = Action.ERROR_DATA;
					break;
				}
				int stereo = response.data();
				if (mStereo != stereo) {
					mStereo = stereo;
					updateStereo(stereo);
				}
				break;
			case Action.RADIO_LOCAL_RES:
				if (dataLen != 1) {
					ret = Action.ERROR_DATA;
					break;
				}
				int local = response.data();
				if (mLocal != local) {
					mLocal = local;
					updateLocal(local);
				}
				break;
			default:
				ret = Action.ERROR_NOT_FOUND;
				break;
			}
			break;
		default:
			ret = Action.ERROR_NOT_FOUND;
			break;
		}
		return ret == Action.ERROR_NOT_FOUND ? super.processResponse(response) : ret;
	}
}
