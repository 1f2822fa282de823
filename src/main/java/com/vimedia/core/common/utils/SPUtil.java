/*
 * Reads and writes int values in named private preference files, using the Context from
 * CoreManager, which must be set first.
 */
package com.vimedia.core.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.vimedia.core.kinetic.api.CoreManager;

public class SPUtil {

    private static SharedPreferences prefs(String spName) {
        return CoreManager.getInstance().getContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static int getInt(String spName, String key, int defValue) {
        return prefs(spName).getInt(key, defValue);
    }

    public static void setInt(String spName, String key, int value) {
        // apply saves in the background, but the next getInt already sees the value.
        prefs(spName).edit().putInt(key, value).apply();
    }
}
