/*
 * Shows a welcome video while it checks that location is on, that the needed runtime permissions
 * are granted and that Bluetooth is enabled, then scans over BLE for a SmartLink device and
 * connects to it through the service that BleActivity manages. The Bluetooth state receiver, the
 * handler runnables and the scanner callback all read and change one shared set of boolean flags
 * for scanning, trying, found and ready. Once connected, startRequest queues status queries, and
 * processResponse handles each reply; a non-standby mode reply marks the device ready. startMain
 * opens MainActivity only when both the video has finished and the device is ready. It is
 * therefore called at every point where either flag can become true, so the order of those two
 * events does not matter.
 */
package com.evrerex.smartlink;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrerex.ble.BleScanner;
import com.evrerex.ble.BleUtils;

import java.util.Calendar;

/**
 * Builds on BleActivity state it uses directly: mLoadActivity, mContentLayoutId, mContext,
 * mHandler, mDeviceAddress, mRequests and mRequestStarted. It overrides the
 * initData/initViews/updateViews hooks and the
 * startRequest/requestFailed/queryStatus/processResponse request cycle.
 */
public class SplashActivity extends BleActivity {

    public static final String TAG = "SplashActivity";
    public static final boolean DEBUG = false;

    /**
     * Request code for requestPermissions; onRequestPermissionsResult matches on it. On Android 12
     * and later the request it tags covers Bluetooth scan, advertise and connect rather than
     * location.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;
    /**
     * Tags the launch of the system location settings screen, so onActivityResult can re-check GPS
     * when the user comes back.
     */
    public static final int REQUEST_ENABLE_LOCATION = 2;

    private VideoView mVideoView;
    /**
     * Filled from the MediaPlayer in onPrepared and used only to compute the aspect ratio there.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private ImageButton mBluetoothButton;
    private ImageButton mSettingsButton;

    private TextView mCopyrightText;

    /**
     * Stays null when BleUtils finds no Bluetooth adapter; initBluetooth then shows the
     * unsupported dialog and goes no further.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created lazily and at most once by initBleScanner, either from initBluetooth or when the
     * receiver sees STATE_ON.
     */
    private BleScanner mBleScanner = null;
    /**
     * Registered in onCreate before initBluetooth, and unregistered in onDestroy.
     */
    private BluetoothStateBroadcastReceive mBluetoothStateReceiver = new BluetoothStateBroadcastReceive();

    /**
     * Together with mDeviceReady, gates startMain. initData sets it true; only showVideo makes it
     * false while the video plays.
     */
    private boolean mVideoFinished;
    /**
     * mLocationEnabled, mLocationPermitted and mBluetoothEnabled must all be true, with the device
     * not yet ready, for onResume to start a scan attempt.
     */
    private boolean mLocationEnabled;
    private boolean mLocationPermitted;
    private boolean mBluetoothEnabled;
    /**
     * Cleared at the start of each scan and latched by the first matching result, so later results
     * in the same scan are ignored.
     */
    private boolean mDeviceFound;
    /**
     * Set only by a non-standby mode reply; it is what lets onPause keep the connection alive for
     * MainActivity.
     */
    private boolean mDeviceReady;
    private boolean mBleScanning;
    /**
     * Guards tryScanAndConnectDevice against overlapping attempts; the scan and connect timeouts
     * and resetAll clear it.
     */
    private boolean mTryingScanAndConnectDevice;

