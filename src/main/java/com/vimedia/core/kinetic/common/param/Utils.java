/*
 * Reads app identity and device identifiers on demand from the Context held in CoreManager.
 * Nothing is cached, so each call sees the latest init. Manifest values go through getMetaData.
 * Most lookups give "" instead of null or an exception.
 */
package com.vimedia.core.kinetic.common.param;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.vimedia.core.kinetic.api.CoreManager;

/** The app's params, read from the Context that the host app handed to CoreManager. */
public class Utils {

    /**
     * This is null before CoreManager.init, so every method here would then throw
     * NullPointerException.
     */
    private static Context ctx() {
        return CoreManager.getInstance().getContext();
    }

    /** A meta-data value of the app's manifest as a string, "" when it is not declared. */
    public static String getMetaData(String key) {
        try {
            ApplicationInfo info = ctx().getPackageManager()
                    .getApplicationInfo(get_package_name(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Non-string values are turned to text, so an integer 5 declared in the manifest comes
            // back as "5".
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String get_appid() {
        return getMetaData("appid");
    }

    public static String get_prjid() {
        return getMetaData("prjid");
    }

    public static String get_c_lsn() {
        return getMetaData("lsn");
    }

    public static String getChannel() {
        return getMetaData("channel");
    }

    public static String get_package_name() {
        return ctx().getPackageName();
    }

    public static String get_app_ver() {
        try {
            String ver = ctx().getPackageManager().getPackageInfo(get_package_name(), 0).versionName;
            // versionName is null when the manifest declares none.
            return ver == null ? "" : ver;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String get_androidid() {
        String id = Settings.Secure.getString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** "" where the platform refuses it (no permission, or Android 10 and later). */
    @SuppressWarnings("deprecation")
    public static String get_imei() {
        try {
            TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
            // Without the permission, getDeviceId throws SecurityException, a RuntimeException,
            // which the catch turns into "".
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String get_mac() {
        try {
            WifiManager wm = (WifiManager) ctx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any runtime failure on the way, such as a refused permission, also ends in "".
            String mac = wm == null ? null : wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The app's external files folder. */
    public static String get_ext_path() {
        // SurveyManager unpacks its page package under this folder, in
        // QuestionnaireSurvey_Product, as the tests show.
        return ctx().getExternalFilesDir(null).getPath();
    }
}
