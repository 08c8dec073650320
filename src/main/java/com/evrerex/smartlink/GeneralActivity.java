/*
 * Base screen for the head-unit control activities built on BleActivity. It finds the shared
 * widgets (navigation strip, volume bar, frequency texts, animated mode image) and restores the
 * last mode and packed volume from Settings. Button clicks become Action requests, which are
 * queued on mRequests and sent by request(). Replies arrive in processResponse, which updates
 * mode, mute and volume, persists them through saveVolume and redraws through updateVolume,
 * passing anything unhandled to the parent. One Handler drives the auto-hide of the volume and
 * info bars and the re-enabling of the play button. Every mode change goes through switchMode,
 * which stores the mode and opens MainActivity.
 */
package com.evrerex.smartlink;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

public class GeneralActivity extends BleActivity {
	public static final int REQUEST_DEVICE_MODE = 1;

	/**
	 * Compared against Settings.getLastPhoneScene in onClickButtonPhone to choose which phone
	 * screen to open.
	 */
	public static final int PHONE_KEYPADS_SCENE = 1;
	public static final int PHONE_CONTACTS_SCENE = 2;
	public static final int PHONE_CALLLOGS_SCENE = 3;

	public static final int GESTURE_VOLUME_STEP = 20;

	/**
	 * While true, a finger lift leaves the volume bar showing; every ACTION_UP resets it to false.
	 */
	public boolean mGestureVolume;
	public GestureDetector mGestureDetector;
	public android.view.View mTouchView;

	public int mMode;
	public boolean mAnimStarted;

	/**
	 * -1 means the volume is unknown; the volume button and the seek bar release handler then
	 * return early, and updateVolume hides the seek bar.
	 */
	public int mCurVolume;
	public int mMaxVolume;
	/**
	 * Holds Action.MUTE_ON, Action.MUTE_OFF or -1, and is compared directly with the mute byte
	 * from replies.
	 */
	public int mMute;
	public TextView mBandText;
	public TextView mFreqText;
	public TextView mUnitText;
	/**
	 * -1 for band or frequency makes showBand and showFreq hide their text.
	 */
	public int mCurBand;
	public int mCurFreq;
	/**
	 * -1 means no play state yet, which forces the play button inactive; 0 runs the mode animation
	 * and 1 stops it (see updatePlayButton).
	 */
	public int mPause;

	public NaviHScrollView mNaviScroll;
	public ImageButton mPlayButton;
	public ImageButton mBackButton;
	public TextView mTitleText;
	public ImageButton mVolumeButton;
	public ImageButton mMuteButton;
	public ImageButton mEqButton;
	public ImageButton mSettingsButton;
	public View mNaviRadioButton;
	public View mNaviUsbButton;
	public View mNaviSdButton;
	public View mNaviBluetoothButton;
	public View mNaviAuxButton;
	public View mNaviTpmsButton;
	public View mNaviParkingButton;
	/**
	 * Starts null; showFloatInfoBar and hideFloatInfoBar do nothing while it stays null.
	 */
	public View mId3InfoBar = null;
	public SeekBar mVolumeSeekBar;
	public View mVolumeBar;
	/**
	 * When non-null and showing, both back paths close it instead of leaving the screen.
	 */
	public BottomSlideBar mListBar = null;

	public ImageView mModeImage;
	public ImageView mInfoImage;
	public ImageView mInfoImage0;
	public ImageView mInfoImage1;
	public ImageView mInfoImage2;
	public ObjectAnimator mAnimator1;
	public ObjectAnimator mAnimator2;
	public AnimationDrawable mAnimDrawable;

	/**
	 * One 3000 ms delay shared by the volume bar and the info bar auto-hide.
	 */
	public final int mAutoHideVolumeBarTime = 3000;
	public Runnable mRunnableHideVolumeBar;
	public Runnable mRunnableHideFloatInfoBar;

