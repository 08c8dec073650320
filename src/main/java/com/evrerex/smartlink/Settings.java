/*
 * Reads and writes the app's persisted options in the default SharedPreferences of the given
 * Context. Each key has one static getter and, for most keys, a matching setter, so every call
 * opens the same shared store and the class itself holds no state. Getters supply a default when
 * the key is absent. Setters commit synchronously, so a value is on disk and visible to the next
 * getter once the setter returns. Four keys (action_timeout, action_retries, action_refresh,
 * ble_data_len) are stored as strings and parsed to ints, two of them scaled from seconds to
 * milliseconds; getVersion instead asks the PackageManager for the app's own version name.
 */
package com.evrerex.smartlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class Settings {
    /**
     * Default for action_timeout, in seconds; getActionTimeout multiplies it by 1000, so 5 becomes
     * 5000 ms.
     */
    public static final int ACTION_TIMEOUT = 5;
    /**
     * Default count returned by getActionRetries when action_retries is unset; it is not scaled.
     */
    public static final int ACTION_RETRIES = 3;
    /**
     * Default for action_refresh, in seconds, turned into 5000 ms by getActionRefresh.
     */
    public static final int ACTION_REFRESH = 5;

    /**
     * Looks up this app's own package info with no flags and returns its versionName. If the
     * lookup throws, the empty string set beforehand is returned instead.
     */
    public static String getVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Mirrors the result of the check below, boxed as a Boolean; since that check returns true for
     * every context, so does this.
     */
    public static Boolean isMultilaser(Context context){
        if (isSameWithMultilaser(context))
            return true;
        else
            return false;
    }

    /**
     * Ignores the context and returns true.
     */
    public static Boolean isSameWithMultilaser(Context context){
        return true;
    }

    /**
     * Name stored under app_dir, defaulting to "SmartLink" when unset; no setter in this class
     * writes this key.
     */
    public static String getAppDir(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String appDir = sharedPreferences.getString("app_dir", "SmartLink");
        return appDir;
    }

    /**
     * Null until setLastDeviceName has stored a name, so callers must handle a missing value.
     */
    public static String getLastDeviceName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastDevName = sharedPreferences.getString("last_device_name", null);
        return lastDevName;
    }
    /**
     * commit writes synchronously and blocks the calling thread until the preferences file is
     * written; its boolean success result is ignored here and in every other setter.
     */
    public static void setLastDeviceName(Context context, String devName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_device_name", devName);
        editor.commit();
    }

    /**
     * Device identifier under last_device, kept apart from the display name under
     * last_device_name; null when never set.
     */
    public static String getLastDevice(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastDev = sharedPreferences.getString("last_device", null);
        return lastDev;
    }
    /**
     * Passing null removes the key, because Editor.putString treats a null value as a removal, so
     * the getter returns null again.
     */
    public static void setLastDevice(Context context, String devid) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_device", devid);
        editor.commit();
    }

    /**
     * Defaults to 1 when unset; the setter accepts any int, and no range is checked here.
     */
    public static int getTimeSyncSetting(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int timeSync = sharedPreferences.getInt("time_sync", 1);
        return timeSync;
    }
    public static void setTimeSyncSetting(Context context, int sync) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("time_sync", sync);
        editor.commit();
    }

    /**
     * Song info is kept as one opaque string; null until first stored.
     */
    public static String getLastSongInfo(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastInfo = sharedPreferences.getString("last_song_info", null);
        return lastInfo;
    }
    public static void setLastSongInfo(Context context, String info) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_song_info", info);
        editor.commit();
    }

    /**
     * Falls back to the com.android.maps package name when no map app has been chosen.
     */
    public static String getMapAppPackage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String packageName = sharedPreferences.getString("map_app_package", "com.android.maps");
        return packageName;
    }
    public static void setMapAppPackage(Context context, String packageName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("map_app_package", packageName);
        editor.commit();
    }
    /**
     * No default, unlike the map and message getters, so null means no music app has been chosen.
     */
    public static String getMusicAppPackage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String packageName = sharedPreferences.getString("music_app_package", null);
        return packageName;
    }
    public static void setMusicAppPackage(Context context, String packageName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("music_app_package", packageName);
        editor.commit();
    }
    /**
     * Also null by default, so callers must handle an unchosen voice app.
     */
    public static String getVoiceAppPackage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String packageName = sharedPreferences.getString("voice_app_package", null);
        return packageName;
    }
    public static void setVoiceAppPackage(Context context, String packageName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("voice_app_package", packageName);
        editor.commit();
    }
    /**
     * Falls back to the com.android.mms package name when unset.
     */
    public static String getMessageAppPackage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String packageName = sharedPreferences.getString("message_app_package", "com.android.mms");
        return packageName;
    }
    public static void setMessageAppPackage(Context context, String packageName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("message_app_package", packageName);
        editor.commit();
    }

    /**
     * Returns "system" when no language was chosen; any other value is whatever setLanguage
     * stored, unchecked.
     */
    public static String getLanguage(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = sharedPreferences.getString("language", "system");
        return lang;
    }
    public static void setLanguage(Context context, String lang) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("language", lang);
        editor.commit();
    }

    /**
     * Returns 5 when no theme has been saved.
     */
    public static int getLastTheme(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int theme = sharedPreferences.getInt("last_theme", 5);
        return theme;
    }
    public static void setLastTheme(Context context, int theme) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("last_theme", theme);
        editor.commit();
    }

    /**
     * The key holds a string, so a value saved with putInt would make getString throw
     * ClassCastException, and a non-numeric string makes Integer.valueOf throw
     * NumberFormatException. Seconds are scaled to milliseconds: a stored "8" yields 8000, and an
     * unset key yields ACTION_TIMEOUT * 1000 = 5000.
     */
    public static int getActionTimeout(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int value = Integer.valueOf(sharedPreferences.getString("action_timeout", String.valueOf(ACTION_TIMEOUT)));
        return value * 1000;
    }

    /**
     * Parsed from a string like the timeout but returned unscaled; an unset key gives
     * ACTION_RETRIES, which is 3.
     */
    public static int getActionRetries(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int value = Integer.valueOf(sharedPreferences.getString("action_retries", String.valueOf(ACTION_RETRIES)));
        return value;
    }

    /**
     * Stored seconds become milliseconds, so "10" yields 10000 and an unset key yields 5000.
     */
    public static int getActionRefresh(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int value = Integer.valueOf(sharedPreferences.getString("action_refresh", String.valueOf(ACTION_REFRESH)));
        return value * 1000;
    }

    /**
     * String-valued like the action settings, with a default of 16, and returned as parsed without
     * scaling.
     */
    public static int getBleDataLen(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int maxLen = Integer.valueOf(sharedPreferences.getString("ble_data_len", String.valueOf(16)));
        return maxLen;
    }

    /**
     * Int-valued key with a fixed default of 24865 when nothing has been saved; the value is
     * returned unchanged.
     */
    public static int getFuncList(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int funcList = sharedPreferences.getInt("func_list", 24865);
        return funcList;
    }
    /**
     * Overwrites the whole stored value; nothing is merged with the previous one.
     */
    public static void setFuncList(Context context, int funcList) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("func_list", funcList);
        editor.commit();
    }

    /**
     * -1 stands for no saved mode; a caller that stores -1 makes the key look unset again.
     */
    public static int getLastMode(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = sharedPreferences.getInt("last_mode", -1);
        return mode;
    }

    public static void setLastMode(Context context, int mode) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("last_mode", mode);
        editor.commit();
    }

    /**
     * Uses the same -1 sentinel as getLastMode for a volume that was never saved.
     */
    public static int getLastVolume(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int volume = sharedPreferences.getInt("last_volume", -1);
        return volume;
    }

    public static void setLastVolume(Context context, int volume) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("last_volume", volume);
        editor.commit();
    }

    /**
     * Defaults to 0 when no unit was chosen; pressure_unit below uses the same default.
     */
    public static int getTempUnit(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int unit = sharedPreferences.getInt("temp_unit", 0);
        return unit;
    }

    public static void setTempUnit(Context context, int unit) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("temp_unit", unit);
        editor.commit();
    }

    public static int getPressureUnit(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int unit = sharedPreferences.getInt("pressure_unit", 0);
        return unit;
    }

    public static void setPressureUnit(Context context, int unit) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pressure_unit", unit);
        editor.commit();
    }

    /**
     * -1 until a value is stored with setSetupNotification.
     */
    public static int getSetupNotification(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int done = sharedPreferences.getInt("setup_notification", -1);
        return done;
    }

    public static void setSetupNotification(Context context, int done) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("setup_notification", done);
        editor.commit();
    }

    /**
     * When the key is absent, the default comes from GeneralActivity.PHONE_KEYPADS_SCENE.
     */
    public static int getLastPhoneScene(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int scene = sharedPreferences.getInt("last_phone_scene", GeneralActivity.PHONE_KEYPADS_SCENE);
        return scene;
    }

    public static void setLastPhoneScene(Context context, int scene) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("last_phone_scene", scene);
        editor.commit();
    }


    /**
     * -1 when unset, like the other state keys.
     */
    public static int getScreenState(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int state = sharedPreferences.getInt("screen_state", -1);
        return state;
    }

    public static void setScreenState(Context context, int state) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("screen_state", state);
        editor.commit();
    }

    /**
     * Same -1 default as screen_state; the two keys are stored and read independently.
     */
    public static int getSystemState(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int state = sharedPreferences.getInt("system_state", -1);
        return state;
    }

    public static void setSystemState(Context context, int state) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("system_state", state);
        editor.commit();
    }

}
