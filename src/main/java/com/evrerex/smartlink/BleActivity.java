/*
 * Base activity for screens that drive a Bluetooth LE device through SmartLinkService, talking to
 * it over a Messenger pair. When the saved system state is STATE_MAIN it binds the service in
 * onCreate. RecvHandler then takes the connection status and the response frames. startRequest and
 * stopRequest follow onResume and onPause, and a FIFO queue of Action requests is sent one at a
 * time, each with an optional delay, a timeout and retries. Incoming frames go to processResponse
 * while requests run and to processBackground otherwise, which may wake the screen, post a
 * notification or open the phone, message or map apps. The layout id and the empty hooks initData,
 * initViews, updateViews and queryStatus are left for an extending activity to supply.
 */
package com.evrerex.smartlink;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrerex.ble.BleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BleActivity extends Activity {
    public static final String TAG = "BleActivity";
    public static final boolean DEBUG = false;
    public static final String KEY_SYSTEM_STATE = "system_state";
    /**
     * Compared with Settings.getSystemState; a stored STATE_MAIN is what lets onCreate bind the
     * service and lets onPause and onResume stop and start requests.
     */
    public static final int STATE_SPLASH = 0;
    public static final int STATE_MAIN = 1;
    public static final String EXTRAS_MODE = "EXTRAS_MODE";
    public static final String EXTRAS_MEDIA = "EXTRAS_MEDIA";
    /**
     * Sent to MainActivity as EXTRAS_MODE values, with OFF (0) used by doPowerOff; each mode is a
     * single distinct high bit, and 0x80000000 as an int is Integer.MIN_VALUE, a negative number.
     */
    public static final int MODE_PHONE = 0x40000000;
    public static final int MODE_RECONNECT = 0x80000000;
    public static final int OFF = 0;
    public static final int ON  = 1;
    /**
     * Broadcast action of the PendingIntent built by sendKeyNotification, which carries the
     * pressed key in a "KEY" extra.
     */
    public final String ACTION_NOTIFICATION = "com.evrerex.SmartLink.notification";
    public Context mContext;
    public int mContentLayoutId;
    public boolean mLandscape = false;
    /**
     * When false, onCreate returns right after super.onCreate, so mContext stays null and
     * onDestroy skips unbinding.
     */
    public boolean mLoadActivity = true;
    public String mDeviceAddress;
    public Dialog mProgressDialog;

    /**
     * Pending requests in FIFO order; mCurRequest is the single request in flight or waiting out
     * its delay, and request() dequeues only while it is null.
     */
    public List<Action> mRequests = new ArrayList<>();
    public Action mCurRequest = null;
    /**
     * Gates sendData and chooses in doMessage between processResponse (true) and processBackground
     * (false).
     */
    public Boolean mRequestStarted = false;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; startRequest does
     * nothing while it is null.
     */
    public Messenger mService = null;
    /**
     * Passed as replyTo on every outgoing message so the service can answer into RecvHandler.
     */
    public Messenger mRecvMessenger;
    /**
     * Created in onCreate, so it handles messages on the main thread, where it may start
     * activities and touch the request queue without locking.
     */
    public class RecvHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SmartLinkService.MSG_RESPONSE: //服务回传的数据
                    doMessage(msg);
                    break;
                case SmartLinkService.MSG_BLE_STATUS: //连接状态
                    // A dropped link abandons the session by opening MainActivity in reconnect
                    // mode.
                    if (msg.arg1 == BleManager.STATE_DISCONNECTED) { //连接断开
                        requestFailed();
                    } else if (msg.arg1 == BleManager.STATE_CONNECTED) { //连接成功
                        // startRequest returns early once running, so repeated connected reports
                        // start the session only once.
                        startRequest();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            try {
                // The first message after binding carries the reply messenger, so the service
                // learns where to send status and data.
                Message msg = Message.obtain(null, SmartLinkService.MSG_BLE_STATUS, 0, 0); //绑定服务
                msg.replyTo = mRecvMessenger;
                mService.send(msg);
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With mService null, a later sendData fails inside its try block and returns -2
            // instead of throwing.
            mService = null;
        }
    };

    /**
     * Shared by both runnables so that doMessage and stopRequest can cancel pending timeouts and
     * delayed sends with removeCallbacks.
     */
    public Handler mHandler = new Handler ();
    public Runnable mRequestTimeoutRunnable = new Runnable() {
        public void run() {
            // The timeout is reported on a fresh Action built from the request's command and
            // expected response, so the queued request's own status is left untouched.
            Action request = new Action(mCurRequest.cmd(), mCurRequest.response());
            request.status(Action.STATUS_TIMEOUT);
            int result = processResponse(request);
            // A timeout that processResponse accepts, or a request with no retries configured, is
            // dropped and the queue moves on; otherwise retry() decides between resending and
            // giving up through requestFailed.
            if(result == Action.ERROR_OK || mCurRequest.retry_count() == 0) {
                mCurRequest = null;
                request();
            } else if (mCurRequest.retry()) {
                sendRequest (mCurRequest);
            } else {
                requestFailed();
            }
        }
    };
    /**
     * Posted by request() for delayed requests; the null check skips the send if the current
     * request was cleared before the delay ran out.
     */
    public Runnable mRequestSendRunnable = new Runnable() {
        public void run() {
            if (mCurRequest != null)
                sendRequest(mCurRequest);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!mLoadActivity) { return; }

        /*保持屏幕常亮，点亮屏幕并在锁屏上显示*/
        Window window = getWindow();
        // Keeps the screen on, turns it on and shows the activity above the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        mContext = this;
        // mContentLayoutId must already hold a valid layout id here, because this base class never
        // assigns it.
        setContentView(mContentLayoutId);

        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscape = true;
        }

        // The hooks run before mDeviceAddress and mProgressDialog are set, so initData and
        // initViews must not rely on them.
        initData();
        initViews();

        mDeviceAddress = Settings.getLastDevice(mContext);

        mProgressDialog = new Dialog(this, R.style.ProgressDialogTheme);
        mProgressDialog.setContentView(R.layout.layout_progress);
        // Returning true consumes every key, including back, so the user cannot dismiss the
        // dialog; stopRequest dismisses it.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });

        // Created before bindService so that the connection callback already has a reply messenger
        // to send.
        mRecvMessenger = new Messenger(new RecvHandler());

        if(Settings.getSystemState(this) == BleActivity.STATE_MAIN) {
            bindService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null context means onCreate returned early and nothing was bound.
        if (mContext == null) return;
        unbindService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: leaving the screen drops the whole queue, and coming back starts a
        // new session with queryStatus.
        if(Settings.getSystemState(this) == BleActivity.STATE_MAIN) {
            stopRequest();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews();
        if(Settings.getSystemState(this) == BleActivity.STATE_MAIN) {
            // On the first resume the service is usually not connected yet, so this returns early
            // and the connected status from RecvHandler starts the session instead.
            startRequest();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The activity re-inflates its layout on a configuration change, so the views must be
        // rebuilt and refreshed by the hooks.
        setContentView(mContentLayoutId);

        mLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        initViews();
        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Before Android N the saved language is not applied and the context is attached
        // unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.attachBaseContext(newBase);
            return;
        }

        String lang = Settings.getLanguage(newBase);
        // The stored value is used as a language code, e.g. "de" gives new Locale("de"); the value
        // "system" instead takes the first entry of the device's default locale list.
        Locale loc = new Locale (lang);

        if (lang.equals("system")) {
            loc = LocaleList.getDefault().get(0);
        }

        Configuration configuration = newBase.getResources().getConfiguration();
        configuration.setLocale(loc);
        configuration.setLocales(new LocaleList(loc));

        // Attaching a context created from the changed configuration makes this activity's
        // resources load strings for the chosen locale.
        Context context = newBase.createConfigurationContext(configuration);
        super.attachBaseContext (context);
    }

    /**
     * Joins the runtime class's simple name with the method at the top of the exception's stack
     * trace, e.g. "MainActivity onResume" for an exception created in MainActivity.onResume.
     */
    public String getMethodName(Exception e) {
        String methodName = getClass().getSimpleName();
        methodName += " " + e.getStackTrace()[0].getMethodName();
        return methodName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        int enterAnim = R.anim.enter_finish;
        int exitAnim = R.anim.exit_finish;
        // Replaces the default transition of the back navigation with the finish animations.
        overridePendingTransition (enterAnim, exitAnim);
    }

    public void onClickButtonBack(View v) {
        // Calls Activity.onBackPressed directly, skipping this class's override, then finishes and
        // sets the same transition itself.
        super.onBackPressed();
        finish();
        int enterAnim = R.anim.enter_finish;
        int exitAnim = R.anim.exit_finish;
        overridePendingTransition (enterAnim, exitAnim);
    }

    /**
     * Starts the service and passes it the address of the device it should connect to.
     */
    public void startService(String device) {
        Intent intent = new Intent();
        intent.setAction(SmartLinkService.ACTION_NAME);
        intent.setPackage(getPackageName());//Android 5.0以上版本不能仅通过隐式意图激活服务，需要制定服务所在包名
        intent.putExtra(SmartLinkService.EXTRA_DEVICE_ADDRESS, device);
        startService(intent);
    }

    /**
     * Stopping is requested as a command extra delivered through startService, which leaves it to
     * the service to handle EXTRA_CMD_STOP.
     */
    public void stopService() {

        Intent intent = new Intent();
        intent.setAction(SmartLinkService.ACTION_NAME);
        intent.setPackage(getPackageName());//Android 5.0以上版本不能仅通过隐式意图激活服务，需要制定服务所在包名
        intent.putExtra(SmartLinkService.EXTRA_CMD, SmartLinkService.EXTRA_CMD_STOP);
        startService(intent);
    }

    public void bindService() {
        Intent intent = new Intent();
        intent.setAction(SmartLinkService.ACTION_NAME);
        intent.setPackage(getPackageName());//Android 5.0以上版本不能仅通过隐式意图激活服务，需要制定服务所在包名
        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later in
        // mServiceConnection.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        // Unbinding a connection that was never bound throws, which happens when onCreate skipped
        // bindService; the catch covers that case.
        try {
            unbindService(mServiceConnection);
        } catch(Exception e) {
        }
    }

    /**
     * Decodes one frame from the service and routes it by session state. Frames with no payload,
     * or that setBytes rejects, are dropped.
     */
    public void doMessage(Message msg) {
        Bundle bundle = msg.getData();
        byte[] data = bundle.getByteArray (SmartLinkService.MSG_DATA);
        if (data == null) return;

        Action response = new Action();
        int result = response.setBytes(data, data.length);
        if (result != Action.ERROR_OK) {
            return;
        }
        if(!mRequestStarted) {
            processBackground(response);
            return;
        }

        // Only a reply that matches the current request and is accepted cancels its timeout and
        // advances the queue; any other frame is still handled, and the timeout keeps running.
        boolean isReply = response.isResponse(mCurRequest);
        result = processResponse(response);
        if (isReply && result == Action.ERROR_OK) {
            mHandler.removeCallbacks(mRequestTimeoutRunnable);
            mCurRequest = null;
            request();
        }
    }

    /**
     * Returns -1 when no session is running, -2 when sending fails (including mService being null)
     * and 0 on success; sendRequest ignores the result.
     */
    public int sendData (byte[] data) {
        if(!mRequestStarted) return -1;
        Bundle bundle = new Bundle();
        bundle.putByteArray(SmartLinkService.MSG_DATA, data);
        Message msg = Message.obtain(null, SmartLinkService.MSG_REQUEST, 0, 0);
        msg.replyTo = mRecvMessenger;
        msg.setData(bundle);
        try {
            mService.send(msg);
        } catch (Exception e) {
            return -2;
        }
        return 0;
    }

    /**
     * Needs a bound service; starting twice is harmless because queryStatus runs only on the
     * false-to-true change of mRequestStarted.
     */
    public void startRequest() {
        if (mService == null) {
            return;
        }
        if (!mRequestStarted) {
            mRequestStarted = true;
            queryStatus();
        }
    }

    /**
     * Cancels both pending runnables before clearing the queue, so no timeout or delayed send can
     * fire for a dropped request.
     */
    public void stopRequest() {
        mProgressDialog.dismiss();
        mHandler.removeCallbacks(mRequestTimeoutRunnable);
        mHandler.removeCallbacks(mRequestSendRunnable);
        mRequests.clear();
        mCurRequest = null;
        mRequestStarted = false;
    }

    public void doPowerOff() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra(BleActivity.EXTRAS_MODE, BleActivity.OFF);
        startActivity(intent);
    }

    public void requestFailed() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra(BleActivity.EXTRAS_MODE, BleActivity.MODE_RECONNECT);
        startActivity(intent);
    }

    /**
     * Sends one request and arms its timeout. Bytes are written only when send() reports a
     * positive size. A negative timeout means the configured default from Settings. A timeout of
     * zero arms no timer: the request is no longer in flight, and request() sends the next one.
     */
    public void sendRequest(Action request) {
        int size = request.send();
        if(size > 0) {
            sendData(request.getBytes());
        }
        request.send(1);
        int timeout = request.timeout();
        if (timeout < 0) {
            timeout = Settings.getActionTimeout(mContext);
        }
        if(timeout > 0) {
            mHandler.postDelayed(mRequestTimeoutRunnable, timeout);
        } else {
            // Clearing mCurRequest first is required, because request() only takes the next item
            // while no request is current.
            mCurRequest = null;
            request();
        }
    }

    public void request() {
        // Takes the head of the queue only when nothing is current. For example, a head with delay
        // 500 becomes current at once but is sent 500 ms later by mRequestSendRunnable, and calls
        // to request() in between do nothing.
        if(mCurRequest == null && mRequests.size() > 0) {
            mCurRequest = mRequests.get(0);
            mRequests.remove(0);
            if(mCurRequest.delay() > 0) {
                mHandler.postDelayed(mRequestSendRunnable, mCurRequest.delay());
            } else {
                sendRequest(mCurRequest);
            }
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its KEY
     * extra, and notification id 0 replaces any earlier notification, so at most one of these is
     * shown at a time.
     */
    public void sendKeyNotification(String content, int key) {
        Intent intent = new Intent(ACTION_NOTIFICATION);
        intent.putExtra("KEY", key);

        PendingIntent contentIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_smartlink);
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(content);
        builder.setSubText("");
        builder.setContentIntent(contentIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Public visibility shows the full notification content on the lock screen.
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with the same id on every call from Android O on, and the
            // builder is tied to it before notify.
            String NOTIFICATION_CHANNEL_ID = "1";
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Default", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        manager.notify(0, builder.build());
    }

    public void wakeup() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; releasing it right
        // away leaves only that wake-up effect.
        PowerManager.WakeLock wakeLock = pm.newWakeLock (
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SmartLink:wakeup");
        wakeLock.acquire();
        wakeLock.release();
    }

    public void startPhoneApp () {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Brings this app's task forward before the dialer opens; any failure in either step
            // shows the app-not-found toast.
            am.moveTaskToFront(getTaskId(), 0);

            startActivity(new Intent(Intent.ACTION_DIAL));
        }catch (Exception e) {
            Toast.makeText(BleActivity.this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void startMessageApp () {
        // Tries launch targets from count 2 down to 0: the message app saved in Settings, then the
        // default SMS app (KitKat and later), then a generic mms-sms intent. A candidate left null
        // is still passed to startActivity; only a thrown exception moves on to the next.
        for (int count = 2; count >= 0; count--) {
            Intent intent = null;
            switch (count) {
                case 0:
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setType("vnd.android-dir/mms-sms");
                    break;
                case 1: //获取系统默认的短信APP
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        final String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);
                        if (defaultSmsPackageName != null) {
                            intent = getPackageManager().getLaunchIntentForPackage(defaultSmsPackageName);
                        }
                    }
                    break;
                case 2:
                    String messageApp = Settings.getMessageAppPackage(this);
                    if(messageApp!=null) {
                        intent = getPackageManager().getLaunchIntentForPackage(messageApp);
                    }
                    break;
                default:
                    break;
            }
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), 0);

                startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }
        // Reached only when every candidate threw.
        Toast.makeText(BleActivity.this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
    }

    public void startMapApp () {
        // Tries the map app saved in Settings first, then a plain geo: view intent for any map
        // handler.
        for (int count = 1; count >= 0; count--) {
            Intent intent = null;
            switch (count) {
                case 0:
                    Uri gmmIntentUri = Uri.parse("geo:");
                    intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    break;
                case 1: //获取系统默认地图
                    String mapApp = Settings.getMapAppPackage(this);
                    if(mapApp!=null) {
                        intent = getPackageManager().getLaunchIntentForPackage(mapApp);
                    }
                    break;
                default:
                    break;
            }
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), 0);

                startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }
        Toast.makeText(BleActivity.this, R.string.map_not_found, Toast.LENGTH_SHORT).show();
    }

    public void startMusicApp () {
        // Tries the music player saved in Settings first, then the system music-player intent
        // action.
        for (int count = 1; count >= 0; count--) {
            Intent intent = null;
            switch (count) {
                case 0:
                    intent = new Intent (MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                    break;
                case 1: //获取系统默认音乐播放器
                    String musicPlayer = Settings.getMusicAppPackage(this);
                    if(musicPlayer!=null) {
                        intent = getPackageManager().getLaunchIntentForPackage(musicPlayer);
                    }
                    break;
                default:
                    break;
            }
            try {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                am.moveTaskToFront(getTaskId(), 0);

                startActivity(intent);
                return;
            } catch (Exception e) {
            }
        }
        Toast.makeText(BleActivity.this, R.string.music_player_not_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles device frames that arrive while no request session is running. Returns ERROR_OK when
     * handled, ERROR_NOT_FOUND for an unknown command or parameter, and ERROR_DATA for a known
     * parameter with the wrong data length, e.g. MODE_STATUS_RES with 2 bytes breaks out to the
     * final return.
     */
    public int processBackground(Action response) {
        int cmd = response.cmd();
        int para = response.para();
        int len = response.dataLen();

        KeyguardManager km= (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // When locked, the screen is woken and a notification posted. When unlocked, Android Q and
        // later get only the notification, while older versions bring the app forward directly.
        boolean locked = km.isKeyguardLocked();

        switch (cmd) {
            case Action.MODE:
                switch (para) {
                    case Action.MODE_STATUS_RES:
                        if(len == 3) {
                            // The mode is the 3 data bytes decoded by HexUtils; a standby mode
                            // powers off and skips every other alert.
                            int mode = HexUtils.bytesToInt(response.data(0, 3), 0, 3);
                            if (mode == Action.MODE_STANDBY) {
                                doPowerOff();
                                return Action.ERROR_OK;
                            }
                            // Alerts only when the mode differs from Settings.getLastMode; this
                            // method does not store the new mode.
                            if (Settings.getLastMode(mContext) != mode) {
                                if(locked) {
                                    wakeup();
                                    sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                                } else {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                                    } else {
                                        try {
                                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                            am.moveTaskToFront(getTaskId(), 0);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            }
                            return Action.ERROR_OK;
                        }
                        break;
                    default:
                        return Action.ERROR_NOT_FOUND;
                }
                break;
            case Action.SYS:
                switch (para) {
                    case Action.SYS_KEY_PHONE_RES: //电话模式
                        if (len == 0) {
                            if(locked) {
                                wakeup();
                                sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                            } else {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                                } else {
                                    try {
                                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                        am.moveTaskToFront(getTaskId(), 0);

                                        // Below Android Q the phone screen is opened directly in
                                        // MainActivity, with the activity animations.
                                        Intent intent = new Intent(this, MainActivity.class);
                                        intent.putExtra(BleActivity.EXTRAS_MODE, BleActivity.MODE_PHONE);
                                        startActivity(intent);

                                        int enterAnim = R.anim.enter_activity;
                                        int exitAnim = R.anim.exit_activity;
                                        overridePendingTransition(enterAnim, exitAnim);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            return Action.ERROR_OK;
                        }
                        break;
                    case Action.SYS_KEY_SMS_RES: //短信
                        if (len == 0) {
                            if(locked) {
                                wakeup();
                                sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                            } else {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                                } else {
                                    startMessageApp();
                                }
                            }
                            return Action.ERROR_OK;
                        }
                        break;
                    case Action.SYS_KEY_MAP_RES: //地图
                        if(len == 0) {
                            if(locked) {
                                wakeup();
                                sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                            } else {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    sendKeyNotification(getString(R.string.please_return_to_smartlink_app), para);
                                } else {
                                    startMapApp();
                                }
                            }
                            return Action.ERROR_OK;
                        }
                        break;
                    default:
                        return Action.ERROR_NOT_FOUND;
                }
                break;
            default:
                return Action.ERROR_NOT_FOUND;
        }
        return Action.ERROR_DATA;
    }

    /**
     * Handles frames during a running session, with the same return codes as processBackground. It
     * is also given the timeout copy built in mRequestTimeoutRunnable, and an ERROR_OK result
     * there lets the queue move on.
     */
    public int processResponse(Action response) {
        int cmd = response.cmd();
        int para = response.para();
        int len = response.dataLen();
        switch (cmd) {
            case Action.MODE:
                switch (para) {
                    case Action.MODE_STATUS_RES:
                        if(len == 3) {
                            int mode = HexUtils.bytesToInt(response.data(0, 3), 0, 3);
                            // Unlike processBackground, every valid mode report is accepted here;
                            // standby additionally opens MainActivity in power-off mode.
                            if (mode == Action.MODE_STANDBY) {
                                doPowerOff();
                            }
                            return Action.ERROR_OK;
                        }
                        break;
                    default:
                        return Action.ERROR_NOT_FOUND;
                }
                break;
            case Action.SYS:
                switch (para) {
                    case Action.SYS_POWER_RES:
                        if(len == 1) {
                            // A one-byte power reply equal to SYS_POWER_OFF powers off; any other
                            // value is still accepted as ERROR_OK.
                            if (response.data() == Action.SYS_POWER_OFF) {
                                doPowerOff();
                            }
                            return Action.ERROR_OK;
                        }
                        break;
                    case Action.SYS_KEY_PHONE_RES: //电话模式
                        if(len == 0) {
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra(BleActivity.EXTRAS_MODE, BleActivity.MODE_PHONE);
                            startActivity(intent);

                            int enterAnim = R.anim.enter_activity;
                            int exitAnim = R.anim.exit_activity;
                            overridePendingTransition(enterAnim, exitAnim);
                            return Action.ERROR_OK;
                        }
                        break;
                    case Action.SYS_KEY_MAP_RES: //地图
                        if(len == 0) {
                            startMapApp();
                            return Action.ERROR_OK;
                        }
                        break;
                    case Action.SYS_KEY_SMS_RES: //短信
                        if(len == 0) {
                            startMessageApp();
                            return Action.ERROR_OK;
                        }
                        break;
                    case Action.SYS_IR_RES:
                        // An empty IR reply needs no action; returning ERROR_OK lets doMessage
                        // advance the queue when it answers the current request.
                        if(len == 0) {
                            return Action.ERROR_OK;
                        }
                        break;
                    default:
                        return Action.ERROR_NOT_FOUND;
                }
                break;
            default:
                return Action.ERROR_NOT_FOUND;
        }

        return Action.ERROR_DATA;
    }

    public void initData() {}

    /**
     * Called from onCreate and again after each configuration change, once a new layout has been
     * inflated.
     */
    public void initViews() {}

    public void updateLayout() {}

    /**
     * Called from onResume and after configuration changes to refresh the views from current
     * state.
     */
    public void updateViews() {}

    /**
     * Called once each time startRequest begins a session, while mRequestStarted is already true,
     * so sendData will accept data.
     */
    public void queryStatus () {}
}