	public AnimationSet mAnimation0;
	public AnimatorSet mAnimatorSet;
	/**
	 * Animation parameters: alpha goes from 0.1 to 1, scale from 1 to 1.8, and each cycle lasts
	 * 8000 ms; mImageNo toggles between 0 and 1 to choose the point images.
	 */
	public float mAlphaBegin = 0.1f;
	public float mAlphaEnd = 1.0f;
	public float mScaleBegin = 1.0f;
	public float mScaleEnd = 1.8f;
	public int mTotalDuration = 8000;
	public int mImageNo = 0;
	/**
	 * The runnables are built before any view exists and only read their view fields when they
	 * run. Callers post them only after those views have been found.
	 */
	public GeneralActivity(){
		mRunnableHideVolumeBar = new Runnable(){
			public void run() {
				mVolumeBar.setVisibility(View.INVISIBLE);
			}
		};

		mRunnableHideFloatInfoBar = new Runnable(){
			public void run() {
				mId3InfoBar.setVisibility(View.INVISIBLE);
			}
		};
	}

	/**
	 * Created with the thread that constructs the activity, so every posted runnable touches views
	 * on that thread.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Posted by updatePlayButton, which first removes any earlier post, so only the latest one
	 * runs.
	 */
	public Runnable mEnablePlayButtonRunnable = new Runnable() {
		@Override
		public void run() {
			mPlayButton.setEnabled(true);
		}
	};

	/**
	 * Bands below 3, negatives included, give MHz; bands 3 and 4 give KHz; 5 and above give an
	 * empty string.
	 */
	public String getFreqUnitStr(int band) {
		String unit = "";
		if(band < 3) unit = "MHz";
		else if(band < 5) unit = "KHz";
		return unit;
	}

	/**
	 * initData uses this to start mPause at -1 for these modes.
	 */
	public boolean isControlMode(int mode) {
		return mode == Action.MODE_USB || mode == Action.MODE_SD || mode == Action.MODE_BLUETOOTH; //USB, SD, Bluetooth
	}

	public boolean isListMode(int mode) {
		return mode == Action.MODE_USB || mode == Action.MODE_SD; //USB, SD
	}

	public boolean isMusicMode(int mode) {
		return mode == Action.MODE_USB || mode == Action.MODE_SD || mode == Action.MODE_BLUETOOTH || mode == Action.MODE_AUX; //USB, SD, Bluetooth, Aux
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A non-null mModeImage means initAnim found the animated layout. The bars are hidden so
		// that their pending hide callbacks are dropped while the screen is paused.
		if(mModeImage != null) startAnim(false);
		hideVolumeBar();
		hideFloatInfoBar();
	}