    /**
     * Turns adapter power changes into scan starts and full resets. The ACL actions are registered
     * but take no action.
     */
    public class BluetoothStateBroadcastReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_ON:
                    // initBleScanner does nothing if the scanner already exists. This path is what
                    // begins scanning after enable() in initBluetooth, or after the user switches
                    // Bluetooth on.
                    initBleScanner();
                    tryScanAndConnectDevice();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_OFF:
                    // With the radio off, resetAll drops pending retries, requests, any connection
                    // and the scan.
                    resetAll();
                    break;
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean exitRebootRequest = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A launcher relaunch into a task that already has other activities clears
            // mLoadActivity. After super.onCreate the splash then finishes at once, without
            // touching stored settings.
            if (!isTaskRoot()
                    && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_MAIN)) {
                mLoadActivity = false;
            }

            // The -1 default stands for "no mode passed".
            int mode = intent.getIntExtra(BleActivity.EXTRAS_MODE, -1);
            // Only an explicit MODE_RECONNECT skips the video; a missing extra reads as -1.
            if (mode == BleActivity.MODE_RECONNECT) {
                exitRebootRequest = true;
            }
        }

        // A real launch resets the stored system state to splash and clears the last device,
        // volume and mode.
        if (mLoadActivity) {
            Settings.setSystemState(this, BleActivity.STATE_SPLASH);
            Settings.setLastDevice(this, null);
            Settings.setLastVolume(this, -1);
            Settings.setLastMode(this, -1);
        }

        mContentLayoutId = R.layout.activity_splash;

        super.onCreate(savedInstanceState);

        // Returns before any receiver, video or Bluetooth setup, so a discarded instance starts
        // nothing.
        if (!mLoadActivity) {
            finish();
            return;
        }

        // In reconnect mode the video is skipped, and mVideoFinished keeps the true that initData
        // set. startMain then waits only for the device.
        if (!exitRebootRequest) {
            showVideo();
        }

        // The receiver is registered before initBluetooth, so the STATE_ON broadcast that follows
        // enable() is not missed.
        registerBluetoothReceiver();

        initBluetooth();

        // Both checks may raise a dialog or a permission prompt. Their flags decide whether
        // onResume starts scanning.
        checkLocationEnable();
        checkLocationPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mContext == null) {
            return;
        }
        // Balances the registration made in registerBluetoothReceiver.
        unregisterReceiver(mBluetoothStateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes a video paused by onPause. Once the video is done, hideVideo restores the
        // buttons and retries startMain, so returning from another screen with a ready device
        // moves on to MainActivity.
        if (!mVideoFinished) {
            mVideoView.start();
        } else {
            hideVideo();
        }
        // onPause resets everything while the device is not ready, so each resume starts a fresh
        // attempt once all three prerequisites hold.
        if (!mDeviceReady && mBluetoothEnabled && mLocationEnabled && mLocationPermitted) {
            tryScanAndConnectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mVideoFinished) {
            mVideoView.pause();
        }
        // While not ready, scanning, connecting and pending retries are torn down so nothing runs
        // in the background. A ready device keeps its connection for MainActivity.
        if (!mDeviceReady) {
            resetAll();
        }
    }

    @Override
    public void initData() {
        super.initData();

        // Starting as finished lets the no-video reconnect path go straight to MainActivity once
        // the device is ready.
        mVideoFinished = true;
        mDeviceReady = false;
        mBleScanning = false;
        mTryingScanAndConnectDevice = false;
    }

    @Override
    public void initViews() {
        super.initViews();

        mBluetoothButton = findViewById(R.id.button_bluetooth);
        mSettingsButton = findViewById(R.id.button_settings);
        mCopyrightText = findViewById(R.id.text_copyright);

        mVideoView = findViewById(R.id.video);
        mVideoView.setVisibility(View.GONE);
        // Touching the video skips it. Returning false leaves the touch event unconsumed.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideVideo();
                startMain();
                return false;
            }
        });
    }

    @Override
    public void updateViews() {
        super.updateViews();

    }

    private void setupVideo() {
        mVideoView.setVisibility(View.VISIBLE);
        // All listeners are attached before setVideoURI, so preparation, completion and error
        // events reach them.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Reads the view's laid-out size at prepare time; the branches below shrink one
                // side to match the video's aspect.
                int screenWidth = mVideoView.getWidth();
                int screenHeight = mVideoView.getHeight();
                float widthRatio = 1.0f;
                float heightRatio = 1.0f;

                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                // This fits the video inside the view while keeping its aspect. Example: a
                // 1080×1920 view and a 1920×1080 video give a proportion of 1.778. 1080 is not
                // above 1920×1.778, so the height becomes (int)(1080/1.778) = 607, and the ratio
                // 607/607.5 ≈ 0.999 is the truncation correction passed to setScaleY. The holder
                // is then fixed at 1080×607.
                float videoProportion = (float) mVideoWidth/(float) mVideoHeight;

                // The wider-view case. Example: a 1920×1080 view and a 1080×1920 video give a
                // proportion of 0.5625. 1920 is above 1080×0.5625 = 607.5, so the width becomes
                // (int)607.5 = 607 and setScaleX gets 607/607.5 ≈ 0.999.
                if (screenWidth > screenHeight*videoProportion)
                {
                    int finalWidth = (int)(screenHeight*videoProportion);
                    widthRatio = finalWidth / (screenHeight*videoProportion);
                    mVideoView.setScaleX(widthRatio);
                    screenWidth = finalWidth;
                }
                else
                {
                    int finalHeight = (int)(screenWidth/videoProportion);
                    heightRatio = finalHeight / (screenWidth/videoProportion);
                    mVideoView.setScaleY(heightRatio);
                    screenHeight = finalHeight;
                }
                // Pins the surface to the computed size; requestLayout makes the view re-measure
                // with it.
                mVideoView.getHolder().setFixedSize(screenWidth, screenHeight);
                mVideoView.requestLayout();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The video view stays visible on its last frame; showButtons raises the buttons
                // above it.
                showButtons();
                startMain();

            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hideVideo();
                startMain();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        try {
            // Addresses the raw resource by its numeric id under the app's own package.
            Uri uri = Uri.parse("android.resource://" + SplashActivity.this.getPackageName() +
                    "/raw/" + R.raw.welcome_video);
            mVideoView.setVideoURI(uri);
        } catch (Exception e) {
            hideVideo();
            startMain();
        }
    }

    private void stopPlaybackVideo() {
        // Exceptions are swallowed so that hideVideo still updates visibility and flags.
        try {
            mVideoView.stopPlayback();
        } catch (Exception e) {
        }
    }

    private void showVideo() {
        mVideoView.setVisibility(View.VISIBLE);
        // The buttons stay hidden while the video plays. mVideoFinished is cleared after start so
        // startMain waits for the end.
        mBluetoothButton.setVisibility(View.GONE);
        mSettingsButton.setVisibility(View.GONE);
        setupVideo();
        mVideoView.start();
        mVideoFinished = false;
    }

    /**
     * May run more than once: on touch, error, from onResume and from the buttons. Each run ends
     * in a startMain check.
     */
    private void hideVideo() {
        stopPlaybackVideo();
        mVideoView.setVisibility(View.GONE);
        mBluetoothButton.setVisibility(View.VISIBLE);
        mSettingsButton.setVisibility(View.VISIBLE);
        mVideoFinished = true;
        startMain();
    }

    private void showButtons() {
        mVideoFinished = true;
        mBluetoothButton.setVisibility(View.VISIBLE);
        mSettingsButton.setVisibility(View.VISIBLE);
        // bringToFront places the buttons above the still-visible video view.
        mBluetoothButton.bringToFront();
        mSettingsButton.bringToFront();
    }

    private void startMain() {
        // The only route to MainActivity. The system state is stored as main first; finish removes
        // the splash from the back stack.
        if (mVideoFinished && mDeviceReady) {
            Settings.setSystemState(this, BleActivity.STATE_MAIN);
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
            overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
        }
    }

    @Override
    public void onBackPressed() {
        // The service is unbound and stopped only when an attempt is running or a device is ready,
        // since otherwise none was started.
        if (mTryingScanAndConnectDevice || mDeviceReady) {
            unbindService();
            stopService();
        }

        finish();
        overridePendingTransition(R.anim.enter_finish, R.anim.exit_finish);
    }

    /**
     * Takes the single View parameter that handlers named in a layout's onClick need. Stopping the
     * video first keeps it from playing behind the settings screen.
     */
    public void onClickButtonSettings(View button) {
        hideVideo();
        startActivity(new Intent(SplashActivity.this, SettingsActivity.class));
        overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    }

    public void onClickButtonBluetooth(View button) {
        hideVideo();
        // Opens the system Bluetooth settings. Coming back triggers onResume, which retries a scan
        // if the prerequisites now hold.
        startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    private void checkLocationEnable() {
        // Assumed on unless the GPS provider is off; other location providers are not consulted.
        mLocationEnabled = true;

        LocationManager locationManager  = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps) {
            mLocationEnabled = false;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setTitle(R.string.app_name);
            // Not cancellable: Cancel finishes the activity, and OK opens location settings under
            // REQUEST_ENABLE_LOCATION.
            alertDialog.setCancelable(false);
            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_ENABLE_LOCATION);
                }
            });
            alertDialog.setMessage(R.string.please_enable_location);
            alertDialog.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the GPS provider state is read again instead. If it is still
        // off, mLocationEnabled stays false, so onResume will not start a scan.
        switch (requestCode) {
        case REQUEST_ENABLE_LOCATION:
            LocationManager locationManager  = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gps) {
                mLocationEnabled = true;
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle(R.string.app_name);
                alertDialog.setMessage(R.string.location_is_not_enabled);
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.create();
                alertDialog.show();
            }
            break;
        }
    }

    private void checkLocationPermissions() {
        // Set true first, and false only while a request is outstanding. Below Android 6 no branch
        // runs, so it stays true.
        mLocationPermitted = true;
        // Three API bands. From Android 12 the Bluetooth scan, advertise and connect permissions
        // are asked for. From 6 to 11 it asks for coarse and fine location, with the same list in
        // both bands; for example, API 30 falls in the Q branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
                    PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) !=
                    PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_ADVERTISE,
                                        Manifest.permission.BLUETOOTH_CONNECT},
                                   REQUEST_LOCATION_PERMISSIONS);
                mLocationPermitted = false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSIONS);
                mLocationPermitted = false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                   REQUEST_LOCATION_PERMISSIONS);
                mLocationPermitted = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case REQUEST_LOCATION_PERMISSIONS:
            // A single denial shows a dialog whose OK finishes the activity, and returns without
            // setting the flag. An empty grantResults array skips the loop and counts as
            // permitted.
            for (int result: grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setMessage(R.string.location_is_not_permitted);
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    alertDialog.create();
                    alertDialog.show();
                    return;
                }
            }
            // No scan is started here; the next onResume sees the flag and begins the attempt.
            mLocationPermitted = true;
            break;
        }
    }

    private void initBluetooth() {
        // One builder serves both failure cases; the message is set just before it is shown, and
        // OK finishes the activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.create();

        // Stays false on every early return; only initBleScanner sets it true.
        mBluetoothEnabled = false;

        mBluetoothAdapter = BleUtils.getBluetoothAdapter(getBaseContext());
        if (mBluetoothAdapter == null) {
            alertDialog.setMessage(R.string.this_mobile_not_support_bluetooth);
            alertDialog.show();
            return;
        }
        // 2: BLE not available on this device
        if (BleUtils.getBleStatus(this) == BleUtils.BLE_STATUS_NO_BLE) {
            alertDialog.setMessage(R.string.this_mobile_not_support_ble);
            alertDialog.show();
            return;
        }

        // enable() returns before the scanner is built; the receiver builds it and starts scanning
        // when STATE_ON arrives. If Bluetooth never turns on, mBluetoothEnabled stays false and
        // nothing scans. From Android 12 enable() needs BLUETOOTH_CONNECT, which is asked for
        // after this; without it Bluetooth is left for the user to turn on.
        if (!mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED) {
                mBluetoothAdapter.enable();
            }
            return;
        }
        // With Bluetooth already on, the scanner is built here, and the onResume after onCreate
        // starts the first attempt if the location checks passed.
        initBleScanner();
    }

    private void initBleScanner() {
        // Idempotent, because initBluetooth and a later STATE_ON broadcast can both reach it.
        if (mBleScanner != null) {
            return;
        }

        mBleScanner = new BleScanner(mBluetoothAdapter, new BleScanner.BleScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi) {
                // Results that arrive after a match in the same scan are dropped.
                if (mDeviceFound) {
                    return;
                }

                // When the device reports service UUIDs, only a match on the SmartLink service
                // UUID counts and the name is ignored. Names are checked only when no UUIDs are
                // reported.
                ParcelUuid[] uuids = device.getUuids();
                if (uuids != null) {
                    for (ParcelUuid uuid: uuids) {
                        if (uuid.getUuid().equals(SmartLinkService.getServiceUuid())) {
                            mDeviceFound = true;
                            break;
                        }
                    }
                } else {
                    String name = device.getName();
                    if (name == null) {
                        return;
                    }
                    // Either default name matches. With the Multilaser setting on, the Multilaser
                    // name is added to them when isSameWithMultilaser holds. Otherwise it replaces
                    // them, so for example a device with the default name is then rejected.
                    mDeviceFound = name.equals(SmartLinkService.DEVICE_NAME) || name.equals(SmartLinkService.DEVICE_NAME_ANGHUI);

                    if (Settings.isMultilaser(mContext)) {
                        Boolean multilaserDevice = (name.equals(SmartLinkService.DEVICE_NAME_MULTILASER));
                        if (Settings.isSameWithMultilaser(mContext)) {
                            mDeviceFound = mDeviceFound || multilaserDevice;
                        } else {
                            mDeviceFound = multilaserDevice;
                        }
                    }
                }

                if (!mDeviceFound) {
                    return;
                }

                // Scanning stops on a match. A connection is started only if the address differs
                // from the one already being tried, which may be the stored last device connected
                // in tryScanAndConnectDevice; that earlier attempt is torn down first.
                stopScanningDevices();
                if (!device.getAddress().equals(mDeviceAddress)) {
                    if (mDeviceAddress != null) {
                        disconnectDevice(mDeviceAddress);
                    }
                    mDeviceAddress = device.getAddress();
                    connectDevice(mDeviceAddress, SmartLinkService.BLE_CONNECT_DEVICE_TIMEOUT);
                }
            }

        });
        // mBluetoothEnabled is set only once a scanner exists, so the onResume gate also means the
        // scanner is ready.
        mBleScanner.setScanPeriod(SmartLinkService.BLE_SCANNING_DEVICES_TIMEOUT);
        mBluetoothEnabled = true;
    }

    private void registerBluetoothReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mBluetoothStateReceiver, intentFilter);
    }

    private void startScanningDevices(int timeout) {
        // A second call during a scan changes nothing, not even the timeout already posted.
        if (mBleScanning) {
            return;
        }
        mBleScanning = true;
        mDeviceFound = false;
        mBleScanner.start();
        mHandler.postDelayed(mScanDeviceTimeoutRunnable, timeout);
    }

    private void stopScanningDevices() {
        mBleScanning = false;
        mHandler.removeCallbacks(mScanDeviceTimeoutRunnable);
        // The null check lets resetAll run before any scanner exists, for example on STATE_OFF
        // after a failed enable().
        if (mBleScanner != null) {
            mBleScanner.stop();
        }
    }

    /**
     * A scan window ended without a usable match: it clears the attempt and schedules the next one
     * after the scan interval. A direct connection still in progress is left to its own timeout.
     */
    private Runnable mScanDeviceTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanningDevices();
            mTryingScanAndConnectDevice = false;
            mHandler.postDelayed(mScanAndConnectDeviceRunnable, SmartLinkService.BLE_SCANNING_DEVICES_INTERVAL);
        }
    };

    /**
     * The timeout posted here is cancelled by startRequest once the link is up, or by
     * disconnectDevice.
     */
    private void connectDevice(String deviceAddress, int timeout) {
        startService(deviceAddress);
        bindService();
        mHandler.postDelayed(mConnectDeviceTimeoutRunnable, timeout);
    }

    private void disconnectDevice(String deviceAddress) {
        // Cancelling the connect timeout first keeps a stale timeout from tearing down a later
        // connection.
        mHandler.removeCallbacks(mConnectDeviceTimeoutRunnable);
        unbindService();
        stopService();
    }

    /**
     * The connection did not come up in time, so the address is dropped. The retry is scheduled
     * here only when no scan is running, because a running scan's own timeout schedules it.
     */
    private Runnable mConnectDeviceTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            disconnectDevice(mDeviceAddress);
            mDeviceAddress = null;
            if (!mBleScanning) {
                mTryingScanAndConnectDevice = false;
                mHandler.postDelayed(mScanAndConnectDeviceRunnable, SmartLinkService.BLE_SCANNING_DEVICES_INTERVAL);
            }
        }
    };

    /**
     * Scanning and a direct connection to the stored last device run in parallel. A scan match
     * with a different address replaces that connection.
     */
    private void tryScanAndConnectDevice() {
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }
        if (mTryingScanAndConnectDevice) {
            return;
        }
        mTryingScanAndConnectDevice = true;
        startScanningDevices(SmartLinkService.BLE_SCANNING_DEVICES_TIMEOUT);
        mDeviceAddress = Settings.getLastDevice(mContext);
        if (mDeviceAddress != null) {
            connectDevice(mDeviceAddress, SmartLinkService.BLE_CONNECT_DEVICE_TIMEOUT);
        }
    }

    private void resetAll() {
        // After this, none of the three handler runnables remains posted: stopScanningDevices and
        // disconnectDevice remove the two timeouts.
        mHandler.removeCallbacks(mScanAndConnectDeviceRunnable);

        mDeviceReady = false;
        stopRequest();
        mTryingScanAndConnectDevice = false;
        if (mDeviceAddress != null) {
            disconnectDevice(mDeviceAddress);
            mDeviceAddress = null;
        }
        stopScanningDevices();
    }

    private Runnable mScanAndConnectDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            tryScanAndConnectDevice();
        }
    };

    @Override
    public void startRequest() {
        // Scanning and the connect timeout are stopped so neither can tear down the now-working
        // link before the queries are queued.
        stopScanningDevices();
        mHandler.removeCallbacks(mConnectDeviceTimeoutRunnable);
        mRequestStarted = true;
        queryStatus();
    }

    @Override
    public void requestFailed() {
        // Drops everything and schedules a fresh attempt after the scan interval.
        resetAll();
        mHandler.postDelayed(mScanAndConnectDeviceRunnable, SmartLinkService.BLE_SCANNING_DEVICES_INTERVAL);
    }

    private void updateDate(boolean time24H) {
        Calendar calendar = Calendar.getInstance();
        // The payload is eight bytes, the same length the date reply is checked against. It holds
        // the 24-hour flag (0 for 24-hour, else 1, matching how a reply's data(0) == 0 is read), the year
        // split high/low (2000 gives 7 and 208), the month made 1-based because Calendar.MONTH
        // counts from 0, then day, hour, minute and second in local time. The request is inserted
        // at index 0 so it goes ahead of anything still queued.
        byte[] data = {
            (byte)(time24H ? 0: 1),
            (byte)(calendar.get(Calendar.YEAR) / 256), (byte)(calendar.get(Calendar.YEAR) % 256),
            (byte)(calendar.get(Calendar.MONTH) + 1),
            (byte)calendar.get(Calendar.DAY_OF_MONTH),
            (byte)calendar.get(Calendar.HOUR_OF_DAY), (byte)calendar.get(Calendar.MINUTE),
            (byte)calendar.get(Calendar.SECOND)
        };
        // system: update date
        mRequests.add(0, new Action(Action.INFO, Action.DATETIME_TUNING_REQ, data));
        request();
    }

    /**
     * Queries are appended in the order status (with a 3000 delay), functions, time settings,
     * mode; the mode is queued last.
     */
    @Override
    public void queryStatus() {
        // vehicle: query status
        mRequests.add(new Action(Action.GEN, Action.GEN_STARTUP_REQ).delay(SmartLinkService.BLE_DELAY_TIME));
        // vehicle: query functions
        mRequests.add(new Action(Action.GEN, Action.GEN_FUNC_LIST_REQ));
        // system: query time settings
        mRequests.add(new Action(Action.INFO, Action.SETUP_FUNCS_REQ));
        // engine: query mode
        mRequests.add(new Action(Action.MODE, Action.MODE_STATUS_REQ));
        request();
    }

    // Returns 0 on success, -2 on an unexpected response length, -1 otherwise.
    @Override
    public int processResponse(Action action) {
        // Starts as ERROR_NOT_FOUND, so a cmd not handled by the outer switch returns that value.
        int cmd, para, len, result = Action.ERROR_NOT_FOUND;

        cmd = action.cmd();
        para = action.para();
        len = action.dataLen();
        switch (cmd) {
        case Action.MODE:
            switch (para) {
            case Action.MODE_STATUS_RES:
                // mode response
                if (len != 3) {
                    result = Action.ERROR_DATA;
                    break;
                }

                // The three data bytes are combined by HexUtils into one int mode value.
                int mode = HexUtils.bytesToInt(action.data(0, 3), 0, 3);
                // A zero mode does not make the device ready; (10,33) is queued with a 60000 timeout
                // instead. Only a non-zero mode marks it ready, stores its address as the last
                // device and lets startMain proceed.
                if (mode == Action.MODE_STANDBY) {
                    mRequests.add(new Action(Action.SYS, Action.SYS_POWER_REQ).timeout(Action.SYS_POWERON_TIMEOUT));
                    request();
                } else {
                    mDeviceReady = true;
                    Settings.setLastDevice(mContext, mDeviceAddress);
                    startMain();
                }
                result = Action.ERROR_OK;
                break;

            default:
                result = Action.ERROR_NOT_FOUND;
                break;
            }
            break;

        case Action.GEN:
            switch (para) {
            case Action.GEN_STARTUP_RES:
                // status response
                if (len != 0) {
                    result = Action.ERROR_DATA;
                    break;
                }
                result = Action.ERROR_OK;
                break;

            case Action.GEN_FUNC_LIST_RES:
                // functions response
                if (len != 3) {
                    result = Action.ERROR_DATA;
                    break;
                }
                // The three data bytes are stored as the function list bitmask.
                Settings.setFuncList(this, HexUtils.bytesToInt(action.data(0, 3), 0, 3));
                result = Action.ERROR_OK;
                break;

            default:
                result = Action.ERROR_NOT_FOUND;
                break;
            }
            break;

        case Action.INFO:
            switch (para) {
            case Action.DATETIME_TUNING_RES:
                // update date response
                if (len != 0) {
                    result = Action.ERROR_DATA;
                    break;
                }
                result = Action.ERROR_OK;
                break;

            case Action.DATETIME_INFO_RES:
                // date response
                if (len != 8) {
                    result = Action.ERROR_DATA;
                    break;
                }
                // The device's clock format is kept, and the phone's current local time is sent
                // back with it.
                Boolean time24H = (action.data(0) == 0);
                updateDate(time24H);
                result = Action.ERROR_OK;
                break;

            case Action.SETUP_FUNCS_RES:
                // time settings response
                if (len != 2) {
                    result = Action.ERROR_DATA;
                    break;
                }

                int config = HexUtils.bytesToInt(action.data(0, 2), 0, 2);
                // The chain runs: setup reply, then a date query placed at the front of the queue,
                // then updateDate. It happens only when the device reports the date-time feature
                // and the stored time sync setting equals 1.
                if ((config & Action.SETUP_DATETIME) > 0) {
                    boolean autoUpdate = (Settings.getTimeSyncSetting(this) == 1);
                    if (autoUpdate) {
                        // system: query date
                        mRequests.add(0, new Action(Action.INFO, Action.DATETIME_INFO_REQ));
                        request();
                    }
                }

                result = Action.ERROR_OK;
                break;

            default:
                result = Action.ERROR_NOT_FOUND;
                break;
            }
            break;
        }
        return result;
    }

}
