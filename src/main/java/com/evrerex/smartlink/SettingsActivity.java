/*
 * Shows the device settings screen, which mixes options stored on the phone with options read from
 * and written to the connected device as Action requests. queryStatus asks which setup functions
 * the device supports. processResponse turns each reply into further requests and into visible
 * rows, checkboxes and labels. Tapping a device control queues an Action, and its reply later
 * updates the fields; app and language choices are written straight to Settings. Three stacked
 * layouts share the screen: mSelectAppMode records which overlay is in front, and the shared
 * mAppInfos list feeds the app picker.
 */
package com.evrerex.smartlink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BleActivity {

    public static final String TAG = "SettingsActivity";
    public static final boolean DEBUG = false;

    /**
     * Fixed map package names, in the order the previous and next buttons cycle through them. The
     * map picker also appends their launcher activities when the geo query did not find them.
     */
    private static final String[] MAP_APP_PACKAGES = {
            "com.android.maps",
            "com.google.android.apps.maps",
            "com.google.android.apps.mapslite",
            "com.waze",
            "com.sygic.aura",
            "com.autonavi.minimap",
    };
    /**
     * Fixed messaging package names, used the same way by the message app picker and by its
     * previous and next buttons.
     */
    private static final String[] MESSAGE_APP_PACKAGES = {
            "com.android.mms",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.whatsapp",
            "com.tencent.mm",
    };
    /**
     * Language codes stored through Settings.setLanguage. Index i must line up with
     * mLanguageStringIds[i], because list rows, the row click and the label all index the two
     * arrays together. The "system" entry follows the device's default locale.
     */
    private static final String[] LANGUAGES = {
            "en", "ar", "de", "es", "hi", "in", "iw", "ja",
            "pt", "ru", "th", "tr", "system",
    };
    /**
     * Display names for LANGUAGES, in the same length and order.
     */
    private final int[] mLanguageStringIds = {
            R.string.english,
            R.string.arabic,
            R.string.german,
            R.string.spanish,
            R.string.hindi,
            R.string.indonesian,
            R.string.hebrew,
            R.string.japanese,
            R.string.portuguese,
            R.string.russian,
            R.string.thai,
            R.string.turkish,
            R.string.system,
    };
    /**
     * Names for the radio area index reported by the device, indexed directly by that value.
     */
    private final int[] mRadioAreaStringIds = {
            R.string.oirt,
            R.string.europe,
            R.string.usa,
            R.string.usa2,
            R.string.latin,
            R.string.brazil,
            R.string.japan,
    };

    /**
     * Records which overlay is in front and, for the app list, which setting a row tap writes. OFF
     * means the main settings layout is showing; onBackPressed uses this to close an overlay
     * instead of leaving.
     */
    private static final int SELECT_APP_OFF = 0;
    private static final int SELECT_APP_MAP = 1;
    private static final int SELECT_APP_MUSIC = 2;
    private static final int SELECT_APP_VOICE = 3;
    private static final int SELECT_APP_MESSAGE = 4;
    private static final int SELECT_APP_LANGUAGE = 5;
    private int mSelectAppMode = SELECT_APP_OFF;

    private ScrollView mSettingsScroll;
    private View mBeepSettings;
    private CheckBox mBeepCheckBox;
    /**
     * Last beep state reported by the device, or -1 until a BEEP_RES arrives; onClickButtonBeep
     * ignores taps while it is negative.
     */
    private int mBeep;
    private View mTimeSyncSettings;
    private CheckBox mTimeSyncCheckBox;
    /**
     * Time sync flag kept on the phone, 1 for on and 0 for off, read from Settings in initData.
     */
    private int mTimeSync;
    private View mTime24HourSettings;
    private CheckBox mTime24HourCheckBox;
    /**
     * 1 when the device reports 24-hour display and 0 for 12-hour, or -1 until DATETIME_INFO_RES
     * arrives; the 24-hour tap is ignored while it is negative.
     */
    private int mTime24Hour;
    private View mLightSettings;
    private View mThemeSettings;
    private View mMapAppSettings;
    private View mMusicAppSettings;
    private View mVoiceAppSettings;
    private View mMessageAppSettings;
    private View mRadioAreaSettings;
    /**
     * Radio area index from the last RADIO_AREA_RES, or -1 until then; both area buttons do
     * nothing while it is negative.
     */
    private int mRadioArea;
    private View mLanguageSettings;
    private View mManualSettings;

    /**
     * The main settings layout. It, mSelectAppLayout and mSelectLanguageLayout overlap, and
     * bringToFront decides which one is visible.
     */
    private View mSettingsLayout;
    private ListView mAppListView;
    private AppListAdapter mAppListAdapter;
    private ImageView mMapAppIcon;
    private TextView mMapAppText;
    private TextView mMusicAppText;
    private TextView mVoiceAppText;
    private ImageView mMessageAppIcon;
    private TextView mMessageAppText;
    private TextView mRadioAreaText;
    private TextView mLanguageText;

    private View mSelectAppLayout;
    private View mSelectLanguageLayout;
    private ListView mLanguageListView;
    private LanguageListAdapter mLanguageListAdapter;
    private View mVersionLayout;
    private TextView mModelText;
    private TextView mAppVersionText;
    private TextView mHardwareText;

    private Boolean mScrollVersion = false;

    /**
     * Candidate apps for the picker, shared by the four opener methods, the adapter and the row
     * click handler. Each opener replaces or refills it, so row position i always refers to the
     * list built by the most recent opener.
     */
    private List<ResolveInfo> mAppInfos = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContentLayoutId = R.layout.activity_settings;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picker overlay (app or language) and leaves the activity only
        // when none is open.
        if (mSelectAppMode != SELECT_APP_OFF) {
            onClickButtonSelectAppCancel(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Device-reported values start unknown. Only mTimeSync comes from phone storage, so its
        // checkbox can be used before the device replies.
        mBeep = -1;
        mTimeSync = Settings.getTimeSyncSetting(this);
        mTime24Hour = -1;
        mRadioArea = -1;
    }

    @Override
    public void initViews() {
        super.initViews();

        ((TextView) findViewById(R.id.text_title)).setText(R.string.setup);

        mSettingsScroll = (ScrollView) findViewById(R.id.scroll_settings);

        mBeepSettings = findViewById(R.id.settings_beep);
        mTimeSyncSettings = findViewById(R.id.settings_time_sync);
        mTime24HourSettings = findViewById(R.id.settings_time_24hour);
        mLightSettings = findViewById(R.id.settings_light);
        mThemeSettings = findViewById(R.id.settings_theme);
        mMapAppSettings = findViewById(R.id.settings_map_app);
        mMusicAppSettings = findViewById(R.id.settings_music_app);
        mVoiceAppSettings = findViewById(R.id.settings_voice_app);
        mMessageAppSettings = findViewById(R.id.settings_message_app);
        mRadioAreaSettings = findViewById(R.id.settings_radio_area);
        mLanguageSettings = findViewById(R.id.settings_language);
        mManualSettings = findViewById(R.id.settings_manual);

        // These rows are always shown. The beep, time, light and radio area rows are made visible
        // later in processResponse, once the device reports them.
        mThemeSettings.setVisibility(View.VISIBLE);
        mMapAppSettings.setVisibility(View.VISIBLE);
        mMessageAppSettings.setVisibility(View.VISIBLE);
        mLanguageSettings.setVisibility(View.VISIBLE);

        mBeepCheckBox = (CheckBox) findViewById(R.id.checkbox_beep);
        mTimeSyncCheckBox = (CheckBox) findViewById(R.id.checkbox_time_sync);
        mTime24HourCheckBox = (CheckBox) findViewById(R.id.checkbox_time_24hour);

        mSettingsLayout = findViewById(R.id.layout_settings);
        // Each full-screen layout consumes every touch, so whichever one is brought to front does
        // not let taps fall through to the layout beneath it.
        mSettingsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mSelectAppLayout = findViewById(R.id.layout_select_app);
        mSelectAppLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mSelectLanguageLayout = findViewById(R.id.layout_select_language);
        mSelectLanguageLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // One decoded background drawable is shared by all three layouts.
        Drawable bg = ThemeActivity.decodeResource(this, R.drawable.bg_setting_v);
        mSettingsLayout.setBackground(bg);
        mSelectAppLayout.setBackground(bg);
        mSelectLanguageLayout.setBackground(bg);

        mMapAppIcon = (ImageView) findViewById(R.id.icon_map_app);
        mMapAppText = (TextView) findViewById(R.id.text_map_app);
        mMusicAppText = (TextView) findViewById(R.id.text_music_app);
        mVoiceAppText = (TextView) findViewById(R.id.text_voice_app);
        mMessageAppIcon = (ImageView) findViewById(R.id.icon_message_app);
        mMessageAppText = (TextView) findViewById(R.id.text_message_app);
        mRadioAreaText = (TextView) findViewById(R.id.text_radio_area);
        mLanguageText = (TextView) findViewById(R.id.text_language);

        mVersionLayout = findViewById(R.id.layout_version);
        mModelText = (TextView) findViewById(R.id.text_model);
        mAppVersionText = (TextView) findViewById(R.id.text_app_version);
        mHardwareText = (TextView) findViewById(R.id.text_hardware_version);

        mLanguageListAdapter = new LanguageListAdapter(this);
        mLanguageListView = (ListView) findViewById(R.id.list_languages);
        mLanguageListView.setAdapter(mLanguageListAdapter);
        // Saves the tapped language, then restarts the app so every screen is rebuilt with it.
        mLanguageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mLanguageText.setText(getString(mLanguageStringIds[i]));
                Settings.setLanguage(mContext, LANGUAGES[i]);
                mLanguageListAdapter.notifyDataSetChanged();

                // Below Android N the resources configuration is updated by hand, and "system"
                // maps to Locale.getDefault() instead of being used as a language code.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Resources res = mContext.getResources();
                    Configuration config = res.getConfiguration();
                    String lang = Settings.getLanguage(mContext);
                    Locale locale = new Locale(lang);
                    if (lang.equals("system")) {
                        locale = Locale.getDefault();
                    }
                    config.setLocale(locale);
                    res.updateConfiguration(config, res.getDisplayMetrics());
                }

                // Opens MainActivity when the stored system state is STATE_MAIN, and otherwise
                // SplashActivity in reconnect mode. NEW_TASK together with CLEAR_TASK drops the
                // current back stack, so no older screen keeps the previous language.
                Intent intent = null;
                if (Settings.getSystemState(mContext) == BleActivity.STATE_MAIN){
                    intent = new Intent(mContext, MainActivity.class);
                }else{
                    intent = new Intent(mContext, SplashActivity.class);
                    intent.putExtra(BleActivity.EXTRAS_MODE, BleActivity.MODE_RECONNECT);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
                finish();
            }
        });

        mAppListAdapter = new AppListAdapter(this);
        mAppListView = (ListView) findViewById(R.id.list_apps);
        mAppListView.setAdapter(mAppListAdapter);
        // Row i indexes mAppInfos as built by the opener that set mSelectAppMode. The tapped app's
        // label is shown and its package name is stored for that mode; in any other mode nothing
        // is stored.
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (mSelectAppMode) {
                    case SELECT_APP_MAP:
                        mMapAppText.setText(mAppInfos.get(i).loadLabel(getPackageManager()).toString());
                        Settings.setMapAppPackage(mContext, mAppInfos.get(i).activityInfo.packageName);
                        break;
                    case SELECT_APP_MUSIC:
                        mMusicAppText.setText(mAppInfos.get(i).loadLabel(getPackageManager()).toString());
                        Settings.setMusicAppPackage(mContext, mAppInfos.get(i).activityInfo.packageName);
                        break;
                    case SELECT_APP_VOICE:
                        mVoiceAppText.setText(mAppInfos.get(i).loadLabel(getPackageManager()).toString());
                        Settings.setVoiceAppPackage(mContext, mAppInfos.get(i).activityInfo.packageName);
                        break;
                    case SELECT_APP_MESSAGE:
                        mMessageAppText.setText(mAppInfos.get(i).loadLabel(getPackageManager()).toString());
                        Settings.setMessageAppPackage(mContext, mAppInfos.get(i).activityInfo.packageName);
                        break;
                }
                // Redraws the rows so the selection tick follows the new choice.
                mAppListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void updateViews() {
        super.updateViews();
        // A -1 in mBeep or mTime24Hour leaves its box unchecked until the device answers.
        mBeepCheckBox.setChecked(mBeep == Action.BEEP_ON);
        mTimeSyncCheckBox.setChecked(mTimeSync == 1);
        mTime24HourCheckBox.setChecked(mTime24Hour == 1);
        // The 24-hour option can be changed only while time sync is on.
        mTime24HourCheckBox.setEnabled(mTimeSync == 1);
        // Labels and icons come from the installed package. getPackageLabel and getPackageIcon
        // return null when the lookup fails, which leaves the views empty.
        mMapAppIcon.setImageDrawable(getPackageIcon(Settings.getMapAppPackage(this)));
        mMapAppText.setText(getPackageLabel(Settings.getMapAppPackage(this)));
        mMusicAppText.setText(getPackageLabel(Settings.getMusicAppPackage(this)));
        mVoiceAppText.setText(getPackageLabel(Settings.getVoiceAppPackage(this)));
        mMessageAppText.setText(getPackageLabel(Settings.getMessageAppPackage(this)));
        mMessageAppIcon.setImageDrawable(getPackageIcon(Settings.getMessageAppPackage(this)));
        // An area of -1 shows an empty label.
        mRadioAreaText.setText(mRadioArea < 0 ? "" : getString(mRadioAreaStringIds[mRadioArea]));

        // Looks for the stored language code in LANGUAGES; if none matches, the label keeps its
        // previous text.
        int lang = 0;
        while (lang < LANGUAGES.length) {
            if (Settings.getLanguage(mContext).equals(LANGUAGES[lang])) {
                mLanguageText.setText(getString(mLanguageStringIds[lang]));
                break;
            }
            lang++;
        }
        // Shows this app's own versionName; if the lookup fails, the text is left unchanged.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mAppVersionText.setText("" + pInfo.versionName);
        } catch (Exception e) {}
    }
    /**
     * Returns the application label of a package, or null when getApplicationInfo throws, for
     * example for a package that is not installed.
     */
    private String getPackageLabel(String packageName) {
        String packageLabel = null;
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            packageLabel = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
        }
        return packageLabel;
    }

    /**
     * Does the same lookup as getPackageLabel but returns the icon, or null on any failure.
     */
    private Drawable getPackageIcon(String packageName) {
        Drawable packageIcon = null;
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            packageIcon = packageManager.getApplicationIcon(applicationInfo);
        } catch (Exception e) {
        }
        return packageIcon;
    }

    /**
     * Returns true when getApplicationInfo succeeds. Any exception gives false, not only a missing
     * package.
     */
    private Boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the opposite of the last reported state without changing mBeep; the BEEP_RES reply
     * updates mBeep and the checkbox.
     */
    public void onClickButtonBeep(View v) {
        if (mBeep < 0) {
            return;
        }
        int beep = mBeep == Action.BEEP_ON ? Action.BEEP_OFF : Action.BEEP_ON;
        mRequests.add(new Action(Action.INFO, Action.BEEP_REQ, beep));
        request();
    }

    /**
     * Reads the checkbox after the click has toggled it and stores any change on the phone. While
     * sync is on, it pushes the current phone time to the device, even on a tap that changed
     * nothing.
     */
    public void onClickButtonTimeSync(View v) {
        if (mTimeSync < 0) {
            return;
        }
        int timeSync = mTimeSyncCheckBox.isChecked() ? 1 : 0;
        if (mTimeSync != timeSync) {
            mTimeSync = timeSync;
            Settings.setTimeSyncSetting(this, timeSync);
            mTime24HourCheckBox.setEnabled(mTimeSync == 1);
        }
        if (mTimeSync == 1) {
            // Passes the device's current 12/24-hour choice so the clock sync keeps it. A value of
            // -1 is sent as 12-hour, because setDate treats only 1 as 24-hour.
            setDate(mTime24Hour);
        }
    }

    /**
     * Requests the opposite hour format together with the current time. mTime24Hour stays as it is
     * until a DATETIME_INFO_RES reports the mode, and the checkbox stays disabled until that
     * handler re-enables it.
     */
    public void onClickButtonTime24Hour(View v) {
        if (mTime24Hour < 0) {
            return;
        }
        int time24H = mTime24Hour == 1 ? 0 : 1;
        setDate(time24H);
        mTime24HourCheckBox.setEnabled(false);
    }

    public void onClickButtonLight(View v) {
        Intent intent = new Intent(this, LightActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    }

    public void onClickButtonTheme(View v) {
        Intent intent = new Intent(this, ThemeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    }

    /**
     * Builds the map picker from two sources. First come all activities that handle a VIEW of a
     * "geo:" URI. Then comes the launcher activity of each listed map package that the query
     * missed and that resolves on this phone. If anything throws, the list built so far is kept
     * and the overlay still opens.
     */
    public void onClickButtonMapApp(View v) {
        try {
            Uri gmmIntentUri = Uri.parse("geo:");
            Intent intentResolve = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mAppInfos = getPackageManager().queryIntentActivities(intentResolve, PackageManager.MATCH_DEFAULT_ONLY);
            if (mAppInfos == null) {
                mAppInfos = new ArrayList<ResolveInfo>();
            }
            PackageManager pm = getPackageManager();
            for (String packageName : MAP_APP_PACKAGES) {
                Boolean isAdded = false;
                for (ResolveInfo resolveInfo : mAppInfos) {
                    // Checks for duplicates by package name, so an app found by both routes
                    // appears only once.
                    if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setPackage(packageName);
                    ResolveInfo info = pm.resolveActivity(intent, 0);
                    if (info != null) {
                        mAppInfos.add(info);
                    }
                }
            }
        } catch (Exception e) {}

        mSelectAppMode = SELECT_APP_MAP;
        mAppListAdapter.notifyDataSetChanged();
        mSelectAppLayout.bringToFront();
    }

    /**
     * Steps backward through MAP_APP_PACKAGES to the nearest installed package, wrapping from
     * index 0 to the last entry. If the stored package is not listed, i starts at the array
     * length, so the first step lands on the last entry. Example with six entries and the current
     * one at index 0: i goes to -1, becomes 5, and index 5 is kept if installed; otherwise index 4
     * is tried, and so on.
     */
    public void onClickButtonMapAppPrev(View v) {
        String packageName = Settings.getMapAppPackage(this);
        int i = 0;
        while (i < MAP_APP_PACKAGES.length && !packageName.equals(MAP_APP_PACKAGES[i])) {
            i++;
        }

        // Runs at most one full cycle. If no listed package is installed, i ends back on the
        // starting index, or on index 0 when the stored package was not listed, and that package
        // is stored anyway.
        for (int j = 0; j < MAP_APP_PACKAGES.length; j++) {
            if (--i < 0) {
                i += MAP_APP_PACKAGES.length;
            }
            if (isPackageInstalled(MAP_APP_PACKAGES[i])) {
                break;
            }
        }

        Settings.setMapAppPackage(this, MAP_APP_PACKAGES[i]);
        mMapAppIcon.setImageDrawable(getPackageIcon(Settings.getMapAppPackage(this)));
        mMapAppText.setText(getPackageLabel(Settings.getMapAppPackage(this)));
    }

    /**
     * Forward counterpart of onClickButtonMapAppPrev. An unlisted stored package makes i equal to
     * the length, and the first step resets it to 0. With six entries and the current one at index
     * 5, i becomes 6, wraps to 0, and index 0 is kept if installed.
     */
    public void onClickButtonMapAppNext(View v) {
        String packageName = Settings.getMapAppPackage(this);
        int i = 0;
        while (i < MAP_APP_PACKAGES.length && !packageName.equals(MAP_APP_PACKAGES[i])) {
            i++;
        }

        // If no listed package is installed, the cycle ends on the starting index, or on the last
        // index when the stored package was not listed.
        for (int j = 0; j < MAP_APP_PACKAGES.length; j++) {
            if (++i >= MAP_APP_PACKAGES.length) {
                i = 0;
            }
            if (isPackageInstalled(MAP_APP_PACKAGES[i])) {
                break;
            }
        }

        Settings.setMapAppPackage(this, MAP_APP_PACKAGES[i]);
        mMapAppIcon.setImageDrawable(getPackageIcon(Settings.getMapAppPackage(this)));
        mMapAppText.setText(getPackageLabel(Settings.getMapAppPackage(this)));
    }

    /**
     * Rebuilds the message picker from scratch. The default SMS app's launcher activity comes
     * first when one is set, then each listed messaging package that is not already present and
     * resolves.
     */
    public void onClickButtonMessageApp(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (mAppInfos == null) {
                mAppInfos = new ArrayList<ResolveInfo>();
            }
            mAppInfos.clear();
            PackageManager pm = getPackageManager();
            // getDefaultSmsPackage exists from KitKat onward and can return null when no default
            // is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String packageName = Telephony.Sms.getDefaultSmsPackage(SettingsActivity.this);
                if (packageName != null) {
                    intent.setPackage(packageName);
                    ResolveInfo info = pm.resolveActivity(intent, 0);
                    if (info != null) {
                        mAppInfos.add(info);
                    }
                }
            }
            for (String packageName: MESSAGE_APP_PACKAGES) {
                Boolean isAdded = false;
                for (ResolveInfo resolveInfo : mAppInfos) {
                    if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                        isAdded = true;
                        break;
                    }
                }

                if (!isAdded) {
                    intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setPackage(packageName);
                    ResolveInfo info = pm.resolveActivity(intent, 0);
                    if (info != null) {
                        mAppInfos.add(info);
                    }
                }
            }
        } catch (Exception e) {}

        mSelectAppMode = SELECT_APP_MESSAGE;
        mAppListAdapter.notifyDataSetChanged();
        mSelectAppLayout.bringToFront();
    }

    /**
     * Moves to the previous installed package in MESSAGE_APP_PACKAGES, wrapping to the end. It
     * acts only when the stored package is in the list; otherwise nothing is stored and the
     * display is just refreshed. The outer index is reused as the inner counter, which is why the
     * outer loop ends with break.
     */
    public void onClickButtonMessageAppPrev(View v) {
        String packageName = Settings.getMessageAppPackage(this);
        for (int i = 0; i < MESSAGE_APP_PACKAGES.length; i++) {
            if (packageName.equals(MESSAGE_APP_PACKAGES[i])) {
                int j = i;
                for (i = 0; i < MESSAGE_APP_PACKAGES.length; i++) {
                    // Example with five entries and the current one at index 0: j becomes -1 and
                    // wraps to 4. If no entry is installed, the cycle returns to the starting
                    // entry.
                    if (--j < 0) {
                        j = MESSAGE_APP_PACKAGES.length - 1;
                    }
                    if (isPackageInstalled(MESSAGE_APP_PACKAGES[j])) {
                        break;
                    }
                }
                Settings.setMessageAppPackage(this, MESSAGE_APP_PACKAGES[j]);
                break;
            }
        }
        mMessageAppIcon.setImageDrawable(getPackageIcon(Settings.getMessageAppPackage(this)));
        mMessageAppText.setText(getPackageLabel(Settings.getMessageAppPackage(this)));
    }

    /**
     * Forward counterpart of onClickButtonMessageAppPrev. From the last of five entries, j becomes
     * 5 and wraps to 0.
     */
    public void onClickButtonMessageAppNext(View v) {
        String packageName = Settings.getMessageAppPackage(this);
        for (int i = 0; i < MESSAGE_APP_PACKAGES.length; i++) {
            if (packageName.equals(MESSAGE_APP_PACKAGES[i])) {
                int j = i;
                for (i = 0; i < MESSAGE_APP_PACKAGES.length; i++) {
                    if (++j >= MESSAGE_APP_PACKAGES.length) {
                        j = 0;
                    }
                    if (isPackageInstalled(MESSAGE_APP_PACKAGES[j])) {
                        break;
                    }
                }
                Settings.setMessageAppPackage(this, MESSAGE_APP_PACKAGES[j]);
                break;
            }
        }
        mMessageAppIcon.setImageDrawable(getPackageIcon(Settings.getMessageAppPackage(this)));
        mMessageAppText.setText(getPackageLabel(Settings.getMessageAppPackage(this)));
    }

    /**
     * The voice picker lists every launcher activity on the phone.
     */
    public void onClickButtonVoiceApp(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            mAppInfos = getPackageManager().queryIntentActivities(intent, 0);
        } catch (Exception e) {}
        mSelectAppMode = SELECT_APP_VOICE;
        mAppListAdapter.notifyDataSetChanged();
        mSelectAppLayout.bringToFront();
    }

    /**
     * The music picker lists activities that open, by default, a file URI with an audio MIME type.
     */
    public void onClickButtonMusicApp(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri = Uri.fromFile(new File(""));
            intent.setDataAndType(uri, "audio/*");
            mAppInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {}
        mSelectAppMode = SELECT_APP_MUSIC;
        mAppListAdapter.notifyDataSetChanged();
        mSelectAppLayout.bringToFront();
    }

    /**
     * Closes whichever overlay is open; onBackPressed also calls this with a null view.
     */
    public void onClickButtonSelectAppCancel(View v) {
        mSelectAppMode = SELECT_APP_OFF;
        mSettingsLayout.bringToFront();
    }

    /**
     * Asks the device to step its radio area, with 0 and 1 selecting the two directions. The
     * RADIO_AREA_TUNE_RES reply triggers a fresh RADIO_AREA_REQ, and that answer updates
     * mRadioArea.
     */
    public void onClickButtonRadioAreaPrev(View v) {
        if (mRadioArea < 0) {
            return;
        }
        int direction = 0;
        mRequests.add(new Action(Action.RADIO, Action.RADIO_AREA_TUNE_REQ, direction));
        request();
    }

    public void onClickButtonRadioAreaNext(View v) {
        if (mRadioArea < 0) {
            return;
        }
        int direction = 1;
        mRequests.add(new Action(Action.RADIO, Action.RADIO_AREA_TUNE_REQ, direction));
        request();
    }

    public void onClickButtonPrivacyPolicy(View v) {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_activity, R.anim.exit_activity);
    }

    public void onClickButtonManual(View v) {
    }

    /**
     * Opens the language overlay, redrawing the list first so the tick matches the stored
     * language.
     */
    public void onClickButtonLanguage(View v) {
        mLanguageListAdapter.notifyDataSetChanged();
        mSelectLanguageLayout.bringToFront();
        mSelectAppMode = SELECT_APP_LANGUAGE;
    }

    public void onClickButtonSelectLanguageCancel(View v) {
        mSettingsLayout.bringToFront();
        mSelectAppMode = SELECT_APP_OFF;
    }

    /**
     * Starts CheckVersionAsyncTask with this app's installed versionName and a fixed address. If
     * the package lookup fails, the check is silently skipped.
     */
    public void onClickButtonCheckVersion(View v) {
        try {
            final String packageName = getPackageName();
            PackageManager pm = this.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            final CheckVersionAsyncTask checkVersionAsyncTask = new CheckVersionAsyncTask(this, packageInfo.versionName);
            checkVersionAsyncTask.execute("https://play.google.com/store/apps/details?id=jp.pioneer.carsync");
        } catch (Exception e) {}
    }

    /**
     * Shows or hides the version panel. INVISIBLE keeps the panel's space in the layout, so
     * getHeight gives its real size and the scroll brings it into view when shown.
     */
    public void onClickButtonVersion(View v) {
        if (mVersionLayout.getVisibility() == View.VISIBLE) {
            mVersionLayout.setVisibility(View.INVISIBLE);
        } else {
            mVersionLayout.setVisibility(View.VISIBLE);
            mSettingsScroll.scrollBy(0, mVersionLayout.getHeight());
        }
    }

    /**
     * Packs the phone time into the 8-byte DATETIME_TUNING_REQ payload. Byte 0 is 0 for 24-hour
     * and 1 for 12-hour, the reverse of the time24H flag. The year is split into high and low
     * bytes, so 1000 gives 3 and 232. The month is Calendar's zero-based value plus 1.
     */
    private void setDate(int time24H) {
        Calendar calendar = Calendar.getInstance();
        byte data[] = new byte[8];
        data[0] = (byte) (time24H == 1 ? 0 : 1);
        data[1] = (byte) (calendar.get(Calendar.YEAR) / 256);
        data[2] = (byte) (calendar.get(Calendar.YEAR) % 256);
        data[3] = (byte) (calendar.get(Calendar.MONTH) + 1);
        data[4] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        data[5] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        data[6] = (byte) (calendar.get(Calendar.MINUTE));
        data[7] = (byte) (calendar.get(Calendar.SECOND));
        // Inserted at index 0, so the time request goes ahead of any requests already waiting in
        // mRequests.
        mRequests.add(0, new Action(Action.INFO, Action.DATETIME_TUNING_REQ, data));
        request();
    }

    /**
     * The SETUP_FUNCS_RES reply to this request drives every other device query on this screen.
     */
    @Override
    public void queryStatus() {
        super.queryStatus();
        mRequests.add(new Action(Action.INFO, Action.SETUP_FUNCS_REQ));
        request();
    }

    @Override
    public int processResponse(Action action) {
        // 0: handled, -1: not handled here, -2: malformed
        int result = Action.ERROR_DATA;
        // result stays ERROR_DATA when a known reply fails its length check. ERROR_NOT_FOUND hands
        // the action to the base class at the end.
        int cmd = action.cmd();
        int para = action.para();
        int dataLen = action.dataLen();

        switch (cmd) {
            case Action.GEN: {
                switch (para) {
                    case Action.GEN_FWVER_RES: {
                        // The firmware version reply is shown as text in the hardware version
                        // field. The hardware version and model number replies are accepted but
                        // not displayed.
                        if (dataLen >= 0) {
                            mHardwareText.setText(HexUtils.bytesToStr(action.data(0, dataLen)));
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    case Action.GEN_HWVER_RES: {
                        if (dataLen >= 0) {
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    case Action.GEN_MODELNUM_RES: {
                        if (dataLen >= 0) {
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    // The machine name reply fills the model field.
                    case Action.GEN_MACHINE_NAME_RES: {
                        if (dataLen >= 0) {
                            mModelText.setText(HexUtils.bytesToStr(action.data(0, dataLen)));
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    default: {
                        result = Action.ERROR_NOT_FOUND;
                    }
                }
                break;
            }
            case Action.RADIO: {
                switch (para) {
                    case Action.RADIO_AREA_RES: {
                        // The area reply must be exactly 7 bytes, and only byte 0, the area index,
                        // is used. The label is set only when the index is below
                        // Action.RADIO_AREAS.length, but mRadioArea is stored either way.
                        if (dataLen == 7) {
                            mRadioArea = action.data(0);
                            if (mRadioArea < Action.RADIO_AREAS.length) {
                                mRadioAreaText.setText(getString(mRadioAreaStringIds[mRadioArea]));
                            }
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    // An empty tune reply triggers a fresh RADIO_AREA_REQ, whose answer updates
                    // the area label.
                    case Action.RADIO_AREA_TUNE_RES: {
                        if (dataLen == 0) {
                            mRequests.add(new Action(Action.RADIO, Action.RADIO_AREA_REQ));
                            request();
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    default: {
                        result = Action.ERROR_NOT_FOUND;
                    }
                }
                break;
            }
            case Action.INFO: {
                switch (para) {
                    case Action.SETUP_FUNCS_RES: {
                        // The two bytes form a bit mask of supported functions. Each set bit
                        // queues its follow-up requests or reveals its row, and request() is
                        // called once after everything is queued. The radio area is queried
                        // whatever the mask says. For example, a mask with only SETUP_BEEP set
                        // queues a BEEP_STATUS query plus the radio area query.
                        if (dataLen == 2) {
                            int options = HexUtils.bytesToInt(action.data(0, 2), 0, 2);
                            if ((options & Action.SETUP_VERSION) > 0) {
                                mRequests.add(new Action(Action.GEN, Action.GEN_MACHINE_NAME_REQ));
                                mRequests.add(new Action(Action.GEN, Action.GEN_FWVER_REQ));
                                mRequests.add(new Action(Action.GEN, Action.GEN_HWVER_REQ));
                                mRequests.add(new Action(Action.GEN, Action.GEN_MODELNUM_REQ));
                            }
                            if ((options & Action.SETUP_BEEP) > 0) {
                                mRequests.add(new Action(Action.INFO, Action.BEEP_REQ, Action.BEEP_STATUS));
                            }
                            if ((options & Action.SETUP_DATETIME) > 0) {
                                mTimeSyncSettings.setVisibility(View.VISIBLE);
                                mRequests.add(new Action(Action.INFO, Action.DATETIME_INFO_REQ));
                            }
                            if ((options & Action.SETUP_KEYLED) > 0) {
                                mLightSettings.setVisibility(View.VISIBLE);
                            }
                            mRadioAreaSettings.setVisibility(View.VISIBLE);
                            mRequests.add(new Action(Action.RADIO, Action.RADIO_AREA_REQ));
                            request();
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    case Action.DATETIME_INFO_RES: {
                        // Byte 0 of the 8-byte reply is 0 for 24-hour, so it is inverted into
                        // mTime24Hour. The checkbox is re-enabled here while time sync is on,
                        // which undoes the disabling done in onClickButtonTime24Hour.
                        if (dataLen == 8) {
                            mTime24HourCheckBox.setEnabled(mTimeSync == 1);
                            int time24H = action.data(0) == 0 ? 1 : 0;
                            if (mTime24Hour != time24H) {
                                mTime24Hour = time24H;
                                mTime24HourCheckBox.setChecked(time24H == 1);
                            }
                            if (mTime24HourSettings.getVisibility() != View.VISIBLE) {
                                mTime24HourSettings.setVisibility(View.VISIBLE);
                            }
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    case Action.DATETIME_TUNING_RES: {
                        if (dataLen == 0) {
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    case Action.BEEP_RES: {
                        // Stores the one-byte beep state and reveals the beep row on the first
                        // reply.
                        if (dataLen == 1) {
                            int beep = action.data();
                            if (mBeep != beep) {
                                mBeep = beep;
                                mBeepCheckBox.setChecked(beep == Action.BEEP_ON);
                            }
                            if (mBeepSettings.getVisibility() != View.VISIBLE) {
                                mBeepSettings.setVisibility(View.VISIBLE);
                            }
                            result = Action.ERROR_OK;
                        }
                        break;
                    }
                    default: {
                        result = Action.ERROR_NOT_FOUND;
                    }
                }
                break;
            }
            default: {
                result = Action.ERROR_NOT_FOUND;
            }
        }

        // Anything this screen does not recognise goes to the base class, and that result is
        // returned instead.
        if (result == Action.ERROR_NOT_FOUND) {
            result = super.processResponse(action);
        }

        return result;
    }

    /**
     * Lists mAppInfos for the app picker. It reads the outer fields directly, so
     * notifyDataSetChanged must follow every rebuild of mAppInfos.
     */
    public class AppListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public AppListAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // mAppInfos is null until a picker has been opened.
            return mAppInfos == null ? 0 : mAppInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_app_item, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.select_icon = (ImageView) convertView.findViewById(R.id.image_select_icon);
                holder.app_icon = (ImageView) convertView.findViewById(R.id.image_app_icon);
                holder.app_name = (TextView) convertView.findViewById(R.id.text_app_name);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.app_name.setText(mAppInfos.get(position).loadLabel(getPackageManager()).toString());
            holder.app_icon.setImageDrawable(mAppInfos.get(position).loadIcon(getPackageManager()));
            // Only map and message modes mark the stored package with the tick; music and voice
            // rows never show one.
            String selectPackageName = "";
            if (mSelectAppMode == SELECT_APP_MESSAGE) {
                selectPackageName = Settings.getMessageAppPackage(mContext);
            } else if (mSelectAppMode == SELECT_APP_MAP) {
                selectPackageName = Settings.getMapAppPackage(mContext);
            }
            if (mAppInfos.get(position).activityInfo.packageName.equals(selectPackageName)) {
                holder.select_icon.setImageResource(R.drawable.ico_select);
            } else {
                holder.select_icon.setImageDrawable(null);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView select_icon;
            ImageView app_icon;
            TextView app_name;
        }
    }

    /**
     * Lists every entry of LANGUAGES by its name from mLanguageStringIds and ticks the stored
     * language.
     */
    public class LanguageListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public LanguageListAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return LANGUAGES.length;
        }

        @Override
        public Object getItem(int position) {
            return LANGUAGES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_language_item, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.select_icon = (ImageView) convertView.findViewById(R.id.image_select_icon);
                holder.language_icon = (ImageView) convertView.findViewById(R.id.image_language_icon);
                holder.language_name = (TextView) convertView.findViewById(R.id.text_language_name);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.language_name.setText(mLanguageStringIds[position]);
            // Compares against the stored code on each bind, so notifyDataSetChanged after a
            // change moves the tick.
            if (Settings.getLanguage(mContext).equals(LANGUAGES[position])) {
                holder.select_icon.setImageResource(R.drawable.ico_select);
            } else {
                holder.select_icon.setImageDrawable(null);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView select_icon;
            ImageView language_icon;
            TextView language_name;
        }
    }
}
