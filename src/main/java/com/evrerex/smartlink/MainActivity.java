/*
 * Main screen activity that relays screen and notification broadcasts, routes mode intents to the
 * per-mode screens, and handles mode, system, radio and media responses. onCreate registers two
 * receivers, and onDestroy unregisters them. The screen receiver stores a screen state. The
 * notification receiver brings this task to the front before opening a map, messaging or call log
 * view. onNewIntent picks the next activity from the EXTRAS_MODE extra, or shuts the service down.
 * processResponse parses responses, updates the inherited mode, pause, band and frequency fields,
 * queues follow-up requests, and passes anything it does not handle to the superclass.
 */
package com.evrerex.smartlink;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainActivity extends GeneralActivity{
	
	/**
	 * Names looked up by reflection in isNotificationEnabled: a static field of AppOpsManager and
	 * a method taking two ints and a String.
	 */
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

	/**
	  "android.intent.action.SCREEN_ON"
	  "android.intent.action.SCREEN_OFF"
	  "android.intent.action.USER_PRESENT"
	 */
	public BroadcastReceiver mScreenBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Screen on stores 1, screen off stores 2, and unlock (user present) stores 0, the
			// same value onCreate sets at start.
			if(action.equals(Intent.ACTION_SCREEN_ON)) {
				Settings.setScreenState(mContext, 1);
			}
			else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
				Settings.setScreenState(mContext, 2);
			}
			else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				Settings.setScreenState(mContext, 0);
			}
		}
	};
	
	public BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The value is -1 when the broadcast carries no KEY extra.
			int mode = intent.getIntExtra("KEY", -1);

			//前台显示SmartLink
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// The task is brought to the front for every broadcast, before the switch decides what
			// to open.
			activityManager.moveTaskToFront(getTaskId(), 0);

			switch(mode) {
			case Action.SYS_KEY_MAP_RES:
				startMapApp();
	            break;
			case Action.SYS_KEY_SMS_RES:
				startMessageApp();
				break;
			case Action.SYS_KEY_PHONE_RES:
				// The phone case sends an intent to this activity with MODE_PHONE, the mode
				// onNewIntent maps to the call log screen.
				Intent phoneIntent = new Intent(mContext, MainActivity.class);
				phoneIntent.putExtra(BleActivity.EXTRAS_MODE, BleActivity.MODE_PHONE);
				startActivity(phoneIntent);
				overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout id is assigned before super.onCreate runs, so it is already set while the
		// superclass is created.
		mContentLayoutId = R.layout.activity_main;
		super.onCreate(savedInstanceState);
		
		Settings.setScreenState(mContext, 0);
		
		// Register BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mScreenBroadcastReceiver, filter);
		
		IntentFilter notificationFilter = new IntentFilter(ACTION_NOTIFICATION);
		// From Android 13 the flag form is used, so the receiver is registered as not exported to
		// other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mNotificationReceiver, notificationFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mNotificationReceiver, notificationFilter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers were registered in onCreate, so each is unregistered once here, and the
		// two calls stay paired.
		unregisterReceiver(mScreenBroadcastReceiver);
		unregisterReceiver(mNotificationReceiver);
	}
	
	/**
	 * Empty, and super is not called, so activity results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Intent nextIntent = null;
		int mode = intent.getIntExtra(BleActivity.EXTRAS_MODE, -1);
		// Any mode other than radio clears the cached band and frequency to -1, including the -1
		// from a missing extra.
		if(mode != Action.MODE_RADIO) {
			mCurBand = -1;
			mCurFreq = -1;
		}
		switch(mode) {
		case Action.MODE_RADIO:
			nextIntent = new Intent(this, RadioActivity.class);
			break;
			
		case Action.MODE_BLUETOOTH:
			nextIntent = new Intent(this, MusicActivity.class);
			// The four music modes share MusicActivity and differ only in the last mode saved
			// here.
			Settings.setLastMode(mContext, Action.MODE_BLUETOOTH);
			break;
			
		case Action.MODE_AUX:
			nextIntent = new Intent(this, MusicActivity.class);
			Settings.setLastMode(mContext, Action.MODE_AUX);
			break;
			
		case Action.MODE_USB:
			nextIntent = new Intent(this, MusicActivity.class);
			Settings.setLastMode(mContext, Action.MODE_USB);
			break;
			
		case Action.MODE_SD:
			nextIntent = new Intent(this, MusicActivity.class);
			Settings.setLastMode(mContext, Action.MODE_SD);
			break;
			
		case Action.MODE_RADAR:	
			nextIntent = new Intent(this, RadarActivity.class);
			break;
			
		case Action.MODE_TPMS:
			nextIntent = new Intent(this, TpmsActivity.class);
			break;
			
		case BleActivity.MODE_PHONE:
			nextIntent = new Intent(this, PhoneCallLogsActivity.class);
			break;
			
		// OFF sets no next intent, so only the service shutdown and finish happen.
		case BleActivity.OFF:
			unbindService();
			stopService();
			finish();
			
			overridePendingTransition(R.anim.enter_finish, R.anim.exit_finish);
			break;
			
		// Reconnect tears the service down and hands the same mode to the splash screen, which is
		// started below after this activity finishes.
		case BleActivity.MODE_RECONNECT:
			unbindService();
			stopService();
			
			nextIntent = new Intent(this, SplashActivity.class);
			nextIntent.putExtra(BleActivity.EXTRAS_MODE, mode);
			
			finish();
			
			overridePendingTransition(R.anim.enter_finish, R.anim.exit_finish);
			break;
		}
		// Still null when the mode matched no case or was OFF, and then nothing is started.
		if(nextIntent != null) {
			startActivity(nextIntent);
			overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back stops the service and closes the activity instead of the default behaviour.
		unbindService();
		stopService();
		finish();
	}
	
	@Override
	public void onClickButtonBack(View v) {
	}

	@Override
	public void initData() {
		super.initData();
	}

	@Override
	public void initViews() {
		super.initViews();
		
		mBackButton.setVisibility(View.GONE);
		mSettingsButton.setVisibility(View.GONE);
		mTitleText.setText(R.string.main);
		
		// A negative value means the user has not answered the dialog yet; cancel stores 1 and OK
		// stores 2, so the dialog is shown once.
		if(Settings.getSetupNotification(this) < 0)
			showSetupNotificationDialog();
	}
	
	@Override
	public void updateViews() {
		super.updateViews();
	}
	
	/**
	 * Whether notifications are allowed for this app.
	 * */
	public boolean isNotificationEnabled() {
		// Stays false if any lookup, cast or invocation throws, because the exception is
		// swallowed.
		boolean enabled = false;
		try {
			AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo = getApplicationInfo();
			String pkg = getApplicationContext().getPackageName();
			int uid = appInfo.uid;
		
			Class<?> appOpsCls = Class.forName(AppOpsManager.class.getName());
			Method checkOpNoThrowMethod = appOpsCls.getMethod(CHECK_OP_NO_THROW, int.class,int.class, String.class);
			Field opPostNotificationValue = appOpsCls.getDeclaredField(OP_POST_NOTIFICATION);
			// The field is static, so the object passed to get is ignored and the constant's value
			// is read.
			int value = (int) opPostNotificationValue.get(Integer.class);
			int checkResult = (Integer) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg);
			enabled = checkResult == AppOpsManager.MODE_ALLOWED;
		   	} 
		catch (Exception e) {}
		return enabled; 
	}
	
	public void showSetupNotificationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.app_name);
		// Not cancelable, so only a button press closes the dialog and records an answer.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Settings.setSetupNotification(mContext, 1);
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// Opens this app's details page in system settings, where notifications can be
				// enabled.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
				startActivity(intent);
				Settings.setSetupNotification(mContext, 2);
			}
		});
		builder.setMessage(R.string.please_enable_notification);
		
		builder.create();
		builder.show();
	}
	
	@Override
	public void queryStatus() {
		super.queryStatus();
	}
	
	@Override
	public int processResponse(Action resp) {
		// ERROR_DATA stays when a sub-command matched but the payload length did not; it is
		// returned without delegating to the superclass.
		int ret = Action.ERROR_DATA;
		int cmd = resp.cmd();
		int para = resp.para();
		int dataLen = resp.dataLen();
		switch (cmd) {
		case Action.MODE:
			if(para == Action.MODE_STATUS_RES) {
				if(dataLen == 3) {
					int mode;
					
					// The three payload bytes are combined into one mode value; the standby mode
					// powers off instead of being stored.
					mode = HexUtils.bytesToInt(resp.data(0, 3), 0, 3);
					if(mode == Action.MODE_STANDBY){
						doPowerOff();
					}else{
						mMode = mode;
						showImageOfMode(mMode);
						
						// Radio is shown as playing, and its band and frequency are requested at
						// once.
						if(mMode == Action.MODE_RADIO) {
							mPause = 0;
							updatePlayButton(true);
							
							mRequests.add(new Action(Action.RADIO, Action.RADIO_INFO_REQ));
							request();
						}
						else {
							// Leaving radio clears the band and frequency display with -1, then
							// asks for media or system status depending on the mode.
							mCurBand = -1;
							mCurFreq = -1;
							showBand(mCurBand);
							showFreq(mCurFreq);
							
							if(isListMode(mMode)) {
								mRequests.add(new Action(Action.MEDIA, Action.MEDIA_PLAY_INFO_REQ));
							}
							else if(isControlMode(mMode)) {
								mRequests.add(new Action(Action.SYS, Action.SYS_STATUS_REQ));
							}
							else {
								mPause = 0;
								updatePlayButton(true);
							}
							request();
						}
					}
					ret = Action.ERROR_OK;
				}
			} else ret = Action.ERROR_NOT_FOUND;
			break;
		
		case Action.SYS:
			if (para == Action.SYS_STATUS_RES) {
				if(dataLen == 1) {
					if(mMode == Action.MODE_BLUETOOTH) {
						// mPause becomes 1 only when payload byte 0 is 1, otherwise 0; the button
						// is redrawn only when the value changes.
						int pause = (resp.data(0) == 1) ? 1 : 0;
						if(mPause != pause) {
							mPause = pause;
							updatePlayButton(true);
						}
					}
					ret = Action.ERROR_OK;
				}
			} else ret = Action.ERROR_NOT_FOUND;
			break;
		
		case Action.RADIO:
			if(para == Action.RADIO_FREQ_DOWN_RES ||
			   para == Action.RADIO_FREQ_UP_RES ||
			   para == Action.RADIO_FREQ_SEEKDOWN_RES ||
			   para == Action.RADIO_FREQ_SEEKUP_RES) {
				if(dataLen == 4) {
					if(mMode == Action.MODE_RADIO) {
						// The frequency is the two bytes at payload offset 2, the same position in
						// the 4-byte step and seek replies and the 5-byte get reply.
						mCurFreq = HexUtils.bytesToInt(resp.data(2, 2), 0, 2);
						showFreq(mCurFreq);
					}
					ret = Action.ERROR_OK;
				}
			} else if (para == Action.RADIO_FREQ_GET_RES) {
				if(dataLen == 5) {
					if(mMode == Action.MODE_RADIO) {
						mCurFreq = HexUtils.bytesToInt(resp.data(2, 2), 0, 2);
						showFreq(mCurFreq);
					}
					ret = Action.ERROR_OK;
				}
			} else if (para == Action.RADIO_INFO_RES) {
				if(dataLen >= 0) {
					if(mMode == Action.MODE_RADIO) {
						// The band byte is one-based: a byte of 1 gives band 0.
						mCurBand = resp.data(0) - 1;
						showBand(mCurBand);
						mCurFreq = HexUtils.bytesToInt(resp.data(2, 2), 0, 2);
						showFreq(mCurFreq);
					}
					ret = Action.ERROR_OK;
				}
			} else ret = Action.ERROR_NOT_FOUND;
			break;
			
			case Action.MEDIA:
			if(para == Action.MEDIA_STATUS_RES) {
				if(dataLen == 6) {
					if(mMode == Action.MODE_USB || mMode == Action.MODE_SD) {
						// In the 6-byte status payload the pause flag is byte 2.
						int pause = (resp.data(2) == 1) ? 1 : 0;
						if(mPause != pause) {
							mPause = pause;
							updatePlayButton(true);
						}
					}
					ret = Action.ERROR_OK;
				}
			} else if(para == Action.MEDIA_PLAY_INFO_RES) {
				if(dataLen == 22) {
					if(mMode == Action.MODE_USB || mMode == Action.MODE_SD) {
						// In the 22-byte play info payload the pause flag is byte 18.
						int pause = (resp.data(18) == 1) ? 1 : 0;
						if(mPause != pause) {
							mPause = pause;
							updatePlayButton(true);
						}
					}
					ret = Action.ERROR_OK;
				}
			} else ret = Action.ERROR_NOT_FOUND;
			break;
		
		default:
			ret = Action.ERROR_NOT_FOUND;
			break;
		}
		// ERROR_OK is returned as is, ERROR_NOT_FOUND is retried by the superclass, and ERROR_DATA
		// falls through unchanged.
		if(ret == Action.ERROR_OK)
			;
		else if(ret == Action.ERROR_NOT_FOUND)
			ret = super.processResponse(resp);
		return ret;
	}
}