	@Override
	protected void onResume() {
		// Needs initViews to have found scroll_navi, and runs before the parent's resume.
		mNaviScroll.adjust();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open list bar; only a later press leaves the screen.
		if(mListBar != null && mListBar.isShow()) {
			hideListBar();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.enter_finish, R.anim.exit_finish);
		}
	}

	@Override
	public void initData() {
		super.initData();

		// Restores the last mode and the packed volume before updateViews draws from these fields.
		mMode = Settings.getLastMode(mContext);
		loadVolume();
		// USB, SD and Bluetooth start at -1, which keeps the play button inactive until their
		// status reply sets the pause state; every other mode starts with mPause 0.
		mPause = isControlMode(mMode) ? -1 : 0;
		mCurBand = -1;
		mCurFreq = -1;
		mAnimStarted = false;
		mGestureVolume = false;
	}

	@Override
	public void initViews() {
		super.initViews();

		mBackButton = (ImageButton)findViewById(R.id.button_back);
		mTitleText = (TextView)findViewById(R.id.text_title);
		mSettingsButton = (ImageButton)findViewById(R.id.button_settings);
		mEqButton = (ImageButton)findViewById(R.id.button_eq);
		mBandText = (TextView)findViewById(R.id.text_band);
		mFreqText = (TextView)findViewById(R.id.text_freq);
		mUnitText = (TextView)findViewById(R.id.text_unit);
        // The frequency text uses the condensed font, and a settings flag switches its colour to
        // white.
        if(mFreqText != null) {
            mFreqText.setTypeface(ResourcesCompat.getFont(this, R.font.din_condensed_bold));
            if(Settings.isMultilaser(this)) mFreqText.setTextColor(Color.WHITE);
        }
        mPlayButton = (ImageButton)findViewById(R.id.button_play);
		mNaviRadioButton = findViewById(R.id.button_radio);
		mNaviUsbButton = findViewById(R.id.button_usb);
		mNaviSdButton = findViewById(R.id.button_sd);
		mNaviBluetoothButton = findViewById(R.id.button_bluetooth);
		mNaviAuxButton = findViewById(R.id.button_aux);
		mNaviTpmsButton = findViewById(R.id.button_tpms);
		mNaviParkingButton = findViewById(R.id.button_parking);
		mNaviScroll = (NaviHScrollView)findViewById(R.id.scroll_navi);
		// Returns false so the scroll view still handles the touch itself; each finger lift also
		// calls onScrollEnd.
		mNaviScroll.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP)
					mNaviScroll.onScrollEnd();
				return false;
			}
		});

		// The function bitmask from Settings decides which navigation buttons are enabled.
		initNaviButtons(Settings.getFuncList(this));
		initVolume();
		initTouch();
		initAnim();
	}

	@Override
	public void updateViews() {
		super.updateViews();

		showBackground();
		updateVolume();
		if(mBandText != null) showBand(mCurBand);
		if(mFreqText != null) showFreq(mCurFreq);
		if(mModeImage != null) {
			showImageOfMode(mMode);
            // With a play button present, updatePlayButton decides from mPause whether the
            // animation runs; without one, the animation always starts.
            if(mPlayButton != null) updatePlayButton(true);
            else startAnim(true);
		}
	}

	public void initVolume() {
		mVolumeButton = (ImageButton)findViewById(R.id.button_volume);

		// Layouts without a volume button skip every volume widget, and updateVolume checks the
		// same field.
		if(mVolumeButton == null) return;

		mVolumeBar = findViewById(R.id.bar_volume);
		mVolumeBar.setVisibility(View.INVISIBLE);
		mMuteButton = (ImageButton)findViewById(R.id.button_mute);
		mVolumeSeekBar = (SeekBar)findViewById(R.id.seekbar_volume);
		mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The hide is cancelled first; if the volume is still unknown the method returns
				// without rescheduling it.
				mHandler.removeCallbacks(mRunnableHideVolumeBar);

				if(mCurVolume < 0) return;

				// Progress is split into a high and a low byte. For example, 300 gives data[0] = 1
				// and data[1] = 44.
				byte[] data = new byte[2];
				int value = seekBar.getProgress();
				data[0] = (byte)(value / 256);
				data[1] = (byte)(value % 256);
				mRequests.add(new Action(Action.SYS, Action.SYS_VOL_SET_REQ, data));
				request();
				mHandler.postDelayed(mRunnableHideVolumeBar, mAutoHideVolumeBarTime);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	public void initTouch() {
		mTouchView = findViewById(R.id.layout_root);

		if(mTouchView == null) return;

		// A long-clickable root consumes ACTION_DOWN in its own touch handling, so later moves and
		// the ACTION_UP still reach this listener even though the detector returns false.
		mTouchView.setLongClickable(true);
		mTouchView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Every finger lift hides the info bar, and it hides the volume bar unless the
				// gesture flag is set.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					hideFloatInfoBar();
					if(!mGestureVolume) hideVolumeBar();
					mGestureVolume = false;
				}
				return mGestureDetector.onTouchEvent(event);
			}
		});
		mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
		mGestureDetector.setIsLongpressEnabled(true);
	}

	public void showBackground() {
		View view = findViewById(R.id.layout_root);
		if(view == null) return;
		// The background is picked from the last theme and the current orientation.
		view.setBackground(ThemeActivity.decodeResource(this, ThemeActivity.getThemeId(this, Settings.getLastTheme(this), mLandscape)));
	}

	public void showImageOfMode(int mode) {
		// Any other mode, such as TPMS, radar or an unknown value, leaves the image unchanged.
		switch(mode) {
		case Action.MODE_STANDBY:
			mModeImage.setImageResource(R.drawable.playinfo_bg);
			break;
		case Action.MODE_RADIO:
			if(Settings.isMultilaser(this))
				mModeImage.setImageResource(R.drawable.playinfo_radio_multilaser);
			else
				mModeImage.setImageResource(R.drawable.playinfo_radio);
			break;
		case Action.MODE_BLUETOOTH:
			mModeImage.setImageResource(R.drawable.playinfo_a2dp);
			break;
		case Action.MODE_AUX:
			mModeImage.setImageResource(R.drawable.playinfo_aux);
			break;
		case Action.MODE_USB:
			mModeImage.setImageResource(R.drawable.playinfo_usb);
			break;
		case Action.MODE_SD:
			mModeImage.setImageResource(R.drawable.playinfo_sd);
			break;
		}
	}

	/**
	 * The mAnimStarted guard stops repeated start calls from restarting the set, while a stop
	 * always cancels.
	 */
	public void startAnim(boolean starting) {
		if(starting) {
			if(!mAnimStarted) {
				mAnimStarted = true;
				mAnimatorSet.start();
			}
		} else {
			mAnimStarted = false;
			mAnimatorSet.cancel();
		}
	}

	public void initAnim() {
		mModeImage = (ImageView)findViewById(R.id.image_mode);

		if(mModeImage == null) return;

		mInfoImage = (ImageView)findViewById(R.id.image_info);
        mInfoImage0 = (ImageView)findViewById(R.id.image_info0);
		mInfoImage1 = (ImageView)findViewById(R.id.image_info1);
		mInfoImage2 = (ImageView)findViewById(R.id.image_info2);
		mAnimStarted = false;

		// The two-property Path overload of ObjectAnimator.ofFloat needs API 21, so older devices
		// get no animator set.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		mInfoImage.setImageResource(R.mipmap.point1);
		mInfoImage.setAlpha(0.0f);
		mInfoImage0.setImageResource(R.mipmap.point4);
		mInfoImage.setAlpha(0.0f);

		mAnimatorSet = new AnimatorSet();

		// A straight line from (1, 1) to (1.8, 1.8) drives ScaleX and ScaleY together, keeping the
		// image's proportions.
		Path pathScale = new Path();
		pathScale.moveTo(mScaleBegin, mScaleBegin);
		pathScale.lineTo(mScaleEnd, mScaleEnd);
		ObjectAnimator animator1 = ObjectAnimator.ofFloat(mInfoImage, "ScaleX", "ScaleY", pathScale);
		animator1.setRepeatCount(ValueAnimator.INFINITE);

		// Five evenly spaced keyframes over 8000 ms: alpha fades in during the first 2000 ms,
		// holds, and fades out in the last 2000 ms.
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(mInfoImage, "Alpha", mAlphaBegin, mAlphaEnd, mAlphaEnd,
				mAlphaEnd, mAlphaBegin);
		animator2.setRepeatCount(ValueAnimator.INFINITE);

		ObjectAnimator animator3 = ObjectAnimator.ofFloat(mInfoImage0, "ScaleX", "ScaleY", pathScale);
		animator3.setRepeatCount(ValueAnimator.INFINITE);
		// Runs the second point half a cycle out of phase with the first
		animator3.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float input) {
				// Input 0.2 maps to 0.7 and 0.7 maps to 0.2, so the second point's scale restarts
				// at mid-cycle. Its image swaps only when the input is exactly 0.5.
				if(input < 0.5f) {
					return input + 0.5f;
				} else {
					if(input == 0.5f) {
						mInfoImage0.setImageResource(mImageNo == 0 ? R.mipmap.point2 : R.mipmap.point4);
					}
					return input - 0.5f;
				}
			}
		});

		// This alpha dips to 0.1 at mid-cycle, the moment its scale jumps back to the start.
		ObjectAnimator animator4 = ObjectAnimator.ofFloat(mInfoImage0, "Alpha", mAlphaEnd, mAlphaEnd, mAlphaBegin,
				mAlphaEnd, mAlphaEnd);
		animator4.setRepeatCount(ValueAnimator.INFINITE);
		// All four animators run together, and the set's duration replaces each child's duration
		// with 8000 ms.
		mAnimatorSet.play(animator1).with(animator2).with(animator3).with(animator4);
		mAnimatorSet.setDuration(mTotalDuration);

		// The children repeat forever, so the set ends only through cancel, which also delivers
		// onAnimationEnd. Each startAnim(false) therefore flips mImageNo between 0 and 1.
		mAnimatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				mImageNo++;
				if(mImageNo == 2) mImageNo = 0;
				mInfoImage.setImageResource(mImageNo == 0 ? R.mipmap.point1 : R.mipmap.point3);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		mInfoImage1.setVisibility(View.GONE);
		mInfoImage2.setVisibility(View.GONE);
	}

	public String getModeString(int mode) {
		// Standby and any unlisted mode give an empty string.
		String text = "";
		switch(mode) {
		case Action.MODE_STANDBY:
			break;
		case Action.MODE_RADIO:
			text = this.getString(R.string.radio);
			break;
		case Action.MODE_BLUETOOTH:
			text = this.getString(R.string.bluetooth);
			break;
		case Action.MODE_AUX:
			text = this.getString(R.string.aux);
			break;
		case Action.MODE_USB:
			text = this.getString(R.string.usb);
			break;
		case Action.MODE_SD:
			text = this.getString(R.string.sd);
			break;
		case Action.MODE_TPMS:
			text = this.getString(R.string.tpms);
			break;
		case Action.MODE_RADAR:
			text = this.getString(R.string.parking);
			break;
		}
		return text;
	}

	@Override
	public void onClickButtonBack(android.view.View v) {
		if(mListBar != null && mListBar.isShow()) {
			hideListBar();
		} else {
			finish();
			overridePendingTransition(R.anim.enter_finish, R.anim.exit_finish);
		}
	}

	public void onClickButtonPlay(android.view.View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		// Setting mMode to -1 makes the next status reply differ from it, so processResponse opens
		// MainActivity with the reported mode after power-on.
		if(mMode == Action.MODE_STANDBY) {
			mMode = -1;
			mRequests.add(new Action(Action.SYS, Action.SYS_POWER_REQ));
			request();
		} else {
			switchMode(mMode);
		}
	}

	public void onClickButtonNaviPrev(android.view.View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		mNaviScroll.pageScroll(View.FOCUS_LEFT);
	}

	public void onClickButtonNaviNext(android.view.View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		mNaviScroll.pageScroll(View.FOCUS_RIGHT);
	}

	public void onClickButtonMute(android.view.View v){
		// Restarts the 3 s hide timer; the button's mute state changes only when the mute reply
		// arrives.
		mHandler.removeCallbacks(mRunnableHideVolumeBar);
		mHandler.postDelayed(mRunnableHideVolumeBar, mAutoHideVolumeBarTime);
		mRequests.add(new Action(Action.SYS, Action.SYS_VOL_MUTE_REQ));
		request();
	}

	public void onClickButtonVolume(android.view.View v) {
		hideFloatInfoBar();

		if(mCurVolume < 0) return;

		// Only a hidden bar is shown, so repeated taps do not extend the timer.
		if(mVolumeBar.getVisibility() != View.VISIBLE) {
			showVolumeBar();
		}
	}

	public void onClickButtonEq(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		startActivity(new Intent(this, EqBandsActivity.class));
		overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
	}

	public void onClickButtonSettings(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		startActivity(new Intent(this, SettingsActivity.class));
		overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
	}

	public void onClickButtonPower(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();
		mRequests.add(new Action(Action.SYS, Action.SYS_POWER_REQ));
		request();
	}

	public void onClickButtonRadio(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		// Tapping the current source reopens it through switchMode; any other source asks the
		// device first, with a 10000 timeout, and the MODE_*_RES reply does the switch.
		if(mMode == Action.MODE_RADIO) {
			switchMode(mMode);
		} else {
			mRequests.add(new Action(Action.MODE, Action.MODE_RADIO_REQ).timeout(10000));
			request();
		}
	}

	public void onClickButtonUsb(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		if(mMode == Action.MODE_USB) {
			switchMode(mMode);
		} else {
			mRequests.add(new Action(Action.MODE, Action.MODE_USB_REQ).timeout(10000));
			request();
		}
	}

	public void onClickButtonSd(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		if(mMode == Action.MODE_SD) {
			switchMode(mMode);
		} else {
			mRequests.add(new Action(Action.MODE, Action.MODE_SD_REQ).timeout(10000));
			request();
		}
	}

	public void onClickButtonBluetooth(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		if(mMode == Action.MODE_BLUETOOTH) {
			switchMode(mMode);
		} else {
			mRequests.add(new Action(Action.MODE, Action.MODE_BLUETOOTH_REQ).timeout(10000));
			request();
		}
	}

	public void onClickButtonAux(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		if(mMode == Action.MODE_AUX) {
			switchMode(mMode);
		} else {
			mRequests.add(new Action(Action.MODE, Action.MODE_AUX_REQ).timeout(10000));
			request();
		}
	}

	public void onClickButtonTpms(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		// TPMS and parking skip the device request and switch directly.
		switchMode(Action.MODE_TPMS);
	}

	public void onClickButtonParking(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();

		switchMode(Action.MODE_RADAR);
	}

	public void onClickButtonDvr(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();
	}

	public void onClickButtonVoice(android.view.View v){
		hideVolumeBar();
		hideFloatInfoBar();
		mRequests.add(new Action(Action.SYS, Action.SYS_KEY_SPEECH_REQ));
		request();
	}

	public void onClickButtonPhone(View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		Intent intent = null;
		// The last phone scene picks the screen. An unknown scene, or the screen already being
		// shown, starts nothing.
		switch(Settings.getLastPhoneScene(this)) {
			case PHONE_KEYPADS_SCENE: {
				if(this.getClass() != PhoneKeypadsActivity.class)
					intent = new Intent(this, PhoneKeypadsActivity.class);
			}
			break;

			case PHONE_CONTACTS_SCENE: {
				if(this.getClass() != PhoneContactsActivity.class)
					intent = new Intent(this, PhoneContactsActivity.class);
			}
			break;

			case PHONE_CALLLOGS_SCENE: {
				if(this.getClass() != PhoneCallLogsActivity.class)
					intent = new Intent(this, PhoneCallLogsActivity.class);
			}
			break;
		}

		if(intent != null) {
			startActivity(intent);
			overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
		}
	}

	public void onClickButtonMessage(View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		this.startMessageApp();
	}

	public void onClickButtonGps(View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		this.startMapApp();
	}

	public void onClickButtonMusic(View v) {
		hideVolumeBar();
		hideFloatInfoBar();

		this.startMusicApp();
	}

	public void moveToBack() {
		moveTaskToBack(false);
	}

	public void switchMode(int mode) {
		// Only MainActivity itself, a phone screen, or a different mode opens MainActivity;
		// reopening the current mode from any other screen does nothing.
		if(this.getClass() == MainActivity.class ||
				mMode != mode || this instanceof PhoneActivity) {
			Settings.setLastMode(mContext, mode);
			Intent intent = new Intent(mContext, MainActivity.class);
			intent.putExtra(BleActivity.EXTRAS_MODE, mode);
			startActivity(intent);
		}
	}

	/**
	 * Each show or hide removes the pending hide first, so at most one hide per bar is queued.
	 */
	public void showVolumeBar() {
		if(mVolumeBar != null) {
			mHandler.removeCallbacks(mRunnableHideVolumeBar);
			mVolumeBar.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mRunnableHideVolumeBar, mAutoHideVolumeBarTime);
		}
	}

	public void hideVolumeBar() {
		if(mVolumeBar != null) {
			mHandler.removeCallbacks(mRunnableHideVolumeBar);
			mVolumeBar.setVisibility(View.INVISIBLE);
		}
	}

	public void showFloatInfoBar() {
		if(mId3InfoBar != null) {
			mHandler.removeCallbacks(mRunnableHideFloatInfoBar);
			mId3InfoBar.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mRunnableHideFloatInfoBar, mAutoHideVolumeBarTime);
		}
	}

	public void hideFloatInfoBar() {
		if(mId3InfoBar != null) {
			mHandler.removeCallbacks(mRunnableHideFloatInfoBar);
			mId3InfoBar.setVisibility(View.INVISIBLE);
		}
	}

	public void showListBar() {
		if(mListBar != null) mListBar.show();
	}

	public void hideListBar() {
		if(mListBar != null) mListBar.hide();
	}

	public String getFreqStr(int band, int freq) {
		// Bands below 3 hold the frequency in hundredths: 10170 becomes "101.70". Other bands
		// print it as an integer.
		if(band < 3) {
			return String.format("%d.%02d", freq / 100, freq % 100);
		} else {
			return String.format("%d", freq);
		}
	}

	public void showBand(int band) {
		if(band < 0) {
			mBandText.setVisibility(View.INVISIBLE);
		} else {
			// The band indexes Action.RADIO_BANDS, so it must be below that array's length.
			mBandText.setText(Action.RADIO_BANDS[band]);
			mBandText.setVisibility(View.VISIBLE);
		}
	}

	public void showFreq(int freq) {
		if(freq < 0) {
			mFreqText.setVisibility(View.INVISIBLE);
			mUnitText.setVisibility(View.INVISIBLE);
		} else {
			// Formatting uses mCurBand, not a parameter, so mCurBand must be set before this call.
			mFreqText.setText(getFreqStr(mCurBand, freq));
			mFreqText.setVisibility(View.VISIBLE);
			mUnitText.setText(getFreqUnitStr(mCurBand));
			mUnitText.setVisibility(View.VISIBLE);
		}
	}

	public void updateVolume() {
		if(mVolumeButton == null) return;

		if(mCurVolume < 0) {
			mVolumeButton.setSelected(false);
			mMuteButton.setSelected(false);
			mVolumeSeekBar.setVisibility(View.INVISIBLE);
			return;
		}

		mVolumeButton.setSelected(mMute == Action.MUTE_ON);
		mMuteButton.setSelected(mMute == Action.MUTE_ON);
		// The max is set before the progress so the new value is not clamped to the old max.
		mVolumeSeekBar.setMax(mMaxVolume);
		mVolumeSeekBar.setProgress(mCurVolume);
		mVolumeSeekBar.setVisibility(View.VISIBLE);
	}

	/**
	 * The packed int holds the volume in bits 0 to 7, mute in bit 8 and the max above bit 16. For
	 * example, 0x1E0114 gives max 30, mute on and volume 20. A negative value marks all three as
	 * unknown.
	 */
	public void loadVolume() {
		int volume = Settings.getLastVolume(this);
		if(volume < 0) {
			mMaxVolume = -1;
			mMute = -1;
			mCurVolume = -1;
		} else {
			mMaxVolume = volume / 0x10000;
			mMute = (volume & 0x100) > 0 ? Action.MUTE_ON : Action.MUTE_OFF;
			mCurVolume = (volume % 0x100);
		}
	}

	public void saveVolume() {
		// Inverse of loadVolume; any packed result below zero reloads as unknown.
		int volume = mCurVolume + (mMute == Action.MUTE_ON ? 0x100 : 0) + mMaxVolume * 0x10000;
		Settings.setLastVolume(this, volume);
	}

	public void initNaviButtons(int funcList) {
		// Each button is enabled when its function bit is set in funcList.
		mNaviRadioButton.setEnabled((funcList & Action.GEN_FUNC_RADIO) > 0);
		mNaviUsbButton.setEnabled((funcList & Action.GEN_FUNC_USB) > 0);
		mNaviSdButton.setEnabled((funcList & Action.GEN_FUNC_SD) > 0);
		mNaviBluetoothButton.setEnabled((funcList & Action.GEN_FUNC_BLUETOOTH) > 0);
		mNaviAuxButton.setEnabled((funcList & Action.GEN_FUNC_AUX) > 0);
		mNaviTpmsButton.setEnabled((funcList & Action.GEN_FUNC_TPMS) > 0);
		mNaviParkingButton.setEnabled((funcList & Action.GEN_FUNC_PARKING) > 0);
	}

	public void updatePlayButton(boolean active) {
		mHandler.removeCallbacks(mEnablePlayButtonRunnable);
		// An unknown pause state forces the button inactive. Active with mPause 1 is selected and
		// stops the animation; active with mPause 0 is unselected and runs it.
		if(mPause < 0) active = false;
        mPlayButton.setEnabled(active);
        mPlayButton.setSelected(mPause == (active ? 1 : 0));
		if(active) {
			mHandler.postDelayed(mEnablePlayButtonRunnable, 1000);
			startAnim(mPause == 0);
		}
	}

	@Override
	public void queryStatus() {
		// The three requests are queued first and then sent by a single request() call.
		mRequests.add(new Action(Action.MODE, Action.MODE_STATUS_REQ));
		mRequests.add(new Action(Action.INFO, Action.VOL_INFO_REQ));
		mRequests.add(new Action(Action.INFO, Action.MAIN_INFO_REQ));
		request();
	}

	@Override
	public int processResponse(Action action) {
		// The result defaults to ERROR_DATA, so a known reply with the wrong length is returned as
		// is, without reaching the parent.
		int cmd = action.cmd();
		int para = action.para();
		int len = action.dataLen();
		int result = Action.ERROR_DATA;
		switch(cmd) {
		case Action.MODE:
			switch(para) {
			case Action.MODE_RADIO_RES:
				// A zero data byte means the device did not switch; only USB and SD show a toast
				// for it, and any nonzero byte opens the mode.
				if(len == 1) {
					result = Action.ERROR_OK;
					if(action.data() == 0) {
					} else {
						switchMode(Action.MODE_RADIO);
					}
				} else {
					Toast.makeText(this, R.string.switch_mode_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case Action.MODE_USB_RES:
				if(len == 1) {
					result = Action.ERROR_OK;
					if(action.data() == 0) {
						Toast.makeText(this, R.string.usb_not_found, Toast.LENGTH_SHORT).show();
					} else {
						switchMode(Action.MODE_USB);
					}
				} else {
					Toast.makeText(this, R.string.switch_mode_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case Action.MODE_SD_RES:
				if(len == 1) {
					result = Action.ERROR_OK;
					if(action.data() == 0) {
						Toast.makeText(this, R.string.sd_not_found, Toast.LENGTH_SHORT).show();
					} else {
						switchMode(Action.MODE_SD);
					}
				} else {
					Toast.makeText(this, R.string.switch_mode_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case Action.MODE_BLUETOOTH_RES:
				if(len == 1) {
					result = Action.ERROR_OK;
					if(action.data() == 0) {
					} else {
						switchMode(Action.MODE_BLUETOOTH);
					}
				} else {
					Toast.makeText(this, R.string.switch_mode_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case Action.MODE_AUX_RES:
				if(len == 1) {
					result = Action.ERROR_OK;
					if(action.data() == 0) {
					} else {
						switchMode(Action.MODE_AUX);
					}
				} else {
					Toast.makeText(this, R.string.switch_mode_failed, Toast.LENGTH_SHORT).show();
				}
				break;
			case Action.MODE_STATUS_RES:
				// The mode arrives in three bytes. When it differs from mMode it is stored and
				// MainActivity opens without a mode extra.
				if(len == 3) {
					result = Action.ERROR_OK;
					int mode = HexUtils.bytesToInt(action.data(0, 3), 0, 3);
					if(mMode != mode) {
						mMode = mode;
						Settings.setLastMode(mContext, mode);
						startActivity(new Intent(mContext, MainActivity.class));
						overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
					}
				}
				break;
			default:
				result = Action.ERROR_NOT_FOUND;
				break;
			}
			break;
		case Action.SYS:
			switch(para) {
			// State is saved, redrawn and the bar shown only when mute actually changes.
			case Action.SYS_VOL_MUTE_RES:
				if(len == 1) {
					result = Action.ERROR_OK;
					int mute = action.data(0);
					if(mMute !=  mute) {
						mMute = mute;
						saveVolume();
						updateVolume();
						showVolumeBar();
					}
				}
				break;
			case Action.SYS_VOL_SET_RES:
				if(len == 0) {
					result = Action.ERROR_OK;
				}
				break;
			case Action.SYS_KEY_SPEECH_RES:
				if(len == 0) {
					result = Action.ERROR_OK;
				}
				break;
			case Action.SYS_KEY_PHONE_RES:
				if(len == 0) {
					onClickButtonPhone(null);
					result = Action.ERROR_OK;
				}
				break;
			default:
				result = Action.ERROR_NOT_FOUND;
				break;
			}
			break;
		case Action.INFO:
			switch(para) {
			case Action.VOL_INFO_RES:
				// Byte 0 is mute and byte 1 is volume; when both change, the save and redraw run
				// twice.
				if(len == 2) {
					result = Action.ERROR_OK;

					int mute = action.data(0);
					if(mMute !=  mute) {
						mMute = mute;
						saveVolume();
						updateVolume();
						showVolumeBar();
					}

					int vol = action.data(1);
					if(mCurVolume !=  vol) {
						mCurVolume = vol;
						saveVolume();
						updateVolume();
						showVolumeBar();
					}
				}
				break;
			case Action.MAIN_INFO_RES:
				if(len == 6) {
					result = Action.ERROR_OK;
					// Only the third of the six bytes is used, and a new max redraws without
					// popping the bar.
					int maxVolume = action.data(2);
					if(mMaxVolume !=  maxVolume) {
						mMaxVolume = maxVolume;
						saveVolume();
						updateVolume();
					}
				}
				break;
			default:
				result = Action.ERROR_NOT_FOUND;
				break;
			}
			break;
		default:
			result = Action.ERROR_NOT_FOUND;
			break;
		}

		// Only ERROR_NOT_FOUND is passed to the parent's processResponse.
		if(result == Action.ERROR_OK) {
		} else if(result == Action.ERROR_NOT_FOUND) result = super.processResponse(action);
		return result;
	}
}
